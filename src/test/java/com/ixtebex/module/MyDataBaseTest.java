/*
 * Checks MyDataBase and CDBHelper against a real SQLite file under Robolectric. It covers four
 * cases: first use builds all nine tables, inserted strings and nulls round-trip, a saved company
 * keeps its numeric fields, and an error in a create or drop script makes openDataBase throw.
 */
package com.ixtebex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.base.db.CDBHelper;
import com.ixtebex.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class MyDataBaseTest extends AppTestBase {

	@Test
	public void firstUseCreatesTheNineTablesFromTheArrays() {
		// This first query triggers creation of the tables and sets the inited flag in
		// SPerferenceModel.
		MyDataBase.getDBInstance().getOrderTypeList();
		assertTrue(SPerferenceModel.getInstance().isInitedDatabase());
		// The file is opened directly and read-only, so the check sees what is on disk rather than
		// what MyDataBase reports.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("DATABASE_ZHAOKACHE").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		List<String> tables = new ArrayList<String>();
		try (Cursor c = db.rawQuery("select name from sqlite_master where type = ? order by name", new String[] { "table" })) {
			while (c.moveToNext()) {
				tables.add(c.getString(0));
			}
		}
		db.close();
		// containsAll lets further tables exist, and the list of found names serves as the failure
		// message.
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList(MyDataBase.COMPANY_TABLE_STRING,
				MyDataBase.MATAIN_TABLE_STRING, MyDataBase.USER_TABLE_STRING, MyDataBase.SERVICE_TABLE_STRING,
				MyDataBase.ORDER_TABLE_STRING, MyDataBase.PERSON_TABLE_STRING, MyDataBase.EVALUATION_TABLE_STRING,
				MyDataBase.MESSAGE_TABLE_STRING, MyDataBase.ORDER_TYPE_TABLE_STRING)));
	}

	@Test
	public void insertedValuesKeepQuotesAndNulls() {
		MyDataBase db = MyDataBase.getDBInstance();
		String[] cols = { "comid", "servicetype", "servicenum", "serviceevaluation" };
		// A value with apostrophes must come back intact, and the null in the second row must read
		// back as null rather than as text.
		assertTrue(db.insertDatas(MyDataBase.SERVICE_TABLE_STRING, cols, new String[] { "7", "O'Brien's 保养", "3", "4" }));
		assertTrue(db.insertDatas(MyDataBase.SERVICE_TABLE_STRING, cols, new String[] { "8", null, "1", "5" }));
		List<ServiceModule> services = db.getServicesByCid(7);
		assertEquals(1, services.size());
		assertEquals("O'Brien's 保养", services.get(0).getServicetype());
		assertEquals(null, db.getServicesByCid(8).get(0).getServicetype());
	}

	@Test
	public void aSavedCompanyKeepsItsPlaceTimeAndFocus() {
		CompanyModule c = new CompanyModule();
		c.setComId("9");
		c.setLat(39.9087);
		c.setLon(116.4602);
		c.setTimestamp(1709254800L);
		c.setIsFocus(CompanyModule.isFocused);
		c.save(MyDataBase.MATAIN_TABLE_STRING);
		CompanyModule read = MyDataBase.getDBInstance().getCompanyModuleByCid("9", MyDataBase.MATAIN_TABLE_STRING);
		// All four values go through one string so a failure shows them side by side; the focus
		// flag reads back as 1.
		assertEquals("39.9087 116.4602 1709254800 1", read.getLat() + " " + read.getLon() + " " + read.getTimestamp() + " " + read.getIsFocus());
	}

	@Test
	public void aFailingCreateOrDropScriptFailsTheOpen() {
		CDBHelper db = CDBHelper.getDBInstance(app, "t", 1);
		// The same CREATE run twice fails on the second run, and the open must throw.
		db.setM_sTableCreateText(new String[] { "CREATE TABLE a (x)", "CREATE TABLE a (x)" });
		assertThrows(SQLException.class, db::openDataBase);
		db.setM_sTableCreateText(new String[] { "CREATE TABLE a (x)" });
		db.openDataBase();
		db.closeDataBase();
		// ms_sqlite is cleared before asking for version 2 of "t", so this request starts from an
		// empty static field.
		ReflectionHelpers.setStaticField(CDBHelper.class, "ms_sqlite", null);
		db = CDBHelper.getDBInstance(app, "t", 2);
		// At version 2 over the version-1 file the drop script is expected to run; dropping table
		// a a second time fails, so this open must throw as well.
		db.setM_sTableDropText(new String[] { "DROP TABLE a", "DROP TABLE a" });
		db.setM_sTableCreateText(new String[] { "CREATE TABLE a (x)" });
		assertThrows(SQLException.class, db::openDataBase);
	}
}
