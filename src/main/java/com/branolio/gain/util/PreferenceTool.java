/*
 * Static wrapper around one SharedPreferences file, named by Constants.getSharedPreferencesName,
 * and one shared Editor. initialize must run before any other call, because every method uses pref
 * or editor. Puts, removes and clear only stage changes on the shared editor. Those changes are
 * written to the file, and become visible to the get methods, only after commit.
 */
package com.branolio.gain.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PreferenceTool {
	private static final String PREF_NAME = Constants.getSharedPreferencesName();

	private static SharedPreferences pref;
	/**
	 * One editor is reused for all writes, so changes staged by any caller are written together by
	 * the next commit call.
	 */
	private static SharedPreferences.Editor editor;

	public static void clear() {
		PreferenceTool.editor.clear();
	}

	public static void commit() {
		// commit writes synchronously on the calling thread, and its boolean success result is
		// discarded here.
		PreferenceTool.editor.commit();
	}

	public static boolean contains(String KEY) {
		return PreferenceTool.pref.contains(KEY);
	}

	public static float getFloat(String KEY, float defValue) {
		return pref.getFloat(KEY, defValue);
	}

	public static int getInt(String KEY, int defValue) {
		return pref.getInt(KEY, defValue);
	}

	public static long getLong(String KEY, long defValue) {
		return pref.getLong(KEY, defValue);
	}

	public static String getString(String KEY) {
		// A missing key returns the empty string, not null.
		return pref.getString(KEY, "");
	}

	public static String getString(String KEY, String defValue) {
		return pref.getString(KEY, defValue);
	}

	public static boolean getBoolean(String KEY, boolean defValue) {
		return pref.getBoolean(KEY, defValue);
	}

	public static Map<String, ?> getAll() {
		return pref.getAll();
	}

	/**
	 * 必须在全局Application类初始化
	 * 
	 * @param context
	 */
	public static void initialize(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Calling initialize again replaces the editor, and any changes staged on the old editor
		// but not yet committed are lost.
		editor = pref.edit();
	}

	public static void putFloat(String KEY, float value) {
		PreferenceTool.editor.putFloat(KEY, value);
	}

	public static void putInt(String KEY, int value) {
		PreferenceTool.editor.putInt(KEY, value);
	}

	public static void putLong(String KEY, long value) {
		PreferenceTool.editor.putLong(KEY, value);
	}

	public static void putString(String KEY, String value) {
		PreferenceTool.editor.putString(KEY, value);
	}

	public static void putBoolean(String KEY, boolean value) {
		PreferenceTool.editor.putBoolean(KEY, value);
	}

	public static void remove(String KEY) {
		PreferenceTool.editor.remove(KEY);
	}
}
