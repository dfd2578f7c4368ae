package org.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for xUtils 3's WHERE clause builder (org.xutils.db.sqlite.WhereBuilder): conditions
 * joined with AND, each value kept as a bound parameter.
 */
public class WhereBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<>();

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().and(columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        if (sql.length() > 0) {
            sql.append(" AND ");
        }
        sql.append('"').append(columnName).append("\" ").append(op).append(" ?");
        // A null value is still bound to ?, so = and <> never match it, while the library writes
        // IS NULL and IS NOT NULL.
        args.add(value instanceof Boolean ? ((Boolean) value ? 1L : 0L) : value);
        return this;
    }

    public int getWhereItemSize() {
        return args.size();
    }

    /** The clause with a "?" for each value. */
    public String toString() {
        return sql.toString();
    }

    /** The values, in the order of their "?". */
    public Object[] getArgs() {
        return args.toArray();
    }
}
