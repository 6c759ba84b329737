/*
 * Holds an integer key together with two k-mer strings.
 */
package simulation;

public class KmerSet {
		
	int key;
	String kmer1,kmer2;
	
	public KmerSet(int _key, String _kmer1, String _kmer2) {
		key = _key;
		kmer1 = _kmer1;
		kmer2 = _kmer2;
	}
}
