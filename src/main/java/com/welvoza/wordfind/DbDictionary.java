/*
 * Checks words against a SQLite words table by matching the lowercased guess against its _id
 * column. isWord reports a hit only when exactly one row matches. If the first query throws, it
 * reopens the database and retries once.
 */
package com.welvoza.wordfind;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import com.welvoza.wordfind.db.WordDatabaseHelper;

import java.io.IOException;

public class DbDictionary {
	
	private static final String [] dictionaryProjection = new String[] {
		BaseColumns._ID
    };
	
	private WordDatabaseHelper dbh;
	
	/**
	 * Calls createDataBase before openDataBase, so a new instance can answer isWord straight away.
	 */
	public DbDictionary(Context context) throws IOException {
		dbh = new WordDatabaseHelper(context);
		dbh.createDataBase();
		dbh.openDataBase();
	}
	
	public void close() {
		dbh.close();
	}
	
	public boolean isWord(String guess) {
		try {
			return isWordInternal(guess);
		} catch (Exception ex) {
			Log.e("Wordfind","will retry word");
			// A second failure is not caught and propagates to the caller.
			close();
			dbh.openDataBase();
			return isWordInternal(guess);
		}
	}
	
	private boolean isWordInternal(String guess) {
		String lcGuess = guess.toLowerCase();
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	qb.setTables("words");
    	SQLiteDatabase db = dbh.getReadableDatabase();
    	Cursor c = qb.query(db,
    			dictionaryProjection,
    			BaseColumns._ID + "= ?",
    			new String [] { lcGuess },
    			null,
    			null,
    			null);
    	// Zero matching rows and several matching rows both count as not a word; the cursor is
    	// closed on either branch.
    	if (c.getCount() == 1) {
    		c.close();
    		return true;
    	} else {
    		c.close();
    		return false;
    	}
	}

}
