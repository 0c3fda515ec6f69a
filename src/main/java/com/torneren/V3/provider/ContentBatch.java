/*
 * Queues insert, update and delete operations that all target one content URI, then submits them
 * together through ContentResolver.applyBatch under that URI's authority. Operations run in the
 * order they were added. They stay queued after apply, so clear must be called before building a
 * new batch with the same object.
 */
package com.torneren.V3.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;

import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.util.common.Preconditions;

import java.util.ArrayList;

public class ContentBatch {
    private final Uri uri;
    private final ArrayList<ContentProviderOperation> operations;

    public ContentBatch(Uri uri) {
        this.uri = Preconditions.checkNotNull(uri);
        this.operations = ListFactory.newArrayList();
    }

    public void clear() {
        operations.clear();
    }

    /**
     * Unlike the other add methods, this one has no null guard. With a null where, the operation
     * carries no selection; against TornerenContentProvider's table URI, that reaches
     * SQLiteDatabase.delete with no filter, which removes every row.
     */
    public void addDelete(String where, String[] selectionArgs) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
        builder.withSelection(where, selectionArgs);
        operations.add(builder.build());
    }

    /**
     * A null values map is skipped silently, so the batch gets one operation fewer than the number
     * of add calls.
     */
    public void addInsert(ContentValues values) {
        if (values != null) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
            builder.withValues(values);
            operations.add(builder.build());
        }
    }

    public void addUpdate(long id, ContentValues values) {
        if (values != null) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris
                    .withAppendedId(uri, id));
            builder.withValues(values);
            operations.add(builder.build());
        }
    }

    public void addUpdateWhere(ContentValues values, String where, String[] selectionArgs) {
        if (values != null) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValues(values);
            builder.withSelection(where, selectionArgs);
            operations.add(builder.build());
        }
    }

    /**
     * Returns false only for the three caught exceptions. Any other runtime exception propagates
     * to the caller.
     */
    public boolean apply(Context context) {
        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.applyBatch(uri.getAuthority(), operations);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }
}
