// Stand-in for afinal's FinalDb (net.tsz.afinal): stores entities in SQLite ("afinal.db"), one table per class, one column per field.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinalDb {
	private static final Map<String, FinalDb> INSTANCES = new HashMap<>();

	private final SQLiteDatabase db;
	private final Map<Class<?>, TableInfo> tables = new HashMap<>();

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static synchronized FinalDb create(Context context) {
		String path = context.getDatabasePath("afinal.db").getPath();
		FinalDb fdb = INSTANCES.get(path);
		if (fdb == null || !fdb.db.isOpen()) {
			fdb = new FinalDb(context.openOrCreateDatabase("afinal.db", Context.MODE_PRIVATE, null));
			INSTANCES.put(path, fdb);
		}
		return fdb;
	}

	/** As in afinal, an int/long id is left to AUTOINCREMENT (its value is not written); a String id is written. */
	public void save(Object entity) {
		TableInfo t = table(entity.getClass());
		ContentValues values = t.values(entity);
		if (!t.autoId) put(values, t.idColumn, t.id, entity);
		db.insertOrThrow(q(t.name), q(t.idColumn), values);
	}

	public void update(Object entity) {
		TableInfo t = table(entity.getClass());
		// When the entity's id is null, idArg gives the string "null", so no row matches and
		// nothing is updated. afinal throws a DbException for an entity whose id value is null.
		db.update(q(t.name), t.values(entity), q(t.idColumn) + "=?", t.idArg(entity));
	}

	public void delete(Object entity) {
		TableInfo t = table(entity.getClass());
		// A null id likewise matches no row here, and the delete silently removes nothing. afinal
		// throws a DbException instead.
		db.delete(q(t.name), q(t.idColumn) + "=?", t.idArg(entity));
	}

	public <T> T findById(Object id, Class<T> clazz) {
		TableInfo t = table(clazz);
		List<T> list = query(clazz, q(t.idColumn) + "=?", new String[] { String.valueOf(id) }, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return query(clazz, null, null, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		return query(clazz, strWhere, null, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
		return query(clazz, strWhere, null, orderBy);
	}

	private <T> List<T> query(Class<T> clazz, String where, String[] args, String orderBy) {
		TableInfo t = table(clazz);
		List<T> list = new ArrayList<>();
		Cursor c = db.query(q(t.name), null, TextUtils.isEmpty(where) ? null : where, args, null, null,
				TextUtils.isEmpty(orderBy) ? null : orderBy);
		try {
			Constructor<T> ctor = clazz.getDeclaredConstructor();
			ctor.setAccessible(true);
			while (c.moveToNext()) {
				T entity = ctor.newInstance();
				read(c, t.idColumn, t.id, entity);
				for (Field f : t.fields) read(c, f.getName(), f, entity);
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	private synchronized TableInfo table(Class<?> clazz) {
		TableInfo t = tables.get(clazz);
		if (t == null) {
			t = new TableInfo(clazz);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(t.name)).append(" (")
					.append(q(t.idColumn)).append(t.autoId ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY");
			for (Field f : t.fields) sql.append(", ").append(q(f.getName())).append(sqlType(f.getType()));
			db.execSQL(sql.append(")").toString());
			tables.put(clazz, t);
		}
		return t;
	}

	private static String q(String name) {
		return "\"" + name + "\"";
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class) return " TEXT";
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) return " REAL";
		return " INTEGER";
	}

	private static boolean supported(Class<?> type) {
		return type == String.class || type == Date.class || type.isPrimitive() && type != char.class && type != byte.class
				|| type == Integer.class || type == Long.class || type == Boolean.class || type == Double.class
				|| type == Float.class || type == Short.class;
	}

	// Null values are left out, as afinal does.
	private static void put(ContentValues v, String column, Field f, Object entity) {
		Object value;
		try {
			value = f.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		if (value == null) return;
		if (value instanceof Date) value = ((Date) value).getTime();
		if (value instanceof Boolean) v.put(column, (Boolean) value);
		else if (value instanceof String) v.put(column, (String) value);
		else if (value instanceof Double || value instanceof Float) v.put(column, ((Number) value).doubleValue());
		else v.put(column, ((Number) value).longValue());
	}

	private static void read(Cursor c, String column, Field f, Object entity) throws IllegalAccessException {
		int i = c.getColumnIndex(column);
		if (i < 0 || c.isNull(i)) return;
		Class<?> type = f.getType();
		Object value;
		if (type == String.class) value = c.getString(i);
		else if (type == int.class || type == Integer.class) value = c.getInt(i);
		else if (type == long.class || type == Long.class) value = c.getLong(i);
		else if (type == short.class || type == Short.class) value = c.getShort(i);
		else if (type == boolean.class || type == Boolean.class) value = c.getInt(i) != 0;
		else if (type == double.class || type == Double.class) value = c.getDouble(i);
		else if (type == float.class || type == Float.class) value = c.getFloat(i);
		else value = new Date(c.getLong(i));
		f.set(entity, value);
	}

	private static final class TableInfo {
		final String name;
		final Field id;
		final String idColumn;
		final boolean autoId;
		final List<Field> fields = new ArrayList<>();

		TableInfo(Class<?> clazz) {
			Table table = clazz.getAnnotation(Table.class);
			name = table != null ? table.name() : clazz.getName().replace('.', '_');
			Field key = null;
			for (Field f : clazz.getDeclaredFields()) {
				if (f.isAnnotationPresent(Id.class)) key = f;
			}
			for (Field f : clazz.getDeclaredFields()) {
				if (key == null && (f.getName().equals("id") || f.getName().equals("_id"))) key = f;
			}
			// java.lang.Class, as passed by delete(SomeEntity.class), has no id field either: afinal throws here too.
			if (key == null) throw new IllegalArgumentException("the class[" + clazz + "]'s id field is not exist");
			id = key;
			id.setAccessible(true);
			Id ann = id.getAnnotation(Id.class);
			idColumn = ann != null && ann.column().length() > 0 ? ann.column() : id.getName();
			Class<?> type = id.getType();
			autoId = type == int.class || type == Integer.class || type == long.class || type == Long.class;
			if (!autoId && type != String.class) throw new IllegalArgumentException("unsupported id type " + type);
			for (Field f : clazz.getDeclaredFields()) {
				int m = f.getModifiers();
				if (f.equals(id) || Modifier.isStatic(m) || Modifier.isTransient(m) || !supported(f.getType())) continue;
				f.setAccessible(true);
				fields.add(f);
			}
		}

		ContentValues values(Object entity) {
			ContentValues v = new ContentValues();
			for (Field f : fields) put(v, f.getName(), f, entity);
			return v;
		}

		String[] idArg(Object entity) {
			try {
				return new String[] { String.valueOf(id.get(entity)) };
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
