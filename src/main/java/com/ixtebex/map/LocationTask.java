/*
 * Wraps the AMap location proxy as one shared instance and passes each fix reporting error code 0
 * to a single OnLocationListener. getInstance builds the instance from the first context it gets
 * and returns that same instance for later calls, whatever context they pass. startSingleLocate or
 * startLocate registers this object for updates, stopLocate unregisters it, and onDestroy tears
 * the proxy down and clears the instance. GeocodeTask reports its addresses through the same
 * listener interface.
 */
package com.ixtebex.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.base.util.CLog;

/**
 * 定位类
 */

public class LocationTask implements AMapLocationListener {
	// 单例
	private static LocationTask m_locationTask;
	// 定位
	private LocationManagerProxy m_locationProxy;
	// 定位监听
	private OnLocationListener m_onLocationListener;
	// 搜索范围
	private static final float SEARCH_RADIUS = 50f;
	// 上下文
	private Context ctx;

	private LocationTask(Context ctx) {
		m_locationProxy = LocationManagerProxy.getInstance(ctx);
		this.ctx = ctx;
	}

	/**
	 * 获取实例
	 */
	public static LocationTask getInstance(Context context) {
		if (m_locationTask == null) {
			m_locationTask = new LocationTask(context);
		}
		return m_locationTask;
	}

	/**
	 * 设置定位监听
	 */
	public void setM_onLocationListener(
			OnLocationListener m_onLocationListener) {
		this.m_onLocationListener = m_onLocationListener;
	}

	/**
	 * startSingleLocate
	 */
	public void startSingleLocate() {
		m_locationProxy.requestLocationData(LocationProviderProxy.AMapNetwork,
				-1, 10, LocationTask.this);
	}

	/**
	 * startLocate
	 */
	public void startLocate() {
		// Same provider, 10 argument and callback as startSingleLocate, but 30 * 1000 (30000) in
		// place of -1 as the time argument, which is the only difference between the two modes.
		m_locationProxy.requestLocationData(LocationProviderProxy.AMapNetwork,
				30 * 1000, 10, LocationTask.this);
	}

	/**
	 * stopLocate
	 */
	public void stopLocate() {
		m_locationProxy.removeUpdates(LocationTask.this);
	}

	/**
	 * onDestroy
	 */
	public void onDestroy() {
		// Updates are removed before the proxy is destroyed, so no callback arrives on a destroyed
		// proxy. The instance goes with it, so the next getInstance locates with a new proxy.
		stopLocate();
		m_locationProxy.destroy();
		m_locationTask = null;
	}

	/**
	 * Only the AMapLocation overload further down forwards fixes; these four android.location
	 * callbacks are left empty.
	 */
	@Override
	public void onLocationChanged(Location arg0) {

	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// A fix whose exception object is null is dropped, as is one whose error code is non-zero;
		// code 0 marks success.
		if (aLocation != null && aLocation.getAMapException() != null
				&& aLocation.getAMapException().getErrorCode() == 0) {
			CLog.d("location chage" + aLocation.getLatitude() + ","
					+ aLocation.getLongitude());
			if (m_onLocationListener != null) {
				m_onLocationListener.onLocationGet(aLocation);
			}
		}
	}

	/**
	 * 定位监听
	 */
	public interface OnLocationListener {
		/**
		 * onLocationGet
		 */
		public void onLocationGet(AMapLocation aLocation);

		/**
		 * 反编码查询结果
		 * 
		 * @param desc
		 *            位置描述
		 */
		public void onRegeocodeGet(String desc);
	}
}
