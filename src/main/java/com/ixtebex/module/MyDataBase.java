/*
 * Stores the app's company, order, message, person, service and order-type records in a local
 * SQLite database and maps their rows to module objects. One instance, created lazily by
 * getDBInstance, owns one CDBHelper. On first construction it runs the table-creation and seed
 * statements from string-array resources, unless a preference flag says this already succeeded.
 * Reads build SQL text by concatenation, pass string literals through escape, run it with
 * m_dbHelper.Query, copy each row through a private cursor mapper and close the cursor in a
 * finally block. Most reads swallow exceptions, while several writes call m_dbHelper.Execute
 * directly and let its exceptions reach the caller.
 */
package com.ixtebex.module;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.text.TextUtils;
import android.util.Log;

import com.base.application.CApplication;
import com.base.db.CDBHelper;
import com.base.db.CDBManager;
import com.base.util.CLog;
import com.ixtebex.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits insertSql from CDBManager; it is used by insertDatas, updateCompanyList and, through
 * insertDatas, by the message and order inserts.
 */
public class MyDataBase extends CDBManager {
	private static final String TAG = MyDataBase.class.getSimpleName();

	/**
	 * Name handed to CDBHelper.getDBInstance together with MI_DB_VERSION; both identify the
	 * database file the helper opens.
	 */
	private static final String MS_DB_NAME = "DATABASE_ZHAOKACHE";

	private static final int MI_DB_VERSION = 1;

	/**
	 * The table-name constants are concatenated into the SQL text unquoted, so each must stay a
	 * plain identifier matching the create_tables resource.
	 */
	public static final String COMPANY_TABLE_STRING = "lazy_company";

	public static final String MATAIN_TABLE_STRING = "lazy_matain";

	public static final String USER_TABLE_STRING = "lazy_user";

	public static final String SERVICE_TABLE_STRING = "lazy_service";

	public static final String ORDER_TABLE_STRING = "lazy_orders";

	public static final String PERSON_TABLE_STRING = "lazy_person";

	public static final String EVALUATION_TABLE_STRING = "lazy_evaluation";

	public static final String MESSAGE_TABLE_STRING = "lazy_system_message";
	
	public static final String ORDER_TYPE_TABLE_STRING = "lazy_order_type";
	/**
	 * Lazily created singleton, only assigned inside the synchronized getDBInstance.
	 */
	private static MyDataBase ms_dbManager;

	/**
	 * Every query and statement in this class goes through this helper.
	 */
	private CDBHelper m_dbHelper;

	private MyDataBase() {
		Context context = CApplication.getInstance().getContext();
		m_dbHelper = CDBHelper.getDBInstance(context, MS_DB_NAME,
				MI_DB_VERSION);
		// The flag is stored by initDataBase, so the create and seed step runs once per install
		// unless that step reported failure.
		boolean isInitedDB = SPerferenceModel.getInstance(context)
				.isInitedDatabase();
		if (!isInitedDB) {
			initDataBase(context);
		}
	}

	/**
	 * Hands the create and drop statement arrays to the helper, opens the database and then runs
	 * every init_db_data statement in order, recording the outcome in preferences.
	 */
	private void initDataBase(Context context) {
		boolean bResult = true;
		// Both arrays are set before openDataBase is called, so they are already in place on the
		// helper when it opens.
		m_dbHelper.setM_sTableCreateText(context.getResources()
				.getStringArray(R.array.create_tables));
		m_dbHelper.setM_sTableDropText(context.getResources().getStringArray(
				R.array.drop_tables));
		try {
			m_dbHelper.openDataBase();
			String[] io_Data = context.getResources().getStringArray(
					R.array.init_db_data);
			for (String io_sdata : io_Data) {
				// execute catches SQLException itself and returns false; that value is not checked
				// here, so bResult turns false only when an exception escapes, such as from
				// opening the database or reading the resources.
				execute(io_sdata, "初始化数据库信息错误:" + io_sdata);
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}
		// Storing false lets the next construction of this class retry the whole initialization.
		SPerferenceModel.getInstance(context).setInitedDataBase(bResult);
	}

	/**
	 * Synchronized so that concurrent first callers share one instance and one helper.
	 */
	public static synchronized MyDataBase getDBInstance() {
		if (ms_dbManager == null) {
			ms_dbManager = new MyDataBase();
		}
		return ms_dbManager;
	}

	/*
	 * 执行sql语句
	 */
	public boolean execute(String SQL, String error) {
		// Returns true when m_dbHelper.Execute completes and false on SQLException. Other
		// exception types are not caught and reach the caller.
		boolean res = true;
		try {
			m_dbHelper.Execute(SQL);
		} catch (SQLException e) {
			res = false;
			// An empty or null message suppresses the log line, while the stack trace is still
			// printed.
			if (error != null && !"".equals(error))
				CLog.e(TAG, error);
			e.printStackTrace();
		}
		return res;
	}

	/*
	 * 根据插入的表名，列名，以及对应的值，插入数据
	 */
	public boolean insertDatas(String table, String[] colunms, String[] values) {
		// Column and value arrays are paired by position, so their order must agree.
		String sql = insertSql(table, colunms, values);
		return execute(sql, "failed to save data into table " + table);
	}

	/*
	 * 设置好表名，内容，条件字段，条件字段值,更新数据
	 */
	public void updateDatas(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		m_dbHelper.Update(table, values, whereClause, whereArgs);
	}
	
	/**
	 * The cursor is returned open; closing it is left to the caller.
	 */
	public Cursor selectDatas(String tableString,String orderid){
		// Quotes are doubled by escape so that an order id containing an apostrophe stays inside
		// the literal.
		String sqlString = "select * from "+tableString+" where orderid= "+"'"+escape(orderid)+"';";
		CLog.v("--------",sqlString);
		return m_dbHelper.Query(sqlString);
	}
	
	/**
	 * 获取公司列表
	 *   如果isfocused为1，则表示获取focused列表，为2表示获取所有unfocused列表，
	 *   其他情况获取表中的所有公司
	 *   
	 * @param tableName
	 *            表名
	 * @param isFocused 
	 * @return
	 */
	public List<CompanyModule> getCompanyList(String tableName, String isFocused) {
		List<CompanyModule> comList = new ArrayList<CompanyModule>();
		String sqlString = null;
		// Only "1" and "2" add a filter on isfocused; null, "3" or any other value returns every
		// row of tableName. Because only those two known literals reach the SQL, isFocused needs
		// no escaping.
		if (isFocused != null) {
			if (isFocused.equals("1")) {
				sqlString = "select * from " + tableName + " where isfocused= '" + isFocused+"'";
			}else if (isFocused.equals("2")) {
				sqlString = "select * from " + tableName + " where isfocused= '" + isFocused+"'";
			}else {
				sqlString = "select * from " + tableName;
			}
		}else {
			sqlString = "select * from " + tableName;
		}
		SQLiteCursor cursor = null;
		// If the query or a mapping fails, the exception is printed and the rows gathered so far
		// are returned, possibly an empty list.
		try {
			cursor = m_dbHelper.Query(sqlString);
			while (cursor.moveToNext()) {

				comList.add(getCompanyFromCursor(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return comList;
	}
	public List<CompanyModule> getCompanyList() {
		List<CompanyModule> comList = new ArrayList<CompanyModule>();
		SQLiteCursor cursor = null;
		try {
			// Reads the maintenance table rather than the company table, mapping each row with the
			// same company mapper.
			cursor = m_dbHelper.getCursor(MATAIN_TABLE_STRING, null);
			while (cursor.moveToNext()) {

				comList.add(getCompanyFromCursor(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return comList;
	}
	/**
	 * 搜索指定条件的公司列表信息
	 * 
	 * @param tableName
	 *            表名
	 * @param comName
	 *            筛选标准
	 * @return
	 */
	public List<CompanyModule> getCompanyListByName(String tableName,
			String comName) {
		List<CompanyModule> comList = new ArrayList<CompanyModule>();
		SQLiteCursor cursor = null;
		try {
			// 转义单引号，避免搜索内容破坏sql语句
			String safeName = comName == null ? null : comName.replace("'", "''");
			String sqlString = "select * from " + tableName
					+ " where comname like '%" + safeName + "%'";
			cursor = m_dbHelper.Query(sqlString);
			while (cursor.moveToNext()) {

				comList.add(getCompanyFromCursor(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return comList;
	}

	/**
	 * 根据公司的ID获取数据库保存的公司详情
	 * 
	 * @param comid
	 * @param tableName
	 * @return
	 */
	public CompanyModule getCompanyModuleByCid(String comid, String tableName) {
		CompanyModule cm = null;
		SQLiteCursor cursor = null;
		try {
			String sqlString = "select * from " + tableName
					+ " where comid='" + escape(comid) + "'";
			cursor = m_dbHelper.Query(sqlString);
			// Each match overwrites cm, so with duplicate comid rows the last one wins; with no
			// match the result is null.
			while (cursor.moveToNext()) {

				cm = getCompanyFromCursor(cursor);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return cm;
	}

	/**
	 * Needs every listed column in the result set, which is why callers select *; a missing column
	 * gives index -1 and the getter fails inside the caller's try.
	 */
	private CompanyModule getCompanyFromCursor(SQLiteCursor cursor) {
		CompanyModule cm = new CompanyModule();
		cm.setComId(cursor.getString(cursor.getColumnIndex("comid")));
		cm.setComAddress(cursor.getString(cursor.getColumnIndex("comaddress")));
		cm.setComName(cursor.getString(cursor.getColumnIndex("comname")));
		cm.setComTel(cursor.getString(cursor.getColumnIndex("comtel")));
		cm.setComPhoto(cursor.getString(cursor.getColumnIndex("compicture")));
		cm.setComStarNum(cursor.getFloat(cursor
				.getColumnIndex("comstarnumber")));
		cm.setComOrderNum(cursor.getInt(cursor.getColumnIndex("comordernumber")));
		cm.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
		cm.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
		cm.setTimestamp(cursor.getLong(cursor.getColumnIndex("ts")));
		cm.setIsFocus(cursor.getInt(cursor.getColumnIndex("isfocused")));
		return cm;
	}

	/**
	 * 获取所有的服务订单信息
	 * 
	 * @return
	 */
	public List<OrderModule> getServiceOrderList() {
		List<OrderModule> orderList = new ArrayList<OrderModule>();
		SQLiteCursor cursor = null;
		try {
			// Sorted by id descending, so the most recently inserted orders come first.
			String sqlString = "select * from "
					+ ORDER_TABLE_STRING + " order by id DESC";
			cursor = m_dbHelper.Query(sqlString);
			while (cursor.moveToNext()) {
				orderList.add(getOderModuleFromCursor(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return orderList;
	}

	/**
	 * 根据订单ID获取订单详细信息
	 * 
	 * @param orderid
	 * @return
	 */
	public OrderModule getOrderModuleByoid(String orderid) {
		OrderModule om = null;
		SQLiteCursor cursor = null;
		try {
			String sqlString = "select * from " + ORDER_TABLE_STRING
					+ " where orderid='" + escape(orderid) + "';";
			cursor = m_dbHelper.Query(sqlString);
			// Keeps the last matching row; returns null when no order has that id.
			while (cursor.moveToNext()) {
				om = null;
				om = getOderModuleFromCursor(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return om;
	}

	/**
	 * @param cursor
	 * @return
	 */
	private OrderModule getOderModuleFromCursor(SQLiteCursor cursor) {
		OrderModule om = new OrderModule();
		om.setOrderId(cursor.getString(cursor.getColumnIndex("orderid")));
		om.setPartAId(cursor.getString(cursor.getColumnIndex("partaid")));
		om.setPartBId(cursor.getString(cursor.getColumnIndex("partbid")));
		om.setCarNum(cursor.getString(cursor.getColumnIndex("carnum")));
		om.setOrderType(cursor.getString(cursor.getColumnIndex("ordertype")));
		om.setInsuraneCompany(cursor.getString(cursor
				.getColumnIndex("insurance")));
		om.setComname(cursor.getString(cursor.getColumnIndex("comname")));
		om.setOrderstatus(cursor.getInt(cursor.getColumnIndex("orderstatus")));
		return om;
	}

	/**
	 * 查询正在进行中的订单ID，返回的Json串
	 * @return
	 */
	public JSONObject getOrderidList() {
		// Maps each orderid to its integer orderstatus; for example, orders A1 with status 0 and
		// B2 with status 2 give {"A1":0,"B2":2}.
		JSONObject reqOrders = new JSONObject();
		SQLiteCursor cursor = null;
		try {
			String sqlString = "select orderid, orderstatus from "
					+ ORDER_TABLE_STRING
					+ " where orderstatus<3 and ordertype!='事故处理';";
			cursor = m_dbHelper.Query(sqlString);
			while (cursor.moveToNext()) {
				String keyString = cursor.getString(cursor
						.getColumnIndex("orderid"));
				int status = cursor.getInt(cursor
						.getColumnIndex("orderstatus"));
				// JSONObject.put replaces an existing key, so a repeated orderid keeps the status
				// from its last row.
				reqOrders.put(keyString, status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return reqOrders;
	}

	/**
	 * 根据订单号，更新订单状态
	 * @param orderid
	 * @param status
	 */
	public void setOrderStatus(String orderid, int status) {
		String sqlString = "update " + ORDER_TABLE_STRING
				+ " set orderstatus=" + status + " where orderid='" + escape(orderid)
				+ "';";
		// Execute is called without a try, so a failing statement propagates to the caller.
		m_dbHelper.Execute(sqlString);
	}

	/**
	 * 查询司机列表
	 * @return
	 */
	public List<PersonUnit> getUnitList() {
		List<PersonUnit> personList = new ArrayList<PersonUnit>();
		SQLiteCursor cursor = null;
		try {
			cursor = m_dbHelper.getCursor(PERSON_TABLE_STRING, null);
			while (cursor.moveToNext()) {
				personList.add(getPersonFromCurson(cursor));

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return personList;
	}

	/**
	 * 获取公司表中最新的更新时间
	 * 
	 * @return
	 */
	public long getMaxTime() {
		// Stays 0 when the company table is empty.
		long latestTime =0;
		String sqlString = "select comupdatetime from " + COMPANY_TABLE_STRING
				+ " order by comupdatetime DESC limit 1";
		// This query is outside any try, so a failure propagates, and in that case the cursor is
		// not closed here.
		SQLiteCursor cursor = m_dbHelper.Query(sqlString);
		// The LIMIT 1 clause means the loop body runs at most once.
		while (cursor.moveToNext()) {
			latestTime = cursor.getLong(cursor
					.getColumnIndex("comupdatetime"));
		}
		cursor.close();
		Log.v("MAXTime", latestTime+"");
		return latestTime;
	}

	/**
	 * 更新公司数据库中的内容
	 * @param cmodule
	 * @return
	 */
	public boolean updateCompanyInfo(CompanyModule cmodule) {
		// 顺序需与updateSql中读取的下标一致（下标0为公司ID）
		String[] strCom = { cmodule.getComId(), cmodule.getComName(),
				cmodule.getComAddress(), cmodule.getComTel(),
				cmodule.getComPhoto(), cmodule.getComStarNum() + "",
				cmodule.getComOrderNum() + "", cmodule.getUpdateTime() + "" };
		String Sql = updateSql(COMPANY_TABLE_STRING, cmodule.getComId(),
				strCom);
		// Any exception from Execute propagates, so true is returned whenever the statement ran
		// without throwing.
		m_dbHelper.Execute(Sql);
		return true;
	}

	/**
	 * 把公司列表信息更新到数据库中的对应的表中
	 * @param companyList
	 */
	public void updateCompanyList(List<CompanyModule> companyList,String tableName) {

		// Runs one isExist query per company, then either updates the existing row or inserts a
		// new one.
		for (Iterator iterator = companyList.iterator(); iterator.hasNext();) {
			CompanyModule companyModule = (CompanyModule) iterator.next();
			String[] strComs = { companyModule.getComId(),
					companyModule.getComName(), companyModule.getComAddress(),
					companyModule.getComTel(), companyModule.getComPhoto(),
					companyModule.getComStarNum() + "",
					companyModule.getComOrderNum() + "",
					companyModule.getUpdateTime() + "" };
			if (isExist(companyModule.getComId(),tableName)) {
				// CompanyModule.update receives the same table name that isExist checked, so both
				// branches act on one table.
				companyModule.update(tableName);
			}else {
				// These eight column names pair by position with the eight strComs values, comid
				// first and comupdatetime last.
				String[] Strname = { "comid", "comname", "comaddress", "comtel",
						"compicture", "comstarnumber", "comordernumber",
						"comupdatetime" };
				String sql = insertSql(tableName, Strname, strComs);
				m_dbHelper.Execute(sql);
			}
		}

	}

	/**
	 * Returns true when at least one row has this comid; the loop only marks presence and does not
	 * count rows.
	 */
	public boolean isExist(String Cid,String tableName) {
		boolean exists = false;
		String sql = "Select * from " + tableName + " where comid='"
				+ escape(Cid) +"'";
		Cursor cursor = m_dbHelper.Query(sql);
		while (cursor.moveToNext()) {
			exists = true;
		}
		cursor.close();
		return exists;
	}
	
	/**
	 * value must hold at least eight entries. Index 0 is skipped because sid supplies the comid in
	 * the WHERE clause, and indices 1 to 7 fill comname through comupdatetime in that fixed order;
	 * a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	protected String updateSql(String table, String sid, String[] value) {
		// A null or empty table name throws before any SQL is built.
		if (TextUtils.isEmpty(table)) {
			throw new NullPointerException("表名不能为空");
		}
		// 下标0为公司ID，从下标1开始读取各字段
		int i = 1;
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(table).append(" SET ");
		// Every value, numbers included, is written as a quoted string, for example
		// comstarnumber='4.5'. A null entry is appended by StringBuilder as the text null inside
		// the quotes.
		sb.append("comname='").append(escape(value[i++])).append("',");
		sb.append("comaddress='").append(escape(value[i++])).append("',");
		sb.append("comtel='").append(escape(value[i++])).append("',");
		sb.append("compicture='").append(escape(value[i++])).append("',");
		sb.append("comstarnumber='").append(escape(value[i++])).append("',");
		sb.append("comordernumber='").append(escape(value[i++])).append("', ");
		sb.append("comupdatetime='").append(escape(value[i++])).append("' ");
		sb.append(" WHERE comid='").append(escape(sid)).append("';");
		return sb.toString();
	}

	/*
	 * 转义单引号，用于拼接到sql语句的字符串常量中
	 */
	private static String escape(String value) {
		// Doubles each single quote, so O'Brien becomes O''Brien inside a quoted SQL literal. null
		// is returned unchanged, and when concatenated it appears as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 根据商户id获取服务列表
	 * @param cid
	 * @return
	 */
	public List<ServiceModule> getServicesByCid(int cid) {
		List<ServiceModule> ServiceList = new ArrayList<ServiceModule>();
		SQLiteCursor cursor = null;
		try {
			String sql = "select servicetype,servicenum,serviceevaluation from "
					+ SERVICE_TABLE_STRING + " where comid=" + cid;
			cursor = m_dbHelper.Query(sql);
			while (cursor.moveToNext()) {
				ServiceModule sm = new ServiceModule();
				sm.setServicetype(cursor.getString(cursor
						.getColumnIndex("servicetype")));
				sm.setServicenum(cursor.getInt(cursor
						.getColumnIndex("servicenum")));
				sm.setServiceevaluation(cursor.getInt(cursor
						.getColumnIndex("serviceevaluation")));
				ServiceList.add(sm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ServiceList;
	}

	/**
	 * 获取每个公司最新的消息列表
	 * @param msgTypte
	 * 消息类型
	 * @return
	 */
	public List<MessageModule> getMsgList(int msgTypte) {
		List<MessageModule> msgList = new ArrayList<MessageModule>();
		List<String> idList = new ArrayList<String>();
		SQLiteCursor cursor = null;
		try {
			// Finds the distinct company ids that have at least one message of the given type.
			String sqlString = "select cmpid from " + MESSAGE_TABLE_STRING
					+ " where msg_type= " + msgTypte + " group by cmpid;";
			cursor = m_dbHelper.Query(sqlString);
			while (cursor.moveToNext()) {
				idList.add(cursor.getString(cursor.getColumnIndex("cmpid")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Runs one getLatestMsg query per company, after the first cursor has been closed.
		for (int i = 0; i < idList.size(); i++) {
			// getLatestMsg filters on cmpid only, so the message it returns and its count cover
			// every msg_type of that company.
			msgList.add(getLatestMsg(idList.get(i)));
		}
		return msgList;
	}
	/**
	 * 获取所有对应消息类型的消息列表，不进行分组
	 * @param msgType
	 * @return
	 */
	public List<MessageModule> getAllMsgListByType(int msgType) {
		List<MessageModule> msgList = new ArrayList<MessageModule>();
		String sqlString = "select * from " + MESSAGE_TABLE_STRING
				+ " where msg_type=" + msgType;
		SQLiteCursor cursor = null;
		try {
			cursor = m_dbHelper.Query(sqlString);
			while (cursor.moveToNext()) {
				msgList.add(getMSGModuleFromCurson(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return msgList;
	}

	/**
	 * 根据每个公司ID获取该公司最新的一条信息
	 * @param cid
	 * @return
	 */
	private MessageModule getLatestMsg(String cid) {
		SQLiteCursor cursor = null;
		MessageModule mm = new MessageModule();
		try {
			String sqlString = "select * from " + MESSAGE_TABLE_STRING
					+ " where cmpid='" + escape(cid) + "' order by ts DESC;";
			cursor = m_dbHelper.Query(sqlString);
			// Because of the ts DESC ordering and the break, only the first and newest row is
			// mapped. Its count is the total number of rows for the company; for example, five
			// stored messages give the newest one with msgCount 5.
			while (cursor.moveToNext()) {
				mm = getMSGModuleFromCurson(cursor);
				mm.setMsgCount(cursor.getCount());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// When the company has no rows, a blank MessageModule is returned rather than null.
		return mm;

	}

	/**
	 * 根据每个消息的ID获取消息详情
	 * @param msgid
	 * @return
	 */
	public MessageModule getMsgByid(int msgid) {
		SQLiteCursor cursor = null;
		MessageModule mm = new MessageModule();
		try {
			String sqlString = "select * from " + MESSAGE_TABLE_STRING
					+ " where id=" + msgid;
			cursor = m_dbHelper.Query(sqlString);
			while (cursor.moveToNext()) {
				mm = getMSGModuleFromCurson(cursor);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Returns a blank MessageModule, not null, when no row has this id.
		return mm;
	}
	
	/**
	 * 获取已接收消息中最新一条的时间戳
	 * @return
	 */
	public long getLatestMsgTS() {
		SQLiteCursor cursor = null;
		long ts = 0;
		try {
			String sqlString = "select ts from " + MESSAGE_TABLE_STRING
					+ " where is_received = 1 order by ts DESC limit 1;";
			cursor = m_dbHelper.Query(sqlString);
			while (cursor.moveToNext()) {
				ts = cursor.getLong(cursor.getColumnIndex("ts"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ts;
	}
	
	
	/**
	 * 取得最后一个消息的ID
	 * @return
	 */
	public int getLastMsgId() {
		SQLiteCursor cursor = null;
		// Stays 0 when the message table is empty or the query fails.
		int msgid = 0;
		try {
			String sqlString = "select id from " + MESSAGE_TABLE_STRING
					+ " order by id DESC limit 1;";
			cursor = m_dbHelper.Query(sqlString);
			while (cursor.moveToNext()) {
				msgid = cursor.getInt(cursor.getColumnIndex("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return msgid;
	}

	/**
	 * 插入新的消息记录，首先根据时间戳和内容搜索是否已存在相同记录，避免重复插入
	 * @param mm
	 */
	public void insertMMData(MessageModule mm) {
		SQLiteCursor cursor = null;
		try {
			// A new message is skipped when an existing row has the same ts and the same content;
			// a row with the same ts but different content does not block the insert.
			String sqlString = "select * from " + MESSAGE_TABLE_STRING
					+ " where ts=" + mm.getTimestamp() + ";";
			cursor = m_dbHelper.Query(sqlString);
			while (cursor.moveToNext()) {
				MessageModule mm1 = getMSGModuleFromCurson(cursor);
				// If a stored row's content is null, this call throws NullPointerException, which
				// is caught below, so nothing is inserted.
				if (mm1.getmContent().equals(mm.getmContent())) {
					// Returning inside the try still runs the finally block, so the cursor is
					// closed.
					return;
				}
			}
			// The eight column names pair by position with the eight values; numeric fields are
			// converted to strings with + "".
			insertDatas(MESSAGE_TABLE_STRING, new String[] { "cmpid",
					"cmp_name", "msg_title", "content", "msg_url", "msg_type",
					"is_received", "ts" }, new String[] { mm.getCmpId(),
					mm.getCmpName(), mm.getmTitle(), mm.getmContent(),
					mm.getMsgUrl(), mm.getmType() + "", mm.getIsReceived()+"", mm.getTimestamp()+"" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	public List<MessageModule> getMsgListByCid(String cid) {
		List<MessageModule> msgList = new ArrayList<MessageModule>();
		SQLiteCursor cursor = null;
		try {
			String sqlString = "select * from " + MESSAGE_TABLE_STRING
					+ " where cmpid= '" + escape(cid) + "' order by ts ASC;";
			cursor = m_dbHelper.Query(sqlString);
			while (cursor.moveToNext()) {
				msgList.add(getMSGModuleFromCurson(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return msgList;
	}
	
	public void deleteMessageByCId(String comid,long ts){
		String sqlString = null;
    	// A ts of 0 or below deletes every message of the company; a positive ts deletes only the
    	// rows with exactly that timestamp.
    	if (ts<=0) {
    		sqlString = "delete from "+MESSAGE_TABLE_STRING+" where cmpid='"+escape(comid)+"'";
		}else {
			sqlString = "delete from "+MESSAGE_TABLE_STRING+" where cmpid='"+escape(comid)+"' and ts="+ts;
		}
		m_dbHelper.Execute(sqlString);
	}

	/**
	 * 根据消息ID更新消息发送的状态，确定消息是否已发送成功
	 * @param msgId
	 * @param isSendMsg
	 * @param ts 
	 */
	public void setMMFlag(int msgId, int isSendMsg, long ts) {
		// Also overwrites ts, so setting the flag changes the message's position in every
		// ts-ordered query.
		String sqlString = "update " + MESSAGE_TABLE_STRING
				+ " set is_received=" + isSendMsg + ",ts=" + ts + " where id='" + msgId
				+ "';";
		m_dbHelper.Execute(sqlString);
	}

	/**
	 * Reads all nine columns, so callers must select * from the message table.
	 */
	private MessageModule getMSGModuleFromCurson(SQLiteCursor cursor) {
		MessageModule msgModule = new MessageModule();
		msgModule.setmId(cursor.getInt(cursor.getColumnIndex("id")));
		msgModule.setCmpId(cursor.getString(cursor.getColumnIndex("cmpid")));
		msgModule
				.setCmpName(cursor.getString(cursor.getColumnIndex("cmp_name")));
		msgModule.setmTitle(cursor.getString(cursor
				.getColumnIndex("msg_title")));
		msgModule
				.setmContent(cursor.getString(cursor.getColumnIndex("content")));
		msgModule.setMsgUrl(cursor.getString(cursor.getColumnIndex("msg_url")));
		msgModule.setIsReceived(cursor.getInt(cursor
				.getColumnIndex("is_received")));
		msgModule.setTimestamp(cursor.getLong(cursor
				.getColumnIndex("ts")));
		msgModule.setmType(cursor.getInt(cursor.getColumnIndex("msg_type")));
		return msgModule;
	}

	/**
	 * 根据公司id获取该公司的司机列表
	 * @param cid
	 * @return
	 */
	public List<PersonUnit> getUnitListByCid(int cid) {
		List<PersonUnit> personList = new ArrayList<PersonUnit>();
		// cid is an int and is appended unquoted.
		String sql = "select * from " + PERSON_TABLE_STRING + " where comid="
				+ cid;
		SQLiteCursor cursor = null;
		try {
			cursor = m_dbHelper.Query(sql);
			while (cursor.moveToNext()) {
				personList.add(getPersonFromCurson(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return personList;
	}
  
	/**
	 * 根据司机ID获取该司机具体信息（目前是通过手机号索引）
	 * @param personid
	 * @return
	 */
	public PersonUnit getPersonUnitByPid(String personid) {
		PersonUnit pu = null;
		String sql = "select * from " + PERSON_TABLE_STRING
				+ " where mobilenumber='" + escape(personid) + "'";
		SQLiteCursor cursor = null;
		try {
			cursor = m_dbHelper.Query(sql);
			// Keeps the last matching row; returns null when none matches.
			while (cursor.moveToNext()) {
				pu = null;
				pu = getPersonFromCurson(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return pu;
	}

	/**
	 * Reads nine columns from the person table and sets one field per column.
	 */
	private PersonUnit getPersonFromCurson(SQLiteCursor cursor) {
		PersonUnit pu = new PersonUnit();
		pu.setPersonName(cursor.getString(cursor.getColumnIndex("name")));
		pu.setPersonCom(cursor.getString(cursor.getColumnIndex("comname")));
		pu.setPersonTel(cursor.getString(cursor
				.getColumnIndex("mobilenumber")));
		pu.setPersonAddress(cursor
				.getString(cursor.getColumnIndex("comaddress")));
		pu.setPersonStar(cursor.getInt(cursor.getColumnIndex("starnumber")));
		pu.setOrderCount(cursor.getInt(cursor.getColumnIndex("ordercount")));
		pu.setPersonResume(cursor.getString(cursor.getColumnIndex("resume")));
		pu.setPersonPosition(cursor.getString(cursor.getColumnIndex("position")));
		pu.setPersonService(cursor.getString(cursor.getColumnIndex("service_type")));
		return pu;
	}

	/**
	 * 根据服务类型拼接查询语句并输出到日志，返回公司表中的公司列表
	 * @param str
	 * @return
	 */
	public List<CompanyModule> getCompanyListByServiceType(String[] str) {
		List<CompanyModule> comList = new ArrayList<CompanyModule>();
		SQLiteCursor cursor = null;
		String sql = "select "
				+ COMPANY_TABLE_STRING
				+ ".comname,"
				+ COMPANY_TABLE_STRING
				+ ".comaddress,"
				+ COMPANY_TABLE_STRING
				+ ".comtel,"
				+ COMPANY_TABLE_STRING
				+ ".comstarnumber,"
				+ COMPANY_TABLE_STRING
				+ ".comordernumber,"
				+ COMPANY_TABLE_STRING
				+ ".comupdatetime from "
				+ COMPANY_TABLE_STRING
				+ ","
				+ SERVICE_TABLE_STRING
				+ " where "
				+ COMPANY_TABLE_STRING
				+ ".comid="
				+ SERVICE_TABLE_STRING + ".comid" + " and "
				+ SERVICE_TABLE_STRING + ".servicetype in(" + str[0];
		for (int i = 1; i < str.length; i++) {
			// Entries are appended raw and unquoted; for example, {"1","2","3"} appends ,2,3 after
			// the first entry.
			sql = sql + "," + str[i];
		}
		Log.v("查询company的sql语句：", sql);
		try {
			cursor = m_dbHelper.getCursor(COMPANY_TABLE_STRING, null);
			while (cursor.moveToNext()) {
				// Only address, name, phone, star number and order count are set on each module;
				// the other fields keep their defaults.
				CompanyModule cm = new CompanyModule();
				cm.setComAddress(cursor.getString(cursor
						.getColumnIndex("comaddress")));
				cm.setComName(cursor.getString(cursor.getColumnIndex("comname")));
				cm.setComTel(cursor.getString(cursor.getColumnIndex("comtel")));
				cm.setComStarNum(cursor.getFloat(cursor
						.getColumnIndex("comstarnumber")));
				cm.setComOrderNum(cursor.getInt(cursor
						.getColumnIndex("comordernumber")));
				comList.add(cm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return comList;
	}
	
	
	/**
	 * 根据JsonObject的关键信息获取订单的实体，只接受成功提交预约订单之后的数据内容
	 * @param jobject 存储预约信息的JsonObject
	 * @return
	 */
	public OrderModule fromJson(JSONObject jobject) {
		// Reads optional numeric-string keys and copies each one that is present into the order; a
		// key that is absent leaves that field at its default.
		OrderModule order = new OrderModule();
		try {
			if (jobject.has("1")) {
				order.setPartAId(jobject.getString("1"));
			}
			if (jobject.has("2")) {
				order.setPartBId(jobject.getString("2"));
			}
			if (jobject.has("5")) {
				order.setOrderId(jobject.getString("5"));
			}
			if (jobject.has("8")) {
				order.setOrderstatus(jobject.getInt("8"));
			}
			if (jobject.has("9")) {
				order.setAddTime(jobject.getLong("9"));
			}
			if (jobject.has("10")) {
				order.setOrderType(jobject.getString("10"));
			}
			if (jobject.has("11")) {
				order.setCarNum(jobject.getString("11"));
			}
			if (jobject.has("12")) {
				order.setInsuraneCompany(jobject.getString("12"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return order;
	}
	
	/**
	 * 传入预约信息的json串，然后保存到数据库中
	 * @param jobject
	 */
	public void saveAppointmentByJobject(JSONObject jobject) {
		// fromJson sets no comname, so the stored row carries whatever the module holds by
		// default.
		OrderModule orderModule = fromJson(jobject);
		saveAppointmentByMoudle(orderModule);
	}
	
	/**
	 * 传入订单的实体内容，然后保存到数据库中
	 * @param orderModule
	 */
	public void saveAppointmentByMoudle(OrderModule orderModule) {
		  // The nine names pair by position with the nine values below; status and add time are
		  // converted with String.valueOf.
		  String[] names = { "orderid", "partaid", "partbid", "carnum",
	                "ordertype", "insurance", "orderstatus", "addtime", "comname" };
	        String[] values = { orderModule.getOrderId(),
	        		orderModule.getPartAId(), orderModule.getPartBId(),
	        		orderModule.getCarNum(), orderModule.getOrderType(),
	        		orderModule.getInsuraneCompany(),
	                String.valueOf(orderModule.getOrderstatus()),
	                String.valueOf(orderModule.getAddTime()),
	                orderModule.getComname() };
	        // Goes through the singleton's insertDatas, and the boolean it returns is not checked.
	        getDBInstance().insertDatas(MyDataBase.ORDER_TABLE_STRING, names, values);
	}
	
	/**
	 * 根据表名提供清空整个表内容的操作
	 * @param tableName
	 */
	public void delectTable(String tableName) {
		try {
			// Deletes every row but keeps the table; tableName is concatenated unquoted, and any
			// failure is only printed.
			String sqlString = "delete from "+tableName+";";
			m_dbHelper.Execute(sqlString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<OrderTypeModule> getOrderTypeList(){
		  List<OrderTypeModule> orderTypeList = new ArrayList<OrderTypeModule>();
	        SQLiteCursor cursor = null;
	        try {
	            // Reads every row of the order-type table through the shared mapper.
	            cursor = m_dbHelper.getCursor(ORDER_TYPE_TABLE_STRING, null);
	            while (cursor.moveToNext()) {
	            	orderTypeList.add(orderTypeModuleFromCursor(cursor));
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	        return orderTypeList;
	}
	
	public OrderTypeModule getOrderTypeModuleByName(String name) {
		
		// A null name returns null, while a name with no match returns an empty module instead.
		if (name == null) {
			return null;
		}
		OrderTypeModule module = new OrderTypeModule();
		SQLiteCursor cursor = null;
        try {
            String sqlString = "select * from "
                    + MyDataBase.ORDER_TYPE_TABLE_STRING
                    + " where productname='" + escape(name) + "'";
            cursor = m_dbHelper.Query(sqlString);
            // Each match overwrites module, so with duplicate product names the last row wins.
            while (cursor.moveToNext()) {
                module = orderTypeModuleFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		return module;
	}
	
	/**
	 * The column names updateTime and logoUrl are mixed-case, unlike the lowercase names in the
	 * other tables.
	 */
	private OrderTypeModule orderTypeModuleFromCursor(SQLiteCursor cursor) {
		OrderTypeModule module = new OrderTypeModule();
		module.setProducttypeid(cursor.getString(cursor.getColumnIndex("producttypeid")));
		module.setProductname(cursor.getString(cursor.getColumnIndex("productname")));
		module.setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")));
		module.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		module.setLogoUrl(cursor.getString(cursor.getColumnIndex("logoUrl")));
		return module;
	}
}
