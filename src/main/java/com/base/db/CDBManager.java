package com.base.db;

import android.text.TextUtils;

/**
 * 数据库管理基类，提供拼接SQL的方法。
 */
public abstract class CDBManager {

	/**
	 * Builds a complete INSERT whose values are quoted literals (single quotes doubled); a null
	 * value becomes NULL. columns and values are paired by position.
	 */
	protected String insertSql(String table, String[] columns, String[] values) {
		if (TextUtils.isEmpty(table)) {
			throw new NullPointerException("表名不能为空");
		}
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			String sep = i > 0 ? "," : "";
			cols.append(sep).append(columns[i]);
			String v = i < values.length ? values[i] : null;
			vals.append(sep).append(v == null ? "NULL" : "'" + v.replace("'", "''") + "'");
		}
		return "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ");";
	}
}
