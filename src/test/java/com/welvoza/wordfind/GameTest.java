/*
 * Robolectric tests that drive the WordFind activity against a WordFindServer bound to loopback on
 * WordFind.SERVER_PORT and always dealing BOARD. A test that needs the server calls startServer
 * first, with a round length, and then launch or join. It then taps views, traces words and polls
 * the main looper with idleUntil, because answers from the server arrive on other threads and are
 * only posted back. The fields server, controller and activity are filled by those helpers and
 * read by the others. tearDown destroys the activity and closes the server socket so that the next
 * test can bind the same port.
 */
package com.welvoza.wordfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvoza.wordfind.server.WordFindServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs that talk to the game's server, against the stand-in started in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/** Rows CATS, QEND, OGRP, XYZW. */
	private static final String BOARD = "CATSQENDOGRPXYZW";

	/**
	 * Stays null in tests that run without a server, and is set back to null by a test that has
	 * already stopped it, so tearDown skips it.
	 */
	private WordFindServer server;
	private ActivityController<WordFind> controller;
	private WordFind activity;

	/**
	 * The server returns roundMillis as the round end time in its join answer: 180000 keeps a
	 * round open for the whole test, while 1000 or 2000 lets it end within idleUntil's 15 seconds.
	 */
	private void startServer(long roundMillis) throws Exception {
		server = new WordFindServer(BOARD, roundMillis);
		server.start(WordFind.SERVER_PORT);
	}

	@After
	public void tearDown() throws Exception {
		// Null when the test never launched the activity.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (server != null) {
			server.stop();
		}
	}

	private WordFind launch() {
		controller = Robolectric.buildActivity(WordFind.class).setup();
		activity = controller.get();
		return activity;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Reads a tile once the board is laid out again. */
	private String tile(int index) {
		// Runs the layout and adapter updates still queued on the main looper, such as a rotation
		// or a board reset, before a tile is read.
		shadowOf(Looper.getMainLooper()).idle();
		OnTouchGridView board = activity.findViewById(R.id.board);
		// The adapter's items are the tile TextViews themselves, in row-major order, so index 4 is
		// the first tile of the second row.
		return ((TextView) board.getAdapter().getItem(index)).getText().toString();
	}

	private Dialog menu(int item) {
		shadowOf(activity).clickMenuItem(item);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Submits a name in the nickname dialog that Join opened. */
	private void submitName(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_username)).setText(name);
		dialog.findViewById(R.id.dialog_submit).performClick();
	}

	/** Joins through the nickname dialog and waits for the countdown. */
	private void join(String name) {
		launch().findViewById(R.id.joinGame).performClick();
		submitName(name);
		// The status shows the countdown as bare digits only after a join succeeds; "joining
		// game..." and "join failed" do not match.
		idleUntil(() -> text(R.id.status).matches("\\d+"));
	}

	/** Idles the main looper while the timers and the server run, until the condition holds. */
	private static void idleUntil(BooleanSupplier condition) {
		// A 15-second wall-clock deadline. Each 50 ms sleep lets the server thread and real time
		// move on, and then the tasks they posted are run. The final assertTrue makes a timeout
		// fail the test instead of returning quietly.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for the round to end and returns the Scores dialog. */
	private Dialog scores() {
		// Only the Scores dialog has a dialog_scores view; on any other latest dialog findViewById
		// gives null, so polling goes on.
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_scores) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Drags a finger across the tiles at the given indexes, then lifts it. */
	private void trace(int... tiles) {
		OnTouchGridView board = activity.findViewById(R.id.board);
		float w = board.getWidth() / 4f;
		float h = board.getHeight() / 4f;
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < tiles.length; i++) {
			// Aims at the tile's centre. For example, index 6 gives column 6 % 4 = 2 and row 6 / 4
			// = 1 (integer division before the 0.5f is added), so x = 2.5w and y = 1.5h.
			float x = (tiles[i] % 4 + 0.5f) * w;
			float y = (tiles[i] / 4 + 0.5f) * h;
			// One DOWN on the first tile and then a MOVE for each further tile, so the path is one
			// continuous drag.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		}
		// The lift ends the word, and the test reads its verdict straight after.
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void joinShowsTheServersBoard() throws Exception {
		startServer(180000);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(WordFind.PREFERRED_USERNAME, "old").commit();
		launch().findViewById(R.id.joinGame).performClick();
		assertEquals("old", text(ShadowDialog.getLatestDialog(), R.id.dialog_username));
		submitName("ann");
		// The join runs off the main thread, which stays free until the answer is posted back.
		assertEquals("joining game...", text(R.id.status));
		// A 180-second round, less the few seconds the join took, leaves a countdown between 170
		// and 189.
		idleUntil(() -> text(R.id.status).matches("1[78]\\d"));
		assertEquals("ann", activity.preferences.getString(WordFind.PREFERRED_USERNAME, null));
		assertEquals("ann", text(R.id.username));
		assertEquals("C", tile(0));
		// Index 4 holds Q, from the row QEND; the board shows it as "Qu".
		assertEquals("Qu", tile(4));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rotateBoard).getVisibility());
	}

	@Test
	public void withoutServerJoinAndServerStatsFail() {
		launch().findViewById(R.id.joinGame).performClick();
		submitName("ann");
		idleUntil(() -> text(R.id.status).equals("join failed"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.joinGame).getVisibility());
		// Without a server the stats text becomes lowercase "no server stats", unlike the
		// capitalised text that roundEndShowsScoresAndStats gets from a live server with no high
		// score yet.
		Dialog stats = menu(R.id.sstats);
		idleUntil(() -> text(stats, R.id.server_stats_dialog_stats).equals("no server stats"));
	}

	@Test
	public void traceChecksEachWord() throws Exception {
		startServer(180000);
		join("ann");
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		activity.preferences.edit().putBoolean(WordFind.VIBRATE_SETTING, false).commit();
		// Tiles 12 to 14 are X, Y and Z of the bottom row; with vibration off the vibrator records
		// 0 ms.
		trace(12, 13, 14);
		assertEquals("XYZ not a word!", text(R.id.word));
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		activity.preferences.edit().putBoolean(WordFind.VIBRATE_SETTING, true).commit();
		// Tiles 0 to 2 spell CAT, a word, which gives a 20 ms buzz; tracing the same path again is
		// caught as a duplicate.
		trace(0, 1, 2);
		assertEquals("CAT", text(R.id.word));
		assertEquals(20, shadowOf(vibrator).getMilliseconds());
		trace(0, 1, 2);
		assertEquals("Duplicate Word!", text(R.id.word));
	}

	@Test
	public void rotateTurnsTheBoardClockwise() throws Exception {
		startServer(180000);
		join("ann");
		activity.findViewById(R.id.rotateBoard).performClick();
		// A clockwise quarter turn moves X from the bottom left to the top left, C from the top
		// left to the top right, and S from the top right to the bottom right.
		assertEquals("X", tile(0));
		assertEquals("C", tile(3));
		assertEquals("S", tile(15));
	}

	@Test
	public void roundEndShowsScoresAndStats() throws Exception {
		startServer(2000);
		launch();
		Dialog serverStats = menu(R.id.sstats);
		// The server is asked off the main thread, so the text is set only once its answer is posted.
		assertEquals("", text(serverStats, R.id.server_stats_dialog_stats));
		idleUntil(() -> text(serverStats, R.id.server_stats_dialog_stats).equals("No server stats"));
		join("ann");
		trace(0, 1, 2);
		trace(0, 1, 2, 3);
		Dialog scores = scores();
		// The server scores one point a letter, so CAT (3) plus CATS (4) makes 7, and CATS is the
		// longest word.
		assertEquals("ann 7\n\n\nnew average score is 7.0\nNew longest word is CATS!\nTodays highscore is 7 by ann",
				text(scores, R.id.dialog_scores));
		idleUntil(() -> text(scores, R.id.dialog_countdown).matches("Next board open in \\d+ seconds."));
		// Once the round is over the board goes back to the "?" placeholders.
		assertEquals("?", tile(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.joinGame).getVisibility());

		activity.findViewById(R.id.joinGame).performClick();
		// The saved name is reused, so Join opens no nickname dialog and the Scores dialog is
		// still the latest, while the board fills with the server's letters again.
		assertEquals(scores, ShadowDialog.getLatestDialog());
		idleUntil(() -> tile(0).equals("C"));
	}

	@Test
	public void serverStatsShowTodaysHighScore() throws Exception {
		startServer(1000);
		join("ann");
		trace(0, 1, 2);
		scores();
		Dialog stats = menu(R.id.sstats);
		// CAT alone scores 3, and the server keeps it as the high score since it started.
		idleUntil(() -> text(stats, R.id.server_stats_dialog_stats).equals("Today's high score is 3 by ann"));
		stats.findViewById(R.id.server_stats_dialog_dismiss_button).performClick();
		assertFalse(stats.isShowing());
	}

	@Test
	public void roundEndsAfterTheActivityStopsAndRestarts() throws Exception {
		startServer(2000);
		join("ann");
		// Takes the activity through stop and restart during the round; the round must still end
		// and submit the word traced after the restart.
		controller.pause().stop().restart().resume();
		trace(0, 1, 2);
		assertTrue(text(scores(), R.id.dialog_scores).startsWith("ann 3\n"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.joinGame).getVisibility());
	}

	@Test
	public void roundEndWithoutServerShowsSubmitFailed() throws Exception {
		startServer(1000);
		join("ann");
		// The server is gone before the round ends, so the score submission cannot reach it.
		server.stop();
		server = null;
		assertEquals("Submit failed", text(scores(), R.id.dialog_scores));
	}
}
