// Stand-in for Gurobi's Java API: a model of integer and binary variables, handed to OR-Tools'
// MPSolver with SCIP.
package gurobi;

import java.util.Vector;

import com.google.ortools.linearsolver.MPConstraint;
import com.google.ortools.linearsolver.MPObjective;
import com.google.ortools.linearsolver.MPSolver;
import com.google.ortools.linearsolver.MPVariable;

public class GRBModel {
	GRBEnv env;
	MPSolver solver;
	// every variable in creation order, as getVars returns them
	Vector<GRBVar> vars = new Vector<GRBVar>();
	MPSolver.ResultStatus status = MPSolver.ResultStatus.NOT_SOLVED;

	public GRBModel(GRBEnv _env) throws GRBException {
		env = _env;
		solver = MPSolver.createSolver("SCIP");
		if (solver == null) {
			throw new GRBException("SCIP is not available");
		}
	}

	// non-negative integer variables, or 0/1 ones for BINARY
	public GRBVar[] addVars(int count, char type) {
		GRBVar[] rc = new GRBVar[count];
		double upper = (type == GRB.BINARY) ? 1.0 : MPSolver.infinity();
		for (int i = 0; i < count; i++) {
			rc[i] = new GRBVar(solver.makeIntVar(0.0, upper, ""));
			vars.add(rc[i]);
		}
		return rc;
	}

	// variables and constraints reach the solver as they are added
	public void update() {
	}

	public GRBVar[] getVars() {
		return vars.toArray(new GRBVar[0]);
	}

	// MINIMIZE is the only sense there is
	public void setObjective(GRBLinExpr expr, int sense) {
		MPObjective objective = solver.objective();
		objective.clear();
		for (int i = 0; i < expr.vars.size(); i++) {
			MPVariable var = expr.vars.get(i).var;
			objective.setCoefficient(var, objective.getCoefficient(var) + expr.coeffs.get(i));
		}
		objective.setMinimization();
	}

	public void addConstr(GRBLinExpr expr, char sense, double rhs, String name) {
		double lower = (sense == GRB.LESS_EQUAL) ? -MPSolver.infinity() : rhs;
		double upper = (sense == GRB.GREATER_EQUAL) ? MPSolver.infinity() : rhs;
		MPConstraint constr = solver.makeConstraint(lower, upper, name);
		for (int i = 0; i < expr.vars.size(); i++) {
			MPVariable var = expr.vars.get(i).var;
			constr.setCoefficient(var, constr.getCoefficient(var) + expr.coeffs.get(i));
		}
	}

	// Solves within the environment's time limit, keeping the best solution found by then.
	public void optimize() {
		solver.setTimeLimit((long)(env.timelimit * 1000));
		Vector<MPVariable> hinted = new Vector<MPVariable>();
		Vector<Double> values = new Vector<Double>();
		for (int i = 0; i < vars.size(); i++) {
			if (!Double.isNaN(vars.get(i).start)) {
				hinted.add(vars.get(i).var);
				values.add(vars.get(i).start);
			}
		}
		if (hinted.size() > 0) {
			double[] hint = new double[values.size()];
			for (int i = 0; i < hint.length; i++) {
				hint[i] = values.get(i);
			}
			solver.setHint(hinted.toArray(new MPVariable[0]), hint);
		}
		status = solver.solve();
		System.out.println("Solver status: " + status);
	}

	// X: the solution's values in the order given, whole numbers since every variable is integer
	public double[] get(GRB.DoubleAttr attr, GRBVar[] _vars) throws GRBException {
		// The attribute is ignored: Start also reads solution values here, not the start values as
		// in Gurobi.
		if (status != MPSolver.ResultStatus.OPTIMAL && status != MPSolver.ResultStatus.FEASIBLE) {
			throw new GRBException("No solution found: " + status);
		}
		double[] rc = new double[_vars.length];
		for (int i = 0; i < _vars.length; i++) {
			// Rounded here; Gurobi gives X as solved, within its tolerance.
			rc[i] = Math.round(_vars[i].var.solutionValue());
		}
		return rc;
	}

	public void dispose() {
		solver.delete();
	}
}
