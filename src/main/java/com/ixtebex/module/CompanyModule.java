/*
 * Holds one company record and moves it between three forms: a local database row, a JSON object
 * keyed by numeric strings, and getters exposed to WebView JavaScript through
 * @JavascriptInterface. save inserts every field, and update writes only the fields that look set,
 * matching the row by comid. toJson and fromJson map fields to and from the numeric keys. The
 * names array, the values array in save and the indexes used in update all rely on the same column
 * order.
 */
package com.ixtebex.module;

import android.content.ContentValues;
import android.webkit.JavascriptInterface;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyModule implements Serializable {
	private static final long serialVersionUID = -5814190837687777299L;

	/**
	 * The column order here must match the values array in save and the indexes used in update;
	 * reordering one without the others writes data into the wrong columns.
	 */
	private static final String[] names = { "comid", "comname", "comaddress",
			"comtel", "compicture", "comstarnumber", "comordernumber",
			"comupdatetime", "lat", "lon", "ts", "isfocused" };
	private String comId;
	private String comName;
	private String comAddress;
	private String comTel;
	private String comPhoto;
	private float comStarNum;
	private int comOrderNum;
	private long updateTime;
	private int isFocus;
	// 位置坐标
	private double lat;
	private double lon;
	// 时间戳
	private long timestamp;
	/**
	 * These are the values stored in isFocus; 0 means unset, and update skips it.
	 */
	public static final int isFocused = 1;
	public static final int notFocused = 2;

	/**
	 * Every number is turned into text, so unset numbers are passed as "0" or "0.0" rather than
	 * left out, and null strings are passed as null.
	 */
	public void save(String tableName) {
		String[] values = { comId, comName, comAddress, comTel, comPhoto,
				String.valueOf(comStarNum), String.valueOf(comOrderNum),
				String.valueOf(updateTime), String.valueOf(lat), String.valueOf(lon),
				String.valueOf(timestamp), String.valueOf(isFocus) };
		MyDataBase.getDBInstance().insertDatas(tableName, names, values);
	}

	public void update(String tableName) {
		String[] params = { comId };
		// Only fields holding a non-null or non-zero value are added to the ContentValues, so a
		// partly filled object updates just those columns.
		ContentValues cv = new ContentValues();
		if (comId != null) {
			cv.put(names[0], comId);
		}
		if (comName != null) {
			cv.put(names[1], comName);
		}
		if (comAddress != null) {
			cv.put(names[2], comAddress);
		}
		if (comTel != null) {
			cv.put(names[3], comTel);
		}
		if (comPhoto != null) {
			cv.put(names[4], comPhoto);
		}
		if (comStarNum != 0) {
			cv.put(names[5], comStarNum);
		}
		if (comOrderNum > 0) {
			cv.put(names[6], comOrderNum);
		}
		if (updateTime > 0) {
			cv.put(names[7], updateTime);
		}
		// Coordinates are written as a pair, and only when both are strictly positive; lat 30.5
		// with lon 0 writes neither of them.
		if (lat > 0 && lon > 0) {
			cv.put(names[8], lat);
			cv.put(names[9], lon);
		}
		if (timestamp > 0) {
			cv.put(names[10], timestamp);
		}
		if (isFocus != 0) {
			cv.put(names[11], isFocus);
		}
		MyDataBase.getDBInstance().updateDatas(tableName, cv, "comid=?", params);
	}

	@JavascriptInterface
	public String getComId() {
		return comId;
	}

	public void setComId(String comId) {
		this.comId = comId;
	}

	@JavascriptInterface
	public int getIsFocus() {
		return isFocus;
	}

	public void setIsFocus(int isFocus) {
		this.isFocus = isFocus;
	}

	@JavascriptInterface
	public String getComName() {
		return comName;
	}

	public void setComName(String comName) {
		this.comName = comName;
	}

	@JavascriptInterface
	public String getComAddress() {
		return comAddress;
	}

	public void setComAddress(String comAddress) {
		this.comAddress = comAddress;
	}

	@JavascriptInterface
	public String getComTel() {
		return comTel;
	}

	public void setComTel(String comTel) {
		this.comTel = comTel;
	}

	public String getComPhoto() {
		return comPhoto;
	}

	public void setComPhoto(String comPhoto) {
		this.comPhoto = comPhoto;
	}

	@JavascriptInterface
	public float getComStarNum() {
		return comStarNum;
	}

	public void setComStarNum(float comStarNum) {
		this.comStarNum = comStarNum;
	}

	@JavascriptInterface
	public int getComOrderNum() {
		return comOrderNum;
	}

	public void setComOrderNum(int comOrderNum) {
		this.comOrderNum = comOrderNum;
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

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * 将company转化为json
	 */
	public JSONObject toJson() {
		// Only eight fields are written here; lat, lon, timestamp and the focus state are left
		// out. If a JSONException occurs, the object keeps the keys put before it.
		JSONObject json = new JSONObject();
		try {
			json.put("1", comId);
			json.put("2", comName);
			json.put("5", comAddress);
			json.put("6", comTel);
			json.put("7", comPhoto);
			json.put("8", comStarNum);
			json.put("26", comOrderNum);
			json.put("21", updateTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * json转化为company
	 */
	public static CompanyModule fromJson(JSONObject jsonReceive) {
		// Each key is read only if it is present, so absent keys leave the default null or zero. A
		// JSONException stops reading and returns the fields set so far. A non-numeric value under
		// "26" or "27" throws NumberFormatException, which this catch does not handle.
		CompanyModule com = new CompanyModule();
		try {
			if (jsonReceive.has("1")) {
				com.setComId(jsonReceive.getString("1"));
			}
			if (jsonReceive.has("2")) {
				com.setComName(jsonReceive.getString("2"));
			}
			if (jsonReceive.has("6")) {
				com.setComTel(jsonReceive.getString("6"));
			}
			if (jsonReceive.has("21")) {
				com.setTimestamp(jsonReceive.getLong("21"));
			}
			if (jsonReceive.has("22")) {
				com.setLon(jsonReceive.getDouble("22"));
			}
			if (jsonReceive.has("23")) {
				com.setLat(jsonReceive.getDouble("23"));
			}
			if (jsonReceive.has("26")) {
				com.setUpdateTime(Integer.parseInt(jsonReceive.getString("26")));
			}
			if (jsonReceive.has("27")) {
				// The star value may be fractional, such as "4.5".
				com.setComStarNum(Float.parseFloat(jsonReceive.getString("27")));
			}
			// The address is built only when key "32" exists, with "31" and then "30" put in
			// front. For "30"="A", "31"="B" and "32"="C" the result is "ABC"; without "32" the
			// other two keys are ignored.
			String addressString = "";

			if (jsonReceive.has("32")) {
				addressString += jsonReceive.getString("32");

				if (jsonReceive.has("31")) {
					String jiedao = jsonReceive.getString("31");
					addressString = jiedao + addressString;
				}
				if (jsonReceive.has("30")) {
					String shixian = jsonReceive.getString("30");
					addressString = shixian + addressString;
				}
				com.setComAddress(addressString);
			}
			if (jsonReceive.has("34")) {
				com.setComPhoto(jsonReceive.getString("34"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return com;
	}
}
