/*
 * Tests simulation_2's sequence designs and its coverage check by capturing what they print and
 * reading the files main writes. printed swaps System.out for an in-memory buffer; quietly and
 * uncovered build on it. An empty string from uncovered means check printed no line, so every
 * 3-mer was covered at least multi times. design passes main eight arguments: 3, ACGTN, 1, 1, the
 * time limit, the mode and the two output paths.
 */
package simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class simulation_2Test {

	@TempDir
	Path dir;

	/**
	 * The swap is undone in finally, so a job that throws does not leave System.out pointing at
	 * the buffer.
	 */
	static String printed(Executable job) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			job.execute();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	// runs a design with its output captured, and returns its sequence
	static String quietly(Callable<String> design) throws Throwable {
		// A lambda cannot assign a local variable, so the design's result goes into this vector
		// and is read back as element 0.
		Vector<String> seq = new Vector<String>();
		printed(() -> seq.add(design.call()));
		return seq.get(0);
	}

	// the lines that check prints, one for each 3-mer covered fewer than multi times
	static String uncovered(String seq, int multi, boolean reverse) throws Throwable {
		return printed(() -> simulation_2.check(seq, 3, "ACGT", multi, "N", reverse));
	}

	String design(String timelimit, String mode, Path greedy, Path ilp) throws Throwable {
		return printed(() -> simulation_2.main(new String[] {"3", "ACGTN", "1", "1", timelimit, mode,
				greedy.toString(), ilp.toString()}));
	}

	@Test
	void greedyDesignCoversEveryKmerAndSkipsTheIlpWithoutATimeLimit() throws Throwable {
		Path greedy = dir.resolve("g.txt"), ilp = dir.resolve("i.txt");
		design("0", "1", greedy, ilp);
		String seq = Files.readString(greedy).trim();
		// The sequence is passed as the message so a failure shows it.
		assertTrue(seq.matches("[ACGTN]+"), seq);
		assertEquals("", uncovered(seq, 1, true));
		assertFalse(Files.exists(ilp));
	}

	@Test
	void randomDesignCoversEveryKmer() throws Throwable {
		Path random = dir.resolve("r.txt");
		design("0", "2", random, dir.resolve("i.txt"));
		assertEquals("", uncovered(Files.readString(random).trim(), 1, true));
	}

	// the ILP's sequence, once its length is printed and every 3-mer found covered
	String ilpDesign(String mode, Path greedy) throws Throwable {
		Path ilp = dir.resolve("i.txt");
		// A 30-second limit lets the ILP run; the printed Length= must match the sequence written
		// to the file.
		String out = design("30", mode, greedy, ilp);
		String seq = Files.readString(ilp).trim();
		assertTrue(out.contains("Length=" + seq.length()), out);
		assertEquals("", uncovered(seq, 1, true));
		return seq;
	}

	@Test
	void ilpWithTheGreedyStartIsNoLongerThanTheStart() throws Throwable {
		Path greedy = dir.resolve("g.txt");
		// With mode 1, the greedy design is the start, so the ILP result may not be longer.
		assertTrue(ilpDesign("1", greedy).length() <= Files.readString(greedy).trim().length());
	}

	@Test
	void ilpWithoutStartWritesNoGreedyDesign() throws Throwable {
		Path greedy = dir.resolve("g.txt");
		ilpDesign("0", greedy);
		assertFalse(Files.exists(greedy));
	}

	@Test
	void wrongArgumentCountPrintsTheUsageOnly() throws Throwable {
		assertTrue(printed(() -> simulation_2.main(new String[0])).startsWith("Usage:"));
		// Both zero and three arguments must print the usage.
		assertTrue(printed(() -> simulation_2.main(new String[] {"3", "ACGTN", "1"})).startsWith("Usage:"));
	}

	@Test
	void ilpCoversEveryKmerTwice() throws Throwable {
		// multi is 2, with reverse true and a 60-second limit.
		assertEquals("", uncovered(quietly(() -> simulation_2.ILP(3, "ACGTN", 2, true, 60, "")), 2, true));
	}

	@Test
	void jokerOnlyIlpCoversEveryKmerTwiceWithJokerWindowsOnly() throws Throwable {
		String seq = quietly(() -> simulation_2.ILPnokmers(3, "ACGTN", 2, true, 60, ""));
		assertEquals("", uncovered(seq, 2, true));
		// Every 3-long window must hold an N.
		for (int i = 0; i < seq.length()-2; i++) {
			assertTrue(seq.substring(i, i+3).contains("N"), seq);
		}
	}

	// at L = 4 layer 0's joker windows lie past layer 1's plain ones
	@Test
	void positionIndexedIlpCoversEveryKmerFromLayerZero() throws Throwable {
		assertEquals("", uncovered(quietly(() -> simulation_2.ILP(3, 4, "ACGTN", 1, true, 60, "")), 1, true));
	}

	@Test
	void cyclicIlpCoversEveryKmer() throws Throwable {
		// Built with reverse false, so it is checked with reverse false too.
		assertEquals("", uncovered(quietly(() -> simulation_2.ILPcycle(3, "ACGTN", 2, false, 30, "")), 2, false));
	}

	// the estimate is 3 per piece plus, for each piece, 2 less the overlap with the piece it is
	// matched to, over the matching with the largest total overlap
	@Test
	void greedyCoverEstimatesTheLengthFromTheBestMatching() throws Throwable {
		String[] lines = printed(() -> simulation_2.greedyCover(3, "ACGTN", 1, true, true)).split("\n");
		Vector<String> pieces = new Vector<String>();
		// The first and last lines are skipped; each middle line's second space-separated field is
		// one piece, and the last line is the estimate.
		for (int i = 1; i < lines.length-1; i++) {
			pieces.add(lines[i].split(" ")[1]);
		}
		int n = pieces.size();
		assertTrue(n > 1);
		// For example, with two pieces and a best overlap of 3, the estimate is 6 + 4 - 3 = 7.
		assertEquals(n*3 + n*2 - bestOverlap(pieces, new boolean[n], 0), Integer.parseInt(lines[lines.length-1].trim()));
	}

	// the largest total overlap over every assignment of the pieces from row i on
	static int bestOverlap(Vector<String> pieces, boolean[] used, int i) {
		if (i == pieces.size()) {
			return 0;
		}
		int best = -1;
		for (int j = 0; j < pieces.size(); j++) {
			if (!used[j]) {
				used[j] = true;
				// Tries every unused piece j for row i, including i itself, and recurses, so it
				// explores all n! assignments as a brute-force check.
				best = Math.max(best, simulation_2.overlap(pieces.get(i), pieces.get(j)) + bestOverlap(pieces, used, i+1));
				used[j] = false;
			}
		}
		return best;
	}
}
