package com.welvoza.wordfind;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordFindTest {

	@Test
	public void launchShowsPlaceholderBoard() {
		WordFind activity = Robolectric.buildActivity(WordFind.class).setup().get();
		OnTouchGridView board = activity.findViewById(R.id.board);
		assertEquals(16, board.getChildCount());
		for (int i = 0; i < 16; i++) {
			assertEquals("?", ((TextView) board.getAdapter().getItem(i)).getText().toString());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.joinGame).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rotateBoard).getVisibility());
	}
}
