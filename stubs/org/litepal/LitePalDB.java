// Stand-in for LitePal's LitePalDB (org.litepal.guolindev:core, not served here): names the
// database that LitePal.use switches to.
package org.litepal;

public class LitePalDB {

    private final String dbName;

    private LitePalDB(String dbName) {
        this.dbName = dbName;
    }

    public static LitePalDB fromDefault(String dbName) {
        return new LitePalDB(dbName);
    }

    public String getDbName() {
        return dbName;
    }
}
