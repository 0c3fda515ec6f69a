/*
 * Process-wide helper for torneren_data.db at schema version 2. It builds and migrates the
 * database from the script resource through SqlScriptOpenHelper; its hooks only defer to the base
 * class.
 */
package com.torneren.V3.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class TornerenSQliteOpenHelper extends SqlScriptOpenHelper {

    private static final String DATABASE_NAME = "torneren_data.db";
    public static final int DATABASE_VERSION = 2;

    private static TornerenSQliteOpenHelper instance;

    /**
     * The first caller's context is used to build the instance; contexts passed on later calls are
     * ignored.
     */
    public static synchronized TornerenSQliteOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TornerenSQliteOpenHelper(context);
        }
        return instance;
    }

    public TornerenSQliteOpenHelper(Context context) {
        // The leading '/' makes getResourceAsStream resolve the path from the classpath root, not
        // relative to this package.
        super(context, DATABASE_NAME, DATABASE_VERSION, "/assets/torneren_sql.txt");
    }

    @Override
    protected void preMigrate(SQLiteDatabase db, int fromVersion, int toVersion) {
        super.preMigrate(db, fromVersion, toVersion);
    }

    @Override
    protected void postMigrate(SQLiteDatabase db, int fromVersion, int toVersion) {
        super.postMigrate(db, fromVersion, toVersion);
    }
}
