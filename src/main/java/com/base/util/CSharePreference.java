/*
 * Wraps one SharedPreferences file, named after the package and kept private to the app, behind a
 * lazily created process singleton. Unset keys read as null, 0 or false unless a default is given.
 */
package com.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences的简单封装，进程内单例。
 */
public class CSharePreference {
	private static CSharePreference ms_instance;
	private final SharedPreferences m_sp;

	private CSharePreference(Context context) {
		// The application context is taken so the singleton does not keep the caller's activity
		// alive.
		m_sp = context.getApplicationContext().getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Only the first caller's context is used; contexts passed later are ignored.
	 */
	public synchronized static CSharePreference getInstance(Context context) {
		if (ms_instance == null) {
			ms_instance = new CSharePreference(context);
		}
		return ms_instance;
	}

	/** 未保存时返回null */
	public String getString(String key) {
		return m_sp.getString(key, null);
	}

	public void setString(String key, String value) {
		// commit writes to disk before returning; its success result is not checked.
		m_sp.edit().putString(key, value).commit();
	}

	public int getInt(String key) {
		return m_sp.getInt(key, 0);
	}

	public void setInt(String key, int value) {
		m_sp.edit().putInt(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return m_sp.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		m_sp.edit().putBoolean(key, value).commit();
	}
}
