package com.welvoza.wordfind.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The word dictionary: a prebuilt database shipped as the asset words.db, with one table "words"
 * whose _id is each word in lowercase. It is copied into the app's database path once.
 */
public class WordDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "words.db";
    /**
     * The shipped database carries this version, so opening it neither creates nor upgrades.
     */
    private static final int DATABASE_VERSION = 1;

    private final Context context;

    public WordDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Copies the shipped database into place unless it is there already.
     */
    public void createDataBase() throws IOException {
        File target = context.getDatabasePath(DATABASE_NAME);
        if (target.exists()) {
            return;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(DATABASE_NAME);
                OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    public void openDataBase() {
        getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables come with the shipped database.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only one version.
    }
}
