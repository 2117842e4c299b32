/*
 * Plans a driving route between two points through the AMap route search and delivers the result
 * to one onRouteCalcListener. A single shared instance is created by getInstance from the first
 * context; its constructor registers that instance as the search listener, so
 * calculateDriveRouteAsyn answers through onDriveRouteSearched. Callers either set both endpoints
 * and call search(), or pass two LatLng values to the overload, which stores them and calls
 * search() itself. Endpoints stay stored between searches, so a later search() reuses them.
 */
package com.ixtebex.map;

import android.content.Context;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.base.util.CLog;

/**
 * 路径规划
 */
public class RouteTask implements RouteSearch.OnRouteSearchListener {
	// 执行实例
	private static RouteTask mRouteTask;
	// 路径搜索
	private RouteSearch mRouteSearch;
	// 开始点
	private LatLonPoint mFromPoint;
	// 目标点
	private LatLonPoint mToPoint;
	// 路径监听
	private onRouteCalcListener mRouteListener;

	private RouteTask(Context context) {
		mRouteSearch = new RouteSearch(context);
		mRouteSearch.setRouteSearchListener(this);
	}

	/**
	 * 获取实例
	 * 
	 * @param context
	 * @return
	 */
	public static RouteTask getInstance(Context context) {
		if (mRouteTask == null) {
			mRouteTask = new RouteTask(context);
		}
		return mRouteTask;
	}

	/**
	 * 获取开始点
	 * 
	 * @return
	 */
	public LatLonPoint getmFromPoint() {
		return mFromPoint;
	}

	/**
	 * 设置开始点
	 * 
	 * @param mFromPoint
	 */
	public void setmFromPoint(LatLonPoint mFromPoint) {
		this.mFromPoint = mFromPoint;
	}

	/**
	 * 获取目标点
	 * 
	 * @return
	 */
	public LatLonPoint getmToPoint() {
		return mToPoint;
	}

	/**
	 * 设置目标点
	 * 
	 * @param mToPoint
	 */
	public void setmToPoint(LatLonPoint mToPoint) {
		this.mToPoint = mToPoint;
	}

	/**
	 * 设置监听对象
	 * 
	 * @param mRouteListener
	 */
	public void setmRouteListener(onRouteCalcListener mRouteListener) {
		this.mRouteListener = mRouteListener;
	}

	/**
	 * 开始查询
	 */
	public void search() {
		// Nothing is sent, and no callback follows, unless both endpoints are set.
		if (mFromPoint != null && mToPoint != null) {
			RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mFromPoint, mToPoint);

			RouteSearch.DriveRouteQuery driveRouteQuery = new RouteSearch.DriveRouteQuery(
					fromAndTo, RouteSearch.DrivingDefault, null, null, "");

			mRouteSearch.calculateDriveRouteAsyn(driveRouteQuery);
			
		}
	}
	
	/**
	 * 开始查询
	 * 
	 * @param from
	 *            开始地点
	 * @param to
	 *            目标地点
	 */
	public void search(LatLng from,LatLng to){
		// Copies map LatLng values into the LatLonPoint type the search API takes, replacing the
		// stored endpoints; a null argument throws NullPointerException here.
		mFromPoint = new LatLonPoint(from.latitude, from.longitude);
		mToPoint = new LatLonPoint(to.latitude, to.longitude);
		search();
	}

	@Override
	public void onBusRouteSearched(BusRouteResult arg0, int arg1) {

	}

	/**
	 * 驾车查询回调
	 */
	@Override
	public void onDriveRouteSearched(DriveRouteResult driveRouteResult,
			int resultCode) {
		CLog.d("RouteTask", "resultCode: " + resultCode);
		// A non-zero code, a null result or a missing listener ends here after the log line, with
		// nothing delivered.
		if (resultCode == 0) {
			if (driveRouteResult != null && mRouteListener != null) {
				mRouteListener.getRoute(driveRouteResult);
			}
		}
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult arg0, int arg1) {
	}

	/**
	 * 路径查询监听
	 */
	public interface onRouteCalcListener {
		public void getRoute(DriveRouteResult result);
	}
}
