// Stand-in for Gurobi's Java API: a linear expression, kept as its terms in the order added.
// A variable added twice counts twice.
package gurobi;

import java.util.Vector;

public class GRBLinExpr {
	Vector<Double> coeffs = new Vector<Double>();
	Vector<GRBVar> vars = new Vector<GRBVar>();

	public void addTerm(double coeff, GRBVar var) {
		coeffs.add(coeff);
		vars.add(var);
	}

	public void addTerms(double[] _coeffs, GRBVar[] _vars) {
		for (int i = 0; i < _vars.length; i++) {
			addTerm(_coeffs[i], _vars[i]);
		}
	}
}
