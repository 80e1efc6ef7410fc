// Stand-in for LitePal (org.litepal.guolindev:core, not served here): keeps the application
// context and the database in use, one SQLite file per LitePalDB name.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LitePal {

    private static final String DEFAULT_DB = "litepal";
    private static Context context;
    private static String dbName = DEFAULT_DB;
    private static SQLiteDatabase database;

    public static synchronized void initialize(Context ctx) {
        context = ctx.getApplicationContext();
        use(LitePalDB.fromDefault(DEFAULT_DB));
    }

    public static synchronized void use(LitePalDB db) {
        if (!db.getDbName().equals(dbName)) {
            dbName = db.getDbName();
            if (database != null) {
                database.close();
                database = null;
            }
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(dbName + ".db"), null);
        }
        return database;
    }
}
