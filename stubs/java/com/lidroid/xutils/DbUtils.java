// Stand-in for xUtils 2's database utility (com.lidroid.xutils.DbUtils, not served by any public
// registry): create, save, findAll, delete, execNonQuery and close, on android.database.sqlite.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One database file. Every plain field (String, numbers, boolean) of an entity is a column named
 * after the field; the key is the @Id field or the field named "id" / "_id" (an int or long key
 * is given by the database). A table is created the first time its class is used. Values go in
 * as bound parameters.
 */
public class DbUtils {

    private final SQLiteDatabase database;
    private final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context, String dbName) {
        // Each call opens its own connection to the file, whereas xUtils keeps one DbUtils per
        // database name and returns that one again.
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    /**
     * Inserts a new row; fails (DbException) when a row with the same key is already there.
     */
    public synchronized void save(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> column : table.columns.entrySet()) {
                Object value = column.getValue().get(entity);
                if (column.getValue() == table.id && table.autoId && ((Number) value).longValue() == 0) {
                    continue;
                }
                if (value == null) {
                    values.putNull(column.getKey());
                } else if (value instanceof Boolean) {
                    values.put(column.getKey(), (Boolean) value ? 1 : 0);
                } else {
                    values.put(column.getKey(), String.valueOf(value));
                }
            }
            long rowId = database.insertOrThrow(table.name, null, values);
            if (table.autoId) {
                if (table.id.getType() == long.class) {
                    table.id.setLong(entity, rowId);
                } else {
                    table.id.setInt(entity, (int) rowId);
                }
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        // A class with no table yet gets one created here, and the result is an empty list; xUtils
        // returns null when the table does not exist.
        TableInfo table = table(selector.getEntityType());
        StringBuilder sql = new StringBuilder("SELECT * FROM \"" + table.name + "\"");
        String[] args = null;
        if (selector.getWhereBuilder() != null) {
            sql.append(" WHERE ").append(selector.getWhereBuilder());
            args = selector.getWhereBuilder().getArgs();
        }
        sql.append(selector.getTail());
        List<T> result = new ArrayList<T>();
        try {
            Cursor cursor = database.rawQuery(sql.toString(), args);
            try {
                Constructor<?> constructor = selector.getEntityType().getDeclaredConstructor();
                constructor.setAccessible(true);
                while (cursor.moveToNext()) {
                    Object entity = constructor.newInstance();
                    for (Map.Entry<String, Field> column : table.columns.entrySet()) {
                        int index = cursor.getColumnIndex(column.getKey());
                        if (index >= 0 && !cursor.isNull(index)) {
                            read(cursor, index, column.getValue(), entity);
                        }
                    }
                    result.add((T) entity);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return result;
    }

    public synchronized void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        // Here too the table is created if missing, whereas xUtils returns without deleting.
        TableInfo table = table(entityType);
        try {
            database.delete("\"" + table.name + "\"", whereBuilder.toString(), whereBuilder.getArgs());
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void close() {
        database.close();
    }

    private TableInfo table(Class<?> entityType) throws DbException {
        TableInfo table = tables.get(entityType);
        if (table != null) {
            return table;
        }
        table = new TableInfo(entityType);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table.name + "\" (");
        boolean first = true;
        for (Map.Entry<String, Field> column : table.columns.entrySet()) {
            Class<?> type = column.getValue().getType();
            sql.append(first ? "" : ", ").append('"').append(column.getKey()).append("\" ")
                    .append(type == String.class ? "TEXT" : type == float.class || type == double.class
                            || type == Float.class || type == Double.class ? "REAL" : "INTEGER");
            if (column.getValue() == table.id) {
                sql.append(table.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            first = false;
        }
        try {
            database.execSQL(sql.append(")").toString());
        } catch (Exception e) {
            throw new DbException(e);
        }
        tables.put(entityType, table);
        return table;
    }

    private static void read(Cursor cursor, int index, Field field, Object entity) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(entity, cursor.getString(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(entity, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(entity, cursor.getInt(index) != 0);
        } else if (type == float.class || type == Float.class) {
            field.set(entity, cursor.getFloat(index));
        } else {
            field.set(entity, cursor.getDouble(index));
        }
    }

    /**
     * The table name, the columns and the key of an entity class (superclasses too).
     */
    private static final class TableInfo {
        final String name;
        final LinkedHashMap<String, Field> columns = new LinkedHashMap<String, Field>();
        Field id;
        boolean autoId;

        TableInfo(Class<?> entityType) {
            Table annotation = entityType.getAnnotation(Table.class);
            name = annotation != null ? annotation.name() : entityType.getName().replace('.', '_');
            for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    Class<?> type = field.getType();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                            || !(type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
                            || type == Boolean.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    columns.put(field.getName(), field);
                    if (field.getAnnotation(Id.class) != null
                            || (id == null && ("id".equals(field.getName()) || "_id".equals(field.getName())))) {
                        id = field;
                    }
                }
            }
            if (id == null) {
                throw new IllegalArgumentException("no id field in " + entityType.getName());
            }
            Class<?> type = id.getType();
            autoId = type == int.class || type == long.class;
        }
    }
}
