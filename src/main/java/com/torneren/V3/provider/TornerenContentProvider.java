/*
 * ContentProvider exposing SQLite tables, each registered as a TableUri with two UriMatcher codes:
 * one for the table and one for table/<id>. Every query, insert, update and delete first resolves
 * its URI through TableUri.find, which records on the calling thread whether a table or a single
 * row was addressed. Single-row calls then get an _id condition added to their selection.
 * Successful writes notify observers on the affected URI. onCreate must set authority before
 * registerUris runs, because registration and TornerenContract read that static field.
 */
package com.torneren.V3.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torneren.V3.util.common.MapFactory;
import com.torneren.V3.util.common.Preconditions;
import com.torneren.V3.util.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TornerenContentProvider extends ContentProvider {

    private static class TableUri {

        public static final int STATE_NONE = 0;
        public static final int STATE_DIR = STATE_NONE + 1;
        /**
         * Resulting values: STATE_NONE 0, STATE_DIR 1, STATE_ITEM 2.
         */
        public static final int STATE_ITEM = STATE_DIR + 1;//ITEM指单条数据的URI

        /**
         * Static and shared by every provider instance; both the dir code and the item code map to
         * the same TableUri.
         */
        private static final HashMap<Integer, TableUri> REGISTRY = MapFactory.newHashMap();
        /**
         * Hands out codes in pairs starting at 1, so the first table gets dirCode 1 and itemCode
         * 2, the next 3 and 4.
         */
        private static final AtomicInteger nextCode = new AtomicInteger(STATE_DIR);
        private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        private final String table;
        private final String dirType;
        private final int dirCode;
        private final String itemType;
        private final int itemCode;
        /**
         * state is kept per calling thread and rewritten by every find() call on it, so concurrent
         * calls on other binder threads cannot overwrite the dir/item result before it is read.
         */
        private final ThreadLocal<Integer> state = new ThreadLocal<Integer>();

        /**
         * Each instance takes two consecutive codes and registers itself immediately. authority
         * must therefore already be set, or the matcher is given a null authority.
         */
        private TableUri(String table, String dirType, String itemType) {
            this.table = table;//表名
            this.dirType = dirType;
            this.dirCode = nextCode.getAndIncrement();
            this.itemType = itemType;
            this.itemCode = nextCode.getAndIncrement();
            register(this);//注册表名和对应的URI
        }

        /**
         * state.get() is unboxed in the switch, so find must have run on this thread first;
         * otherwise the null state throws. getType calls find right before this.
         */
        public String getMimeType() {
            String type = null;
            switch (state.get()) {
                case STATE_DIR:
                    type = dirType;
                    break;
                case STATE_ITEM:
                    type = itemType;
                    break;
                default:
                    type = null;
            }
            return type;
        }

        /**
         * Same rule as getMimeType: valid only after find on the current thread, since a null
         * state cannot unbox to int.
         */
        public int getState() {
            return state.get();
        }

        public static TableUri find(Uri uri) {
            int code = MATCHER.match(uri);
            TableUri tableUri = REGISTRY.get(code);
            if (tableUri != null) {
                if (code == tableUri.dirCode) {
                    tableUri.state.set(STATE_DIR);
                } else if (code == tableUri.itemCode) {
                    tableUri.state.set(STATE_ITEM);
                } else {
                    tableUri.state.set(STATE_NONE);
                }
            }
            //tableUri 对应表名的TableUri对象
            return tableUri;
        }

        private static void register(TableUri tableUri) {
            REGISTRY.put(tableUri.dirCode, tableUri);
            REGISTRY.put(tableUri.itemCode, tableUri);
            addUris(MATCHER, authority, tableUri.table, tableUri.dirCode, tableUri.itemCode);
        }

        private static void addUris(UriMatcher matcher, String authority, String table,
                                    int dirCode, int itemCode) {
            matcher.addURI(authority, table, dirCode);//content://authority/table
            // '#' matches only a numeric segment, so .../manufacturer_verion/abc resolves to no
            // table.
            matcher.addURI(authority, table + "/#", itemCode);//content://authority/table/#(表名下的id)
        }
    }

    public static final String TAG = TornerenContentProvider.class.getSimpleName();
    /**
     * Static, so it is shared across instances and read by TableUri.register and by
     * TornerenContract when its nested interface is first initialised.
     */
    public static String authority;
    private TornerenSQliteOpenHelper dbHelper;
    private volatile SQLiteDatabase database;//多线程访问，需要加上volatile

    public TornerenContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // This value must equal the authority declared for the provider, or ContentResolver calls
        // built on it will not reach this class.
        authority = getContext().getPackageName() + ".provider";//注册provider时填写authority
        registerUris();
        dbHelper = TornerenSQliteOpenHelper.getInstance(getContext());
        return true;
    }

    /**
     * Opened lazily on first use and then cached, so all operations, including those in
     * applyBatch, share one SQLiteDatabase.
     */
    private synchronized SQLiteDatabase getDatabase() {
        //多线程，防止创建多个SQLiteDatabase对象
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    /**
     * super.applyBatch calls back into this provider's insert, update and delete, which all use
     * the same cached database and so join this transaction. If any operation throws,
     * setTransactionSuccessful is skipped and endTransaction rolls the whole batch back.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        ContentProviderResult[] results;
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return results;
    }

    @Override
    public String getType(Uri uri) {
        TableUri tableUri = TableUri.find(uri);
        return tableUri != null ? tableUri.getMimeType() : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        TableUri tableUri = TableUri.find(uri);
        // An unregistered URI fails here with an exception instead of returning null.
        Preconditions.checkState(tableUri != null);
        return insertRow(uri, tableUri.table, values);//存在当前content uri下插入数据
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        TableUri tableUri = TableUri.find(uri);
        Preconditions.checkState(tableUri != null);
        // If we're querying a single item, add the selection to limit
        // to the requested id.
        if (tableUri.getState() == TableUri.STATE_ITEM) {
            selection = addIdSelection(uri, selection);
        }
        // Guards against a registered TableUri whose table name is empty, before SQL is built from
        // it.
        Preconditions.checkState(!StringUtils.isEmpty(tableUri.table));
        SQLiteDatabase db = getDatabase();
        return db.query(tableUri.table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        TableUri tableUri = TableUri.find(uri);
        Preconditions.checkState(tableUri != null);
        // If we're updating a single item, add the selection to limit to the requested id.
        if (tableUri.getState() == TableUri.STATE_ITEM) {
            selection = addIdSelection(uri, selection);
        }
        // For an item URI the id condition has already been folded into selection, so at most the
        // rows with that _id are updated.
        return updateRows(uri, tableUri.table, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        TableUri tableUri = TableUri.find(uri);
        Preconditions.checkState(tableUri != null);
        // If we're deleting a single item, add the selection to limit to the
        // requested id.
        if (tableUri.getState() == TableUri.STATE_ITEM) {
            selection = addIdSelection(uri, selection);
        }
        return deleteRows(uri, tableUri.table, selection, selectionArgs);
    }

    private Uri insertRow(Uri uri, String table, ContentValues values) {
        Preconditions.checkNotNull(uri);
        SQLiteDatabase database = getDatabase();
        long rowId = database.insert(table, null, values);
        Uri itemUri = ContentUris.withAppendedId(uri, rowId);
        if (itemUri != null) {
            getContext().getContentResolver().notifyChange(itemUri, null);//将数据改变的消息通知出去
        }
        return itemUri;
    }

    /**
     * Observers are notified on the request URI only when at least one row changed.
     */
    private int updateRows(Uri uri, String table, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = getDatabase();
        int count = database.update(table, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Follows updateRows: rows are deleted, and observers are notified only when the count is
     * above zero.
     */
    private int deleteRows(Uri uri, String table, String selection, String[] selectionArgs) {
        SQLiteDatabase database = getDatabase();
        int count = database.delete(table, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Add a selection based on the id portion of a URI.
     *
     * 修改selection，增加_id字段
     *
     * @return the resulting selection.
     */
    private String addIdSelection(Uri uri, String selection) {
        // parseId reads the last path segment: for .../manufacturer_verion/7 an empty selection
        // becomes "_id=7", and a non-empty one is combined with "_id=7" by SelectionBuilder.
        long id = ContentUris.parseId(uri);//解析出id
        if (StringUtils.isEmpty(selection)) {
            selection = BaseColumns._ID + "=" + id;
        } else {
            SelectionBuilder builder = new SelectionBuilder(selection);
            builder.append(BaseColumns._ID + "=" + id);
            selection = builder.toString();
        }
        return selection;
    }

    /**
     * This is the first use of VersionColumns in the provider, so its CONTENT_URI and MIME types
     * are built here, after authority has been assigned in onCreate.
     */
    private void registerUris() {
        // 将表名和对应的URI关联
        new TableUri(TornerenContract.VersionColumns.TABLE_NAME,
                TornerenContract.VersionColumns.CONTENT_TYPE_DIR,
                TornerenContract.VersionColumns.CONTENT_TYPE_ITEM);
    }
}
