/*
 * Keeps the user's word history and bookmarks in the SQLite file "user.db" through one helper
 * shared by every instance. Both tables hold a word and a timestamp. The add methods first delete
 * rows whose word matches and then insert, so a re-added word ends up as a single row with the new
 * timestamp. History is read newest-first, and trimHistory removes the oldest words beyond a
 * limit. Bulk loads either run only on an empty table (importHistory, migrateLegacyBookmarks) or
 * insert in one transaction under a StatementFilter (importBookmarks).
 */
package miterel.thesaurus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserDatabase {

    /**
     * getInstance is synchronized and wraps the application context, so concurrent first calls
     * create one helper and it holds no activity.
     */
    static class UserDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "user.db";
        private static final int DATABASE_VERSION = 1;
        private static UserDbHelper instance;
        private UserDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        public static synchronized UserDbHelper getInstance(Context context) {
            if (instance == null)
                instance = new UserDbHelper(context.getApplicationContext());
            return instance;
        }
        /**
         * Runs once, when the database file is first created. Both tables share one layout, and
         * _id is filled in by SQLite as the row id.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE History" + " (_id INTEGER PRIMARY KEY, " + "word" + " TEXT, "
                    + "timestamp" + " INTEGER)");
            db.execSQL("CREATE TABLE Bookmarks" + " (_id INTEGER PRIMARY KEY, " + "word"
                    + " TEXT, " + "timestamp" + " INTEGER)");
        }
        /**
         * Called only when DATABASE_VERSION exceeds the version stored in the file; it currently
         * changes nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final UserDbHelper helper;

    public UserDatabase(Context context) {
        helper = UserDbHelper.getInstance(context);
    }

    /**
     * Runs SQLite's integrity check and reports whether it passed.
     */
    public boolean checkIntegrity() {
        return helper.getReadableDatabase().isDatabaseIntegrityOk();
    }

    /**
     * Returns the number of rows deleted.
     */
    public int clearHistory() {
        return helper.getWritableDatabase().delete("History", null, null);
    }

    public long addHistory(String word, long timestamp) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // LIKE without wildcards matches ASCII letters regardless of case, so "Apple" removes
        // "apple". A word containing % or _ acts as a pattern.
        db.delete("History", "word LIKE ?", new String[] { word });
        ContentValues values = new ContentValues();
        values.put("word", word);
        values.put("timestamp", timestamp);
        // No _id is supplied, so the insert always creates a new row. It returns that row id, or
        // -1 on failure.
        return db.insertWithOnConflict("History", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * keepCount 0 empties the table. Otherwise the oldest (count - keepCount) rows are picked: for
     * example, 12 rows with keepCount 10 selects the 2 earliest, and every row matching each of
     * their words is deleted. A negative keepCount makes the limit exceed the row count, so every
     * word is selected.
     */
    public void trimHistory(int keepCount) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (keepCount == 0) {
            db.delete("History", null, null);
        } else {
            Cursor cursor = db.rawQuery("SELECT * FROM History", null);
            int count = cursor.getCount();
            cursor.close();
            if (count > keepCount) {
                cursor = db.rawQuery("SELECT * FROM History ORDER BY timestamp ASC LIMIT "
                        + (count - keepCount), null);
                int wordIndex = cursor.getColumnIndex("word");
                if (cursor.moveToFirst()) {
                    do {
                        db.delete("History", "word LIKE ?", new String[] { cursor
                                .getString(wordIndex) });
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
    }

    /**
     * Returns the number of rows deleted, matching the word as addHistory does.
     */
    public int removeHistory(String word) {
        return helper.getWritableDatabase().delete("History", "word LIKE ?",
                new String[] { word });
    }

    public ArrayList<String> getHistory() {
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<String> history = new ArrayList<String>();
        // Newest first, so the most recently added word comes first.
        Cursor cursor = db.rawQuery("SELECT * FROM History ORDER BY timestamp DESC", null);
        int wordIndex = cursor.getColumnIndex("word");
        if (cursor.moveToFirst()) {
            do {
                history.add(cursor.getString(wordIndex));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return history;
    }

    public int getHistoryCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM History", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Runs only on an empty table; otherwise the list is ignored. Timestamps count down from the
     * current time in seconds: for [a, b, c] at time T, a gets T, b gets T-1 and c gets T-2.
     * getHistory therefore returns them in the same order. Duplicates in the list become separate
     * rows.
     */
    public void importHistory(List<String> history) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM History", null);
        Log.d("UserDB", "history table is empty: " + (cursor.getCount() == 0));
        if (cursor.getCount() == 0) {
            // history table is empty, fill it with the given words
            String[] entries = history.toArray(new String[history.size()]);
            long time = System.currentTimeMillis() / 1000;
            for (int i = 0; i < entries.length; i++) {
                ContentValues values = new ContentValues();
                values.put("word", entries[i]);
                values.put("timestamp", time - i);
                db.insertWithOnConflict("History", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        cursor.close();
    }

    public int clearBookmarks() {
        return helper.getWritableDatabase().delete("Bookmarks", null, null);
    }

    /**
     * Same replace-by-word steps as addHistory, applied to Bookmarks.
     */
    public long addBookmark(String word, long timestamp) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("Bookmarks", "word LIKE ?", new String[] { word });
        ContentValues values = new ContentValues();
        values.put("word", word);
        values.put("timestamp", timestamp);
        return db.insertWithOnConflict("Bookmarks", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * All inserts share one transaction. If getString throws a JSONException,
     * setTransactionSuccessful is skipped and endTransaction rolls back every insert made so far.
     * The filter prepares and approves each word. Existing rows are not removed first, so which
     * duplicates get in depends on the filter.
     */
    public void importBookmarks(JSONArray bookmarks, StatementFilter filter) throws JSONException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement s = db.compileStatement("INSERT INTO Bookmarks (word, timestamp) VALUES (?, ?)");
        try {
            for (int i = 0; i < bookmarks.length(); i++) {
                if(filter.accept(s, bookmarks.getString(i))) {
                    s.execute();
                    // Clearing after execute stops the next word from reusing bound values.
                    s.clearBindings();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            s.close();
            db.endTransaction();
        }
    }

    public int removeBookmark(String word) {
        return helper.getWritableDatabase().delete("Bookmarks", "word LIKE ?", new String[] { word });
    }

    public boolean isBookmarked(String word) {
        // Unlike removal, this uses =, so the match is case-sensitive; it is true when at least
        // one row matches.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM Bookmarks WHERE word = ?", new String[] { word });
        boolean b = cursor.moveToFirst();
        cursor.close();
        return b;
    }

    /**
     * With withTimestamp, entries take the "word|timestamp" form that migrateLegacyBookmarks
     * parses. No ORDER BY is given, so the order is whatever SQLite returns.
     */
    public ArrayList<String> getBookmarks(boolean withTimestamp) {
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<String> bookmarks = new ArrayList<String>(); 
        Cursor cursor = db.rawQuery("SELECT * FROM Bookmarks", null);
        int wordIndex = cursor.getColumnIndex("word");
        int timestampIndex = cursor.getColumnIndex("timestamp");
        if (cursor.moveToFirst()) {
            do {
                if(withTimestamp) {
                    bookmarks.add(cursor.getString(wordIndex) + "|" + cursor.getString(timestampIndex));
                } else {
                    bookmarks.add(cursor.getString(wordIndex));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return bookmarks;
    }

    public String[] getSortedBookmarks() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> bookmarks = new ArrayList<String>(); 
        Cursor cursor = db.rawQuery("SELECT * FROM Bookmarks", null);
        int wordIndex = cursor.getColumnIndex("word");
        if (cursor.moveToFirst()) {
            do {
                bookmarks.add(cursor.getString(wordIndex));
            } while (cursor.moveToNext());
        }
        cursor.close();
        String[] a = bookmarks.toArray(new String[bookmarks.size()]);
        // Entries are ordered by the text after the first "|", ignoring case. Ties fall back to a
        // reversed case-sensitive comparison: "x|ab" sorts before "y|Ab" because 'a' is greater
        // than 'A'.
        Arrays.sort(a, new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                String[] s1, s2;
                s1 = lhs.split("\\|");
                s2 = rhs.split("\\|");
                if (s1[1].compareToIgnoreCase(s2[1]) == 0) {
                    return s2[1].compareTo(s1[1]);
                } else
                    return s1[1].compareToIgnoreCase(s2[1]);
            }
        });
        return a;
    }

    public int getBookmarkCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Bookmarks", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Each entry must contain "|". Without one, idx is -1 and substring(0, -1) throws.
     */
    public void migrateLegacyBookmarks(List<String> bookmarks) {
        // when the Bookmarks table is empty, fill it with entries in "word|timestamp" form
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Bookmarks", null);
        Log.d("UserDB", "bookmarks table is empty: " + (cursor.getCount() == 0));
        if (cursor.getCount() == 0) {
            String[] entries = bookmarks.toArray(new String[bookmarks.size()]);
            for (int i = 0; i < entries.length; i++) {
                ContentValues values = new ContentValues();
                // The split is at the last "|", so "a|b|123" yields the word "a|b" and the time
                // "123".
                int idx = entries[i].lastIndexOf("|");
                String word = entries[i].substring(0, idx);
                String time = entries[i].substring(idx + 1);
                Log.d("UserDB", "migrating: " + word + " @ " + time);
                values.put("word", word);
                // The time is stored as text; the INTEGER column affinity turns numeric text into
                // an integer.
                values.put("timestamp", time);
                db.insertWithOnConflict("Bookmarks", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        cursor.close();
    }
}
