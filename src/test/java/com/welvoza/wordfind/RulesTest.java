/*
 * Plain JUnit checks of two static helpers: Formatter.makeScoreMessage, which sorts scores highest
 * first on a copy, and OnTouchGridView.rotateRight on a 16-letter board.
 */
package com.welvoza.wordfind;

import static org.junit.Assert.assertEquals;

import com.welvoza.wordfind.server.WordFindService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RulesTest {

	private static WordFindService.UserScore score(String name, int score) {
		return WordFindService.UserScore.newBuilder().setUsername(name).setScore(score).build();
	}

	@Test
	public void scoresAreListedHighestFirstWithoutReorderingTheCallersList() {
		List<WordFindService.UserScore> scores = Arrays.asList(score("ann", 3), score("bob", 9), score("cy", 5));
		assertEquals("bob 9\ncy 5\nann 3\n", Formatter.makeScoreMessage(scores));
		assertEquals("ann", scores.get(0).getUsername());
	}

	@Test
	public void rotateRightTurnsAQuarterClockwise() {
		// Rows ABCD, EFGH, IJKL, MNOP; after a clockwise turn each new row is an old column read
		// upwards, so the first row is M, I, E, A.
		assertEquals("MIEANJFBOKGCPLHD", OnTouchGridView.rotateRight("ABCDEFGHIJKLMNOP"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rotateRightRefusesABoardWithoutSixteenLetters() {
		OnTouchGridView.rotateRight("ABCDEFGHIJKLMNO");
	}
}
