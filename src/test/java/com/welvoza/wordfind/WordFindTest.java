/*
 * Robolectric tests of the activity's jobs that need no server: the placeholder board, the vibrate
 * dialog backed by default SharedPreferences, the My Stats dialog read from StatsDatabaseHelper,
 * and the chart activity it starts. menu clicks an options item and returns the dialog that was
 * shown last.
 */
package com.welvoza.wordfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvoza.wordfind.db.StatsDatabaseHelper;
import com.welvoza.wordfind.server.WordFindService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs that need no server: launch, the vibrate setting, my stats and the score chart.
 */
@RunWith(RobolectricTestRunner.class)
public class WordFindTest {

	private WordFind launch() {
		// setup() runs create, start, resume and visible, so the board is laid out before the test
		// inspects it.
		return Robolectric.buildActivity(WordFind.class).setup().get();
	}

	private Dialog menu(WordFind activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void launchShowsPlaceholderBoard() {
		WordFind activity = launch();
		OnTouchGridView board = activity.findViewById(R.id.board);
		// Sixteen tiles, four by four, each "?" until a board is joined.
		assertEquals(16, board.getChildCount());
		for (int i = 0; i < 16; i++) {
			assertEquals("?", ((TextView) board.getAdapter().getItem(i)).getText().toString());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.joinGame).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rotateBoard).getVisibility());
	}

	@Test
	public void vibrateSettingIsSavedAndShownAgain() {
		WordFind activity = launch();
		Dialog dialog = menu(activity, R.id.vibrate);
		CheckBox checkbox = dialog.findViewById(R.id.vibrate_checkbox);
		// Checked when no setting has been saved yet.
		assertTrue(checkbox.isChecked());
		checkbox.setChecked(false);
		dialog.findViewById(R.id.vibrate_submit).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(WordFind.VIBRATE_SETTING, true));
		CheckBox again = menu(activity, R.id.vibrate).findViewById(R.id.vibrate_checkbox);
		assertFalse(again.isChecked());
	}

	@Test
	public void myStatsShowsTheSavedUsersRounds() {
		WordFind activity = launch();
		Dialog dialog = menu(activity, R.id.mystats);
		// With no saved username the dialog has nobody to report on.
		assertEquals("No active user", ((TextView) dialog.findViewById(R.id.userstats)).getText().toString());
		dialog.findViewById(R.id.user_stats_dismiss).performClick();
		assertFalse(dialog.isShowing());

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(WordFind.PREFERRED_USERNAME, "ann").commit();
		// Records one round scored 12 for ann straight into the stats database, the way the end of
		// a round would.
		new StatsDatabaseHelper(activity).updateStats(WordFindService.SubmitRequest.newBuilder().setUsername("ann").build(),
				WordFindService.SubmitResponse.newBuilder().addScores(
						WordFindService.UserScore.newBuilder().setUsername("ann").setScore(12)).build());
		// Robolectric prepares a dialog only when it is first created, so a new launch reads them.
		String stats = ((TextView) menu(launch(), R.id.mystats).findViewById(R.id.userstats)).getText().toString();
		// A fresh launch is needed because Robolectric prepares the dialog's text only once, and
		// the activity from before would show the old text.
		assertTrue(stats, stats.startsWith("ann's stats\n\nGamecount 1\nHighscore 12\n"));
	}

	@Test
	public void showChartOpensTheScoreChart() {
		WordFind activity = launch();
		menu(activity, R.id.mystats).findViewById(R.id.launch_chart_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChartViewActivity.class.getName(), intent.getComponent().getClassName());
		ChartViewActivity chart = Robolectric.buildActivity(ChartViewActivity.class, intent).setup().get();
		// Exactly one child, the chart view that ChartViewActivity adds to chart_layout.
		assertEquals(1, ((LinearLayout) chart.findViewById(R.id.chart_layout)).getChildCount());
	}
}
