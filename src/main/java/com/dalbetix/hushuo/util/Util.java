/*
 * Wraps the app's private preferences file "hushuo" to read and write strings, ints and booleans,
 * and adds static helpers for random names and time text. Each save commits at once. A missing key
 * reads as null, 0 or false unless a default is passed.
 */
package com.dalbetix.hushuo.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 保存设置的工具类（SharedPreferences），以及格式化方法
 */
public class Util {
	private static final String PREFS_NAME = "hushuo";
	private SharedPreferences preferences;

	public Util(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void saveString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public String getString(String key) {
		return preferences.getString(key, null);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void saveInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public void saveBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	/**
	 * 唯一文件名
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 秒数按 mm:ss 格式返回
	 */
	public static String formatDuration(int seconds) {
		// Minutes do not wrap at 60: 75 gives 01:15, and 3725 gives 62:05.
		return String.format("%1$02d:%2$02d", seconds / 60, seconds % 60);
	}

	/**
	 * 取 start 到 end 之间的字符
	 */
	public static String getMiddleString(String s, int start, int end) {
		// Follows String.substring: end is exclusive, and an out-of-range index throws.
		return s.substring(start, end);
	}
}
