package com.orm.androrm.tovo;

import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps cursor rows to value objects: each public, non-static field is filled from the column of
 * the same name (an exact match first, then one that differs only in case). Fields without a
 * column keep their default. Handles int/Integer, long/Long, double/Double, float/Float, String,
 * byte[] (blob) and boolean/Boolean (non-zero, or the text "true"). A NULL column leaves a
 * primitive field at its default and sets a boxed or reference field to null. The caller owns the
 * cursor and closes it.
 */
public class CreateVoBySqlite {

	/**
	 * @return the first row as a new object of voClass, or null when the cursor has no row
	 */
	public static <T> T cursor2VO(Cursor cursor, Class<T> voClass) {
		if (cursor == null || !cursor.moveToFirst()) {
			return null;
		}
		return row2VO(cursor, voClass, columnIndexes(cursor));
	}

	/**
	 * @return every row, in cursor order; an empty list when there is none
	 */
	public static <T> List<T> cursor2VOList(Cursor cursor, Class<T> voClass) {
		List<T> list = new ArrayList<T>();
		if (cursor == null || !cursor.moveToFirst()) {
			return list;
		}
		Map<String, Integer> indexes = columnIndexes(cursor);
		do {
			list.add(row2VO(cursor, voClass, indexes));
		} while (cursor.moveToNext());
		return list;
	}

	/** column name, and its lower-case form, to column index */
	private static Map<String, Integer> columnIndexes(Cursor cursor) {
		Map<String, Integer> indexes = new HashMap<String, Integer>();
		String[] names = cursor.getColumnNames();
		for (int i = names.length - 1; i >= 0; i--) {
			indexes.put(names[i].toLowerCase(Locale.US), i);
		}
		for (int i = names.length - 1; i >= 0; i--) {
			indexes.put(names[i], i);
		}
		return indexes;
	}

	private static <T> T row2VO(Cursor cursor, Class<T> voClass, Map<String, Integer> indexes) {
		T vo;
		try {
			Constructor<T> constructor = voClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			vo = constructor.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create " + voClass.getName(), e);
		}
		for (Field field : voClass.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			Integer index = indexes.get(field.getName());
			if (index == null) {
				index = indexes.get(field.getName().toLowerCase(Locale.US));
			}
			if (index == null) {
				continue;
			}
			try {
				setField(vo, field, cursor, index);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return vo;
	}

	private static void setField(Object vo, Field field, Cursor cursor, int index)
			throws IllegalAccessException {
		Class<?> type = field.getType();
		boolean isNull = cursor.isNull(index);
		if (isNull) {
			if (!type.isPrimitive()) {
				field.set(vo, null);
			}
			return;
		}
		if (type == int.class || type == Integer.class) {
			field.set(vo, cursor.getInt(index));
		} else if (type == long.class || type == Long.class) {
			field.set(vo, cursor.getLong(index));
		} else if (type == double.class || type == Double.class) {
			field.set(vo, cursor.getDouble(index));
		} else if (type == float.class || type == Float.class) {
			field.set(vo, cursor.getFloat(index));
		} else if (type == String.class) {
			field.set(vo, cursor.getString(index));
		} else if (type == byte[].class) {
			field.set(vo, cursor.getBlob(index));
		} else if (type == boolean.class || type == Boolean.class) {
			field.set(vo, toBoolean(cursor, index));
		}
	}

	private static boolean toBoolean(Cursor cursor, int index) {
		if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
			String text = cursor.getString(index).trim();
			return "true".equalsIgnoreCase(text) || (text.matches("-?\\d+") && Long.parseLong(text) != 0);
		}
		return cursor.getLong(index) != 0;
	}
}
