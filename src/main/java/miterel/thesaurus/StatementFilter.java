/*
 * Callback that prepares a statement for a word and decides whether it runs.
 */
package miterel.thesaurus;

import android.database.sqlite.SQLiteStatement;

public interface StatementFilter {
    boolean accept(SQLiteStatement statement, String word);
}
