/*
 * Collects the "_id" value of every cursor row into a set, and turns such a set into an SQL
 * selection that excludes those ids; a null or empty set yields an empty string instead of a
 * clause.
 */
package com.torneren.V3.provider.dao;

import android.database.Cursor;

import com.torneren.V3.util.common.CursorUtil;
import com.torneren.V3.util.common.SetFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility for working with ID sets.
 */
public class IdSetHelper {
    private IdSetHelper(){
    }


    public static Set<Long> readIds(Cursor cursor) {
        HashSet<Long> ids = SetFactory.newHashSet();
        if (!CursorUtil.isEmpty(cursor)) {
            // Rewinds to before the first row so the loop reads every row, wherever the cursor was
            // left.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                ids.add(CursorUtil.getLong(cursor, "_id"));
            }

        }
        return ids;
    }

    public static String buildNotInClause(Set<Long> excludedIds) {
        StringBuilder sb = new StringBuilder();

        if (excludedIds != null && !excludedIds.isEmpty()) {
            for (Long id : excludedIds) {
                sb.append(id.longValue()).append(',');
            }

            if (sb.length() > 0) {
                // Drops the trailing comma: {3, 7} builds "3,7," and ends as "_id NOT IN  (3,7)",
                // in the set's iteration order.
                sb.delete(sb.length() - 1, sb.length());
                sb.insert(0, "_id NOT IN  (");
                sb.append(")");
            }
        }

        return sb.toString();
    }
}
