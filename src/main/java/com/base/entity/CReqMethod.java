/*
 * Names the HTTP methods HttpConn builds requests for; getMothed returns the verb text.
 */
package com.base.entity;

/**
 * 网络请求方式类型
 *
 */
public enum CReqMethod {

	POST("POST"),
	GET("GET")
	;
	
	private String m_sMethod;
	
	CReqMethod(String sMethod) {
		m_sMethod = sMethod;
	}
	
	public String getMothed() {
		return m_sMethod;
	}
}
