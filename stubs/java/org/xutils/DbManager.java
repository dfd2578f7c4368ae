package org.xutils;

import org.xutils.common.util.KeyValue;
import org.xutils.db.Selector;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * Stand-in for xUtils 3's database manager (org.xutils.DbManager), which no registry serves. The
 * calls the app makes, done on SQLite by org.xutils.db.DbManagerImpl. save, saveOrUpdate and
 * delete(Object) also take a List of entities.
 */
public interface DbManager {

    void dropTable(Class<?> entityType) throws DbException;

    void save(Object entity) throws DbException;

    void saveOrUpdate(Object entity) throws DbException;

    int update(Class<?> entityType, WhereBuilder whereBuilder, KeyValue... nameValuePairs) throws DbException;

    int delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException;

    void delete(Object entity) throws DbException;

    <T> Selector<T> selector(Class<T> entityType) throws DbException;

    /**
     * Which database file to open.
     */
    class DaoConfig {
        /**
         * Only the file name can be set here, while the library's DaoConfig also sets the folder,
         * version and upgrade listener.
         */
        private String dbName = "xUtils.db";

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public String getDbName() {
            return dbName;
        }
    }
}
