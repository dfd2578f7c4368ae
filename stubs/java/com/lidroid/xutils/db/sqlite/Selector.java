package com.lidroid.xutils.db.sqlite;

/**
 * Stand-in for xUtils 2's query builder (com.lidroid.xutils.db.sqlite.Selector): the entity
 * class, WHERE conditions joined with AND, one ORDER BY column and a LIMIT, run by
 * DbUtils.findAll.
 */
public class Selector {

    private final Class<?> entityType;
    private WhereBuilder whereBuilder;
    private String orderBy;
    private int limit = -1;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        whereBuilder = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        if (whereBuilder == null) {
            return where(columnName, op, value);
        }
        whereBuilder.and(columnName, op, value);
        return this;
    }

    /**
     * @param desc true: newest (largest) first
     */
    public Selector orderBy(String columnName, boolean desc) {
        orderBy = "\"" + columnName + "\"" + (desc ? " DESC" : " ASC");
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The conditions, or null for every row */
    public WhereBuilder getWhereBuilder() {
        return whereBuilder;
    }

    /** " ORDER BY ... LIMIT ..." (or less) to follow the WHERE clause */
    public String getTail() {
        return (orderBy != null ? " ORDER BY " + orderBy : "") + (limit >= 0 ? " LIMIT " + limit : "");
    }
}
