package simulation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class MatchingTest {

	// The identity gives 4 and taking each row's best free column in turn gives 6; the best is 7.
	@Test
	void findsTheAssignmentWithTheLargestTotalWeight() {
		int[][] weights = {{4, 3, 0}, {4, 0, 1}, {0, 1, 0}};
		Matching m = new Matching(3, 3);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				m.setWeight(i, j, weights[i][j]);
			}
		}
		// Row 0 takes column 1 (3), row 1 column 0 (4) and row 2 column 2 (0).
		assertArrayEquals(new int[] {1, 0, 2}, m.getMatching());
	}
}
