package simulation;

import gurobi.GRB;
import gurobi.GRBEnv;
import gurobi.GRBException;
import gurobi.GRBLinExpr;
import gurobi.GRBModel;
import gurobi.GRBVar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

/**
 * Holds only static methods and no fields, so all state passes through parameters and through the
 * arrays the methods hand to each other.
 */
public class simulation_2 {
	/**
	 * Needs exactly eight arguments. argv[5] is the heuristic mode: 0 means none, 1 means
	 * best-gain greedy, and any other nonzero value takes the first positive step in a fixed
	 * shuffled order. A time limit of 0 in argv[4] skips the ILP.
	 */
	public static void main(String[] argv) throws IOException, GRBException {
		if (argv.length != 8) {
			System.out.println("Usage: java -jar joker.jar <k> <alphabet> <multi> <0/1 - reverse complement> <time_limit> " +
					"<0/1/2 - use none/greedy/random> <greedy output> <ILP output>");
			return;
		}
		// Only the exact string "1" turns on reverse-complement counting; any other value leaves
		// it off.
		boolean reverse = (argv[3].compareTo("1") == 0);
		int multi = Integer.parseInt(argv[2]);
		String seq = "";
		int k = Integer.parseInt(argv[0]);
		// greedy's last argument is true only for mode "1", so a mode such as "2" runs the
		// shuffled-order branch.
		if (argv[5].compareTo("0") != 0) {
			seq = greedy(k, argv[1], multi, reverse, (argv[5].compareTo("1") == 0));
		}
		// The heuristic result is written only when one was built; in mode 0 seq is still empty
		// and argv[6] is never created.
		if (seq.length() > 0) { 
			PrintWriter writer = new PrintWriter(argv[6]);
			writer.println(seq);
			writer.close();
		}
		// Keeps the warm start empty in mode 0, so ILP sets no Start values.
		if (argv[5].compareTo("0") == 0) { seq = ""; } 
		 // ILP replaces seq, so argv[7] receives the solver's sequence and not the greedy one.
		 if (argv[4].compareTo("0") != 0) {
			seq = ILP(k, argv[1], multi, 
				reverse, Integer.parseInt(argv[4]), seq);	
			PrintWriter writer = new PrintWriter(argv[7]);
			writer.println(seq);
			writer.close();
			System.out.println("Length=" + seq.length());
		} 
	}
	
	/**
	 * Models one minimum-length sequence as edge counts. Each plain window and each window with
	 * its joker at position j is an integer count, and starts/ends pick one first and one last
	 * (k-1)-mer. Balance at every vertex makes the windows form a path from start to end, possibly
	 * with extra cycles, which reconstruct splices in. A nonempty sol seeds the MIP start.
	 */
	public static String ILP(int k, String alphabet, int multi, boolean reverse, int timelimit, String sol) throws GRBException {
		// The last alphabet character is the joker. The rest, in order, fix the digit values for
		// getInt/getString, and rc pairs letters that sit at mirrored positions.
		String joker = alphabet.substring(alphabet.length() - 1);
		alphabet = alphabet.substring(0,alphabet.length() - 1);
		int sigma = alphabet.length();
		GRBEnv env = new GRBEnv("joker" + k);
		// TimeLimit is in seconds; Method 3 makes Gurobi solve the root LP concurrently.
		env.set(GRB.DoubleParam.TimeLimit, timelimit);
		env.set(GRB.IntParam.Method,3);
		GRBModel model = new GRBModel(env);
		// nume counts plain k-mers and numv counts (k-1)-mers; sigma=4, k=3 gives 64 and 16.
		int nume = (int)Math.pow(sigma,k); 
		int numv = (int)Math.pow(sigma,k-1);
		// Creation order fixes positions in getVars(): kmers take 0..nume-1, nkmers[j] start at
		// nume+j*numv, then starts follow, then ends. The decoding loops below depend on exactly
		// this order.
		GRBVar[] kmers = model.addVars(nume, GRB.INTEGER);
		// nkmers[j][r] counts windows whose joker sits at position j and whose other k-1 letters,
		// read in order, encode to r.
		GRBVar[][] nkmers = new GRBVar[k][];
		for (int i = 0; i < k; i++) { 
			nkmers[i] = model.addVars(numv, GRB.INTEGER);	
		}
		// starts and ends share a vertex layout. Indices 0..numv-1 are plain (k-1)-mers, and
		// numv+p*(numv/sigma)+r is the (k-1)-mer with the joker at p (0..k-2) whose other k-2
		// letters encode to r. For sigma=4 and k=3 that gives 16+2*4=24 vertices.
		GRBVar[] starts = model.addVars(numv+(k-1)*(numv/sigma), GRB.BINARY);
		GRBVar[] ends = model.addVars(numv+(k-1)*(numv/sigma), GRB.BINARY);
		model.update();
		// Warm start: every variable is zeroed first. Then each distinct window of sol gets its
		// occurrence count, and sol's first and last k-1 characters mark the start and end vertex.
		if (sol.length() > 0) {
			HashMap<String, Integer> counts = new HashMap<String, Integer>();
			// Tallies how often each window occurs in sol; a sol shorter than k yields no windows.
			for (int i = 0; i < sol.length()-k+1; i++) {
				String kmer = sol.substring(i,i+k);
				if (!counts.containsKey(kmer)) { counts.put(kmer,0); }
				counts.put(kmer, counts.get(kmer)+1);
			}
			for (int i = 0; i < kmers.length; i++) {
				kmers[i].set(GRB.DoubleAttr.Start,0.0);
			}
			for (int i = 0 ; i < nkmers.length; i++) {
				for (int j =0; j < nkmers[i].length; j++) {
					nkmers[i][j].set(GRB.DoubleAttr.Start,0.0);
				}
			}
			for (int i = 0; i < starts.length; i++) {
				starts[i].set(GRB.DoubleAttr.Start,0.0);
			}
			for (int i =0; i < ends.length; i++) {
				ends[i].set(GRB.DoubleAttr.Start,0.0);
			}

			for (int i = 0; i < sol.length()-k+1; i++) {
				String kmer = sol.substring(i,i+k);
				// In greedy output the jokers are k apart, so every window holds exactly one, and
				// its first position picks the nkmers layer.
				if (!kmer.contains(joker)) {
					kmers[getInt(kmer,alphabet)].set(GRB.DoubleAttr.Start, counts.get(kmer));
				} else {
					int pos = kmer.indexOf(joker);
					// Example with k=3 on "ACGT": the window A, joker, G gives pos=1 and
					// getInt("AG")=0+2*4=8, so it seeds nkmers[1][8].
					nkmers[pos][getInt(kmer.replace(joker,""),alphabet)].set(GRB.DoubleAttr.Start, counts.get(kmer));
				}
			}
			// A start (k-1)-mer with no joker indexes the plain block. One with a joker indexes
			// the joker block at numv+pos*(numv/sigma) plus the code of its k-2 letters.
			String start = sol.substring(0,k-1);
			if (!start.contains(joker)) {
				starts[getInt(start,alphabet)].set(GRB.DoubleAttr.Start,1.0);
			} else {
				int pos = start.indexOf(joker);
				starts[numv+pos*(numv/sigma)+getInt(start.replace(joker,""),alphabet)].set(GRB.DoubleAttr.Start,1.0);
			}
			String end = sol.substring(sol.length()-k+1);
			System.out.println(start+" "+end);
			if (!end.contains(joker)) {
				ends[getInt(end,alphabet)].set(GRB.DoubleAttr.Start,1.0);
			} else {
				int pos = end.indexOf(joker);
				ends[numv+pos*(numv/sigma)+getInt(end.replace(joker,""),alphabet)].set(GRB.DoubleAttr.Start,1.0);
			}
		}	
		// The objective sums every window variable, so it minimizes the number of windows; for a
		// single path that number is the sequence length minus k-1.
		GRBLinExpr expr = new GRBLinExpr();
		double[] coeffs = new double[nume];
		Arrays.fill(coeffs,1);
		expr.addTerms(coeffs, kmers);
		coeffs = new double[numv];
		Arrays.fill(coeffs,1);
		for (int i = 0; i < k; i++) {
			expr.addTerms(coeffs, nkmers[i]);
		}
		
		model.setObjective(expr, GRB.MINIMIZE);

		// A k-mer is covered by its own plain window and by the k joker windows made by deleting
		// one of its positions. For example, "ACG" is covered by nkmers[0]["CG"], nkmers[1]["AG"]
		// and nkmers[2]["AC"].
		for (int i = 0; i < nume; i++) {
			expr = new GRBLinExpr();
			expr.addTerm(1.0, kmers[i]);
			String kmer = getString(i,k,alphabet);
			for (int j = 0; j < k; j++) {
				int index = getInt(kmer.substring(0,j)+kmer.substring(j+1),alphabet);
				expr.addTerm(1.0, nkmers[j][index]);
			}
			// With reverse on, the windows of the reverse complement also count toward this k-mer,
			// so a k-mer and its complement share coverage.
			if (reverse) {
				kmer = rc(getString(i,k,alphabet),alphabet);
				expr.addTerm(1.0,kmers[getInt(kmer,alphabet)]);
				for (int j = 0; j < k; j++) {
					int index = getInt(kmer.substring(0,j)+kmer.substring(j+1),alphabet);
					expr.addTerm(1.0,nkmers[j][index]);
				}
			}
			model.addConstr(expr,GRB.GREATER_EQUAL,multi," "+i);
		}
		// Each coefficient array has one entry per vertex in the combined plain+joker layout; both
		// sums equal 1, so exactly one start vertex and one end vertex are chosen.
		coeffs = new double[numv+(k-1)*(numv/sigma)];
		Arrays.fill(coeffs,1.0);
		expr = new GRBLinExpr();
		expr.addTerms(coeffs,starts);
		model.addConstr(expr,GRB.EQUAL,1.0,"starts");
		expr = new GRBLinExpr();
		expr.addTerms(coeffs,ends);
		model.addConstr(expr,GRB.EQUAL,1.0,"ends");

		// For every vertex, a start is allowed only where some outgoing window is used, and an end
		// only where some incoming window is used.
		for (int i = 0; i < (k-1)*(numv/sigma)+numv; i++) {
			expr = new GRBLinExpr();
			expr.addTerm(1.0,starts[i]);
			// The out-edges of plain vertex s are the sigma windows s+c plus the joker-last window
			// nkmers[k-1] whose letters are s.
			if (i < numv) {
			for (int j = 0; j < sigma; j++) {
				expr.addTerm(-1.0, kmers[getInt(getString(i,k-1,alphabet)+getChar(j,alphabet),alphabet)]);
			}
			expr.addTerm(-1.0, nkmers[k-1][i]);
			} else {	
				for (int j = 0; j < sigma; j++) {
					int pos = (i-numv)/(numv/sigma);
					expr.addTerm(-1.0, nkmers[pos][getInt(getString((i-numv)%(numv/sigma),k-2,alphabet)+getChar(j,alphabet),alphabet)]);
				}
			}
			model.addConstr(expr,GRB.LESS_EQUAL,0,"exists start " + i);

			expr = new GRBLinExpr();
			expr.addTerm(1.0,ends[i]);
			// In-edges: plain vertex s is entered by c+s windows and by the joker-first window
			// nkmers[0][s]. A joker vertex with its joker at pos is entered by windows whose joker
			// is at pos+1, since the window's first character drops off.
			if (i < numv) {
				for (int j = 0; j < sigma; j++) {
					expr.addTerm(-1.0,kmers[getInt(getChar(j,alphabet)+getString(i,k-1,alphabet),alphabet)]);
				}
				expr.addTerm(-1.0,nkmers[0][i]);
			} else {
				for (int j = 0; j < sigma; j++) {
					int pos = (i-numv)/(numv/sigma);
					expr.addTerm(-1.0,nkmers[pos+1][getInt(getChar(j,alphabet)+getString((i-numv)%(numv/sigma),k-2,alphabet),alphabet)]);
				}
			}
			model.addConstr(expr,GRB.LESS_EQUAL,0,"exists end " + i);
		}

		// Balance at each plain vertex: entering windows (c+s and joker-first) plus a start equal
		// leaving windows (s+c and joker-last) plus an end. The chosen start therefore has one
		// extra departure and the end one extra arrival.
		for (int i = 0; i < numv; i++) {
			String kmer = getString(i,k-1,alphabet);
			expr = new GRBLinExpr();
			for (int j = 0; j < sigma; j++) {
				expr.addTerm(1.0, kmers[getInt(getChar(j,alphabet)+kmer,alphabet)]);
			}
			expr.addTerm(1.0, nkmers[0][i]);
			expr.addTerm(1.0, starts[i]);
			for (int j =0 ; j < sigma; j++) {
				expr.addTerm(-1.0, kmers[getInt(kmer+getChar(j,alphabet),alphabet)]);
			}
			expr.addTerm(-1.0, nkmers[k-1][i]);
			expr.addTerm(-1.0, ends[i]);
			model.addConstr(expr,GRB.EQUAL, 0.0," "+i);
		}
		// Balance for joker vertices: a k-mer with the joker at j+1 enters the (k-1)-mer with the
		// joker at j, and one with the joker at j leaves it.
		for (int i = 0; i < numv/sigma; i++) {
			for (int j = 0; j < k - 1; j++) {
				String kmer = getString(i,k-2,alphabet);
				expr = new GRBLinExpr();
				for (int l = 0; l < sigma; l++) {
					expr.addTerm(1.0, nkmers[j+1][getInt(getChar(l,alphabet)+kmer,alphabet)]);
				}
				expr.addTerm(1.0, starts[numv+j*(numv/sigma)+i]);
				for (int l = 0; l < sigma; l++) {
					expr.addTerm(-1.0, nkmers[j][getInt(kmer+getChar(l,alphabet),alphabet)]);
				}
				expr.addTerm(-1.0,ends[numv+j*(numv/sigma)+i]);
				model.addConstr(expr,GRB.EQUAL, 0.0, " " + i);
			}
		}

		// optimize stops at the time limit with the best solution found; reading X needs at least
		// one feasible solution, otherwise a GRBException propagates out of this method.
		model.update();
		model.optimize();
		// xvals follows creation order, so the index arithmetic below maps positions back to the
		// variable blocks.
		double[] xvals = model.get(GRB.DoubleAttr.X, model.getVars());
		Vector<String> strs = new Vector<String>();
		for (int i = 0; i <nume+numv*k; i++) {
			// Each variable yields x strings, x rounded to the nearest whole number against the
			// solver's tolerance.
			for (int j = 0; j < Math.round(xvals[i]); j++) {
				// Positions from nume on are nkmers: (i-nume)/numv is the joker position and the
				// remainder encodes the letters. For example, with k=3 and numv=16, i=64+24 gives
				// pos=1 and "AG", which rebuilds A, joker, G.
				if (i < nume) {
					strs.add(getString(i,k,alphabet));
				}
				if (i >= nume) {
					int pos = (i-nume)/numv;
					String kmer = getString((i-nume)%numv,k-1,alphabet);
					strs.add(((pos>0) ? kmer.substring(0,pos) : "")+ joker + ((pos < k-1) ? kmer.substring(pos) : ""));
				}
			}
		}
		// The starts block counts only values above 0.5, which absorbs solver tolerance. The start
		// string is added before the end string, and reconstruct relies on that order when it pops
		// both off the tail.
		for (int i = nume+numv*k; i < nume+numv*k+(numv+(k-1)*(numv/sigma)); i++) {
			if (xvals[i] > 0.5) {
				if (i-nume-numv*k < numv) {
					strs.add(getString(i-nume-numv*k,k-1,alphabet));
				} else {
					// A joker start vertex has k-1 characters, so letters follow the joker only
					// when pos<k-2.
					int pos = (i-nume-numv*k-numv)/(numv/sigma);
					String kmer = getString((i-nume-numv*k-numv)%(numv/sigma),k-2,alphabet);
					strs.add(((pos>0) ? kmer.substring(0,pos) : "")+joker+((pos<k-2) ? kmer.substring(pos) : ""));
				}
			} 
		}
		// The ends block begins after all starts. Its plain/joker test subtracts the whole starts
		// size, and the joker branch subtracts numv more to land inside the joker block.
		for (int i = nume+numv*k+(numv+(k-1)*(numv/sigma)); i < nume+numv*k+(numv+(k-1)*(numv/sigma))*2; i++) {
			if (xvals[i] > 0.5) {
				if (i-nume-numv*k-numv-(k-1)*(numv/sigma) < numv) {
					strs.add(getString(i-nume-numv*k-numv-(k-1)*(numv/sigma),k-1,alphabet));
				} else {
					int pos = (i-nume-numv*k-2*numv-(k-1)*(numv/sigma))/(numv/sigma);
					String kmer = getString((i-nume-numv*k-2*numv-(k-1)*(numv/sigma))%(numv/sigma),k-2,alphabet);
					strs.add(((pos>0) ? kmer.substring(0,pos) : "")+joker+((pos < k-2) ? kmer.substring(pos) : ""));
				}
			}
		}
		// reconstruct consumes strs, removing entries as it walks them.
		String seq = reconstruct(strs,k);
		// check only prints k-mers below multi; it does not change seq.
		check(seq,k,alphabet,multi,joker,reverse);
		model.dispose();
		env.dispose();
		return seq;
	}	

	/**
	 * A position-indexed variant with one layer of variables per window position 0..L-k. Only
	 * layer 0 enters the objective, and layers are linked by balance between consecutive
	 * positions. Decoding reads layer 0's windows and joins the strings with concat.
	 */
	public static String ILP(int k, int L, String alphabet, int multi, boolean reverse, int timelimit, String sol) throws GRBException {
		String joker = alphabet.substring(alphabet.length() - 1);
		alphabet = alphabet.substring(0,alphabet.length() - 1);
		int sigma = alphabet.length();
		GRBEnv env = new GRBEnv("joker" + k);
		env.set(GRB.DoubleParam.TimeLimit, timelimit);
		GRBModel model = new GRBModel(env);
		int nume = (int)Math.pow(sigma,k); 
		int numv = (int)Math.pow(sigma,k-1);
		// There is one full set of window variables for each window position 0..L-k, so the model
		// grows linearly in L.
		GRBVar[][] kmers = new GRBVar[L-k+1][];
		for (int i = 0; i < L-k+1; i++) {
			kmers[i] = model.addVars(nume,GRB.INTEGER);
		}
		GRBVar[][][] nkmers = new GRBVar[L-k+1][k][];
		for (int i = 0; i < L-k+1; i++) {
			for (int j = 0; j < k; j++) {	
				nkmers[i][j] = model.addVars(numv,GRB.INTEGER);
			}
		}
		model.update();

		GRBLinExpr expr = new GRBLinExpr();
		double[] coeffs = new double[nume];
		Arrays.fill(coeffs,1);
		expr.addTerms(coeffs, kmers[0]);
		coeffs = new double[numv];
		Arrays.fill(coeffs,1);
		for (int j = 0; j < k; j++) {
			expr.addTerms(coeffs, nkmers[0][j]);
		}
		model.setObjective(expr, GRB.MINIMIZE);

		// Coverage is demanded separately in every layer, not summed across layers.
		for (int j = 0; j < nume; j++) {
			for (int i = 0; i < L-k+1; i++) {
				expr = new GRBLinExpr();
				expr.addTerm(1.0, kmers[i][j]);
				String kmer = getString(j,k,alphabet);
				for (int l = 0; l < k; l++) {
					int index = getInt(kmer.substring(0,l)+kmer.substring(l+1),alphabet);
					expr.addTerm(1.0, nkmers[i][l][index]);
				}
				if (reverse) {
					kmer = rc(getString(j,k,alphabet),alphabet);
					expr.addTerm(1.0,kmers[i][getInt(kmer,alphabet)]);
					for (int l = 0; l < k; l++) {
						int index = getInt(kmer.substring(0,l)+kmer.substring(l+1),alphabet);
						expr.addTerm(1.0,nkmers[i][l][index]);
					}
				}
				model.addConstr(expr,GRB.GREATER_EQUAL,multi," "+i);
			}
		}
		// Plain vertex s: the c+s and joker-first windows of layer i-1 must equal the s+c and
		// joker-last windows of layer i.
		for (int i = 1; i < L-k+1; i++) {
			for (int j = 0; j < numv; j++) {
				String kmer = getString(j,k-1,alphabet);
				expr = new GRBLinExpr();
				for (int l = 0; l < sigma; l++) {
					expr.addTerm(1.0, kmers[i-1][getInt(getChar(l,alphabet)+kmer,alphabet)]);
				}
				expr.addTerm(1.0,nkmers[i-1][0][j]);
				for (int l =0 ; l < sigma; l++) {
					expr.addTerm(-1.0, kmers[i][getInt(kmer+getChar(l,alphabet),alphabet)]);
				}
				expr.addTerm(-1.0, nkmers[i][k-1][j]);
				model.addConstr(expr,GRB.EQUAL, 0.0," "+i);
			}
			// For each joker vertex, windows with the joker at l+1 in layer i-1 must equal windows
			// with the joker at l in layer i.
			for (int j = 0; j < numv/sigma; j++) {
				for (int l = 0; l < k-1; l++) {
					String kmer = getString(j,k-2,alphabet);
					expr = new GRBLinExpr();
					for (int p = 0; p < sigma; p++) {
						expr.addTerm(1.0, nkmers[i-1][l+1][getInt(getChar(p,alphabet)+kmer,alphabet)]);
					}
					for (int p = 0; p < sigma; p++) {
						expr.addTerm(-1.0, nkmers[i][l][getInt(kmer+getChar(p,alphabet),alphabet)]);
					}
					model.addConstr(expr,GRB.EQUAL, 0.0," "+i);
				}
			}
		}
		model.update();
		model.optimize();
		double[] xvals = model.get(GRB.DoubleAttr.X, model.getVars());
		Vector<String> strs = new Vector<String>();
		for (int i = 0; i <nume+numv*k; i++) {
			// All L-k+1 plain layers come before the joker layers. A joker index i is therefore
			// shifted by (L-k)*nume to land on layer 0's nkmers; L=5 and k=3 shift it by 2*nume.
			for (int j = 0; j < Math.round(xvals[(i < nume) ? i : i+(L-k)*nume]); j++) {
				if (i < nume) {
					strs.add(getString(i,k,alphabet));
				}
				if (i >= nume) {
					int pos = (i-nume)/numv;
					String kmer = getString((i-nume)%numv,k-1,alphabet);
					strs.add(((pos>0) ? kmer.substring(0,pos) : "")+ joker + ((pos < k-1) ? kmer.substring(pos) : ""));
				}
			}
		}
		String seq = concat(strs);
		check(seq,k,alphabet,multi,joker,reverse);
		model.dispose();
		env.dispose();
		return seq;
	}

	/**
	 * Joins the strings in order without removing any overlap; an empty vector gives "".
	 */
	public static String concat(Vector<String> strs) {
		String rc = "";
		for (int i = 0; i < strs.size(); i++) {
			rc += strs.get(i);
		}
		return rc;
	}

	/**
	 * Expects strs to end with the end vertex, preceded by the start vertex; both are removed, and
	 * the end string is not used afterwards. The walk then appends, at each step, the last
	 * character of a window whose (k-1)-prefix equals the current window's suffix. It cuts a new
	 * piece whenever nothing continues, and every window is consumed.
	 */
	public static String reconstruct(Vector<String> strs, int k) {
		Vector<String> cycles = new Vector<String>();
		String end = strs.get(strs.size()-1);
		strs.remove(strs.size()-1);
		String start = strs.get(strs.size()-1);
		strs.remove(strs.size()-1);
		int index = 0;
		String rc = "";
		// Keeps the last window whose prefix equals start, since there is no break. If none
		// matches, index stays 0 and the walk begins at the first window.
		for (int i = 0; i < strs.size(); i++) {
			if (start.compareTo(strs.get(i).substring(0,k-1)) == 0) {
				index = i;
			}
		}
		String kmer = strs.get(index);
		strs.remove(index);
		rc += kmer;
		// Each pass removes exactly one window, so the loop ends once every window is placed.
		while (strs.size() > 0) {
			index = -1;
			for (int j = 0; j < strs.size(); j++) {
				// compareTo==0 is exact string equality, so the joker matches only itself, not any
				// letter.
				if (kmer.substring(1).compareTo(strs.get(j).substring(0,k-1)) == 0) {
					index = j;
					break;
				}
			}
			// Dead end: the current piece is saved, and a new piece starts from the first
			// remaining window, taken whole.
			if (index == -1) {
				cycles.add(rc);
				index = 0;
				kmer = strs.get(index);
				rc = kmer;
			} else {
				kmer = strs.get(index);
				rc += kmer.charAt(k-1);
			}
			strs.remove(index);
		}
		cycles.add(rc);
		// Pieces are stitched into one string, starting from the piece grown from start.
		rc = mergeCycles(cycles,k);
		return rc;
	}

	/**
	 * Starts from the first piece and repeatedly splices in any remaining piece that shares a
	 * length-k substring with the result; when none does, the first remaining piece is appended
	 * with no overlap. The vector must hold at least one piece.
	 */
	public static String mergeCycles(Vector<String> cycles, int k) {
		String rc = cycles.get(0);
		cycles.remove(0);
		while (cycles.size() > 0) {
			int i = find(rc,cycles,k-1);
			if (i >= 0) {
				rc = merge(cycles.get(i),rc,k-1);
				cycles.remove(i);
			} else {
				rc = rc+cycles.get(0);
				cycles.remove(0);
			}
		}
		return(rc);
	}

	/**
	 * Returns the index of the first piece sharing a length-k substring with rc, or -1 when none
	 * does.
	 */
	public static int find(String rc, Vector<String> cycles, int k) {
		for (int i = 0; i < cycles.size(); i++) {
			if (find(rc,cycles.get(i),k)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Puts rc's length-k substrings into a map used as a set, then scans cycle's substrings; a
	 * string shorter than k contributes none.
	 */
	public static boolean find(String rc, String cycle, int k) {
		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		for (int i = 0; i < rc.length()-k+1; i++) {
			map.put(rc.substring(i,i+k),true);
		}
		for (int i = 0; i < cycle.length()-k+1; i++) {
			if (map.containsKey(cycle.substring(i,i+k))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds b's first length-k substring that occurs in a, and returns a+b when none does.
	 * Otherwise it replaces that occurrence in a with b rotated to start there; b+b.substring(k)
	 * wraps b, which keeps a closed walk intact when b's first and last k characters agree.
	 * Example with k=2, a="XABY", b="CABCA": "AB" is at indb=1 and index=1, and
	 * "CABCABCA".substring(1,6)="ABCAB", giving "XABCABY".
	 */
	public static String merge(String b, String a, int k) {
		int index = -1;
		int indb = -1;
		for (int i = 0; i < b.length()-k+1; i++) {
			String kmer = b.substring(i,i+k);
			index = a.indexOf(kmer);
			indb = i;
			if (index > -1) {
				break;
			}
		}
		if (index == -1) {
			return a+b;
		}
		return a.substring(0,index)+(b+b.substring(k)).substring(indb,indb+b.length())+a.substring(index+k);
	}

	/**
	 * Builds (k-1)-mers separated by single jokers, starting from the first letter repeated k-1
	 * times, so every length-k window holds exactly one joker. Each step picks the next (k-1)-mer
	 * by how many still-undercovered k-mer slots its k new windows fill, commits that into counts,
	 * and stops once covered reaches sigma^k*multi.
	 */
	public static String greedy(int k, String alphabet, int multi, boolean reverse, boolean greedy) {
		String joker = alphabet.substring(alphabet.length()-1);
		alphabet = alphabet.substring(0,alphabet.length() - 1);
		System.out.println("joker=" + joker + " alphabet=" + alphabet);
		int sigma = alphabet.length();
		// counts[i] is how often k-mer i has been matched so far; count both reads and updates it.
		int[] counts = new int[(int)Math.pow(sigma,k)];
		Arrays.fill(counts,0);
		// covered is a long and the target is cast to long before multiplying, so sigma^k*multi is
		// computed without int overflow.
		long covered = 0;
		int curr = 0;
		String sequence = getString(curr,k-1,alphabet);
		// The best possible gain of one step is k windows times sigma expansions, doubled with
		// complements; k=3 on "ACGT" gives 12, or 24 with reverse. Reaching it lets the scan stop
		// early.
		int currmax = k*sigma*((reverse) ? 2 : 1);
		// A fixed permutation of target (k-1)-mers, used by the non-greedy mode.
		int[] shuffle = shuffle((int)Math.pow(sigma,k-1));
		while (covered < (long)counts.length*multi) {
			int max = -1;
			Vector<Integer> maxi = new Vector<Integer>();
			for (int i = 0; i < (int)Math.pow(sigma,k-1); i++) {
				// Best-gain mode keeps every target tied at the highest gain; the one kept first,
				// the lowest index, is chosen.
				if (greedy) {
					int count = count(curr,i,sigma,k-1,alphabet,multi,reverse,counts,false);
					if (count > max) {
						max = count;
						maxi = new Vector<Integer>();
					}
					if (count == max) {
						maxi.add(i);
					}
				} else {
					// The other mode tries targets in shuffled order and keeps the first one with
					// positive gain.
					int rand = shuffle[i];
					int count = count(curr,rand,sigma,k-1,alphabet,multi,reverse,counts,false);
					if (count > 0) {
						maxi.add(rand);
					}
				}
				// The non-greedy mode stops at its first candidate; greedy stops once a target
				// reaches currmax, since no target can exceed it.
				if ((!greedy && maxi.size() > 0) || (greedy && max == currmax)) {
					break;
				}
			}
			int chosen = maxi.get(0);
			// The chosen target is evaluated again with remove=true so that its counts update
			// stays; the returned value is the real gain and is added to covered.
			max = count(curr,chosen,sigma,k-1,alphabet,multi,reverse,counts,true);
			curr = chosen;
			covered += max;
			sequence += joker+getString(curr,k-1,alphabet);
		}
		System.out.println(sequence.length() + " " + sequence.substring(0,Math.min(10,sequence.length()-1)) + "..." +
				sequence.substring(Math.max(sequence.length()-10,0)));
		check(sequence,k,alphabet,multi,joker,reverse);
		return sequence;
	}

	/**
	 * Fisher-Yates shuffle of 0..n-1 with seed 0, so every run yields the same order.
	 */
	public static int[] shuffle(int n) {
		int[] array = new int[n];
		for (int i = 0; i < n; i++) {
			array[i] = i;
		}
		Random random = new Random(0);
		for (int i = array.length; i > 1; i--) {
			swap(array, i - 1, random.nextInt(i));
		}
		return array;
	}

	private static void swap(int[] array, int i, int j) {
		int temp = array[i];
		array[i] = array[j];
		array[j] = temp;
	}

	/**
	 * Unlike greedy, each round picks any (from, to) pair and emits it as a separate piece
	 * from+joker+to of length 2k-1. It then fills a Matching with the suffix-prefix overlaps
	 * between pieces, prints a length estimate and returns an empty string.
	 */
	public static String greedyCover(int k, String alphabet, int multi, boolean reverse, boolean greedy) {
		String joker = alphabet.substring(alphabet.length()-1);
		alphabet = alphabet.substring(0,alphabet.length() - 1);
		System.out.println("joker=" + joker + " alphabet=" + alphabet);
		int sigma = alphabet.length();
		int[] counts = new int[(int)Math.pow(sigma,k)];
		Arrays.fill(counts,0);
		int covered = 0;
		Vector<String> rc = new Vector<String>();
		while (covered < counts.length*multi) {
			int max = -1;
			Vector<Integer> maxi = new Vector<Integer>();
			Vector<Integer> from = new Vector<Integer>();
			// Scans all sigma^(k-1) squared pairs each round; in best-gain mode the first pair in
			// (from, to) order with the highest gain wins.
			for (int curr = 0; curr < Math.pow(sigma,k-1); curr++) {
				for (int i = 0; i < (int)Math.pow(sigma,k-1); i++) {
					int count = count(curr,i,sigma,k-1,alphabet,multi,reverse,counts,false);
					if (greedy) { 
						if (count > max) {
							max = count;
							maxi = new Vector<Integer>();
							from = new Vector<Integer>();
						}
						if (count == max) {
							maxi.add(i);
							from.add(curr);
						}
					} else {
						if (count > 0) {
							maxi.add(i);
							from.add(curr);
						}
					}
				}
			}
			int chosen = maxi.get(0);
			int fromn = from.get(0);
			max = count(fromn,chosen,sigma,k-1,alphabet,multi,reverse,counts,true);
			covered += max;
			rc.add(getString(fromn,k-1,alphabet)+joker+getString(chosen,k-1,alphabet));
			System.out.println(rc.size() + " " + rc.get(rc.size()-1) + " " + max);
		}
		// weight(i,j) is how far piece i's end overlaps piece j's start; i==j is included.
		Matching m = new Matching(rc.size(),rc.size());
		for (int i = 0; i < rc.size(); i++) {
			for (int j = 0; j < rc.size(); j++) {
				m.setWeight(i,j,overlap(rc.get(i),rc.get(j)));
			}
		}
		int[] matching = m.getMatching();
		int sum = 0;
		// Each piece is k+(k-1) long, so adding k per piece, plus k-1 minus the overlap with
		// matching[i], counts each piece's length less the part shared with its matched partner.
		for (int i = 0; i < matching.length; i++) {
			sum += (k-1)-overlap(rc.get(i),rc.get(matching[i]));
		}
		System.out.println((sum + rc.size()*k));
		return "";
	}

	/**
	 * Returns the longest i, at most half of a's length, for which a ends with b's first i
	 * characters; i=0 always matches. For example, a="AACGT" and b="GTCCA" give 2.
	 */
	public static int overlap(String a, String b) {
		for (int i = a.length()/2; i >= 0; i--) {
			if (a.substring(a.length()-i).compareTo(b.substring(0,i)) == 0) {
				return i;
			}
		}
		return 0;
	}

	// checks library
	public static void check(String lib, int k, String alphabet, int multi, String joker, boolean reverse) {
		int[] check = new int[(int)Math.pow(alphabet.length(),k)];
		for (int i = 0; i < lib.length()-k+1; i++) {
			String kmer = lib.substring(i,i+k);
			String[] kmers = getKmers(kmer,alphabet,joker);
			for (int j = 0; j < kmers.length; j++) {
				check[getInt(kmers[j],alphabet)]++;
				if (reverse) { check[getInt(rc(kmers[j],alphabet),alphabet)]++; }
			}
		}
		for (int i = 0; i < check.length; i++) {
			if (check[i] < multi) { System.out.println(i + "\t" + getString(i,k,alphabet)); }
		}
	}

	// counts newly covered k-mers for the step s -> joker -> t; the counts are rolled back unless remove is set
	private static int count(int s, int t, int sigma, int k, String alphabet, 
			int multi, boolean reverse, int[] counts, boolean remove) {
		// Callers pass k-1, so here k is the (k-1)-mer length and the loop builds k+1 windows of
		// the caller's length k: window i is src from position i, a letter c for the joker, then
		// tgt's first i letters. With caller k=3, src="AC", tgt="GT" the windows are AC c, C c G
		// and c GT. Each expanded k-mer below multi adds 1 to the gain, and every counter is
		// incremented.
		String src = getString(s,k,alphabet);
		String tgt = getString(t,k,alphabet);
		int count = 0;
		for (int i = 0; i < k+1; i++) {
			for (int j =0; j < sigma; j++) {
				String kmer = tgt+getChar(j,alphabet);
				if (i <= k) {
					kmer = src.substring(i)+getChar(j,alphabet)+tgt.substring(0,i);
				}
				if (counts[getInt(kmer,alphabet)] < multi) {
					count++;
				}
				counts[getInt(kmer,alphabet)]++;
				if (reverse) {
					kmer = rc(kmer,alphabet);
					if (counts[getInt(kmer,alphabet)] < multi) {
						count++;
					}
					counts[getInt(kmer,alphabet)]++;
				}
			}
		}
		// Without remove, the same windows are decremented again, so counts ends as it began and
		// only the gain is reported.
		if (!remove) {
		for (int i = 0; i < k+1; i++) {
			for (int j =0; j < sigma; j++) {
				String kmer = src.substring(i)+getChar(j,alphabet)+tgt.substring(0,i);
				if (i > k) { kmer = tgt+getChar(j,alphabet); }
				counts[getInt(kmer,alphabet)]--;
				if (reverse) {
					kmer = rc(kmer,alphabet);
					counts[getInt(kmer,alphabet)]--;
				}
			}
		}
		}
		return count;
	}

	/**
	 * A fixed-path pipeline with k=6. It averages measured scores per 6-mer, reads the 8-mer
	 * library and scores each entry from those averages. It then maps the library scores back to
	 * 6-mers, prints their correlation with the originals, and writes both tables and two PWMs
	 * around the seed "CACGTG".
	 */
	public static void mitomiSimulation() throws IOException {
		String dir = "/Users/researcher/Dropbox (Personal)/joker-de-bruijn/Pho4/" ;
		String orgFile = dir + "Pho4_Seq.fas";
		String scrFile = dir + "Pho4_rNN.txt";
		int k = 6;
		double[] kmers = readOrgFile(orgFile,scrFile,k);
		String lib = "/Users/researcher/Dropbox (Personal)/joker-de-bruijn/Mitomi Simulation/8merlibrary_new.txt";
		String[] library = readLib(lib,8);
		double[] scores = assignScores(kmers,library,k);
		double[] simkmers = parseScores(scores,library,k);
		System.out.println("Correlation = " + calcCor(kmers,simkmers));

		String ofile = "/Users/researcher/Dropbox (Personal)/joker-de-bruijn/Mitomi Simulation/6mer_simulation.txt";
		writeKmers(ofile,kmers,simkmers,k);
		String ofile2 = "/Users/researcher/Dropbox (Personal)/joker-de-bruijn/Mitomi Simulation/simulation.txt";
		writeLibrary(ofile2,library,scores);

		String ofile3 = "/Users/researcher/Dropbox (Personal)/joker-de-bruijn/Mitomi Simulation/Pho4.pwm";
		String ofile4 = "/Users/researcher/Dropbox (Personal)/joker-de-bruijn/Mitomi Simulation/Pho4_sim.pwm";
		// generatePWM shifts its input array in place, so it must run after calcCor and writeKmers
		// have used the unshifted values.
		generatePWM(kmers,"CACGTG",ofile3);
		generatePWM(simkmers,"CACGTG",ofile4);
	}

	/**
	 * Shifts all scores by the minimum so they are nonnegative, which changes the caller's array.
	 * For each seed position it then normalizes the four single-letter variants to sum to 1; a
	 * position whose four variants all sit at the minimum has total 0 and yields NaN. The file has
	 * one row per letter, with one tab-separated value per position.
	 */
	public static void generatePWM(double[] kmers, String seed, String file) throws IOException {
		double[][] pwm = new double[seed.length()][4];
		double min = Double.MAX_VALUE;
		for (int i = 0; i < kmers.length; i++) {
			if (kmers[i] < min) { min = kmers[i]; }
		}
		for (int i = 0; i < kmers.length; i++) {
			kmers[i] -= min;
		}
		for (int i = 0 ; i < seed.length(); i++) {
			double total = 0;
			for (int j = 0; j < 4; j++) {
				String kmer = seed.substring(0, i) + getChar(j, "ACGT")+seed.substring(i+1);
				pwm[i][j] = kmers[getInt(kmer,"ACGT")];
				total += pwm[i][j];
			}
			for (int j =0 ; j < 4; j++) {
				pwm[i][j] /= total;
			}
		}
		PrintWriter writer = new PrintWriter(file);
		for (int j = 0; j < 4; j++) {
			writer.print(getChar(j,"ACGT")+":");
			for (int i = 0 ; i < seed.length(); i++) {
				writer.print("\t"+pwm[i][j]);
			}
			writer.println();
		}
		writer.close();
	}

	/**
	 * Writes one line per sequence followed by its score; library and scores must have the same
	 * length and order.
	 */
	public static void writeLibrary(String file, String[] library, double[] scores) throws IOException {
		PrintWriter writer = new PrintWriter(file);
		for (int i = 0; i < library.length; i++) {
			writer.println(library[i]+"\t"+scores[i]);
		}
		writer.close();
	}

	/**
	 * Row i holds the k-mer getString(i,k,"ACGT") with its original and simulated score.
	 */
	public static void writeKmers(String file, double[] kmers, double[] simkmers, int k) throws IOException {
		PrintWriter writer = new PrintWriter(file);
		for (int i = 0; i < kmers.length; i++) {
			writer.println(getString(i,k,"ACGT")+"\t"+kmers[i]+"\t"+simkmers[i]);
		}
		writer.close();
	}

	/**
	 * Pearson correlation: the covariance sum over the square root of both squared-deviation sums,
	 * where the 1/n factors cancel. A constant input gives NaN, and y must be at least as long as
	 * x.
	 */
	public static double calcCor(double[] x, double[] y) {
		double meanx = 0;
		double meany = 0;
		for (int i = 0 ; i < x.length; i++){ meanx += x[i]; meany += y[i]; }
		meanx /= x.length;
		meany /= y.length;
		double stdx = 0;
		double stdy = 0;
		double sum = 0;
		for (int i = 0 ; i < x.length; i++) {
			stdx += Math.pow(x[i]-meanx,2);
			stdy += Math.pow(y[i]-meany,2);
    			sum += (x[i]-meanx)*(y[i]-meany);        	
		}
		return sum / Math.sqrt(stdx*stdy);
	}

	/**
	 * Spreads each library entry's score over the k-mers it matches. A plain window adds 4 times
	 * the score, with weight 4, to the k-mer and its complement; an N window adds the score once
	 * to each expansion, so a one-N window also carries weight 4 in total. k-mers that are never
	 * touched give 0/0 = NaN.
	 */
	public static double[] parseScores(double[] scores, String[] library, int k) {
		double[] sum = new double[(int) Math.pow(4,k)];
		int[] count = new int[(int) Math.pow(4,k)];
		for (int i =0; i < library.length; i ++){
			String seq = library[i];
			for (int j = 0; j < seq.length()-k+1; j++){
				String kmer = seq.substring(j,j+k);
				if (kmer.contains("N")){
					String[] kmers = getKmers(kmer,"ACGT","N");
					for (int l = 0; l < kmers.length; l++) {
						int index = getInt(kmers[l],"ACGT");
						sum[index] += scores[i];
						count[index]++;
						index = getInt(rc(kmers[l],"ACGT"),"ACGT");
						sum[index] += scores[i];
						count[index]++;
					}
				} else {
					int index = getInt(kmer,"ACGT");
					sum[index] += scores[i]*4.0;
					count[index] += 4;
					index = getInt(rc(kmer,"ACGT"),"ACGT");
					sum[index] += scores[i]*4.0;
					count[index] += 4;
				}
			}
		}
		double[] avg = new double[sum.length];
		for (int i = 0; i < avg.length; i++){
			avg[i] = sum[i] / count[i];
		}
		return avg;
	}

	/**
	 * Mean score per window: assignScore's total divided by the number of length-k windows in that
	 * sequence.
	 */
	public static double[] assignScores(double[] kmers, String[] seqs, int k) {
		double[] rc = new double[seqs.length];
		for (int i = 0; i < seqs.length; i++) {
			rc[i] = assignScore(kmers,seqs[i],k)/(seqs[i].length()-k+1);
		}
		return rc;
	}

	/**
	 * Sums the scores of the joker expansions, weighted 4 in all, or 4 times the plain score, then
	 * divides by 4, so each window contributes one averaged score.
	 */
	private static double assignScore(double[] kmer_scores, String seq, int k) {
		double rc = 0;
		for (int i = 0; i < seq.length() - k + 1; i++) {
			String kmer = seq.substring(i,i+k);
			if (kmer.contains("N")) {
				String[] kmers = getKmers(kmer,"ACGT","N");
				for (int j = 0; j < kmers.length; j++) {
					// Dividing by kmers.length averages over the expansions; two N's give 16 of
					// them, each weighted 4/16.
					rc += 4*kmer_scores[getInt(kmers[j],"ACGT")]/kmers.length;
				}
			} else {
				rc += 4*kmer_scores[getInt(kmer,"ACGT")];
			}
		}
		return rc /4.0;
	}

	/**
	 * Returns every line as a library entry. It also counts each k-window's N expansions and their
	 * complements, and prints the index of every k-mer with zero coverage.
	 */
	public static String[] readLib(String lib, int k) throws IOException {        
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(lib))));
		Vector<String> veclib = new Vector<String>();
		String line = "";
		int[] check = new int[(int)Math.pow(4.0,k)];
		
		while ((line = br.readLine()) != null) {
			veclib.add(line);
			for (int i = 0; i < line.length()-k+1; i++) {
				String kmer = line.substring(i,i+k);
				String[] kmers = getKmers(kmer,"ACGT","N");
				for (int j = 0; j < kmers.length; j++) {
					check[getInt(kmers[j],"ACGT")]++;
					check[getInt(rc(kmers[j],"ACGT"),"ACGT")]++;
				}
			}

		}
		br.close();
		for (int i = 0; i < check.length; i++) {
			if (check[i] == 0) { System.out.println(i); }
		}
		return veclib.toArray(new String[0]);
	}


	/**
	 * Expands every joker in the pattern into each alphabet letter, giving sigma^ns strings. The
	 * m-th joker takes digit m of j in base sigma, so every combination appears once. Only the
	 * first character of joker is compared.
	 */
	private static String[] getKmers(String kmer, String alphabet, String joker) {
		// Example: "ANN" on "ACGT" gives 16 strings. For j=6 the first joker takes 6%4=2, which is
		// 'G', and the second takes (6/4)%4=1, which is 'C', so the result is "AGC".
		int ns = kmer.length() - kmer.replace(joker,"").length();
		String[] kmers = new String[(int)Math.pow(alphabet.length(),ns)];
		for (int j = 0 ; j < kmers.length; j++) {
			kmers[j] = "";
		}
		int place = 1;
		for (int i = 0; i < kmer.length(); i++) {
			if (kmer.charAt(i) != joker.charAt(0)) {
				for (int j = 0 ; j < kmers.length; j++) {
					kmers[j] += kmer.charAt(i);
				}
			} else {
				for (int j = 0; j < kmers.length; j++) {
					kmers[j] += getChar((j/place)%alphabet.length(),alphabet);
				}
				place *= alphabet.length();
			}
		}
		return kmers;
	}
	/**
	 * Reverses the string and maps each character at alphabet index i to index sigma-1-i; on
	 * "ACGT" this pairs A/T and C/G, so "ACG" becomes "CGT".
	 */
	private static String rc(String seq, String alphabet) {
		String rc = "";
		for (int i =seq.length() -1; i >= 0; i--) {
			rc += rc(seq.charAt(i),alphabet);
		}
		return rc;
	}

	/**
	 * A character outside the alphabet gives indexOf -1 and so charAt(sigma), which throws
	 * StringIndexOutOfBoundsException.
	 */
	private static char rc(char ch, String alphabet) {
		return alphabet.charAt(alphabet.length()-alphabet.indexOf(ch)-1);
	}

	/**
	 * Writes value in base sigma with the least significant digit first, padded to exactly k
	 * characters; digits above k are dropped. Example: value=6, k=2, "ACGT" gives 6%4=2 -> 'G',
	 * then 1 -> 'C', so "GC".
	 */
	private static String getString(int value, int k, String alphabet) {
		String rc = "";
		for (int i = 0; i < k; i++) {
			rc += getChar(value%alphabet.length(),alphabet);
			value /= alphabet.length();
		}
		return rc;
	}
	private static char getChar(int index,String alphabet) {
		return alphabet.charAt(index);
	}

	/**
	 * Reads paired records: each takes two lines of seqf, a header and then the sequence, and one
	 * line of scrf, whose second tab field is the score. Every k-window and its complement get
	 * that score added, and the result is the mean per k-mer, NaN where a k-mer never appears.
	 */
	public static double[] readOrgFile(String seqf, String scrf, int k) throws IOException {
		double[] sum = new double[(int)Math.pow(4.0,k)];
		double[] count = new double[(int)Math.pow(4.0,k)];
		BufferedReader seqbr = new BufferedReader(new InputStreamReader(new FileInputStream(new File(seqf))));
		BufferedReader scrbr = new BufferedReader(new InputStreamReader(new FileInputStream(new File(scrf))));
		String line = null;
		try {
			while ((line = seqbr.readLine()) != null) {
				String seq = seqbr.readLine();
				double score = Double.parseDouble(scrbr.readLine().split("\t")[1]);
				System.out.println(seq + "\t" + score);
				for (int i = 0; i < seq.length()-k+1; i++) {
					String kmer = seq.substring(i,i+k);
					int index = getInt(kmer,"ACGT");
					sum[index] += score;
					count[index] += 1;
					index = getInt(rc(kmer,"ACGT"),"ACGT");
					sum[index] += score;
					count[index] += 1;
				}
			}
		} finally {
			seqbr.close();
			scrbr.close();
		}
		double[] avg = new double[sum.length];
		for (int i = 0; i < avg.length; i++) {
			avg[i] = sum[i] / count[i];
		}
		return avg;
	}


	/**
	 * Inverse of getString, with the first character least significant: "GC" on "ACGT" is 2+1*4=6.
	 * The += narrows the double from Math.pow back to int.
	 */
	private static int getInt(String kmer, String alphabet) {
		int rc = 0;
		for (int i =0 ; i < kmer.length(); i++) {
			rc += getInt(kmer.charAt(i),alphabet) * Math.pow(alphabet.length(),i);
		}
		return rc;
	}
	/**
	 * Returns -1 for a character outside the alphabet.
	 */
	private static int getInt(char ch, String alphabet) {
		return alphabet.indexOf(ch);
	}

	/**
	 * Like ILP, but every window must contain a joker: each joker window is a 0/1 variable, and
	 * the objective counts them. MIPFocus 3 steers the search toward improving the bound.
	 */
	public static String ILPnokmers(int k, String alphabet, int multi, boolean reverse, int timelimit, String sol) throws GRBException {
		String joker = alphabet.substring(alphabet.length() - 1);
		alphabet = alphabet.substring(0,alphabet.length() - 1);
		int sigma = alphabet.length();
		GRBEnv env = new GRBEnv("joker" + k);
		env.set(GRB.DoubleParam.TimeLimit, timelimit);
		env.set(GRB.IntParam.MIPFocus, 3);
		env.set(GRB.IntParam.Method,3);
		GRBModel model = new GRBModel(env);
		int nume = (int)Math.pow(sigma,k); 
		int numv = (int)Math.pow(sigma,k-1);
		GRBVar[][] nkmers = new GRBVar[k][];
		for (int i = 0; i < k; i++) { 
			nkmers[i] = model.addVars(numv, GRB.BINARY);
		}
		GRBVar[] starts = model.addVars(numv+(k-1)*(numv/sigma), GRB.BINARY);
		GRBVar[] ends = model.addVars(numv+(k-1)*(numv/sigma), GRB.BINARY);
		model.update();
		if (sol.length() > 0) {
			HashMap<String, Integer> counts = new HashMap<String, Integer>();
			for (int i = 0; i < sol.length()-k+1; i++) {
				String kmer = sol.substring(i,i+k);
				if (!counts.containsKey(kmer)) { counts.put(kmer,0); }
				counts.put(kmer, counts.get(kmer)+1);
			}
			for (int i = 0 ; i < nkmers.length; i++) {
				for (int j =0; j < nkmers[i].length; j++) {
					nkmers[i][j].set(GRB.DoubleAttr.Start,0.0);
				}
			}
			for (int i = 0; i < starts.length; i++) {
				starts[i].set(GRB.DoubleAttr.Start,0.0);
			}
			for (int i =0; i < ends.length; i++) {
				ends[i].set(GRB.DoubleAttr.Start,0.0);
			}

			// Plain windows of sol have no variable in this model and are skipped.
			for (int i = 0; i < sol.length()-k+1; i++) {
				String kmer = sol.substring(i,i+k);
				if (kmer.contains(joker)) { 
					int pos = kmer.indexOf(joker);
					nkmers[pos][getInt(kmer.replace(joker,""),alphabet)].set(GRB.DoubleAttr.Start, counts.get(kmer));
				}
			}
			String start = sol.substring(0,k-1);
			if (!start.contains(joker)) {
				starts[getInt(start,alphabet)].set(GRB.DoubleAttr.Start,1.0);
			} else {
				int pos = start.indexOf(joker);
				starts[numv+pos*(numv/sigma)+getInt(start.replace(joker,""),alphabet)].set(GRB.DoubleAttr.Start,1.0);
			}
			String end = sol.substring(sol.length()-k+1);
			System.out.println(start+" "+end);
			if (!end.contains(joker)) {
				ends[getInt(end,alphabet)].set(GRB.DoubleAttr.Start,1.0);
			} else {
				int pos = end.indexOf(joker);
				ends[numv+pos*(numv/sigma)+getInt(end.replace(joker,""),alphabet)].set(GRB.DoubleAttr.Start,1.0);
			}
		}	
		GRBLinExpr expr = new GRBLinExpr();
		double[] coeffs = new double[numv];
		Arrays.fill(coeffs,1);
		for (int i = 0; i < k; i++) {
			expr.addTerms(coeffs, nkmers[i]);
		}

		model.setObjective(expr, GRB.MINIMIZE);

		// Coverage comes only from joker windows, including the complement's windows when reverse
		// is set.
		for (int i = 0; i < nume; i++) {
			expr = new GRBLinExpr();
			String kmer = getString(i,k,alphabet);
			for (int j = 0; j < k; j++) {
				int index = getInt(kmer.substring(0,j)+kmer.substring(j+1),alphabet);
				expr.addTerm(1.0, nkmers[j][index]);
			}
			if (reverse) {
				kmer = rc(getString(i,k,alphabet),alphabet);
				for (int j = 0; j < k; j++) {
					int index = getInt(kmer.substring(0,j)+kmer.substring(j+1),alphabet);
					expr.addTerm(1.0,nkmers[j][index]);
				}
			}
			model.addConstr(expr,GRB.GREATER_EQUAL,multi," "+i);
		}
		coeffs = new double[numv+(k-1)*(numv/sigma)];
		Arrays.fill(coeffs,1.0);
		expr = new GRBLinExpr();
		expr.addTerms(coeffs,starts);
		model.addConstr(expr,GRB.EQUAL,1.0,"starts");
		expr = new GRBLinExpr();
		expr.addTerms(coeffs,ends);
		model.addConstr(expr,GRB.EQUAL,1.0,"ends");

		for (int i = 0; i < (k-1)*(numv/sigma)+numv; i++) {
			expr = new GRBLinExpr();
			expr.addTerm(1.0,starts[i]);
			if (i >= numv) {
				for (int j = 0; j < sigma; j++) {
					int pos = (i-numv)/(numv/sigma);
					expr.addTerm(-1.0, nkmers[pos][getInt(getString((i-numv)%(numv/sigma),k-2,alphabet)+getChar(j,alphabet),alphabet)]);
				}
			} else {
				expr.addTerm(-1.0, nkmers[k-1][i]);
			}
			model.addConstr(expr,GRB.LESS_EQUAL,0,"exists start " + i);

			expr = new GRBLinExpr();
			expr.addTerm(1.0,ends[i]);
			if (i >= numv) {
				for (int j = 0; j < sigma; j++) {
					int pos = (i-numv)/(numv/sigma);
					expr.addTerm(-1.0,nkmers[pos+1][getInt(getChar(j,alphabet)+getString((i-numv)%(numv/sigma),k-2,alphabet),alphabet)]);
				}
			} else {
				expr.addTerm(-1.0,nkmers[0][i]);
			}
			model.addConstr(expr,GRB.LESS_EQUAL,0,"exists end " + i);
		}

		// The plain-vertex balance has only the joker-first in-edge and the joker-last out-edge.
		for (int i = 0; i < numv; i++) {
			expr = new GRBLinExpr();
			expr.addTerm(1.0, nkmers[0][i]);
			expr.addTerm(1.0, starts[i]);
			expr.addTerm(-1.0, nkmers[k-1][i]);
			expr.addTerm(-1.0, ends[i]);
			model.addConstr(expr,GRB.EQUAL, 0.0," "+i);
		}
		for (int i = 0; i < numv/sigma; i++) {
			for (int j = 0; j < k - 1; j++) {
				String kmer = getString(i,k-2,alphabet);
				expr = new GRBLinExpr();
				for (int l = 0; l < sigma; l++) {
					expr.addTerm(1.0, nkmers[j+1][getInt(getChar(l,alphabet)+kmer,alphabet)]);
				}
				expr.addTerm(1.0, starts[numv+j*(numv/sigma)+i]);
				for (int l = 0; l < sigma; l++) {
					expr.addTerm(-1.0, nkmers[j][getInt(kmer+getChar(l,alphabet),alphabet)]);
				}
				expr.addTerm(-1.0,ends[numv+j*(numv/sigma)+i]);
				model.addConstr(expr,GRB.EQUAL, 0.0, " " + i);
			}
		}

		model.update();
		model.optimize();
		double[] xvals = model.get(GRB.DoubleAttr.X, model.getVars());
		Vector<String> strs = new Vector<String>();
		// With no plain variables, nkmers occupy xvals from 0, so setting nume to 0 keeps the
		// offsets below aligned.
		nume = 0;
		for (int i = 0; i <nume+numv*k; i++) {
			for (int j = 0; j < Math.round(xvals[i]); j++) {
				if (i < nume) {
					strs.add(getString(i,k,alphabet));
				}
				if (i >= nume) {
					int pos = (i-nume)/numv;
					String kmer = getString((i-nume)%numv,k-1,alphabet);
					strs.add(((pos>0) ? kmer.substring(0,pos) : "")+ joker + ((pos < k-1) ? kmer.substring(pos) : ""));
				}
			}
		}
		System.out.println(xvals.length+" "+(nume+numv*k)+" "+(numv+(k-1)*(numv/sigma)));
		for (int i = nume+numv*k; i < nume+numv*k+(numv+(k-1)*(numv/sigma)); i++) {
			if (xvals[i] > 0.5) {
				System.out.println(xvals[i]+" start "+i);
				if (i-nume-numv*k < numv) {
					strs.add(getString(i-nume-numv*k,k-1,alphabet));
				} else {
					int pos = (i-nume-numv*k-numv)/(numv/sigma);
					String kmer = getString((i-nume-numv*k-numv)%(numv/sigma),k-2,alphabet);
					strs.add(((pos>0) ? kmer.substring(0,pos) : "")+joker+((pos<k-2) ? kmer.substring(pos) : ""));
				}
			} 
		}
		for (int i = nume+numv*k+(numv+(k-1)*(numv/sigma)); i < nume+numv*k+(numv+(k-1)*(numv/sigma))*2; i++) {
			if (xvals[i] > 0.5) {
				System.out.println(xvals[i]+" end "+i);
				if (i-nume-numv*k-numv-(k-1)*(numv/sigma) < numv) {
					strs.add(getString(i-nume-numv*k-numv-(k-1)*(numv/sigma),k-1,alphabet));
				} else {
					int pos = (i-nume-numv*k-2*numv-(k-1)*(numv/sigma))/(numv/sigma);
					String kmer = getString((i-nume-numv*k-2*numv-(k-1)*(numv/sigma))%(numv/sigma),k-2,alphabet);
					strs.add(((pos>0) ? kmer.substring(0,pos) : "")+joker+((pos < k-2) ? kmer.substring(pos) : ""));
				}
			}
		}
		String seq = reconstruct(strs,k);
		check(seq,k,alphabet,multi,joker,reverse);
		model.dispose();
		env.dispose();
		return seq;
	}

	/**
	 * Cycle version: there are no start/end variables, every in/out flow must balance, and each
	 * variable is capped at 2. The sol start is wrapped by appending its first k-1 characters when
	 * it is longer than k.
	 */
	public static String ILPcycle(int k, String alphabet, int multi, boolean reverse, int timelimit, String sol) throws GRBException {
		String joker = alphabet.substring(alphabet.length() - 1);
		alphabet = alphabet.substring(0,alphabet.length() - 1);
		int sigma = alphabet.length();
		GRBEnv env = new GRBEnv("joker" + k);
		env.set(GRB.DoubleParam.TimeLimit, timelimit);
		env.set(GRB.IntParam.MIPFocus, 3);
		env.set(GRB.IntParam.Method,3);
		GRBModel model = new GRBModel(env);
		// Appending the first k-1 characters adds the windows that cross the sequence's
		// wrap-around point.
		if (sol.length() > k){
			sol = sol+sol.substring(0,k-1);
		}
		int nume = (int)Math.pow(sigma,k); 
		int numv = (int)Math.pow(sigma,k-1);
		GRBVar[] kmers = model.addVars(nume, GRB.INTEGER);
		GRBVar[][] nkmers = new GRBVar[k][];
		for (int i = 0; i < k; i++) { 
			nkmers[i] = model.addVars(numv, GRB.INTEGER);	
		}
		model.update();
		if (sol.length() > 0) {
			HashMap<String, Integer> counts = new HashMap<String, Integer>();
			for (int i = 0; i < sol.length()-k+1; i++) {
				String kmer = sol.substring(i,i+k);
				if (!counts.containsKey(kmer)) { counts.put(kmer,0); }
				counts.put(kmer, counts.get(kmer)+1);
			}
			for (int i = 0; i < kmers.length; i++) {
				kmers[i].set(GRB.DoubleAttr.Start,0.0);
			}
			for (int i = 0 ; i < nkmers.length; i++) {
				for (int j =0; j < nkmers[i].length; j++) {
					nkmers[i][j].set(GRB.DoubleAttr.Start,0.0);
				}
			}

			for (int i = 0; i < sol.length()-k+1; i++) {
				String kmer = sol.substring(i,i+k);
				if (!kmer.contains(joker)) {
					kmers[getInt(kmer,alphabet)].set(GRB.DoubleAttr.Start, counts.get(kmer));
				} else {
					int pos = kmer.indexOf(joker);
					nkmers[pos][getInt(kmer.replace(joker,""),alphabet)].set(GRB.DoubleAttr.Start, counts.get(kmer));
				}
			}

		}	
		GRBLinExpr expr = new GRBLinExpr();
		double[] coeffs = new double[nume];
		Arrays.fill(coeffs,1);
		expr.addTerms(coeffs, kmers);
		coeffs = new double[numv];
		Arrays.fill(coeffs,1);
		for (int i = 0; i < k; i++) {
			expr.addTerms(coeffs, nkmers[i]);
		}

		model.setObjective(expr, GRB.MINIMIZE);
		for (int i = 0; i < nume; i++) {
			expr = new GRBLinExpr();
			expr.addTerm(1.0, kmers[i]);
			model.addConstr(expr,GRB.LESS_EQUAL, 2," "+i);
		}
		for (int i = 0; i < numv; i++) {
			for (int j =0; j < k; j++) {
				expr = new GRBLinExpr();
				expr.addTerm(1.0, nkmers[j][i]);
				model.addConstr(expr,GRB.LESS_EQUAL, 2," "+i);
			}
		}
		for (int i = 0; i < nume; i++) {
			expr = new GRBLinExpr();
			expr.addTerm(1.0, kmers[i]);
			String kmer = getString(i,k,alphabet);
			for (int j = 0; j < k; j++) {
				int index = getInt(kmer.substring(0,j)+kmer.substring(j+1),alphabet);
				expr.addTerm(1.0, nkmers[j][index]);
			}
			if (reverse) {
				kmer = rc(getString(i,k,alphabet),alphabet);
				expr.addTerm(1.0,kmers[getInt(kmer,alphabet)]);
				for (int j = 0; j < k; j++) {
					int index = getInt(kmer.substring(0,j)+kmer.substring(j+1),alphabet);
					expr.addTerm(1.0,nkmers[j][index]);
				}
			}
			model.addConstr(expr,GRB.GREATER_EQUAL,multi," "+i);
		}

		for (int i = 0; i < (k-1)*(numv/sigma)+numv; i++) {
			expr = new GRBLinExpr();
			if (i < numv) {
				for (int j = 0; j < sigma; j++) {
					expr.addTerm(-1.0, kmers[getInt(getString(i,k-1,alphabet)+getChar(j,alphabet),alphabet)]);
				}
				expr.addTerm(-1.0, nkmers[k-1][i]);
			} else {	
				for (int j = 0; j < sigma; j++) {
					int pos = (i-numv)/(numv/sigma);
					expr.addTerm(-1.0, nkmers[pos][getInt(getString((i-numv)%(numv/sigma),k-2,alphabet)+getChar(j,alphabet),alphabet)]);
				}
			}
			model.addConstr(expr,GRB.LESS_EQUAL,0,"exists start " + i);

			expr = new GRBLinExpr();
			if (i < numv) {
				for (int j = 0; j < sigma; j++) {
					expr.addTerm(-1.0,kmers[getInt(getChar(j,alphabet)+getString(i,k-1,alphabet),alphabet)]);
				}
				expr.addTerm(-1.0,nkmers[0][i]);
			} else {
				for (int j = 0; j < sigma; j++) {
					int pos = (i-numv)/(numv/sigma);
					expr.addTerm(-1.0,nkmers[pos+1][getInt(getChar(j,alphabet)+getString((i-numv)%(numv/sigma),k-2,alphabet),alphabet)]);
				}
			}
			model.addConstr(expr,GRB.LESS_EQUAL,0,"exists end " + i);
		}

		for (int i = 0; i < numv; i++) {
			String kmer = getString(i,k-1,alphabet);
			expr = new GRBLinExpr();
			for (int j = 0; j < sigma; j++) {
				expr.addTerm(1.0, kmers[getInt(getChar(j,alphabet)+kmer,alphabet)]);
			}
			expr.addTerm(1.0, nkmers[0][i]);
			for (int j =0 ; j < sigma; j++) {
				expr.addTerm(-1.0, kmers[getInt(kmer+getChar(j,alphabet),alphabet)]);
			}
			expr.addTerm(-1.0, nkmers[k-1][i]);
			model.addConstr(expr,GRB.EQUAL, 0.0," "+i);
		}
		for (int i = 0; i < numv/sigma; i++) {
			for (int j = 0; j < k - 1; j++) {
				String kmer = getString(i,k-2,alphabet);
				expr = new GRBLinExpr();
				for (int l = 0; l < sigma; l++) {
					expr.addTerm(1.0, nkmers[j+1][getInt(getChar(l,alphabet)+kmer,alphabet)]);
				}
				for (int l = 0; l < sigma; l++) {
					expr.addTerm(-1.0, nkmers[j][getInt(kmer+getChar(l,alphabet),alphabet)]);
				}
				model.addConstr(expr,GRB.EQUAL, 0.0, " " + i);
			}
		}

		model.update();
		model.optimize();
		double[] xvals = model.get(GRB.DoubleAttr.X, model.getVars());
		Vector<String> strs = new Vector<String>();
		for (int i = 0; i <nume+numv*k; i++) {
			for (int j = 0; j < Math.round(xvals[i]); j++) {
				if (i < nume) {
					strs.add(getString(i,k,alphabet));
				}
				if (i >= nume) {
					int pos = (i-nume)/numv;
					String kmer = getString((i-nume)%numv,k-1,alphabet);
					strs.add(((pos>0) ? kmer.substring(0,pos) : "")+ joker + ((pos < k-1) ? kmer.substring(pos) : ""));
				}
			}
		}
		System.out.println(xvals.length+" "+(nume+numv*k)+" "+(numv+(k-1)*(numv/sigma)));
		// a cycle starts and ends on the same vertex: the first k-mer's (k-1)-prefix, as end and start
		strs.add(strs.get(0).substring(0,k-1));
		strs.add(strs.get(0).substring(0,k-1));
		// reconstruct pops both added prefixes as end and start, then begins from the last window
		// whose prefix equals that vertex.
		String seq = reconstruct(strs,k);
		check(seq,k,alphabet,multi,joker,reverse);
		model.dispose();
		env.dispose();
		return seq;
	}
}
