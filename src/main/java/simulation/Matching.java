package simulation;

import java.util.Arrays;

/**
 * Assigns each row a column of its own so that the total weight is the largest, by the Hungarian
 * method: shortest augmenting paths over reduced costs, O(rows^2 * cols). Needs rows <= cols.
 */
public class Matching {

	int rows, cols;
	double[][] weight;

	public Matching(int _rows, int _cols) {
		rows = _rows;
		cols = _cols;
		weight = new double[rows][cols];
	}

	public void setWeight(int i, int j, double w) {
		weight[i][j] = w;
	}

	/**
	 * matching[i] is the column assigned to row i. The largest weight is found as the smallest
	 * cost -weight. u and v are the row and column potentials, indexed from 1, and p[j] is the row
	 * that holds column j; column 0 stands for the row being added.
	 */
	public int[] getMatching() {
		double[] u = new double[rows+1];
		double[] v = new double[cols+1];
		// p[j] == 0 marks column j free; rows count from 1 so 0 can mean none.
		int[] p = new int[cols+1];
		int[] way = new int[cols+1];
		for (int i = 1; i <= rows; i++) {
			p[0] = i;
			int j0 = 0;
			double[] minv = new double[cols+1];
			Arrays.fill(minv, Double.MAX_VALUE);
			boolean[] used = new boolean[cols+1];
			// grows a tree of tight edges from row i until it reaches a free column
			do {
				used[j0] = true;
				int i0 = p[j0];
				int j1 = 0;
				double delta = Double.MAX_VALUE;
				for (int j = 1; j <= cols; j++) {
					if (!used[j]) {
						// Reduced cost of column j from row i0; minimizing -weight maximizes
						// weight.
						double cur = -weight[i0-1][j-1] - u[i0] - v[j];
						if (cur < minv[j]) {
							minv[j] = cur;
							way[j] = j0;
						}
						if (minv[j] < delta) {
							delta = minv[j];
							j1 = j;
						}
					}
				}
				// Shifting by delta keeps tree edges tight and makes the edge to j1 tight.
				for (int j = 0; j <= cols; j++) {
					if (used[j]) {
						u[p[j]] += delta;
						v[j] -= delta;
					} else {
						minv[j] -= delta;
					}
				}
				j0 = j1;
			} while (p[j0] != 0);
			// flips the path back to column 0
			do {
				int j1 = way[j0];
				p[j0] = p[j1];
				j0 = j1;
			} while (j0 != 0);
		}
		// With rows <= cols every row ends up holding one column.
		int[] matching = new int[rows];
		for (int j = 1; j <= cols; j++) {
			if (p[j] != 0) {
				matching[p[j]-1] = j-1;
			}
		}
		return matching;
	}
}
