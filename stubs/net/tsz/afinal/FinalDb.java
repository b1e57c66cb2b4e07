/* Stand-in for afinal's FinalDb: stores plain entity objects in the app's SQLite database, one
 * table per class (made on first use), one column per non-static field named as the field. */
package net.tsz.afinal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.annotation.sqlite.Id;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class FinalDb {

	private static final String DB_NAME = "afinal.db";
	private static FinalDb instance;

	private final SQLiteDatabase db;
	/** Tables already made by this instance. */
	private final Set<String> tables = new HashSet<String>();

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static synchronized FinalDb create(Context context) {
		String path = context.getDatabasePath(DB_NAME).getPath();
		if (instance == null || !instance.db.isOpen() || !path.equals(instance.db.getPath()))
			instance = new FinalDb(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
		return instance;
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return find(clazz, null, null);
	}

	/** orderBy: SQL as written after ORDER BY, e.g. "id desc". */
	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		return find(clazz, null, orderBy);
	}

	/** where: SQL as written after WHERE, e.g. "cid=1 and ctid=2". */
	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		return find(clazz, where, null);
	}

	/** Inserts a new row; the generated key is written back into the object. */
	public void save(Object entity) {
		// afinal's save leaves the key as it is, and only its saveBindId writes the key back. This
		// save always writes the row id into an int or long key.
		String table = table(entity.getClass());
		Field key = key(entity.getClass());
		List<Field> fields = new ArrayList<Field>();
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (Field f : fields(entity.getClass())) {
			if (f.equals(key))
				continue;
			if (fields.size() > 0) {
				names.append(',');
				marks.append(',');
			}
			fields.add(f);
			names.append(quote(f.getName()));
			marks.append('?');
		}
		SQLiteStatement insert = db.compileStatement("INSERT INTO " + table + " (" + names
				+ ") VALUES (" + marks + ")");
		try {
			for (int i = 0; i < fields.size(); i++) {
				Object value = fields.get(i).get(entity);
				if (value == null)
					insert.bindNull(i + 1);
				else if (value instanceof Boolean)
					insert.bindLong(i + 1, ((Boolean) value).booleanValue() ? 1 : 0);
				else if (value instanceof Integer || value instanceof Long)
					insert.bindLong(i + 1, ((Number) value).longValue());
				else
					insert.bindString(i + 1, value.toString());
			}
			long rowId = insert.executeInsert();
			if (key != null) {
				Class<?> type = key.getType();
				if (type == int.class || type == Integer.class)
					key.set(entity, Integer.valueOf((int) rowId));
				else if (type == long.class || type == Long.class)
					key.set(entity, Long.valueOf(rowId));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			insert.close();
		}
	}

	public void deleteAll(Class<?> clazz) {
		db.delete(table(clazz), null, null);
	}

	/** where: SQL as written after WHERE, e.g. "c_id=3 and ct_id=2". */
	public void deleteByWhere(Class<?> clazz, String where) {
		db.delete(table(clazz), where, null);
	}

	private <T> List<T> find(Class<T> clazz, String where, String orderBy) {
		String table = table(clazz);
		Field key = key(clazz);
		List<Field> fields = fields(clazz);
		List<T> list = new ArrayList<T>();
		Cursor c = db.query(table, null, where, null, null, null, orderBy);
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (c.moveToNext()) {
				T entity = constructor.newInstance();
				for (Field f : fields) {
					int i = c.getColumnIndex(f.equals(key) ? keyColumn(f) : f.getName());
					if (i < 0 || c.isNull(i))
						continue;
					// Only int, long, boolean and String fields are read back here. afinal also
					// reads float, double, Date and Boolean fields, which here stay at their
					// defaults even though save wrote them as text.
					Class<?> type = f.getType();
					if (type == int.class || type == Integer.class)
						f.set(entity, Integer.valueOf(c.getInt(i)));
					else if (type == long.class || type == Long.class)
						f.set(entity, Long.valueOf(c.getLong(i)));
					else if (type == boolean.class)
						f.set(entity, Boolean.valueOf(c.getInt(i) != 0));
					else if (type == String.class)
						f.set(entity, c.getString(i));
				}
				list.add(entity);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("FinalDb cannot make a " + clazz.getName(), e);
		} finally {
			c.close();
		}
		return list;
	}

	/** The quoted table name of clazz; makes the table the first time. */
	private String table(Class<?> clazz) {
		String table = quote(clazz.getName().replace('.', '_'));
		if (tables.contains(table))
			return table;
		Field key = key(clazz);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
		boolean first = true;
		for (Field f : fields(clazz)) {
			if (!first)
				sql.append(',');
			first = false;
			if (f.equals(key)) {
				sql.append(quote(keyColumn(f))).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				Class<?> type = f.getType();
				boolean integer = type == int.class || type == long.class || type == Integer.class
						|| type == Long.class || type == boolean.class;
				sql.append(quote(f.getName())).append(integer ? " INTEGER" : " TEXT");
			}
		}
		db.execSQL(sql.append(')').toString());
		tables.add(table);
		return table;
	}

	/** The non-static fields of clazz, made accessible. */
	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
				continue;
			f.setAccessible(true);
			list.add(f);
		}
		return list;
	}

	/** The field annotated @Id, else the field named id, else null. */
	private static Field key(Class<?> clazz) {
		// afinal also takes a field named _id as the key; here only id counts.
		Field byName = null;
		for (Field f : fields(clazz)) {
			if (f.isAnnotationPresent(Id.class))
				return f;
			if (f.getName().equals("id"))
				byName = f;
		}
		return byName;
	}

	private static String keyColumn(Field key) {
		Id id = key.getAnnotation(Id.class);
		return id == null || id.column().length() == 0 ? key.getName() : id.column();
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}
}
