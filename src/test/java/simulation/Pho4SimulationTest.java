/*
 * Before each test, writeInput builds every 6-mer and writes three files into a fresh temp
 * directory: a FASTA file, a tab-separated score file keyed by record number, and a library file
 * with one 6-mer per line. It then silences System.out, and restoreOutput puts the saved stream
 * back after the test. The chain tests feed those files through realSimulation or simulation_2 and
 * assert a correlation of 1 between the direct profile and the one rebuilt from library scores.
 * They then check the written files, with assertPwm reading each PWM. The joker tests use small
 * hand-made libraries instead.
 */
package simulation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The binding simulation's chain, as realSimulation.main and simulation_2.mitomiSimulation join
 * it. Every 6-mer is a record of its own, scored by its count of C plus 10 for CACGTG, and a line
 * of the library; the library then gives back the measured profile at every length.
 */
class Pho4SimulationTest {

	/**
	 * JUnit makes a new directory for each test, so every run writes its files from scratch.
	 */
	@TempDir
	Path dir;
	String seqs, scrs, lib;
	/**
	 * This is taken when the instance is built, before writeInput swaps System.out, so it holds
	 * the stream that restoreOutput must put back.
	 */
	PrintStream out = System.out;

	@BeforeEach
	void writeInput() throws Exception {
		// Starts from the empty string and appends A, C, G and T to each string from the round
		// before, six times, giving 4^6 = 4096 6-mers in lexicographic ACGT order. Index i is the
		// 6-mer read as a base-4 number: 0 is AAAAAA and 4095 is TTTTTT.
		Vector<String> kmers = new Vector<String>();
		kmers.add("");
		for (int l = 0; l < 6; l++) {
			Vector<String> longer = new Vector<String>();
			for (int i = 0; i < kmers.size(); i++) {
				for (int j = 0; j < 4; j++) {
					longer.add(kmers.get(i) + "ACGT".charAt(j));
				}
			}
			kmers = longer;
		}
		seqs = file("Pho4_Seq.fas");
		scrs = file("Pho4_rNN.txt");
		lib = file("8merlibrary_new.txt");
		PrintWriter seqw = new PrintWriter(seqs), scrw = new PrintWriter(scrs), libw = new PrintWriter(lib);
		for (int i = 0; i < kmers.size(); i++) {
			String kmer = kmers.get(i);
			// The C count is the length less the length with every C removed. CACGTG scores 6 - 4
			// = 2, plus 10, which gives 12; CCCCCC scores 6.
			int score = kmer.length() - kmer.replace("C", "").length() + (kmer.equals("CACGTG") ? 10 : 0);
			// Record number i ties the FASTA header to line i of the score file.
			seqw.println(">" + i + "\n" + kmer);
			scrw.println(i + "\t" + score);
			libw.println(kmer);
		}
		// Closing flushes the writers; the tests read these files afterwards, so an unclosed
		// writer could leave them short.
		seqw.close();
		scrw.close();
		libw.close();
		// readLib prints every 8-mer that the library misses, here all of them
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
	}

	@AfterEach
	void restoreOutput() {
		System.setOut(out);
	}

	String file(String name) {
		return dir.resolve(name).toString();
	}

	// four rows A, C, G, T of six values: each column sums to 1 and is largest at the seed's letter
	void assertPwm(String file) throws Exception {
		List<String> rows = Files.readAllLines(Path.of(file));
		assertEquals(4, rows.size());
		for (int i = 0; i < 6; i++) {
			double[] column = new double[4];
			double sum = 0;
			int best = 0;
			for (int j = 0; j < 4; j++) {
				// Field 0 of each row is its letter label, so PWM column i is field i+1.
				column[j] = Double.parseDouble(rows.get(j).split("\t")[i+1]);
				sum += column[j];
				// Strict > keeps the earliest row on a tie.
				if (column[j] > column[best]) {
					best = j;
				}
			}
			assertEquals(1.0, sum, 1e-9);
			// A row's first character is its letter, compared with the seed's letter at position
			// i.
			assertEquals("CACGTG".charAt(i), rows.get(best).charAt(0));
		}
	}

	@Test
	void realSimulationRecoversTheProfileAtEveryLength() throws Exception {
		// k stays 6 while the projected length l runs from 3 to 6, and each pass reruns the whole
		// chain from the files.
		for (int l = 3; l < 7; l++) {
			int k = 6;
			double[] kmers = realSimulation.readOrgFile(seqs, scrs, k);
			String[] library = realSimulation.readLib(lib, 8);
			double[] scores = realSimulation.assignScores(kmers, library, k);
			double[] simkmers = realSimulation.parseScores(scores, library, l);
			// kmers is reread at length l, so calcCor compares two profiles of the same length.
			kmers = realSimulation.readOrgFile(seqs, scrs, l);
			assertEquals(1.0, realSimulation.calcCor(kmers, simkmers), 1e-9);
			realSimulation.writeKmers(file(l + "mer_simulation.txt"), kmers, simkmers, l);
			// Every pass writes the same file name and overwrites it; only the last pass's file
			// stays.
			realSimulation.writeLibrary(file(k + "simulation.txt"), library, scores);
			// The PWMs are written only at l = 6, the seed's length.
			if (l == 6) {
				realSimulation.generatePWM(kmers, "CACGTG", file("Pho4.pwm"));
				realSimulation.generatePWM(simkmers, "CACGTG", file("Pho4_sim.pwm"));
			}
		}
		// 4^3 = 64 lines, one for each 3-mer.
		assertEquals(64, Files.readAllLines(Path.of(file("3mer_simulation.txt"))).size());
		// CACGTG's score is 2 + 10, as set in writeInput.
		assertTrue(Files.readAllLines(Path.of(file("6simulation.txt"))).contains("CACGTG\t12.0"));
		assertPwm(file("Pho4.pwm"));
		assertPwm(file("Pho4_sim.pwm"));
	}

	// CCCCCC scores 6 and GGGGGG 0, so both strands average 3
	@Test
	void mitomiSimulationRecoversTheProfile() throws Exception {
		int k = 6;
		double[] kmers = simulation_2.readOrgFile(seqs, scrs, k);
		String[] library = simulation_2.readLib(lib, 8);
		double[] scores = simulation_2.assignScores(kmers, library, k);
		double[] simkmers = simulation_2.parseScores(scores, library, k);
		assertEquals(1.0, simulation_2.calcCor(kmers, simkmers), 1e-9);
		simulation_2.writeKmers(file("6mer_simulation.txt"), kmers, simkmers, k);
		simulation_2.writeLibrary(file("simulation.txt"), library, scores);
		simulation_2.generatePWM(kmers, "CACGTG", file("Pho4.pwm"));
		simulation_2.generatePWM(simkmers, "CACGTG", file("Pho4_sim.pwm"));
		List<String> lines = Files.readAllLines(Path.of(file("6mer_simulation.txt")));
		// CACGTG reads the same on its reverse strand, so both of its columns stay 12.
		assertTrue(lines.contains("CCCCCC\t3.0\t3.0") && lines.contains("CACGTG\t12.0\t12.0"));
		assertTrue(Files.readAllLines(Path.of(file("simulation.txt"))).contains("CACGTG\t12.0"));
		assertPwm(file("Pho4.pwm"));
		assertPwm(file("Pho4_sim.pwm"));
	}

	// A joker window stands for its four letters: it scores their mean, and its score goes to each.
	@Test
	void jokerWindowStandsForItsFourLetters() throws Exception {
		// Entry 0 is the joker window; entries 1 to 4 are its four expansions.
		String[] library = {"CANGTG", "CAAGTG", "CACGTG", "CAGGTG", "CATGTG"};
		String[] four = {"CAAGTG", "CACGTG", "CAGGTG", "CATGTG"};
		double[] scores = simulation_2.assignScores(simulation_2.readOrgFile(seqs, scrs, 6), library, 6);
		// From the file scores, the expansions score 1, 12, 1 and 1, so the joker's mean is 15 / 4
		// = 3.75.
		assertEquals((scores[1]+scores[2]+scores[3]+scores[4])/4, scores[0], 1e-9);
		// Four plain lines each scored 2 must give the same profile as one joker line scored 2.
		assertArrayEquals(simulation_2.parseScores(new double[] {2, 2, 2, 2}, four, 6),
				simulation_2.parseScores(new double[] {2}, new String[] {"CANGTG"}, 6));
		scores = realSimulation.assignScores(realSimulation.readOrgFile(seqs, scrs, 6), library, 6);
		assertEquals((scores[1]+scores[2]+scores[3]+scores[4])/4, scores[0], 1e-9);
		assertArrayEquals(realSimulation.parseScores(new double[] {2, 2, 2, 2}, four, 6),
				realSimulation.parseScores(new double[] {2}, new String[] {"CANGTG"}, 6));
	}

	// A window with two jokers stands for all sixteen pairs of letters: it scores their mean, and
	// its score goes to each.
	@Test
	void windowWithTwoJokersStandsForItsSixteenLetters() throws Exception {
		// Entry 0 has two jokers; entries 1 to 16 are every letter pair in their place.
		String[] library = new String[17];
		library[0] = "CNNGTG";
		for (int i = 0; i < 16; i++) {
			// i/4 picks the second letter and i%4 the third; for example, i = 6 gives CCGGTG.
			library[i+1] = "C" + "ACGT".charAt(i/4) + "ACGT".charAt(i%4) + "GTG";
		}
		String[] sixteen = Arrays.copyOfRange(library, 1, 17);
		double[] twos = new double[16];
		Arrays.fill(twos, 2);
		double[] scores = simulation_2.assignScores(simulation_2.readOrgFile(seqs, scrs, 6), library, 6);
		// The stream runs over indices 1 to 16, the sixteen expansions only.
		assertEquals(Arrays.stream(scores, 1, 17).average().getAsDouble(), scores[0], 1e-9);
		assertArrayEquals(simulation_2.parseScores(twos, sixteen, 6),
				simulation_2.parseScores(new double[] {2}, new String[] {"CNNGTG"}, 6));
		scores = realSimulation.assignScores(realSimulation.readOrgFile(seqs, scrs, 6), library, 6);
		assertEquals(Arrays.stream(scores, 1, 17).average().getAsDouble(), scores[0], 1e-9);
		assertArrayEquals(realSimulation.parseScores(twos, sixteen, 6),
				realSimulation.parseScores(new double[] {2}, new String[] {"CNNGTG"}, 6));
	}
}
