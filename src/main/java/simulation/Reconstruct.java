/*
 * Rebuilds one sequence from a file listing its k-mers, then reports the k-mers it covers too
 * rarely. readFile splits the file's single line into k-mers followed by start and end (k-1)-mers.
 * reconstruct chains k-mers that overlap by k-1 letters into paths, and mergeCycles splices those
 * paths together at shared (k-1)-mers. check counts every k-mer the sequence contains, expanding
 * joker letters, and prints those seen fewer than multi times.
 */
package simulation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

public class Reconstruct {
	
	public static void main(String[] argv) throws IOException {
		String dir = "/Users/someuser/Dropbox (Personal)/joker-de-bruijn/Mitomi Simulation";
		
			String file = argv[0];
			String[] words = file.split("_");
			// Settings come from the file name: "lib_6_ACGTN_1_1_x.txt" gives k=6, alphabet
			// "ACGT", joker "N" and multi 1, and reverse is true because the fifth part is exactly
			// "1".
			int k = Integer.parseInt(words[1]);
			String alphabet = words[2].substring(0, words[2].length()-1);
			String joker = words[2].substring(words[2].length()-1);
			int multi = Integer.parseInt(words[3]);
			boolean reverse = words[4].compareTo("1") ==0;
			
			System.out.println(k + " " + alphabet + " " + joker + " " + multi + " " + reverse );
			Vector<String> strs = readFile(dir +"//" + file, k);
			String seq = reconstruct(strs, k);
			check(seq, k, alphabet, multi, joker, reverse);
			String ofile = file.split("\\.")[0] + "_seq.txt";
			System.out.println(ofile +"\t" + seq.length());
			PrintWriter writer = new PrintWriter(ofile);
			writer.write(seq);
			writer.close();
	}
	
	
	/**
	 * Only the first line is read. For k=3 and "ACGCGTACGT", the first loop stops before the last
	 * 4 letters, giving "ACG" and "CGT". The second loop then adds start "AC" and end "GT".
	 */
	public static Vector<String> readFile(String inputFile, int k) throws IOException {
		Vector<String> strs = new Vector<String>();
		BufferedReader bufferReader =	new BufferedReader(new FileReader(inputFile));
		String line = bufferReader.readLine();
		bufferReader.close();
		for (int i=0; i<line.length()-2*(k-1); i+=k) {
			strs.add(line.substring(i,i+k)); 
		}
		// the line ends with the start and end (k-1)-mers
		for (int i=line.length()-2*(k-1); i<line.length(); i+=k-1) {
			strs.add(line.substring(i,i+k-1)); 
		}
		return strs;
	}
	
	public static String reconstruct(Vector<String> strs, int k) {
		Vector<String> cycles = new Vector<String>();
		String end = strs.get(strs.size()-1);
		strs.remove(strs.size()-1);
		
		String start = strs.get(strs.size()-1);
		strs.remove(strs.size()-1);
		
		//find k-mer to start with
		int index = 0;
		String rc = "";
		
		// Picks the last k-mer whose first k-1 letters equal start; if none does, index stays 0
		// and the walk starts at the first k-mer.
		for (int i=0; i<strs.size(); i++) {
			//only start with k-1 start
			if( start.compareTo(strs.get(i).substring(0, k-1)) == 0 ) {
				index = i;
			}			
		}
		String kmer = strs.get(index);
		strs.remove(index);
		rc += kmer;
		while (strs.size() > 0) {
			index = -1;
			// The first remaining k-mer whose prefix equals the current suffix adds its last
			// letter, so "ACG" then "CGT" gives "ACGT".
			for (int j=0; j<strs.size(); j++) {
				if (kmer.substring(1).compareTo(strs.get(j).substring(0, k-1)) == 0) {
					index=j; break;
				}
			}
			// A dead end closes the path as a cycle, and the next path starts with the whole first
			// remaining k-mer.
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
		rc = mergeCycles(cycles, k);
		return rc;		
	}
	
	/**
	 * Splices into the first path any cycle that shares a (k-1)-mer with it, taken in list order.
	 * When none shares one, the first remaining cycle is appended with no overlap.
	 */
	public static String mergeCycles(Vector<String> cycles, int k) {
		String rc = cycles.get(0);
		cycles.remove(0);
		while (cycles.size() > 0) {
			int i = find(rc, cycles, k-1);
			if (i >= 0) {
				rc = merge(cycles.get(i), rc,k-1);
				cycles.remove(i);
			} else {
				rc += cycles.get(0);
				cycles.remove(0);
			}
		}
		return rc;
	}
	
	public static int find(String rc, Vector<String> cycles, int k) {
		for (int i=0; i<cycles.size(); i++) {
			if (find(rc, cycles.get(i), k)) return i;
		}
		return -1;
	}
	
	public static boolean find(String rc, String cycle, int k) {
		HashMap<String,Boolean> map = new HashMap<String,Boolean>();
		for (int i=0; i<rc.length()-k+1; i++) {
			map.put(rc.substring(i, i+k), true);
		}
		for (int i=0; i<cycle.length()-k+1; i++) {
			if (map.containsKey(cycle.substring(i, i+k))) return true;
		}
		return false;
	}
	
	// splices cycle b into a at the first shared k-mer
	public static String merge(String b, String a, int k) {
		 
		int index = -1, indb = -1;
		for (int i=0; i<b.length()-k+1; i++) {
			String kmer = b.substring(i,i+k);
			index = a.indexOf(kmer);
			indb = i;
			if (index >  -1) break;
		}
		if (index == -1) return a + b;
		// b + b.substring(k) unrolls cycle b, whose first k letters repeat at its end, so the
		// window at indb is b rotated around the shared k-mer, and that window replaces the k-mer
		// in a. For k=2, b="CGTCG" and a="AGTA": "GT" sits at indb 1 and index 1, the window is
		// "GTCGT", and the result is "AGTCGTA".
		return a.substring(0,index) + (b + b.substring(k)).substring(indb, indb+b.length()) + a.substring(index+k);
	}
	
	/**
	 * Counts every k-mer by its getInt index. A window with one joker over "ACGT" adds one to each
	 * of four k-mers, and with reverse set each reverse complement is counted too.
	 */
	public static void check(String lib, int k, String alphabet, int multi, String joker, boolean reverse) {
        int[] check = new int[(int)Math.pow(alphabet.length(), k)];
        for (int i=0; i<lib.length() -k +1;i++) {
        	String kmer = lib.substring(i, i+k);
        	String[] kmers = getKmers(kmer, alphabet, joker);
        	for (int j=0; j< kmers.length; j++) {
	        	check[getInt(kmers[j],alphabet)]++;
	        	if (reverse) {
	        		check[getInt(rc(kmers[j], alphabet),alphabet)]++;
	        	}
        	}
        }
        for (int i=0; i<check.length; i++) {
        	if (check[i]< multi) {
        		
        		System.out.println( i + "\t" + getString(i, k, alphabet));
        	}
        }
	}
	
	/**
	 * Reads the k-mer as a base-|alphabet| number with the first letter least significant: over
	 * "ACGT", "CA" is 1*1 + 0*4 = 1, and getString inverts this.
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
	
	/**
	 * Expands each joker into every alphabet letter, giving |alphabet|^ns strings: the m-th joker
	 * takes digit m of j in base |alphabet|, so every combination appears once.
	 */
	private static String[] getKmers(String kmer, String alphabet, String joker) {
		int ns = kmer.length()-kmer.replace(joker,"").length();
		String[] kmers = new String[(int)Math.pow(alphabet.length(),ns)];
		for (int j=0; j<kmers.length; j++) {
			kmers[j] = "";
		}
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
	 * Reverses the letters and mirrors each one's alphabet position, so over "ACGT" A swaps with T
	 * and C with G, and "ACG" becomes "CGT".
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
}
