// Stand-in for Gurobi's Java API: the environment holds the solve's time limit and loads
// OR-Tools' native libraries.
package gurobi;

import com.google.ortools.Loader;

public class GRBEnv {
	double timelimit = Double.POSITIVE_INFINITY;

	/**
	 * The name is ignored here; Gurobi writes its log to this file.
	 */
	public GRBEnv(String name) {
		Loader.loadNativeLibraries();
	}

	// TimeLimit, in seconds
	public void set(GRB.DoubleParam param, double value) {
		timelimit = value;
	}

	// Method and MIPFocus tune Gurobi's own algorithms; SCIP has no counterpart, so they are unused.
	public void set(GRB.IntParam param, int value) {
	}

	public void dispose() {
	}
}
