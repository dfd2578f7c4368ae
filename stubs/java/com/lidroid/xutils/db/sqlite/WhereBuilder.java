package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for xUtils 2's WHERE clause builder (com.lidroid.xutils.db.sqlite.WhereBuilder):
 * conditions joined with AND, each value kept as a bound parameter.
 */
public class WhereBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().and(columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        if (sql.length() > 0) {
            sql.append(" AND ");
        }
        // The value stays a bound "?" parameter here. xUtils 2 writes the value into the SQL text,
        // and turns "=" null into IS NULL.
        sql.append('"').append(columnName).append("\" ").append(op).append(" ?");
        args.add(value);
        return this;
    }

    /** The clause with a "?" for each value. */
    public String toString() {
        return sql.toString();
    }

    /** The values as text, in the order of their "?". */
    public String[] getArgs() {
        String[] out = new String[args.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = args.get(i) == null ? null : String.valueOf(args.get(i));
        }
        return out;
    }
}
