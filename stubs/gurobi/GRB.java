// Stand-in for Gurobi's Java API: only the members that simulation.simulation_2 calls.
// The models are solved by OR-Tools (SCIP); see GRBModel and the README.
package gurobi;

public class GRB {
	// variable types, for GRBModel.addVars
	public static final char INTEGER = 'I';
	public static final char BINARY = 'B';
	// constraint senses, for GRBModel.addConstr
	public static final char LESS_EQUAL = '<';
	public static final char GREATER_EQUAL = '>';
	public static final char EQUAL = '=';
	// objective sense, for GRBModel.setObjective
	public static final int MINIMIZE = 1;

	public enum DoubleParam { TimeLimit }
	public enum IntParam { Method, MIPFocus }
	public enum DoubleAttr { Start, X }
}
