/*
 * Robolectric tests of StatsDatabaseHelper on the app's own stats.db: its messages about
 * highscores and averages, the last-ten average, the longest word kept, and the upgrade of
 * databases written in the older layouts of version 1 and version 3. Each call takes a request
 * that names the user and a response whose scores list holds other players too.
 */
package com.welvoza.wordfind.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welvoza.wordfind.server.WordFindService;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsDatabaseHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final WordFindService.SubmitRequest request = WordFindService.SubmitRequest.newBuilder().setUsername("ann").build();

	/**
	 * bob's 99 comes first, so the helper has to find ann's score by name; if it took the first
	 * entry instead, every expected value here would be 99.
	 */
	private static WordFindService.SubmitResponse response(int score) {
		return WordFindService.SubmitResponse.newBuilder().addScores(
				WordFindService.UserScore.newBuilder().setUsername("bob").setScore(99))
				.addScores(WordFindService.UserScore.newBuilder().setUsername("ann").setScore(score)).build();
	}

	@Test
	public void updateStatsReportsHighscoreAndAverageChange() {
		StatsDatabaseHelper stats = new StatsDatabaseHelper(context);
		// Averages: 10; then (10+20)/2 = 15, which is +5.0; then 36/3 = 12, which is -3.0; then
		// 48/4 = 12, no change. Only the 20 beats the earlier best.
		assertEquals("new average score is 10.0", stats.updateStats(request, response(10)));
		assertEquals("Achieved new highscore of 20!\nnew average score is 15.0 that is +5.0", stats.updateStats(request, response(20)));
		assertEquals("new average score is 12.0 that is -3.0", stats.updateStats(request, response(6)));
		assertEquals("new average score is 12.0 no change", stats.updateStats(request, response(12)));
		// Null gives the four rounds while ann is the only user with rows; after bob's game is
		// logged the rounds are asked for by name.
		assertEquals(Arrays.asList(10, 20, 6, 12), stats.getUsersScoreInOrder(null));
		stats.addGameToLog("bob", 99);
		assertEquals(Arrays.asList(10, 20, 6, 12), stats.getUsersScoreInOrder("ann"));
	}

	@Test
	public void lastTenAverageNeedsTenScoresAndDropsTheOldest() {
		StatsDatabaseHelper stats = new StatsDatabaseHelper(context);
		for (int score = 1; score < 10; score++) {
			// Fewer than ten scores give null rather than an average.
			assertNull(stats.addScoreToLastTen(request, response(score)));
		}
		// Scores 1 to 10 average 5.5. Adding 11 pushes out the 1, so 2 to 11 average 6.5.
		assertEquals("Last ten rounds average is 5.5", stats.addScoreToLastTen(request, response(10)));
		assertEquals("Last ten rounds average is 6.5", stats.addScoreToLastTen(request, response(11)));
	}

	@Test
	public void mergeLongestWordKeepsTheLongerWord() {
		StatsDatabaseHelper stats = new StatsDatabaseHelper(context);
		// DOG is only as long as CAT and AT is shorter than CATS, so a word replaces the stored
		// one only when it is longer.
		assertEquals("CAT", stats.mergeLongestWord("ann", "CAT"));
		assertEquals("CAT", stats.mergeLongestWord("ann", "DOG"));
		assertEquals("CATS", stats.mergeLongestWord("ann", "CATS"));
		assertEquals("CATS", stats.mergeLongestWord("ann", "AT"));
	}

	/** Writes a stats.db by hand as an older version held it. */
	private void writeOldDatabase(int version) {
		File file = context.getDatabasePath("stats.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The stats table of these old layouts has no column for the longest word; version 1 also
		// has no last_ten table.
		db.execSQL("CREATE TABLE stats (_id INTEGER PRIMARY KEY, username TEXT, game_count INTEGER, total_points INTEGER, highscore INTEGER)");
		if (version >= 2) {
			db.execSQL("CREATE TABLE last_ten (_id INTEGER PRIMARY KEY, username TEXT, last_ten TEXT)");
		}
		db.setVersion(version);
		db.close();
	}

	private void assertOldDatabaseRecordsARound(int version) {
		writeOldDatabase(version);
		StatsDatabaseHelper stats = new StatsDatabaseHelper(context);
		stats.updateStats(request, response(7));
		assertEquals("CATS", stats.mergeLongestWord("ann", "CATS"));
		stats.addScoreToLastTen(request, response(7));
		// After the upgrade a single round of 7 with CATS shows as one game, highscore 7, longest
		// CATS and average 7.0.
		assertEquals("ann's stats\n\nGamecount 1\nHighscore 7\nLongest CATS\nAverage is 7.0\n", stats.getUserStats("ann"));
		assertEquals(Arrays.asList(7), stats.getUsersScoreInOrder("ann"));
	}

	@Test
	public void versionThreeDatabaseIsUpgraded() {
		assertOldDatabaseRecordsARound(3);
	}

	@Test
	public void versionOneDatabaseIsUpgraded() {
		assertOldDatabaseRecordsARound(1);
	}
}
