/*
 * Holds one order record and moves it between three forms: a JSON object keyed by numeric strings
 * (fromJson), rows handed to MyDataBase under the table name lazy_orders (save, update, delete,
 * selectOrderById), and plain fields behind getters and setters. save and update work from this
 * object's own fields. delete and selectOrderById take the order id as an argument and ignore this
 * object's orderId. The class is Serializable with a fixed serialVersionUID of 1.
 */
package com.ixtebex.module;

import android.content.ContentValues;
import android.database.Cursor;

import com.base.util.CLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

//订单Module
public class OrderModule implements Serializable{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Status codes kept in orderstatus. update() writes a status only when it is above zero, and
	 * every code here is, so none of them is dropped.
	 */
	public static final int		ORDER_NEW			= 1;
	public static final int		ORDER_CREATED		= 2;
	public static final int		ORDER_CANCELED		= 3;
	public static final int		ORDER_ENTRUST		= 6;
	public static final int		ORDER_SCENE			= 5;
	public static final int		ORDER_PROCESSING	= 8;
	public static final int		ORDER_COMPLETED		= 16;
	public static final int		ORDER_EVALUATED		= 32;
	private String				orderId;
	private String				partAId;
	private String				carNum;
	private String				partBId;
	private String				orderType;
	private String				insuraneCompany;
	private String				comname;

	public String getComname() {
		return comname;
	}

	public void setComname(String comname) {
		this.comname = comname;
	}

	private int					orderstatus;

	public int getOrderstatus() {
		return orderstatus;
	}

	public void setOrderstatus(int orderstatus) {
		this.orderstatus = orderstatus;
	}

	private long				addTime;
	private long				updateTime;
	private double				lat;
	private double				lon;
	/**
	 * Column names in the exact order save() builds its values array. update() also picks columns
	 * from here by index (1 to 6, 8 and 11), so reordering this array changes which column each
	 * value lands in.
	 */
	private final static String	names[]				= { "orderid", "partaid", "partbid", "carnum", "ordertype",
			"insurance", "orderstatus", "addtime", "updatetime", "lat", "lon", "comname" };

	/**
	 * Copies only the keys that are present, so a missing key leaves the default (null, 0 or 0.0);
	 * insuraneCompany and comname are never set here. A JSONException, for example key "4" holding
	 * a non-numeric string, is printed and the partly filled order is still returned. In that case
	 * partAId, carNum and orderId are set and the later fields keep their defaults.
	 */
	public static OrderModule fromJson(JSONObject jobject) {
		OrderModule order = new OrderModule();
		try {
			if (jobject.has("1")) {
				order.setPartAId(jobject.getString("1"));
			}
			if (jobject.has("2")) {
				order.setCarNum(jobject.getString("2"));
			}
			if (jobject.has("3")) {
				order.setOrderId(jobject.getString("3"));
			}
			if (jobject.has("4")) {
				order.setOrderstatus(jobject.getInt("4"));
			}
			if (jobject.has("5")) {
				order.setAddTime(jobject.getLong("5"));
			}
			if (jobject.has("6")) {
				order.setUpdateTime(jobject.getLong("6"));
			}
			if (jobject.has("7")) {
				order.setPartBId(jobject.getString("7"));
			}
			if (jobject.has("10")) {
				order.setLat(jobject.getDouble("10"));
			}
			if (jobject.has("11")) {
				order.setLon(jobject.getDouble("11"));
			}
			if (jobject.has("14")) {
				order.setOrderType(jobject.getString("14"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return order;
	}

	/**
	 * Passes every field as a string, nulls included, paired by position with names. Primitives go
	 * through String.valueOf, so a lat of 0.0 is sent as "0.0".
	 */
	public void save() {
		String values[] = { orderId, partAId, partBId, carNum, orderType, insuraneCompany,
				String.valueOf(orderstatus), String.valueOf(addTime), String.valueOf(updateTime), String.valueOf(lat),
				String.valueOf(lon), comname };
		MyDataBase.getDBInstance().insertDatas("lazy_orders", names, values);
	}

	/**
	 * Builds a partial update filtered by orderid=? with orderId as the argument. Null strings are
	 * left out, and orderstatus and updateTime go in only when above zero. An order with only
	 * orderId set therefore produces an empty ContentValues. addTime, lat and lon are never
	 * written here.
	 */
	public void update() {
		String values[] = { orderId };
		ContentValues value = new ContentValues();
		if (partAId != null) {
			value.put(names[1], partAId);
		}
		if (partBId != null) {
			value.put(names[2], partBId);
		}
		if (carNum != null) {
			value.put(names[3], carNum);
		}
		if (orderType != null) {
			value.put(names[4], orderType);
		}
		if (insuraneCompany != null) {
			value.put(names[5], insuraneCompany);
		}
		if (orderstatus > 0) {
			value.put(names[6], orderstatus);
		}
		if (updateTime > 0) {
			value.put(names[8], updateTime);
		}
		if (comname != null) {
			value.put(names[11], comname);
		}
		MyDataBase.getDBInstance().updateDatas("lazy_orders", value, "orderid=?", values);
	}

	/**
	 * Works on the id argument, not this object's orderId. The SQL is logged through CLog before
	 * it is handed to execute together with a message string.
	 */
	public void delete(String orderId) {
		// escape quotes so the id stays inside the SQL literal
		String safeId = orderId == null ? null : orderId.replace("'", "''");
		String sql = "delete from lazy_orders where orderid='" + safeId + "';";
		CLog.v(sql);
		MyDataBase.getDBInstance().execute(sql, "数据订单删除操作失败");
	}

	/**
	 * Starts from a blank order and overwrites it for each cursor row, so with several rows the
	 * last one wins and with none the blank order comes back with defaults. keys has no comname
	 * entry, so that field stays null. The cursor is closed before returning.
	 */
	public OrderModule selectOrderById(String orderId) {
		OrderModule order = new OrderModule();
		String keys[] = { "orderid", "partaid", "partbid", "carnum", "ordertype", "insurance", "addtime", "updatetime",
				"lat", "lon", "orderstatus" };
		Cursor cursor = MyDataBase.getDBInstance().selectDatas("lazy_orders", orderId);
		while (cursor.moveToNext()) {
			order.setOrderId(cursor.getString(cursor.getColumnIndex(keys[0])));
			order.setPartAId(cursor.getString(cursor.getColumnIndex(keys[1])));
			order.setPartBId(cursor.getString(cursor.getColumnIndex(keys[2])));
			order.setCarNum(cursor.getString(cursor.getColumnIndex(keys[3])));
			order.setOrderType(cursor.getString(cursor.getColumnIndex(keys[4])));
			order.setInsuraneCompany(cursor.getString(cursor.getColumnIndex(keys[5])));
			order.setAddTime(cursor.getLong(cursor.getColumnIndex(keys[6])));
			order.setUpdateTime(cursor.getLong(cursor.getColumnIndex(keys[7])));
			order.setLat(cursor.getDouble(cursor.getColumnIndex(keys[8])));
			order.setLon(cursor.getDouble(cursor.getColumnIndex(keys[9])));
			order.setOrderstatus(cursor.getInt(cursor.getColumnIndex(keys[10])));
		}
		cursor.close();
		return order;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPartAId() {
		return partAId;
	}

	public void setPartAId(String partAId) {
		this.partAId = partAId;
	}

	public String getCarNum() {
		return carNum;
	}

	public void setCarNum(String carNum) {
		this.carNum = carNum;
	}

	public String getPartBId() {
		return partBId;
	}

	public void setPartBId(String partBId) {
		this.partBId = partBId;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public long getAddTime() {
		return addTime;
	}

	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getInsuraneCompany() {
		return insuraneCompany;
	}

	public void setInsuraneCompany(String insuraneCompany) {
		this.insuraneCompany = insuraneCompany;
	}

	@Override
	public String toString() {
		return "OrderModule [orderId=" + orderId + ", partAId=" + partAId + ", carNum=" + carNum + ", partBId="
				+ partBId + ", orderType=" + orderType + ", insuraneCompany=" + insuraneCompany + ", addTime=" + addTime
				+ ", updateTime=" + updateTime + ", lat=" + lat + ", lon=" + lon + ", orderstatus=" + orderstatus + "]";
	}

}
