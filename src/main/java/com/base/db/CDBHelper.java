/*
 * Process-wide SQLite helper: getDBInstance creates one CDBHelper and returns it on every later
 * call. Each query or execute method opens the writable database on first use or after
 * closeDataBase. Create and drop statements are supplied through the setters and run by onCreate
 * and onUpgrade, each batch inside one transaction, so they must be set before the first database
 * access triggers those callbacks. An upgrade runs the drop list, then re-creates tables with the
 * create list.
 */
package com.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class CDBHelper extends SQLiteOpenHelper {

	private String[] m_sTableCreateText;
	private String[] m_sTableDropText;
	
	private static CDBHelper ms_sqlite;
	private SQLiteDatabase m_sqliteDB;
	
	
	private CDBHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}
	
	private void initDataBase(){
		if(m_sqliteDB == null || !m_sqliteDB.isOpen()) openDataBase();
	}
	
	public synchronized static CDBHelper getDBInstance(Context context, String dbName, int dbVersion){
		// Only the first call's name and version are used; later arguments are ignored.
		if(ms_sqlite == null){
			ms_sqlite = new CDBHelper(context, dbName, dbVersion);
		}
		return ms_sqlite;
	}
	
	public void openDataBase() throws SQLException{
		m_sqliteDB = getWritableDatabase();
	}
	public void closeDataBase() throws SQLException{
		if(m_sqliteDB != null && m_sqliteDB.isOpen()) m_sqliteDB.close();
	}
	
	public SQLiteCursor Query(String SQL){
		initDataBase();
		return (SQLiteCursor)m_sqliteDB.rawQuery(SQL, null);
	}

	public void Execute(String SQL){
		initDataBase();
		// Compiling first makes malformed SQL throw SQLException before execSQL is attempted; the
		// compiled statement is closed at once.
		m_sqliteDB.compileStatement(SQL).close();
		m_sqliteDB.execSQL(SQL);
	}

	public int Update(String table, ContentValues values, String whereClause, String[] whereArgs){
		initDataBase();
		return m_sqliteDB.update(table, values, whereClause, whereArgs);
	}
	
	public void Execute(String SQL, Object[] bindArgs){
		initDataBase();
		m_sqliteDB.execSQL(SQL, bindArgs);
	}
	
	public SQLiteStatement CompileStatement(String SQL){
		initDataBase();
		return m_sqliteDB.compileStatement(SQL);
	}
	
	
	public SQLiteCursor getCursor(String TableName, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy){
		initDataBase();
		return (SQLiteCursor)m_sqliteDB.query(TableName, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	public SQLiteCursor getCursor(String TableName, String[] columns){
		return getCursor(TableName, columns, null, null, null, null, null);
	}
	
	public SQLiteCursor getCursor(String TableName, String[] columns, String secection){
		return getCursor(TableName, columns, secection, null, null, null, null);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// With no create statements nothing runs, and the database starts with no tables.
		if(m_sTableCreateText == null || m_sTableCreateText.length <= 0) return;
		String[] sql = m_sTableCreateText;
		db.beginTransaction();
		try{
			for(String s : sql){
				if(s.trim().length() > 0){
					db.execSQL(s);
				}
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			// Because setTransactionSuccessful was not reached, endTransaction in finally rolls
			// the whole batch back before the exception propagates.
			throw e;
		}finally{
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// With no drop statements the method returns before onCreate, so an upgrade changes
		// nothing.
		if(m_sTableDropText == null || m_sTableDropText.length <= 0) return;
		String[] sql = m_sTableDropText;
		db.beginTransaction();
		try{
			for(String s : sql){
				if(s.trim().length() > 0){
					db.execSQL(s);
				}
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			db.endTransaction();
		}
		// Runs only after the drop batch has committed, recreating tables from the create list.
		onCreate(db);
	}


	public String[] getM_sTableCreateText() {
		return m_sTableCreateText;
	}

	public void setM_sTableCreateText(String[] m_sTableCreateText) {
		this.m_sTableCreateText = m_sTableCreateText;
	}

	public String[] getM_sTableDropText() {
		return m_sTableDropText;
	}

	public void setM_sTableDropText(String[] m_sTableDropText) {
		this.m_sTableDropText = m_sTableDropText;
	}
}
