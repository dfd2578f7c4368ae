/*
 * Opens the local ieepteacher_x3.db through xUtils. It initialises xUtils with the application
 * context on every call, so any caller gets a working DbManager.
 */
package com.valvivo.ieepteacher.common;

import org.xutils.DbManager;
import org.xutils.x;

/**
 * xUtils 3 数据库（直播问题和答案、观察记录）
 */
public class XUtils3DbHelper {

    private static final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig().setDbName("ieepteacher_x3.db");

    public static DbManager getDB() {
        x.Ext.init(AppContext.getInstance());
        return x.getDb(daoConfig);
    }
}
