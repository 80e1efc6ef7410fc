// Stand-in for LitePal's DataSupport (org.litepal.guolindev:core, not served here): a model's
// fields stored as a row of the table named after its class, in the database LitePal uses.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DataSupport {

    protected long baseObjId;

    public synchronized boolean save() {
        try {
            SQLiteDatabase db = table(getClass());
            // Always inserts a new row, even when baseObjId is already set; LitePal's save updates
            // a model that was saved before instead of adding a row.
            long id = db.insert(getClass().getSimpleName().toLowerCase(), null, values(false));
            if (id == -1) {
                return false;
            }
            baseObjId = id;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Updates row id with the fields that hold other than their default values; returns the rows
     * changed.
     */
    public synchronized int update(long id) {
        try {
            SQLiteDatabase db = table(getClass());
            ContentValues values = values(true);
            if (values.size() == 0) {
                return 0;
            }
            return db.update(getClass().getSimpleName().toLowerCase(), values, "id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static synchronized <T> T findFirst(Class<T> modelClass) {
        try {
            SQLiteDatabase db = table(modelClass);
            Cursor cursor = db.query(modelClass.getSimpleName().toLowerCase(), null, null, null, null, null, "id", "1");
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                T model = modelClass.newInstance();
                for (Field f : columns(modelClass)) {
                    int i = cursor.getColumnIndex(f.getName().toLowerCase());
                    if (f.getType() == String.class) {
                        f.set(model, cursor.getString(i));
                    } else if (f.getType() == long.class) {
                        f.setLong(model, cursor.getLong(i));
                    } else {
                        // Any field that is neither String nor long is read with setInt, which
                        // throws for a boolean field, and the catch then returns null; LitePal
                        // handles boolean fields itself.
                        f.setInt(model, cursor.getInt(i));
                    }
                }
                ((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndex("id"));
                return model;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private ContentValues values(boolean changedOnly) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field f : columns(getClass())) {
            Object v = f.get(this);
            String name = f.getName().toLowerCase();
            if (v instanceof String) {
                values.put(name, (String) v);
            } else if (v instanceof Long && (!changedOnly || (Long) v != 0)) {
                values.put(name, (Long) v);
            } else if (v instanceof Integer && (!changedOnly || (Integer) v != 0)) {
                values.put(name, (Integer) v);
            }
        }
        return values;
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field f : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static SQLiteDatabase table(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(modelClass.getSimpleName().toLowerCase())
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : columns(modelClass)) {
            sql.append(", ").append(f.getName().toLowerCase())
                    .append(f.getType() == String.class ? " TEXT" : " INTEGER");
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }
}
