package org.xutils.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for xUtils 3's DbManager implementation, on android.database.sqlite. Tables come from
 * the @Table / @Column annotations and are created on first use (then @Table.onCreated runs).
 * Every value goes in as a bound parameter.
 */
public class DbManagerImpl implements DbManager {

    private final SQLiteDatabase database;
    private final Map<Class<?>, TableInfo> tables = new LinkedHashMap<>();

    public DbManagerImpl(SQLiteDatabase database) {
        this.database = database;
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    @Override
    public synchronized void dropTable(Class<?> entityType) throws DbException {
        try {
            database.execSQL("DROP TABLE IF EXISTS \"" + table(entityType).name + "\"");
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public synchronized void save(Object entity) throws DbException {
        // Each entity is written on its own, with no transaction, so if one in a List fails, the
        // ones before it stay stored. The library wraps this work in a transaction by default.
        for (Object one : entities(entity)) {
            write(one, false);
        }
    }

    @Override
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        for (Object one : entities(entity)) {
            write(one, true);
        }
    }

    @Override
    public synchronized int update(Class<?> entityType, WhereBuilder whereBuilder, KeyValue... nameValuePairs) throws DbException {
        // Here update and delete create a missing table first, while the library returns 0 when
        // the table does not exist.
        TableInfo table = createdTable(entityType);
        StringBuilder sql = new StringBuilder("UPDATE \"" + table.name + "\" SET ");
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < nameValuePairs.length; i++) {
            sql.append(i == 0 ? "" : ", ").append('"').append(nameValuePairs[i].key).append("\" = ?");
            args.add(sqlValue(nameValuePairs[i].value));
        }
        return executeWhere(sql, whereBuilder, args);
    }

    @Override
    public synchronized int delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        TableInfo table = createdTable(entityType);
        return executeWhere(new StringBuilder("DELETE FROM \"" + table.name + "\""), whereBuilder, new ArrayList<>());
    }

    @Override
    public synchronized void delete(Object entity) throws DbException {
        for (Object one : entities(entity)) {
            TableInfo table = createdTable(one.getClass());
            delete(one.getClass(), WhereBuilder.b(table.id.getAnnotation(Column.class).name(), "=", get(table.id, one)));
        }
    }

    @Override
    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        return new Selector<>(this, entityType);
    }

    synchronized <T> List<T> findAll(Class<T> entityType, WhereBuilder whereBuilder, List<String> orderBy) throws DbException {
        TableInfo table = createdTable(entityType);
        StringBuilder sql = new StringBuilder("SELECT * FROM \"" + table.name + "\"");
        String[] args = new String[0];
        if (whereBuilder != null && whereBuilder.getWhereItemSize() > 0) {
            sql.append(" WHERE ").append(whereBuilder);
            Object[] values = whereBuilder.getArgs();
            args = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                args[i] = values[i] == null ? null : String.valueOf(values[i]);
            }
        }
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", orderBy));
        }
        List<T> result = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(sql.toString(), args)) {
            while (cursor.moveToNext()) {
                Constructor<T> constructor = entityType.getDeclaredConstructor();
                constructor.setAccessible(true);
                T entity = constructor.newInstance();
                for (Map.Entry<String, Field> column : table.columns.entrySet()) {
                    int index = cursor.getColumnIndex(column.getKey());
                    if (index >= 0) {
                        read(cursor, index, column.getValue(), entity);
                    }
                }
                result.add(entity);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return result;
    }

    private void write(Object entity, boolean replace) throws DbException {
        TableInfo table = createdTable(entity.getClass());
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> column : table.columns.entrySet()) {
            Object value = get(column.getValue(), entity);
            // A new row (id still 0) leaves an auto id to the database.
            if (column.getValue() == table.id && table.autoId
                    && (value == null || ((Number) value).longValue() == 0)) {
                continue;
            }
            putValue(values, column.getKey(), sqlValue(value));
        }
        try {
            long rowId = replace ? database.replaceOrThrow(table.name, null, values)
                    : database.insertOrThrow(table.name, null, values);
            if (table.autoId) {
                if (table.id.getType() == int.class || table.id.getType() == Integer.class) {
                    table.id.set(entity, (int) rowId);
                } else {
                    table.id.set(entity, rowId);
                }
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private int executeWhere(StringBuilder sql, WhereBuilder whereBuilder, List<Object> args) throws DbException {
        if (whereBuilder != null && whereBuilder.getWhereItemSize() > 0) {
            sql.append(" WHERE ").append(whereBuilder);
            for (Object value : whereBuilder.getArgs()) {
                args.add(value);
            }
        }
        try {
            SQLiteStatement statement = database.compileStatement(sql.toString());
            try {
                for (int i = 0; i < args.size(); i++) {
                    Object value = args.get(i);
                    if (value == null) {
                        statement.bindNull(i + 1);
                    } else if (value instanceof Long || value instanceof Integer || value instanceof Short) {
                        statement.bindLong(i + 1, ((Number) value).longValue());
                    } else if (value instanceof Double || value instanceof Float) {
                        statement.bindDouble(i + 1, ((Number) value).doubleValue());
                    } else {
                        statement.bindString(i + 1, String.valueOf(value));
                    }
                }
                return statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private TableInfo createdTable(Class<?> entityType) throws DbException {
        TableInfo table = table(entityType);
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table.name})) {
            if (cursor.moveToFirst()) {
                return table;
            }
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE \"" + table.name + "\" (");
        boolean first = true;
        for (Map.Entry<String, Field> column : table.columns.entrySet()) {
            Field field = column.getValue();
            sql.append(first ? "" : ", ").append('"').append(column.getKey()).append("\" ").append(sqlType(field.getType()));
            if (field == table.id) {
                sql.append(table.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            first = false;
        }
        sql.append(")");
        try {
            database.execSQL(sql.toString());
            if (table.onCreated.length() > 0) {
                database.execSQL(table.onCreated);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return table;
    }

    private TableInfo table(Class<?> entityType) {
        TableInfo table = tables.get(entityType);
        if (table == null) {
            table = new TableInfo(entityType);
            tables.put(entityType, table);
        }
        return table;
    }

    private static List<?> entities(Object entity) {
        if (entity instanceof List) {
            return (List<?>) entity;
        }
        List<Object> one = new ArrayList<>();
        one.add(entity);
        return one;
    }

    private static Object get(Field field, Object entity) throws DbException {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static Object sqlValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return value;
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Number && !(value instanceof Float || value instanceof Double)) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).doubleValue());
        } else {
            values.put(key, String.valueOf(value));
        }
    }

    private static boolean integral(Class<?> type) {
        return type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class;
    }

    private static String sqlType(Class<?> type) {
        if (integral(type)) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }

    private static void read(Cursor cursor, int index, Field field, Object entity) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) {
                field.set(entity, null);
            }
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(entity, cursor.getLong(index) != 0);
        } else if (type == int.class || type == Integer.class) {
            field.set(entity, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (type == short.class || type == Short.class) {
            field.set(entity, cursor.getShort(index));
        } else if (type == float.class || type == Float.class) {
            field.set(entity, cursor.getFloat(index));
        } else if (type == double.class || type == Double.class) {
            field.set(entity, cursor.getDouble(index));
        } else {
            // Fields of any other type were stored through String.valueOf and come back as a
            // String, so setting a field of another type, such as a Date, throws here. The library
            // converts dates, byte arrays and other types both ways.
            field.set(entity, cursor.getString(index));
        }
    }

    /**
     * The table name, the id field and the column fields of an entity class (superclasses too).
     */
    static final class TableInfo {
        final String name;
        final String onCreated;
        final LinkedHashMap<String, Field> columns = new LinkedHashMap<>();
        Field id;
        boolean autoId;

        TableInfo(Class<?> entityType) {
            Table annotation = entityType.getAnnotation(Table.class);
            name = annotation != null ? annotation.name() : entityType.getSimpleName();
            onCreated = annotation != null ? annotation.onCreated() : "";
            for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    columns.put(column.name(), field);
                    if (column.isId()) {
                        id = field;
                        Class<?> type = field.getType();
                        autoId = column.autoGen() && (type == int.class || type == Integer.class
                                || type == long.class || type == Long.class);
                    }
                }
            }
        }
    }
}
