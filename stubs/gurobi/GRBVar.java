// Stand-in for Gurobi's Java API: a variable of a GRBModel, with its MIP start value.
package gurobi;

import com.google.ortools.linearsolver.MPVariable;

public class GRBVar {
	MPVariable var;
	// NaN while no start value is set
	double start = Double.NaN;

	GRBVar(MPVariable _var) {
		var = _var;
	}

	// Start: the value handed to the solver as its hint
	public void set(GRB.DoubleAttr attr, double value) {
		// Any attribute sets the start here; Gurobi sets the one named.
		start = value;
	}
}
