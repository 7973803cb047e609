/*
 * Turns a finger drag over the 4x4 board into a word. Touches are mapped to tiles, and each newly
 * entered tile is highlighted, appended and, if the setting allows, vibrated. On release the tiles
 * turn white again and the word goes to the AcceptWord callback. setUpBoard installs a fresh Board
 * adapter and the active flag, and rotate rebuilds the board with its letters turned a quarter
 * clockwise.
 */
package com.welvoza.wordfind;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.google.common.base.Preconditions;

public class OnTouchGridView extends GridView {

    private StringBuilder word = null;
    private TextView lastTile = null;
    private AcceptWord aw = null;
    private boolean gameActive = false;
    String boardLetters = null;
    
    private Vibrator myVib;
    private SharedPreferences preferences;

    public OnTouchGridView(Context context) {
        super(context);
    }

    public OnTouchGridView(Context context, AttributeSet as) {
        super(context, as);
        this.myVib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setAw(AcceptWord aw) {
        this.aw = aw;
    }
    
    public void rotate() {
    	setUpBoard(rotateRight(this.boardLetters), gameActive);
    }
    
    public void setUpBoard(String boardLetters, boolean active) {
    	this.boardLetters = boardLetters;
    	this.gameActive = active;
    	// A new Board drops the cached tiles, so its getItem returns views only after the grid has
    	// drawn them again.
    	setAdapter(new Board(getContext(), boardLetters));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the game is inactive, every touch is swallowed without building a word.
        if (gameActive) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moves use the dead-zone test so that sliding past a cell corner does not pick up
                // a neighbour; the initial press accepts any point.
                TextView tv = getTile(event.getX(), event.getY(),
                        event.getAction() == MotionEvent.ACTION_MOVE);
                if (tv == null) {
                    return true;
                }
                tv.setBackgroundColor(Color.GREEN);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A press starts a fresh word; moves append to the word begun by the last
                    // press.
                    word = new StringBuilder();
                }
                // dont append a new tile if it's the same as the last one
                if (lastTile != tv) {
                        // Only consecutive repeats are skipped, so returning to an earlier tile
                        // appends its letter again.
                        word.append(tv.getText());
                        // Vibration defaults to on when the setting has never been stored.
                        if ( this.preferences.getBoolean(WordFind.VIBRATE_SETTING, true)) {
                        	this.myVib.vibrate(20);
                        }
                }
                lastTile = tv;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // set all the colors back
                for (int i = 0; i < 16; i++) {
                	((TextView)this.getAdapter().getItem(i)).setBackgroundColor(Color.WHITE);                }
                aw.newWord(word.toString());
                // Cleared so that the first tile of the next drag is never treated as a repeat.
                lastTile = null;
                return true;
            }
        }
        return true;
    }

    private TextView getTile(float x, float y, boolean isMove) {
        int width = getWidth();
        int height = getHeight();
        // The view is split into four equal columns and rows; for example, a 400-pixel width gives
        // 100-pixel cells.
        float widthChunkSize = width / 4f;
        float heightChunkSize = height / 4f;
        // taps seem to be valid even if they're on the boundary
        if (x > width) {
            // Points beyond an edge are moved 5 pixels inside it, so a drag that leaves the view
            // selects the edge tile.
            x = width - 5;
        }
        if (y > height) {
            y = height - 5;
        }
        if (x < 0) {
            x = 5;
        }
        if (y < 0) {
            y = 5;
        }

        int xpos = (int) Math.floor(x / widthChunkSize);
        int ypos = (int) Math.floor(y / heightChunkSize);
        if (isMove) {
            // Offsets are measured from the cell's top-left corner, and only the middle three
            // fifths on each axis count; for example, a point must lie strictly between 20 and 80
            // pixels into a 100-pixel cell.
            float xoffset = x - (xpos * widthChunkSize);
            float yoffset = y - (ypos * heightChunkSize);
            // heuristic for "not in the dead zone near the edges of the cell"
            if (xoffset > widthChunkSize / 5
                    && xoffset < 4 * widthChunkSize / 5
                    && yoffset > heightChunkSize / 5
                    && yoffset < 4 * heightChunkSize / 5) {

                // ok fine
            } else {
                return null;
            }
        }
        return (TextView)this.getAdapter().getItem(ypos * 4 + xpos);
    }
    
    
    /**
     * Turns a 16-letter row-major board a quarter turn clockwise by cycling four groups of four
     * cells; for example, the top-left cell takes the old bottom-left letter at index 12.
     */
    public static String rotateRight(String input) {
    	Preconditions.checkArgument(input.length() == 16);
    	char [] c = input.toCharArray();
    	char [] rotated = new char[16];
    	for (int i = 0; i < 16; i++) {
    		rotated[i] = c[i];
    	}
    	// 0 12 15 3
        char temp = rotated[0];
        rotated[0] = rotated[12];
        rotated[12] = rotated[15];
        rotated[15] = rotated[3];
        rotated[3] = temp;
        // 1 8 14 7
        temp = rotated[1];
        rotated[1] = rotated[8];
        rotated[8] = rotated[14];
        rotated[14] = rotated[7];
        rotated[7] = temp;
        // 2 4 13 11
        temp = rotated[2];
        rotated[2] = rotated[4];
        rotated[4] = rotated[13];
        rotated[13] = rotated[11];
        rotated[11] = temp;
        // 5 9 10 6
        temp = rotated[5];
        rotated[5] = rotated[9];
        rotated[9] = rotated[10];
        rotated[10] = rotated[6];
        rotated[6] = temp;
        return new String(rotated);
    }

}
