package com.torneren.V3.util.common;

import android.database.Cursor;

/**
 * Null-safe cursor helpers; values are read by column name.
 */
public class CursorUtil {

    private CursorUtil() {
    }

    public static void close(Cursor cursor) {
        if (cursor != null) {
            // Accepts the null left by a failed or skipped query, so it fits a finally block.
            cursor.close();
        }
    }

    /**
     * True for a null cursor and for a cursor without rows.
     */
    public static boolean isEmpty(Cursor cursor) {
        return getCount(cursor) == 0;
    }

    /**
     * Row count; 0 for a null cursor.
     */
    public static int getCount(Cursor cursor) {
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * The value of the named column in the current row.
     */
    public static String getString(Cursor cursor, String column) {
        // The cursor must be on a row and include the column; getColumnIndex returns -1 for an
        // unknown name.
        return cursor.getString(cursor.getColumnIndex(column));
    }

    /**
     * The value of the named column in the current row.
     */
    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }
}
