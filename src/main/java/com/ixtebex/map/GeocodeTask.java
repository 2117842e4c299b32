/*
 * Turns a latitude and longitude into a formatted address through the AMap geocoding search and
 * hands it to a LocationTask.OnLocationListener. search builds a reverse-geocode query and runs it
 * on a new thread, so onRegeocodeGet is called on that worker thread, not on the caller's.
 * onRegeocodeSearched forwards the same kind of result when the search object reports one with
 * code 0. The listener is set through setM_locationListener; while it is null, results are
 * dropped.
 */
package com.ixtebex.map;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.base.util.CLog;

/**
 * 地理查询
 */
public class GeocodeTask implements GeocodeSearch.OnGeocodeSearchListener {
	// 位置监听
	private LocationTask.OnLocationListener m_locationListener;
	// 搜索对象
	private GeocodeSearch m_geocodeSearch;
	// 搜索范围
	private static final float SEARCH_RADIUS = 50f;

	public GeocodeTask(Context ctx) {
		m_geocodeSearch = new GeocodeSearch(ctx);
	}

	/**
	 * 发送查询请求
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 */
	public void search(double latitude, double longitude) {
		// The 50 f radius and the AMAP coordinate type go into the query, which is final so that
		// the worker thread can capture it.
		final RegeocodeQuery regecodeQuery = new RegeocodeQuery(new LatLonPoint(
				latitude, longitude), SEARCH_RADIUS,
				GeocodeSearch.AMAP);
		CLog.d("search:" + latitude + "," + longitude);
		new Thread(new Runnable() {
			public void run() {
				try {
					// ------------------------直接拿结果，避免监听------------------
					RegeocodeAddress result = m_geocodeSearch
							.getFromLocation(regecodeQuery);
					// An address is passed on only when both the result and its formatted text are
					// non-null; an AMapException is printed and nothing reaches the listener.
					if (result != null && result.getFormatAddress() != null) {
						// 查询结果
						if (m_locationListener != null) {
							// 带码查询成功
							m_locationListener.onRegeocodeGet(result
									.getFormatAddress());
						}
					}
					// --------------------------------------------------------
				} catch (AMapException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

	}

	/**
	 * 反编码查询监听
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult,
			int resultCode) {
		CLog.d("reverse geocode result:" + resultCode);
		if (resultCode == 0) {
			if (regeocodeResult != null
					&& regeocodeResult.getRegeocodeAddress() != null
					&& m_locationListener != null) {
				// 获取位置描述
				String desc = regeocodeResult.getRegeocodeAddress()
						.getFormatAddress();
				// 获取城市编码
				String citycode = regeocodeResult.getRegeocodeAddress()
						.getCityCode();
				// 带码查询成功
				m_locationListener.onRegeocodeGet(desc);
			}
		}
	}

	public void setM_locationListener(
			LocationTask.OnLocationListener m_locationListener) {
		this.m_locationListener = m_locationListener;
	}

}
