/*
 * SQLiteOpenHelper that builds or changes its schema by running one SQL script, read from the
 * classpath, on create, upgrade and downgrade alike. Each path goes through migrate: subclass hook
 * preMigrate, the full script in one transaction, then postMigrate. Because the same script runs
 * whatever the versions, it must tolerate a database that already holds its objects.
 * Version-specific steps belong in the hooks.
 */
package com.torneren.V3.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.torneren.V3.util.BitmapSaver;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.common.IoUtils;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.util.common.Preconditions;
import com.torneren.V3.util.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SqlScriptOpenHelper extends SQLiteOpenHelper {

    private final String assetPath;
    /**
     * Kept so onCreate can pass the current version as both the from and the to version.
     */
    private final int version;

    public SqlScriptOpenHelper(Context context, String name, int version, String assetPath) {
        super(context, name, null, version);
        Preconditions.checkArgument(!StringUtils.isEmpty(assetPath));
        this.assetPath = assetPath;
        this.version = version;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        migrate(db, version, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrate(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrate(db, oldVersion, newVersion);
    }

    /**
     * The order matters: preMigrate can prepare data before the script runs, and postMigrate sees
     * the finished schema.
     */
    private void migrate(SQLiteDatabase db, int fromVersion, int toVersion) {
        preMigrate(db, fromVersion, toVersion);
        executeScript(db, assetPath);
        postMigrate(db, fromVersion, toVersion);
    }

    protected void preMigrate(SQLiteDatabase db, int fromVersion, int toVersion) {
        // Do some special migrations here
    }

    protected void postMigrate(SQLiteDatabase db, int fromVersion, int toVersion) {
        // Do some special migrations here
    }

    /**
     * A read failure or an empty script becomes an SQLiteException, which aborts opening the
     * database. If any execSQL throws, setTransactionSuccessful is skipped and endTransaction
     * rolls back every earlier statement.
     */
    private static void executeScript(SQLiteDatabase db, String assetPath) {
        List<String> statements;
        try {
            statements = readStatements(assetPath);
        } catch (IOException e) {
            throw new SQLiteException();
        }
        if (CollectionUtils.isEmpty(statements)) {
            throw new SQLiteException();
        }
        db.beginTransaction();
        try {
            for (String statement : statements) {
                db.execSQL(statement);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Splits on every ';', so the script must use ';' only as a statement terminator. For example,
     * "CREATE TABLE a(x);\n\nDROP TABLE b;" yields two trimmed statements with ';' restored, and
     * the blank piece after the last ';' is dropped.
     */
    private static List<String> readStatements(String assetPath) throws IOException {
        InputStream is = SqlScriptOpenHelper.class.getResourceAsStream(assetPath);
        // A missing resource gives a null stream, and this check fails before any reading starts.
        Preconditions.checkNotNull(is);
        List<String> statements;
        try {
            statements = ListFactory.newArrayList();

            String sSql = BitmapSaver.readText(is);
            String[] split = sSql.split(";");
            for (String sql : split) {
                if (sql != null) {
                    sql = sql.trim();
                }
                if (!StringUtils.isEmpty(sql)) {
                    sql = sql + ";";
                    statements.add(sql);
                }
            }
        } finally {
            // The stream is closed in finally, so it is released whether readText or the split
            // succeeds or throws.
            IoUtils.close(is, true);
        }
        return statements;
    }
}
