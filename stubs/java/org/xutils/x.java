package org.xutils;

import android.app.Application;

import org.xutils.db.DbManagerImpl;

import java.util.HashMap;

/**
 * Stand-in for xUtils 3's entry point (org.xutils.x): holds the application and opens one
 * DbManager per database file.
 */
public final class x {

    private static Application app;
    private static final HashMap<String, DbManagerImpl> dbs = new HashMap<>();

    private x() {
    }

    public static Application app() {
        return app;
    }

    /**
     * Uses only the name; xUtils 3 also honours the config's folder, version and upgrade listener.
     */
    public static synchronized DbManager getDb(DbManager.DaoConfig config) {
        String path = app.getDatabasePath(config.getDbName()).getAbsolutePath();
        DbManagerImpl db = dbs.get(path);
        if (db == null || !db.isOpen()) {
            db = new DbManagerImpl(app.openOrCreateDatabase(config.getDbName(), 0, null));
            dbs.put(path, db);
        }
        return db;
    }

    public static class Ext {
        public static void init(Application application) {
            app = application;
        }
    }
}
