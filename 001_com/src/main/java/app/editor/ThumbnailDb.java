/*
 * Maps file paths to thumbnail file paths in a SQLite table, with one row per path. A single
 * instance is configured from resources on the first getInstance call. The writable database opens
 * lazily, the constructor creates the table if it is missing, and inserting a path first removes
 * any existing row for it.
 */
package app.editor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ui.ResourceIdsF;
import app.ui.StringResources;

class ThumbnailDb extends SQLiteOpenHelper {

    private static String dbName;
    private static String tableName;
    private static int dbVersion;
    public static ThumbnailDb instance = null;
    private SQLiteDatabase database = null;

    private ThumbnailDb(Context context) {
        super(context, dbName, null, dbVersion);
        // SQLiteOpenHelper runs onCreate only for a new file, and this helper shares the
        // databaseName resource, so the table is created here when the file already exists.
        onCreate(getDatabase());
    }

    private synchronized SQLiteDatabase getDatabase() {
        if (this.database == null) {
            this.database = getWritableDatabase();
        }
        return this.database;
    }

    public static ThumbnailDb getInstance(Context context) {
        if (instance == null) {
            dbName = context.getResources().getString(StringResources.databaseName);
            tableName = context.getResources().getString(StringResources.thumbnailTableName);
            dbVersion = context.getResources().getInteger(ResourceIdsF.thumbnailDbVersion);
            instance = new ThumbnailDb(context);
        }
        return instance;
    }

    /**
     * Returns the number of rows removed, which is 0 or 1 because path is the primary key.
     */
    public int deleteByPath(String filePath) {
        return getDatabase().delete(tableName, "path = ?", new String[]{filePath});
    }

    @Override
    public void close() {
        if (this.database != null) {
            getDatabase().close();
            this.database = null;
        }
        super.close();
    }

    public long insertRecord(String filePath, String thumbnailPath) {
        String[] columns = {"path", "thumbnailPath"};
        String[] selectionArgs = {filePath};
        // Removing the existing row first keeps insertOrThrow off the primary key, so a second
        // call for the same path replaces its thumbnail path.
        Cursor res = getDatabase().query(tableName, columns, "path = ?", selectionArgs, null, null, null, null);
        if (res.moveToFirst()) {
            for (int i = 0; i < res.getCount(); i++) {
                deleteByPath(res.getString(0));
                res.moveToNext();
            }
        }
        res.close();
        ContentValues values = new ContentValues();
        values.put("path", filePath);
        values.put("thumbnailPath", thumbnailPath);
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
     * Null params returns every row. Otherwise params must hold exactly one value, which is
     * matched as a substring of path; {"DCIM"} matches any path containing DCIM. Rows are sorted
     * by path in descending order.
     */
    public Cursor queryRecords(String[] params) {
        String[] columns = {"path", "thumbnailPath"};
        if (params == null) {
            return getDatabase().query(tableName, columns, null, null, null, null, "path desc");
        }
        return getDatabase().query(tableName, columns, "path like '%' || ? || '%'", params, null, null, "path desc");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (path VARCHAR(256) PRIMARY KEY,thumbnailPath VARCHAR(256))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
