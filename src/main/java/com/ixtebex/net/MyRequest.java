/*
 * Wraps a URL, an optional parameter map and a request method in one request object, then sends it
 * asynchronously over HTTP.
 */
package com.ixtebex.net;

import com.base.entity.CReqMethod;
import com.base.entity.CRequest;
import com.base.net.HttpConn;
import com.base.net.IRequestCallback;

import java.util.Map;

public class MyRequest extends CRequest {

	public MyRequest(String m_sUrl, CReqMethod m_reqMOde) {
		super(m_sUrl, m_reqMOde);
	}

	public MyRequest(String m_sUrl, Map<String, String> m_params, CReqMethod m_reqMOde) {
		super(m_sUrl, m_params, m_reqMOde, false);
	}

	/**
	 * Each call makes its own HttpConn and hands it the request's URL, parameters and method; the
	 * outcome reaches the caller only through the listener.
	 */
	public static void sendReq(MyRequest req, IRequestCallback listener) {
		HttpConn http = new HttpConn();
		http.asyncConnect(req.getM_sUrl(), req.getM_params(), req.getM_reqMOde(), listener);
	}
}
