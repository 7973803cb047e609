/*
 * Adapter for a 4x4 letter grid. The constructor uppercases the first sixteen characters of the
 * board string. getView builds one styled TextView per cell the first time it is asked and caches
 * it in tiles, so later getItem calls return that same view for touch handling and recoloring.
 */
package com.welvoza.wordfind;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Board extends BaseAdapter {
	TextView[] tiles = new TextView[16];
	char[] chars = new char[16];
	
	private Context context;
	
	public Board(Context context, String boardContents) {
		this.context = context;
		for (int i = 0; i < chars.length; i++) {
			// Reads exactly sixteen characters; a shorter string throws
			// StringIndexOutOfBoundsException.
			chars[i] = boardContents.toUpperCase().charAt(i);
		}
	}


	public int getCount() {
		return 16;
	}

	public Object getItem(int position) {
		// Null until getView has built the tile at this position.
		TextView tv = tiles[position];
		Log.i("weird", "get Item position " + position + " tv " + tv);
		return tv;
	}
	
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored: each position keeps its own cached tile, so the letters of
		// different cells never get mixed.
		TextView tv = tiles[position];
		if (tv == null) {
			tv = new TextView(context);
			tv.setHeight(60);
			tv.setWidth(60);

			tv.setBackgroundColor(Color.WHITE);
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(30);
			tv.setGravity(Gravity.CENTER);
			// A 'Q' tile shows "Qu", and the grid view appends the tile's text, so one Q tile adds
			// two letters to a word.
			if (chars[position] != 'Q') {
				tv.setText(String.valueOf(chars[position]));
			} else {
				tv.setText("Qu");
			}
			tiles[position] = tv;
		}
		
		return tv;
	}
}
