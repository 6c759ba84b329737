/*
 * Compares k-mer averages recovered from a joker library with the same averages taken directly
 * from scored sequences. readOrgFile averages each sequence's score over the k-mers it contains,
 * on both strands. assignScores gives each library line the mean 6-mer value of its windows, and
 * parseScores turns those line scores back into l-mer averages. For l from 3 to 6, main prints the
 * correlation of direct and recovered values and writes both tables and the library scores; at l=6
 * it also writes weight matrices around CACGTG.
 */
package simulation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

public class realSimulation {
	
	public static void main(String[] argv) throws IOException {
		String dir = "/Users/someuser/Dropbox (Personal)/joker-de-bruijn/Pho4/";
		String orgFile = dir + "Pho4_Seq.fas";
		String scrFile = dir + "Pho4_rNN.txt";
		
		for (int l=3; l<7; l++) {
			
			int k = 6;
			double[] kmers = readOrgFile(orgFile,scrFile,k);
			String lib = "/Users/someuser/Dropbox (Personal)/joker-de-bruijn/Mitomi Simulation/8merlibrary_new.txt";
			String[] library = readLib(lib, 8); 
			double[] scores = assignScores(kmers, library, k);
			double[] simkmers = parseScores(scores, library, l);
			// kmers is replaced by the direct l-mer averages so it lines up index for index with
			// simkmers.
			kmers = readOrgFile(orgFile,scrFile,l);
			System.out.println("Correlation (k=" + k + ") = " + calcCor(kmers, simkmers));
			String ofile = "/Users/someuser/Dropbox (Personal)/joker-de-bruijn/Mitomi Simulation/" + l +"mer_simulation.txt";
			writeKmers(ofile, kmers, simkmers, l);
			String ofile2 ="/Users/someuser/Dropbox (Personal)/joker-de-bruijn/Mitomi Simulation/" + k +"simulation.txt"; 
			writeLibrary(ofile2, library, scores);
			if (l==6) {
				String ofile3 ="/Users/someuser/Dropbox (Personal)/joker-de-bruijn/Mitomi Simulation/Pho4.pwm";
				String ofile4 ="/Users/someuser/Dropbox (Personal)/joker-de-bruijn/Mitomi Simulation/Pho4_sim.pwm"; 
				generatePWM(kmers, "CACGTG", ofile3);
				generatePWM(simkmers, "CACGTG", ofile4);
			}
		}
	}
	
	/**
	 * Shifts kmers in place so its minimum is 0, which also changes the caller's array. Each seed
	 * position gets the values of the four seeds that differ only there, scaled to sum to 1; if
	 * all four are 0 after the shift, the division yields NaN. kmers needs at least
	 * 4^seed.length() entries.
	 */
	public static void generatePWM(double[] kmers, String seed, String file) throws IOException {
		double[][] pwm = new double[seed.length()][4];
		//move the kmers so the minimum is zero
		double min = Double.MAX_VALUE;
		for (int i =0; i<kmers.length; i++){
			if (kmers[i] < min) min = kmers[i];
		}
		for (int i =0; i<kmers.length; i++){
			kmers[i] -= min;
		}
		for (int i=0; i<seed.length(); i++) {
			double total = 0; 
			for (int j=0; j<4; j++) {
				String kmer = seed.substring(0,i) + getChar(j,"ACGT") + seed.substring(i+1);
				pwm[i][j] = kmers[getInt(kmer, "ACGT")];
				total += pwm[i][j];
			}
			for (int j=0; j<4; j++) {
				pwm[i][j] /= total;
			}
		}
		PrintWriter writer = new PrintWriter(file);
		// Writes one row per letter and one tab-separated column per seed position.
		for (int j=0; j<4; j++) {
			writer.print(getChar(j,"ACGT")+":");
			for (int i=0; i<seed.length(); i++) {
				writer.print("\t" +pwm[i][j]);
			}
			writer.println();
		}
		writer.close();
	}
	
	public static void writeLibrary(String file, String[] library, double[] scores) throws IOException {
		PrintWriter writer = new PrintWriter(file);
		for (int i=0; i<library.length; i++) {
			writer.println(library[i]+"\t"+scores[i]);
		}
		writer.close();
	}
	
	public static void writeKmers(String file, double[] kmers, double[] simkmers, int k) throws IOException {
		PrintWriter writer = new PrintWriter(file);
		for (int i=0; i<kmers.length; i++) {
			writer.println(getString(i,k,"ACGT")+"\t"+kmers[i]+"\t"+simkmers[i]);
		}
		writer.close();
	}
	
	/**
	 * Pearson correlation over paired entries, so y must be at least as long as x. A constant
	 * input gives 0/0 = NaN, and so does any NaN entry, such as the average of a k-mer never seen.
	 */
	public static double calcCor(double[] x, double[] y) {
		double meanx = 0, meany = 0;
		for (int i=0; i<x.length; i++) {
			meanx += x[i];
			meany += y[i];
		}
		meanx /= x.length;
		meany /= y.length;
		double stdx = 0, stdy = 0, sum = 0;
		for (int i=0; i<x.length; i++) {
			stdx += Math.pow(x[i]-meanx, 2);
			stdy += Math.pow(y[i]-meany, 2);
			sum += (x[i]-meanx) * (y[i]-meany);
		}
		return sum / Math.sqrt(stdx * stdy);
	}
	
	/**
	 * Each window of each library line adds the line's score to its k-mer and to that k-mer's
	 * reverse complement. A window with jokers adds weight 1 to each expansion, while a plain
	 * window adds weight 4. A one-joker window, with its 4 expansions, therefore weighs the same
	 * as a plain one; two jokers give 16. Averages are sum over weight, and a k-mer that no window
	 * reaches gets NaN.
	 */
	public static double[] parseScores(double[] scores, String[] library, int k) {
		double[] sum = new double[(int)Math.pow(4,k)];
		int[] count = new int[(int)Math.pow(4,k)];
		for (int i=0; i<library.length; i++) {
			String seq = library[i];
			for (int j=0; j<seq.length()-k+1; j++) {
				String kmer = seq.substring(j, j+k);
				if (kmer.contains("N")) {
					String[] kmers = getKmers(kmer, "ACGT", "N");
					for (int l=0; l<kmers.length; l++) {
						int index = getInt(kmers[l], "ACGT");
						sum[index] += scores[i];
						count[index]++;
						index = getInt(rc(kmers[l], "ACGT"), "ACGT");
						sum[index] += scores[i];
						count[index]++;
					}
				} else {
					int index = getInt(kmer, "ACGT");
					sum[index] += 4*scores[i];
					count[index] += 4;
					index = getInt(rc(kmer, "ACGT"), "ACGT");
					sum[index] += 4*scores[i];
					count[index] += 4;
				}
			}
		}
		double[] avg = new double[sum.length];
		for (int i=0; i<avg.length; i++) {
			avg[i] = sum[i]/count[i];
		}
		return avg;
	}
	
	public static double[] assignScores(double[] kmers, String[] seqs, int k) {
		double[] rc = new double[seqs.length];
		for (int i=0; i<seqs.length; i++) {
			// The summed score is divided by the window count, seqs[i].length()-k+1, giving a mean
			// per window.
			rc[i] = assignScore(kmers, seqs[i], k)/(seqs[i].length()-k+1);
		}
		
		return rc;
	}
	
	private static double assignScore(double[] kmer_scores, String seq, int k) {
		double rc = 0;
		for (int i=0;i<seq.length()-k+1; i++) {
			String kmer = seq.substring(i, i+k);
			if (kmer.contains("N")) {
				String[] kmers = getKmers(kmer, "ACGT", "N");
				for (int j=0; j<kmers.length; j++) {
					// Each expansion adds 4/count of its value, so the window adds four times the
					// expansions' mean; with one N over ACGT, each expansion adds its value once.
					rc += 4*kmer_scores[getInt(kmers[j], "ACGT")]/kmers.length;
				}
			} else{
				// Weight 4 matches the summands of a joker window, 4 in all, and /4 below undoes it.
				rc += 4*kmer_scores[getInt(kmer, "ACGT")];
			}
		}
		return rc/4;
	}
	
	/**
	 * Returns the file's lines in order. As a check, it counts the expansions of every k-window
	 * and their reverse complements, and prints the index of each k-mer that no window covers.
	 */
	public static String[] readLib(String lib, int k) throws IOException {
		BufferedReader br = 
            new BufferedReader(new InputStreamReader(new FileInputStream(new File(lib))));
		Vector<String> veclib = new Vector<String>();
		String line = ""; 
		int [] check = new int[(int)Math.pow(4, k)];
		while ((line = br.readLine()) != null) {
			veclib.add(line);
			for (int i=0; i<line.length()-k+1; i++) {
				String kmer = line.substring(i,i+k);
				String[] kmers = getKmers(kmer, "ACGT", "N");
				for (int j=0; j<kmers.length; j++) {
					check[getInt(kmers[j], "ACGT")] ++;
					check[getInt(rc(kmers[j], "ACGT"), "ACGT")] ++;
				}
			}
		}
		br.close();
		for (int i=0; i<check.length; i++) {
			if (check[i]==0) System.out.println(i);
		}
		return veclib.toArray(new String[]{});
	}
	
	private static String[] getKmers(String kmer, String alphabet, String joker) {
		// The joker count is the number of letters lost when the joker is removed; only the
		// joker's first character is matched below.
		int ns = kmer.length()-kmer.replace(joker,"").length();
		String[] kmers = new String[(int)Math.pow(alphabet.length(),ns)];
		for (int j=0; j<kmers.length; j++) {
			kmers[j] = "";
		}
		// the m-th joker takes digit m of j in base |alphabet|, so every combination appears once
		int place = 1;
		for (int i=0; i<kmer.length(); i++) {
			if (kmer.charAt(i) == joker.charAt(0)) {
				for (int j=0; j<kmers.length; j++) {
					kmers[j] += getChar((j / place) % alphabet.length(), alphabet);
				}
				place *= alphabet.length();
			} else {
				for (int j=0; j<kmers.length; j++) {
					kmers[j] += kmer.charAt(i) ;
				}
			}
		}
		return kmers;
	}
	
	/**
	 * Reverse complement by reading backwards and mirroring alphabet positions: over "ACGT", "AAC"
	 * becomes "GTT".
	 */
	private static String rc(String seq, String alphabet) {
		String rc = "";
		for (int i=seq.length()-1; i>=0; i--) {
			rc += rc(seq.charAt(i), alphabet);
		}
		return rc;
	}
	
	private static char rc(char ch, String alphabet) {
		return alphabet.charAt(alphabet.length()- alphabet.indexOf(ch)-1);
	}
	
	/**
	 * Inverse of getInt for k letters, least significant digit first.
	 */
	private static String getString(int value, int k, String alphabet) {
		String rc ="";
		for (int i=0; i<k; i++) {
			rc += getChar(value % alphabet.length(), alphabet);
			value /= alphabet.length();
		}
		return rc;
	}
	
	private static char getChar(int index, String alphabet) {
		return alphabet.charAt(index);
	}
	
	/**
	 * Pairs the sequence file, two lines per record, with the score file, one line per record, by
	 * order; the score is the second tab field. Each window and its reverse complement get the
	 * record's score. Any k-mer and its reverse complement therefore end with the same average,
	 * and a k-mer never seen gets 0/0 = NaN.
	 */
	public static double[] readOrgFile(String seqf, String scrf, int k) throws IOException {
		 
		double[] sum = new double[(int)Math.pow(4,k)];
		double[] count = new double[(int)Math.pow(4,k)];
		
		BufferedReader seqbr = 
                new BufferedReader(new InputStreamReader(new FileInputStream(new File(seqf))));
		
		BufferedReader scrbr = 
            new BufferedReader(new InputStreamReader(new FileInputStream(new File(scrf))));
		
		String line = null;
        try {
        	// each record is a header line followed by a sequence line
        	while ((line=seqbr.readLine())!=null) {
        		String seq = seqbr.readLine();
        		// If the score file runs out first, readLine returns null and the split throws.
        		double score = Double.parseDouble(scrbr.readLine().split("\t")[1]);
        		for (int i=0; i<seq.length()-k+1; i++) {
        			String kmer = seq.substring(i,i+k);
        			int index = getInt(kmer, "ACGT");
        			sum[index] += score;
        			count[index] += 1;
        			
        			index = getInt(rc(kmer, "ACGT"), "ACGT");
        			sum[index] += score;
        			count[index] += 1;
        		}
        	}
        } finally {
        	seqbr.close();
        	scrbr.close();
        }
        
        double [] avg = new double[sum.length];
        for (int i=0; i<avg.length; i++) {
        	avg[i] = sum[i]/count[i];
        }
        return avg;
	}
	
	/**
	 * Base-|alphabet| index with the first letter least significant: over "ACGT", "AC" is 0 + 1*4
	 * = 4.
	 */
	private static int getInt(String kmer, String alphabet) {
		int rc = 0;
		for (int i=0; i<kmer.length(); i++) {
			rc += getInt(kmer.charAt(i),alphabet)*Math.pow(alphabet.length(),i);
		}
		return rc;
	}
	
	private static int getInt(char ch, String alphabet) {
		return alphabet.indexOf(ch);
	}
}
