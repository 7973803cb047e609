/*
 * Keeps per-user word game statistics in a local SQLite database with four tables: running totals
 * per user, a comma-separated list of recent scores, named extra values such as the longest word,
 * and a timestamped log of every game. After a game is submitted, callers pass the request and
 * service response to updateStats and addScoreToLastTen. These pick the submitting user's score
 * out of the response and return text to show. getUserStats, mergeLongestWord and the game-log
 * queries serve display code. Every read or write helper opens its own database handle and closes
 * it before returning, so public methods chain several short-lived opens rather than share one
 * connection.
 */
package com.welvoza.wordfind.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welvoza.wordfind.server.WordFindService;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The version number decides, on first open of the fixed file name, whether SQLiteOpenHelper calls
 * onCreate or onUpgrade.
 */
public class StatsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "stats.db";
    /**
     * onCreate builds the version 5 schema; a file stored at a lower version is passed to
     * onUpgrade with that number as oldVersion.
     */
    private static final int DATABASE_VERSION = 5;

    public static final String TABLE_STATS = "stats";
    public static final String TABLE_STATS_ID = "_id";
    public static final String TABLE_STATS_USERNAME = "username";
    public static final String TABLE_STATS_GAME_COUNT = "game_count";
    public static final String TABLE_STATS_TOTAL_POINTS = "total_points";
    public static final String TABLE_STATS_HIGHSCORE = "highscore";

    public static final String TABLE_LAST_TEN = "last_ten";
    public static final String TABLE_LAST_TEN_ID = "_id";
    public static final String TABLE_LAST_TEN_USERNAME = "username";
    /**
     * This column shares the table's name and holds up to ten integer scores joined by commas,
     * oldest first, for example "12,30,7".
     */
    public static final String TABLE_LAST_TEN_SCORES = "last_ten";

    public static final String TABLE_OTHER_STATS = "other_stats";
    public static final String TABLE_OTHER_STATS_ID = "_id";
    public static final String TABLE_OTHER_STATS_USERNAME = "username";
    public static final String TABLE_OTHER_STATS_STAT_NAME = "statname";
    public static final String TABLE_OTHER_STATS_STAT_VALUE = "statvalue";
    /**
     * Stat name for each user's longest word; other_stats rows act as per-user name and value
     * pairs.
     */
    public static final String OTHER_STATS_LONG_WORD = "longword";

    public static final String TABLE_GAME_LOG = "game_log";
    public static final String TABLE_GAME_LOG_ID = "_id";
    public static final String TABLE_GAME_LOG_USERNAME = "username";
    public static final String TABLE_GAME_LOG_SCORE = "score";
    public static final String TABLE_GAME_LOG_TIMESTAMP = "timestamp";

    String[] gameLogUsersProjection = new String[] {
            TABLE_GAME_LOG_USERNAME
    };

    String[] gameScoresProjection = new String[] {
            TABLE_GAME_LOG_SCORE
    };

    String[] lastTenProjection = new String[] {
            TABLE_LAST_TEN_SCORES
    };
    /**
     * getStats reads by position, so index 0 is total points, 1 highscore, 2 game count, 3 id and
     * 4 username.
     */
    String[] allColumnProjection =  new String[] {
            TABLE_STATS_TOTAL_POINTS, TABLE_STATS_HIGHSCORE, TABLE_STATS_GAME_COUNT, TABLE_STATS_ID, TABLE_STATS_USERNAME
    };
    /**
     * getLongestWord reads index 2, which is statvalue in this order.
     */
    String[] allOtherStatsColumnProjection = new String[] {
            TABLE_OTHER_STATS_ID, TABLE_OTHER_STATS_STAT_NAME, TABLE_OTHER_STATS_STAT_VALUE, TABLE_OTHER_STATS_USERNAME
    };

    public StatsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String table = "CREATE TABLE " + TABLE_STATS + " (" +
                TABLE_STATS_ID + " INTEGER PRIMARY KEY," +
                TABLE_STATS_USERNAME + " TEXT," +
                TABLE_STATS_GAME_COUNT + " INTEGER," +
                TABLE_STATS_TOTAL_POINTS + " INTEGER," +
                TABLE_STATS_HIGHSCORE + " INTEGER" +
                ");";
        db.execSQL(table);

        table = "CREATE TABLE " + TABLE_LAST_TEN + " (" +
                TABLE_LAST_TEN_ID + " INTEGER PRIMARY KEY," +
                TABLE_LAST_TEN_USERNAME + " TEXT," +
                TABLE_LAST_TEN_SCORES + " TEXT" +
                ");";
        db.execSQL(table);

        // The same helpers are called from onUpgrade, so these two tables get one schema whether
        // created fresh or by upgrade.
        createOtherStats(db);

        createGameLog(db);
    }

    private void createOtherStats(SQLiteDatabase db) {
        String table = "CREATE TABLE " + TABLE_OTHER_STATS + " (" +
                TABLE_OTHER_STATS_ID + " INTEGER PRIMARY KEY," +
                TABLE_OTHER_STATS_USERNAME + " TEXT," +
                TABLE_OTHER_STATS_STAT_NAME + " TEXT," +
                TABLE_OTHER_STATS_STAT_VALUE + " TEXT" +
                ");";
        db.execSQL(table);

    }

    private void createGameLog(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_GAME_LOG + " (" +
                TABLE_GAME_LOG_ID + " INTEGER PRIMARY KEY," +
                TABLE_GAME_LOG_USERNAME + " TEXT," +
                TABLE_GAME_LOG_SCORE + " INTEGER," +
                TABLE_GAME_LOG_TIMESTAMP + " INTEGER" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs for every older version, so a database of any earlier version gains
        // every table it lacks. Raising DATABASE_VERSION needs a step here.
        if (oldVersion < 2) {
            String table = "CREATE TABLE " + TABLE_LAST_TEN + " (" +
                    TABLE_LAST_TEN_ID + " INTEGER PRIMARY KEY," +
                    TABLE_LAST_TEN_USERNAME + " TEXT," +
                    TABLE_LAST_TEN_SCORES + " TEXT" +
                    ");";
            db.execSQL(table);
        }

        // No step exists for version 3, so a version 2 or 3 database only gains other_stats here
        // and game_log below.
        if (oldVersion < 4) {
            createOtherStats(db);
        }
        if (oldVersion < 5) {
            Log.i(StatsDatabaseHelper.class.getName(), "Upgrading from 4 to 5");
            createGameLog(db);
        }
    }

    /**
     * Builds a multi-line text summary, or a short message when no user is given or no stats row
     * exists, so callers get printable text in each of these cases.
     */
    public String getUserStats(String activeUser) {
        if (activeUser == null) {
            return "No active user";
        }
        Stats stats = getStats(activeUser);
        if (stats == null) {
            return "No stats for " + activeUser;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(activeUser).append("'s stats\n\n");
        builder.append("Gamecount ").append(stats.gameCount).append("\n");
        builder.append("Highscore ").append(stats.highscore).append("\n");
        String longestWord = getLongestWord(activeUser);
        // getLongestWord returns an empty string when nothing is stored, which hides this line.
        if (longestWord.length() > 0) {
            builder.append("Longest ").append(longestWord).append("\n");
        }
        // With a game count of 0 averageScore returns null, so the line is skipped.
        if (stats.gameCount != 0) {
            builder.append("Average is ").append(averageScore(activeUser)).append("\n");
        }
        return builder.toString();
    }

    /**
     * Only a strictly longer word replaces the stored one; an equal-length word keeps the old one.
     * An empty stored value means no row exists yet, so a row is inserted, otherwise the row is
     * updated. Returns whichever word is now longest: stored "cat" and word "horse" give "horse".
     */
    public String mergeLongestWord(String activeUser, String word) {
        String longestWord = getLongestWord(activeUser);
        if (word.length() > longestWord.length()) {
            if (longestWord.length() == 0) {
                insertLongestWord(activeUser, word);
            } else {
                updateLongestWord(activeUser, word);
            }
        } else {
            word = longestWord;
        }
        return word;
    }

    /**
     * Appends one log row stamped with the current time in milliseconds; getUsersScoreInOrder
     * sorts on that stamp. A SQLiteException from the insert does not reach the caller, and the
     * handle is closed either way.
     */
    public void addGameToLog(String username, Integer score) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TABLE_GAME_LOG_USERNAME, username);
        values.put(TABLE_GAME_LOG_SCORE, score);
        values.put(TABLE_GAME_LOG_TIMESTAMP, new Date().getTime());
        try {
            db.insert(TABLE_GAME_LOG, TABLE_GAME_LOG_USERNAME, values);
        } catch (SQLiteException ex) {
            // it is OK if this fails.
        } finally {
            db.close();
        }
    }

    /**
     * The log has one row per game, so the set reduces it to distinct usernames. On a
     * SQLiteException the set gathered so far is returned.
     */
    public Set<String> getUsersFromGameLog() {
        Set<String> usernames = Sets.newHashSet();
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE_GAME_LOG);
        Cursor c = null;
        try {
            c = builder.query(db, gameLogUsersProjection, null, null, null, null, null);
            // The count check skips the loop for an empty result; moveToFirst must run before
            // column 0 can be read.
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    usernames.add(c.getString(0));
                    c.moveToNext();
                }
            }
        } catch (SQLiteException ex) {
                // does not matter
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return usernames;
    }

    /**
     * Returns one user's scores in play order, or every user's when username is null; a
     * SQLiteException yields whatever list was built so far.
     */
    public List<Integer> getUsersScoreInOrder(String username) {
        List<Integer> scores = Lists.newArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE_GAME_LOG);
        Cursor c = null;
        try {
            // Ordered by timestamp ascending, so the oldest game comes first. A null username
            // returns every user's games.
            c = builder.query(db, gameScoresProjection, username == null ? null : TABLE_GAME_LOG_USERNAME + " = ?",
                    username == null ? null : new String[] { username }, null, null, TABLE_GAME_LOG_TIMESTAMP);
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    scores.add(c.getInt(0));
                    c.moveToNext();
                }
            }
        } catch (SQLiteException ex) {
                // does not matter
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return scores;
    }
    /**
     * In-memory copy of one stats row: getStats fills it, addGameToStats changes its counts, and
     * values() turns it back into row data for insert or update.
     */
    class Stats {
        Integer id;
        String username;
        Integer gameCount;
        Integer totalPoints;
        Integer highscore;

        /**
         * A new Stats has a null id, and SQLite assigns the next rowid when null goes into an
         * INTEGER PRIMARY KEY column.
         */
        public ContentValues values() {
            ContentValues values = new ContentValues();
            values.put(TABLE_STATS_ID,id);
            values.put(TABLE_STATS_GAME_COUNT, gameCount);
            values.put(TABLE_STATS_TOTAL_POINTS, totalPoints);
            values.put(TABLE_STATS_HIGHSCORE, highscore);
            values.put(TABLE_STATS_USERNAME, username);
            return values;
        }
    }

    /**
     * Appends the submitting user's score to their last-ten list and, once the list holds exactly
     * ten scores, returns a message with their average; otherwise returns null. The score stays 0
     * when the user is absent from the response.
     */
    public String addScoreToLastTen(WordFindService.SubmitRequest request, WordFindService.SubmitResponse response) {
        StringBuilder retval = new StringBuilder();

        String username = request.getUsername();
        Integer score = 0;
        for (WordFindService.UserScore userScore : response.getScoresList()) {
            if (userScore.getUsername().equals(username)) {
                score = userScore.getScore();
                break;
            }
        }
        String lastTen = getLastTen(username);
        if (Strings.isNullOrEmpty(lastTen)) {
            insertLastTen(username, score.toString());
        } else {
            String lastTenScores = getLastTen(username);
            if (Strings.isNullOrEmpty(lastTenScores)) {
                insertLastTen(username, score.toString());
            } else {
                // Split, append, then drop the oldest entry on overflow: ten stored scores plus
                // the new one make eleven, and subList(1, 11) keeps the newest ten.
                List<String> current = Lists.newArrayList(lastTenScores.split(","));
                current.add(score.toString());
                if (current.size() > 10) {
                    lastTenScores = Joiner.on(",").join(current.subList(1, 11));
                } else {
                    lastTenScores = Joiner.on(",").join(current);
                }
                updateLastTen(username, lastTenScores);
            }
        }

        // Re-reads the stored list so the average uses what was actually written.
        List<String> current = Lists.newArrayList(getLastTen(username).split(","));
        // Only a full list of ten gives a message; ten scores summing to 455 give 45.5.
        if (current.size() == 10) {
            Float scoreSum = 0f;
            for (String s : current) {
                scoreSum += Integer.parseInt(s);
            }
            // Locale.US forces a '.' decimal separator so that Float.valueOf can parse the
            // formatted text. A locale that writes ',' would make the parse throw.
            return retval.append("Last ten rounds average is ").append(Float.valueOf(String.format(Locale.US, "%.1f", scoreSum / 10))).toString();
        }

        return null;
    }


    /**
     * Replaces the whole comma list on the row matching the username; a SQLiteException is
     * swallowed and the old list remains.
     */
    private void updateLastTen(String username, String lastTen) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] selectionArgs = { username };
        ContentValues values = new ContentValues();
        values.put(TABLE_LAST_TEN_SCORES, lastTen);
        try {
            db.update(TABLE_LAST_TEN, values, TABLE_LAST_TEN_USERNAME + " = ?", selectionArgs);
        } catch (SQLiteException ex) {
            // it is OK if this fails.
        } finally {
            db.close();
        }
    }

    /**
     * Creates the user's last-ten row holding a single score.
     */
    private void insertLastTen(String username, String lastTen) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TABLE_LAST_TEN_SCORES, lastTen);
        values.put(TABLE_LAST_TEN_USERNAME, username);
        try {
            db.insert(TABLE_LAST_TEN, TABLE_LAST_TEN_USERNAME, values);
        } catch (SQLiteException ex) {
            // it is OK if this fails.
        } finally {
            db.close();
        }

    }

    /**
     * Returns the stored comma list, or null when no row, more than one row or a SQLiteException
     * occurs; callers treat null like an empty list.
     */
    private String getLastTen(String username) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE_LAST_TEN);
        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectionArgs = { username };
        Cursor c = null;
        try {
            c = builder.query(db, lastTenProjection, TABLE_LAST_TEN_USERNAME + " = ?", selectionArgs, null, null, null);
            // With zero rows moveToFirst just returns false, and the count check then keeps column
            // 0 from being read.
            c.moveToFirst();
            if (c.getCount() == 1) {
                return c.getString(0);
            }
        } catch (SQLiteException ex) {
                // does not matter
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return null;
    }

    /**
     * Records a submitted game in the log and the stats row and returns a message about highscore
     * and average. Order matters: the previous highscore and average are read before
     * addGameToStats changes the row, and the new average after it, so the two averages differ by
     * this game.
     */
    public String updateStats(WordFindService.SubmitRequest request, WordFindService.SubmitResponse response) {
        StringBuilder retval = new StringBuilder();
        String username = request.getUsername();
        Integer score = 0;
        for (WordFindService.UserScore userScore : response.getScoresList()) {
            if (userScore.getUsername().equals(username)) {
                score = userScore.getScore();
                break;
            }
        }
        addGameToLog(username, score);
        Integer highScore = highScore(username);
        // highScore is null on a user's first game, so no highscore message then; a score equal to
        // the old best is not new.
        if (highScore != null && highScore < score) {
            retval.append("Achieved new highscore of ").append(score).append("!\n");
        }

        Float delta = null;

        Float oldAverageScore = averageScore(username);

        addGameToStats(username, score);

        Float newAverageScore = averageScore(username);

        if (newAverageScore != null) {
            retval.append("new average score is ").append(newAverageScore);
        }
        if (oldAverageScore != null) {
        try {
            // Rounds the change to one decimal: old 30.0 and new 33.3 give 3.3 and the text " that
            // is +3.3".
            delta = Float.valueOf(String.format(Locale.US, "%.1f", newAverageScore - oldAverageScore));
            if (delta > 0) {
                retval.append(" that is +").append(delta);
            } else if (delta < 0) {
                retval.append(" that is ").append(delta);
            } else {
                retval.append(" no change");
            }
        } catch (NumberFormatException ex) {
            // the message is returned without the change
        }
        }
        return retval.toString();
    }

    /**
     * A first game inserts a row with count 1 and total and highscore both equal to the score;
     * later games add to count and total and raise highscore only when it is beaten.
     */
    private void addGameToStats(String username, int score) {
        Stats s = getStats(username);
        if (s == null) {
            s = new Stats();
            s.username = username;
            s.gameCount = 1;
            s.highscore = score;
            s.totalPoints = score;
            createStats(s);
        } else {
            s.gameCount += 1;
            s.totalPoints += score;
            if (s.highscore < score) {
                s.highscore = score;
            }
            updateStats(s);
        }
    }

    /**
     * Null means the user has no single stats row.
     */
    public Integer highScore(String username) {
        Stats s = getStats(username);
        return s != null ? s.highscore : null;
    }

    /**
     * Mean of total points over game count, rounded to one decimal by formatting and reparsing:
     * 100 points over 3 games is 33.333, then "33.3", then 33.3. Returns null with no row or zero
     * games, and -1 if the formatted text fails to parse.
     */
    public Float averageScore(String username) {
        try {

            Stats s = getStats(username);
            if (s != null && s.gameCount > 0) {
                Float rv = (float) s.totalPoints / s.gameCount;
                return Float.valueOf(String.format(Locale.US, "%.1f", rv));
            }
        } catch (NumberFormatException e) {
            return -1f;
        }
        return null;
    }

    public Integer gameCount(String username) {
        Stats s = getStats(username);
        return s != null ? s.gameCount : null;
    }

    /**
     * Loads the user's stats row and returns null when zero or several rows match. A
     * SQLiteException from this query is not caught and reaches the caller, but the cursor and
     * handle are still closed.
     */
    private Stats getStats(String username) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE_STATS);
        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectionArgs = { username };
        Cursor c = builder.query(db, allColumnProjection, TABLE_STATS_USERNAME +" = ?", selectionArgs, null, null, null);
        try {
            c.moveToFirst();
            if (c.getCount() == 1) {
                Stats s = new Stats();
                // Indexes follow the order of allColumnProjection.
                s.totalPoints = c.getInt(0);
                s.highscore = c.getInt(1);
                s.gameCount = c.getInt(2);
                s.id = c.getInt(3);
                s.username = c.getString(4);
                return s;
            }
        } finally {
            c.close();
            db.close();
        }
        return null;
    }

    /**
     * Writes every field of s back to the row matching s.username, so id, counts and highscore all
     * take s's values.
     */
    private void updateStats(Stats s) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] selectionArgs = { s.username };
        try {
            db.update(TABLE_STATS, s.values(), TABLE_STATS_USERNAME +" = ?", selectionArgs);
        } finally {
            db.close();
        }
    }

    /**
     * Inserts s as a new row, then closes the handle.
     */
    private void createStats(Stats s) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(TABLE_STATS, TABLE_STATS_USERNAME, s.values());
        db.close();
    }

    /**
     * Returns the stored longest word, or an empty string when no single row matches;
     * mergeLongestWord relies on that empty string to choose insert over update.
     */
    private String getLongestWord(String activeUser) {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE_OTHER_STATS);
        String[] selectionArgs = { activeUser, OTHER_STATS_LONG_WORD };
        Cursor c = builder.query(db, allOtherStatsColumnProjection, TABLE_OTHER_STATS_USERNAME +" = ? AND " + TABLE_OTHER_STATS_STAT_NAME + " = ?", selectionArgs, null, null, null);
        try {
            c.moveToFirst();
            if (c.getCount() == 1) {
                return c.getString(2);
            }
        } finally {
            c.close();
            db.close();
        }
        return "";
    }

    /**
     * Replaces the stored word on the user's longest-word row only; other stat names are
     * untouched.
     */
    private void updateLongestWord(String activeUser, String s) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] selectionArgs = { activeUser, OTHER_STATS_LONG_WORD };
        ContentValues values = new ContentValues();
        values.put(TABLE_OTHER_STATS_STAT_VALUE, s);
        try {
            db.update(TABLE_OTHER_STATS, values, TABLE_OTHER_STATS_USERNAME +" = ? AND " + TABLE_OTHER_STATS_STAT_NAME + " = ?", selectionArgs);
        } finally {
            db.close();
        }
    }

    /**
     * Adds the user's longest-word row, tagged with the longword stat name so getLongestWord can
     * find it.
     */
    private void insertLongestWord(String activeUser, String s) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TABLE_OTHER_STATS_STAT_VALUE, s);
        values.put(TABLE_OTHER_STATS_STAT_NAME, OTHER_STATS_LONG_WORD);
        values.put(TABLE_OTHER_STATS_USERNAME, activeUser);
        try {
            db.insert(TABLE_OTHER_STATS, TABLE_OTHER_STATS_USERNAME, values);
        } finally {
            db.close();
        }
    }
}
