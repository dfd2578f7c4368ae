package org.xutils.db;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for xUtils 3's query builder (org.xutils.db.Selector): WHERE conditions joined with
 * AND, ascending ORDER BY columns, and findAll.
 */
public class Selector<T> {

    private final DbManagerImpl db;
    private final Class<T> entityType;
    private WhereBuilder whereBuilder;
    private final List<String> orderBy = new ArrayList<>();

    Selector(DbManagerImpl db, Class<T> entityType) {
        this.db = db;
        this.entityType = entityType;
    }

    public Selector<T> where(String columnName, String op, Object value) {
        whereBuilder = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector<T> and(String columnName, String op, Object value) {
        if (whereBuilder == null) {
            return where(columnName, op, value);
        }
        whereBuilder.and(columnName, op, value);
        return this;
    }

    public Selector<T> orderBy(String columnName) {
        orderBy.add('"' + columnName + '"');
        return this;
    }

    public List<T> findAll() throws DbException {
        // The library returns null when the table is missing, but here the table is created and an
        // empty list is returned.
        return db.findAll(entityType, whereBuilder, orderBy);
    }
}
