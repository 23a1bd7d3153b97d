// Stand-in for LitePal's DataSupport (the LitePal ORM is not served by the registries): a small ORM
// on Android's SQLite with the calls the app makes. Each model gets a table named after its
// lower-cased simple class name, created on first use, with "id INTEGER PRIMARY KEY AUTOINCREMENT"
// and a column per non-static field not marked @Column(ignore = true), named after the lower-cased
// field name: String -> TEXT; int, long, boolean (0/1) -> INTEGER; float, double -> REAL;
// List<String> -> TEXT holding a JSON array. Fields of other types are not stored.
// @Column(unique = true) makes the column UNIQUE. Conditions are an SQL WHERE clause with "?"
// followed by its values, which go in as parameters. All work is serialised on the one database.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;

import org.litepal.LitePal;
import org.litepal.annotation.Column;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DataSupport {
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private long baseObjId;

    protected long getBaseObjId() {
        return baseObjId;
    }

    /**
     * Inserts this object, or updates its row if it was saved or read before. False if the insert
     * fails, e.g. on a UNIQUE column.
     */
    public synchronized boolean save() {
        SQLiteDatabase db = LitePal.getDatabase();
        synchronized (db) {
            if (baseObjId > 0) {
                update(baseObjId);
                return true;
            }
            long id = db.insert(table(db, getClass()), null, values(this));
            if (id == -1) {
                return false;
            }
            baseObjId = id;
            return true;
        }
    }

    /**
     * Writes all stored fields of this object to row id; returns the number of rows changed.
     */
    public synchronized int update(long id) {
        SQLiteDatabase db = LitePal.getDatabase();
        synchronized (db) {
            return db.update(table(db, getClass()), values(this), "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    /**
     * All rows, or only those with the given ids.
     */
    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        if (ids.length == 0) {
            return query(modelClass, new String[0], null, null);
        }
        String[] conditions = new String[ids.length + 1];
        StringBuilder clause = new StringBuilder("id in (");
        for (int i = 0; i < ids.length; i++) {
            clause.append(i == 0 ? "?" : ", ?");
            conditions[i + 1] = String.valueOf(ids[i]);
        }
        conditions[0] = clause.append(")").toString();
        return query(modelClass, conditions, null, null);
    }

    /**
     * Deletes the rows matching the conditions, or all rows without conditions; returns the count.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = LitePal.getDatabase();
        synchronized (db) {
            return db.delete(table(db, modelClass), conditions.length > 0 ? conditions[0] : null, args(conditions));
        }
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy, String limit) {
        SQLiteDatabase db = LitePal.getDatabase();
        synchronized (db) {
            List<T> result = new ArrayList<>();
            Cursor cursor = db.query(table(db, modelClass), null, conditions.length > 0 ? conditions[0] : null,
                    args(conditions), null, null, orderBy, limit);
            try {
                while (cursor.moveToNext()) {
                    T model = newInstance(modelClass);
                    for (Field field : fields(modelClass)) {
                        read(cursor, cursor.getColumnIndexOrThrow(column(field)), field, model);
                    }
                    ((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    result.add(model);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                cursor.close();
            }
            return result;
        }
    }

    private static String[] args(String[] conditions) {
        return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /**
     * The table name; creates the table on first use.
     */
    private static String table(SQLiteDatabase db, Class<?> modelClass) {
        String name = modelClass.getSimpleName().toLowerCase();
        if (!FIELDS.containsKey(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = modelClass; c != DataSupport.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column annotation = field.getAnnotation(Column.class);
                    String type = sqlType(field.getType());
                    if (Modifier.isStatic(field.getModifiers()) || (annotation != null && annotation.ignore()) || type == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                    sql.append(", ").append(column(field)).append(' ').append(type);
                    if (annotation != null && annotation.unique()) {
                        sql.append(" UNIQUE");
                    }
                }
            }
            db.execSQL(sql.append(")").toString());
            FIELDS.put(modelClass, fields);
        }
        return name;
    }

    private static List<Field> fields(Class<?> modelClass) {
        return FIELDS.get(modelClass);
    }

    private static String column(Field field) {
        return field.getName().toLowerCase();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type == List.class) {
            return "TEXT";
        } else if (type == int.class || type == long.class || type == boolean.class) {
            return "INTEGER";
        } else if (type == float.class || type == double.class) {
            return "REAL";
        }
        return null;
    }

    private static ContentValues values(DataSupport model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(model.getClass())) {
                Object value = field.get(model);
                String column = column(field);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof List) {
                    values.put(column, JSON.toJSONString(value));
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else {
                    // Numbers go in as text; the INTEGER and REAL column affinities store them as numbers.
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static void read(Cursor cursor, int index, Field field, Object model) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(model, cursor.getString(index));
        } else if (type == List.class) {
            String json = cursor.getString(index);
            field.set(model, json == null ? null : JSON.parseArray(json, String.class));
        } else if (type == int.class) {
            field.setInt(model, cursor.getInt(index));
        } else if (type == long.class) {
            field.setLong(model, cursor.getLong(index));
        } else if (type == boolean.class) {
            field.setBoolean(model, cursor.getInt(index) != 0);
        } else if (type == float.class) {
            field.setFloat(model, cursor.getFloat(index));
        } else {
            field.setDouble(model, cursor.getDouble(index));
        }
    }

    /**
     * Uses the constructor with the fewest parameters (the no-arg one if there is one) and passes
     * null, 0 or false.
     */
    private static <T> T newInstance(Class<T> modelClass) throws ReflectiveOperationException {
        Constructor<?> best = null;
        for (Constructor<?> constructor : modelClass.getDeclaredConstructors()) {
            if (best == null || constructor.getParameterCount() < best.getParameterCount()) {
                best = constructor;
            }
        }
        Class<?>[] types = best.getParameterTypes();
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            params[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
        }
        best.setAccessible(true);
        return modelClass.cast(best.newInstance(params));
    }
}
