package simulation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReconstructTest {

	@TempDir
	Path dir;

	// The file holds the 3-mers of a covering design back to back, then its start and end 2-mers.
	@Test
	void rebuildsACoveringSequenceFromTheFileOfKmers() throws Throwable {
		String seq = "GTNGGNTTNTGNGT";
		String line = "";
		// 14 letters give 12 overlapping 3-mers, written without separators.
		for (int i = 0; i < seq.length()-2; i++) {
			line += seq.substring(i, i+3);
		}
		Path file = dir.resolve("lib_3_ACGTN_1_1_ilp.txt");
		Files.writeString(file, line + seq.substring(0, 2) + seq.substring(seq.length()-2) + "\n");
		Vector<String> strs = Reconstruct.readFile(file.toString(), 3);
		// 12 3-mers plus the start and end 2-mers make 14 strings.
		assertEquals(seq.length(), strs.size());
		String rebuilt = Reconstruct.reconstruct(strs, 3);
		assertEquals(seq.length(), rebuilt.length());
		// check prints one line per short 3-mer, so empty output means full coverage.
		assertEquals("", simulation_2Test.printed(() -> Reconstruct.check(rebuilt, 3, "ACGT", 1, "N", true)));
	}

	// The walk from AA takes AAG, AGT and stops at GT; the cycle AAC, ACA, CAA left over is
	// spliced in at their shared AA.
	@Test
	void splicesTheCycleThatTheWalkLeftOver() {
		Vector<String> strs = new Vector<String>(Arrays.asList("AAC", "ACA", "CAA", "AAG", "AGT", "AA", "GT"));
		assertEquals("AACAAGT", Reconstruct.reconstruct(strs, 3));
	}

	// A window with two jokers stands for all 16 3-mers of its letter: only those that begin
	// with another letter are short, in both checks.
	@Test
	void windowWithTwoJokersCoversEveryCombination() throws Throwable {
		String[] reconstructed = simulation_2Test.printed(() -> Reconstruct.check("ANN", 3, "ACGT", 1, "N", false)).split("\n");
		String[] designed = simulation_2Test.uncovered("ANN", 1, false).split("\n");
		// 64 3-mers less the 16 that begin with A, which ANN covers.
		assertEquals(48, reconstructed.length);
		assertArrayEquals(reconstructed, designed);
		for (int i = 0; i < reconstructed.length; i++) {
			// The second field is read as the 3-mer.
			assertNotEquals('A', reconstructed[i].split("\t")[1].charAt(0));
		}
	}
}
