/*
 * Keeps one SQLite row per file path, holding the file's last-modified text, a printed flag and
 * the time the row was registered. getInstance reads the database name, table name and version
 * from resources once and builds the single helper, whose constructor creates the table if it is
 * missing. Inserting a path first deletes any existing row for it, and queries filter on path and
 * last-modified when those are given. The writable database is opened lazily and kept until close.
 */
package app.editor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import app.ui.ResourceIdsF;
import app.ui.StringResources;

class PrintHistoryDb extends SQLiteOpenHelper {

    /**
     * Filled by the first getInstance call before the constructor runs, because the constructor
     * passes them to SQLiteOpenHelper.
     */
    private static String dbName;
    private static String tableName;
    private static int dbVersion;
    public static PrintHistoryDb instance = null;
    private SQLiteDatabase database = null;

    private PrintHistoryDb(Context context) {
        super(context, dbName, null, dbVersion);
        // SQLiteOpenHelper calls onCreate only for a new database file, and ThumbnailDb uses the
        // same databaseName resource; calling onCreate here creates this table even when the file
        // already exists.
        onCreate(getDatabase());
    }

    private int deleteByPath(String filePath) {
        return getDatabase().delete(tableName, "path = ?", new String[]{filePath});
    }

    /**
     * Caches the writable handle so every method shares one connection; synchronized so two
     * threads cannot both open it.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (this.database == null) {
            this.database = getWritableDatabase();
        }
        return this.database;
    }

    public static PrintHistoryDb getInstance(Context context) {
        if (instance == null) {
            dbName = context.getResources().getString(StringResources.databaseName);
            tableName = context.getResources().getString(StringResources.printHistoryTableName);
            dbVersion = context.getResources().getInteger(ResourceIdsF.printHistoryDbVersion);
            instance = new PrintHistoryDb(context);
        }
        return instance;
    }

    @Override
    public void close() {
        SQLiteDatabase sQLiteDatabase = this.database;
        if (sQLiteDatabase != null) {
            sQLiteDatabase.close();
            this.database = null;
        }
        super.close();
    }

    public long insertRecord(String filePath, String lastModified, int isPrinted) {
        String[] columns = {"path", "isPrinted", "lastmodified", "registDate"};
        String[] selectionArgs = {filePath};
        Cursor res = getDatabase().query(tableName, columns, "path = ?", selectionArgs, null, null, null, null);
        // path is the primary key, so at most one row matches; removing it keeps insertOrThrow
        // from failing on the key.
        if (res.moveToFirst()) {
            for (int i = 0; i < res.getCount(); i++) {
                deleteByPath(res.getString(0));
                res.moveToNext();
            }
        }
        res.close();
        ContentValues values = new ContentValues();
        values.put("path", filePath);
        values.put("lastmodified", lastModified);
        values.put("isPrinted", Integer.valueOf(isPrinted));
        // Insert time in milliseconds since the epoch.
        values.put("registDate", Long.valueOf(new Date().getTime()));
        return getDatabase().insertOrThrow(tableName, null, values);
    }

    @Override
    protected void finalize() throws Throwable {
        SQLiteDatabase sQLiteDatabase = this.database;
        if (sQLiteDatabase != null) {
            sQLiteDatabase.close();
        }
        close();
        super.finalize();
    }

    /**
     * params[0] is a path and params[1] a last-modified value, and each non-empty one adds an
     * equality condition, joined with and. Example: {"/a.jpg", ""} gives "path = ?" with args
     * {"/a.jpg"}; if both are empty the where clause is empty and every row is returned.
     */
    public Cursor queryRecords(String[] params) {
        String whereClause = "";
        String[] selectionArgs = null;
        String filePath = null;
        String lastModified = null;
        if (params.length > 0 && !InstaxUtil.isEmpty(params[0])) {
            whereClause = whereClause + "path = ?";
            filePath = params[0];
        }
        if (1 < params.length && !InstaxUtil.isEmpty(params[1])) {
            if (!whereClause.equals("")) {
                whereClause = whereClause + " and ";
            }
            whereClause = whereClause + "lastmodified = ?";
            lastModified = params[1];
        }
        if (!InstaxUtil.isEmpty(params[0]) && !InstaxUtil.isEmpty(params[1])) {
            selectionArgs = new String[]{filePath, lastModified};
        } else if (!InstaxUtil.isEmpty(params[0])) {
            selectionArgs = new String[]{filePath};
        } else if (!InstaxUtil.isEmpty(params[1])) {
            selectionArgs = new String[]{lastModified};
        }
        String[] columns = {"path", "isPrinted", "lastmodified"};
        return getDatabase().query(tableName, columns, whereClause, selectionArgs, null, null, null);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (path VARCHAR(256) PRIMARY KEY,lastmodified VARCHAR(20),isPrinted INTEGER,registDate INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
