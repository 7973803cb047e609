/*
 * Builds scoreboard text from server scores, one "username score" line per player, with the
 * highest score first.
 */
package com.welvoza.wordfind;

import com.google.common.collect.Lists;
import com.welvoza.wordfind.server.WordFindService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Formatter {

	/**
	 * The operands are swapped, so larger scores sort first; for example, 12 sorts before 5.
	 */
	private static Comparator<WordFindService.UserScore> userScoreComparator = new Comparator<WordFindService.UserScore>() {
		public int compare(WordFindService.UserScore o1, WordFindService.UserScore o2) {
			return Integer.compare(o2.getScore(), o1.getScore());
		}
	};

	public static String makeScoreMessage(List<WordFindService.UserScore> scores) {
		StringBuilder score = new StringBuilder();
		// Sorting a copy leaves the caller's list in its original order.
		List<WordFindService.UserScore> copy = Lists.newArrayList(scores);
		Collections.sort(copy, userScoreComparator);
		for (WordFindService.UserScore us : copy) {
			score.append(us.getUsername());
			score.append(" ");
			score.append(us.getScore());
			score.append("\n");
		}
		return score.toString();
	}


}
