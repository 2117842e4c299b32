/*
 * Callbacks HttpConn.syncConnect uses: parse the response, then report success or failure.
 */
package com.base.net;

import com.base.entity.CMessage;

/**
 * 网络请求交互监听器
 *
 */
public interface IRequestCallback {
	
	public CMessage onParseMessage(String sJson, int what) throws Exception;
	
	public void onSuccessBack(CMessage msg);
	
	public void onException(HttpConn.RequestState state);
}
