/*
 * Keeps one xUtils DbUtils per process, named after the uid that is current at first open. Both
 * methods are synchronized, so an open and a close can't interleave.
 */
package com.valvivo.ieepteacher.common;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * xUtils 2 数据库（首页任务、消息）。每个用户一个库，退出登录时 closedb，下次按新用户打开。
 */
public class DbHelper {

    private static DbUtils db;

    public static synchronized DbUtils getDB(Context context) {
        // The uid is read only while db is null, so a change of user needs closedb first, or the
        // previous user's file stays in use. Uid "0" gives ieepteacher_0.db.
        if (db == null) {
            db = DbUtils.create(context.getApplicationContext(),
                    "ieepteacher_" + AppContext.getInstance().getCurrentUid() + ".db");
        }
        return db;
    }

    public static synchronized void closedb() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
