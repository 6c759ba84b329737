// Stand-in for Gurobi's Java API: the exception thrown where the model has no solution to read.
package gurobi;

public class GRBException extends Exception {
	public GRBException(String message) {
		super(message);
	}
}
