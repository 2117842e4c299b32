/*
 * Holds one product type entry. It is filled from a JSON object keyed by numeric strings and
 * stored through MyDataBase under lazy_order_type. Only the id and name getters are marked for
 * WebView JavaScript.
 */
package com.ixtebex.module;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

//订单类型Module
public class OrderTypeModule {
	private String				producttypeid;
	private String				productname;
	private String				updateTime;
	private int					status;
	private String				logoUrl;
	/**
	 * Column order must match the values array built in save().
	 */
	private final static String	knames[]	= { "producttypeid", "productname", "updateTime", "status", "logoUrl" };

	@JavascriptInterface
	public String getProducttypeid() {
		return producttypeid;
	}

	public void setProducttypeid(String producttypeid) {
		this.producttypeid = producttypeid;
	}

	@JavascriptInterface
	public String getProductname() {
		return productname;
	}

	public void setProductname(String productname) {
		this.productname = productname;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	@Override
	public String toString() {
		return "OrderTypeModule [producttypeid=" + producttypeid + ", productname=" + productname + ", updateTime="
				+ updateTime + ", status=" + status + ", logoUrl=" + logoUrl + "]";
	}

	/**
	 * Absent keys leave fields null or 0. Key "5" is read as a string and then parsed, so a
	 * non-numeric value throws NumberFormatException. The JSONException catch does not handle that
	 * exception, so it reaches the caller.
	 */
	public static OrderTypeModule fromJson(JSONObject jobject) {
		OrderTypeModule order = new OrderTypeModule();
		try {
			if (jobject.has("1")) {
				order.setProducttypeid(jobject.getString("1"));
			}
			if (jobject.has("2")) {
				order.setProductname(jobject.getString("2"));
			}
			if (jobject.has("4")) {
				order.setUpdateTime(jobject.getString("4"));
			}
			if (jobject.has("5")) {
				order.setStatus(Integer.parseInt(jobject.getString("5")));
			}
			if (jobject.has("7")) {
				order.setLogoUrl(jobject.getString("7"));

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return order;
	}

	/**
	 * A status of 0 is stored as "0"; null strings are passed as they are.
	 */
	public void save() {
		String values[] = { producttypeid, productname, updateTime, String.valueOf(status), logoUrl };
		MyDataBase.getDBInstance().insertDatas("lazy_order_type", knames, values);
	}

}
