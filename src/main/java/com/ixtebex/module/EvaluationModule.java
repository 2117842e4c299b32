/*
 * Holds a rating of an order, made of speed, attitude and quality scores plus a comment and a
 * message type, stored in the lazy_evaluation table. save inserts one row with the fields in the
 * order of names. The two select methods query that table through MyDataBase and copy a row into a
 * new instance, leaving the instance they are called on unchanged.
 */
package com.ixtebex.module;

import android.database.Cursor;

import com.base.util.CLog;

public class EvaluationModule {

	/**
	 * This order must match the values array built in save.
	 */
	private static final String[] names = { "orderid", "cmpid", "speed",
			"attitude", "quality", "comment", "msgtype" };

	private String orderId;
	private String cmpId;
	private float speed;
	private float atitude;
	private float quality;
	private String comment;
	private int msgtype;

	public EvaluationModule(String orderId, String cmpId, float speed,
			float atitude, float quality, String comment, int msgtype) {
		super();
		this.orderId = orderId;
		this.cmpId = cmpId;
		this.speed = speed;
		this.atitude = atitude;
		this.quality = quality;
		this.comment = comment;
		this.msgtype = msgtype;
	}

	public int getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}

	public EvaluationModule() {

	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getcmpId() {
		return cmpId;
	}

	public void setcmpId(String cmpId) {
		this.cmpId = cmpId;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getAtitude() {
		return atitude;
	}

	public void setAtitude(float atitude) {
		this.atitude = atitude;
	}

	public float getQuality() {
		return quality;
	}

	public void setQuality(float quality) {
		this.quality = quality;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	// 通过orderId查找信息
	public EvaluationModule selectEvalutionModuleByOrderid(String orderId) {
		EvaluationModule eMPrivate = new EvaluationModule();
		final String[] names = { "orderid", "cmpid", "speed", "attitude",
				"quality", "comment", "msgtype" };

		// The orderId is passed to selectDatas for the lookup, and each column is then found by
		// name through getColumnIndex.
		Cursor cursor = MyDataBase.getDBInstance()
				.selectDatas("lazy_evaluation", orderId);

		// If several rows come back, each one overwrites the previous, so the result holds the
		// last row; with no rows it holds nulls and zeros.
		while (cursor.moveToNext()) {
			eMPrivate.setOrderId(cursor.getString(cursor
					.getColumnIndex(names[0])));
			eMPrivate.setcmpId(cursor.getString(cursor.getColumnIndex(names[1])));
			eMPrivate.setSpeed(cursor.getFloat(cursor.getColumnIndex(names[2])));
			eMPrivate.setAtitude(cursor.getFloat(cursor
					.getColumnIndex(names[3])));
			eMPrivate.setQuality(cursor.getFloat(cursor
					.getColumnIndex(names[4])));
			eMPrivate.setComment(cursor.getString(cursor
					.getColumnIndex(names[5])));
			eMPrivate.setMsgtype(cursor.getInt(cursor.getColumnIndex(names[6])));
		}
		// The values were copied out of the cursor, so it can be closed before returning without
		// affecting the result.
		cursor.close();
		return eMPrivate;
	}

	// 通过cmpId查找信息
	public EvaluationModule selectEvaluationModuleByCmpid(String cmpId) {
		String sqlString = "select * from lazy_evaluation where cmpid = "
				+ cmpId;
		EvaluationModule eCpPrivate = new EvaluationModule();
		final String[] names = { "orderid", "cmpid", "speed", "attitude",
				"quality", "comment", "msgtype" };

		CLog.v("Sql-evalution", sqlString);
		// Same lookup and copy steps as selectEvalutionModuleByOrderid, with cmpId passed to
		// selectDatas instead; the same last-row and empty-result rules apply.
		Cursor cursor = MyDataBase.getDBInstance().selectDatas(
				"lazy_evaluation", cmpId);
		while (cursor.moveToNext()) {
			eCpPrivate.setOrderId(cursor.getString(cursor
					.getColumnIndex(names[0])));
			eCpPrivate.setcmpId(cursor.getString(cursor.getColumnIndex(names[1])));
			eCpPrivate.setSpeed(cursor.getFloat(cursor.getColumnIndex(names[2])));
			eCpPrivate.setAtitude(cursor.getFloat(cursor
					.getColumnIndex(names[3])));
			eCpPrivate.setQuality(cursor.getFloat(cursor
					.getColumnIndex(names[4])));
			eCpPrivate.setComment(cursor.getString(cursor
					.getColumnIndex(names[5])));
			eCpPrivate.setMsgtype(cursor.getInt(cursor.getColumnIndex(names[6])));
		}
		cursor.close();
		return eCpPrivate;
	}

	public void save() {
		// Scores and msgtype are stored as text through String.valueOf; a speed of 4.5f becomes
		// "4.5" and a msgtype of 2 becomes "2".
		String[] values = { orderId, cmpId, String.valueOf(speed),
				String.valueOf(atitude), String.valueOf(quality), comment,
				String.valueOf(msgtype) };
		MyDataBase.getDBInstance().insertDatas("lazy_evaluation", names, values);
	}

}
