/*
 * Bundles a URL, a parameter map, an HTTP method and a cache flag; CHandler.request passes the
 * first three to HttpConn.
 */
package com.base.entity;

import java.util.Map;

/**
 * 网络请求参数类
 *
 */
public class CRequest implements Cloneable{
	
	private String m_sUrl;  // 请求地址
	private Map<String, String> m_params; // 请求参数
	private CReqMethod m_reqMOde; // 请求方式
	private boolean m_bUseCache; // 是否使用缓存
	
	public String getM_sUrl() {
		return m_sUrl;
	}
	public void setM_sUrl(String m_sUrl) {
		this.m_sUrl = m_sUrl;
	}
	public Map<String, String> getM_params() {
		return m_params;
	}
	public void setM_params(Map<String, String> m_params) {
		this.m_params = m_params;
	}
	public CReqMethod getM_reqMOde() {
		return m_reqMOde;
	}
	public void setM_reqMOde(CReqMethod m_reqMOde) {
		this.m_reqMOde = m_reqMOde;
	}
	public boolean isM_bUseCache() {
		return m_bUseCache;
	}
	public void setM_bUseCache(boolean m_bUseCache) {
		this.m_bUseCache = m_bUseCache;
	}
	
	/**
	 * Defaults to GET with no parameters and caching off.
	 */
	public CRequest(String sUrl)
	{
		init(sUrl, null, CReqMethod.GET, false);
	}
	
	/**
	 * Uses the given method with no parameters and caching off.
	 */
	public CRequest(String sUrl, CReqMethod reqMOde)
	{
		init(sUrl, null, reqMOde, false);
	}
	
	/**
	 * 
	 * @param sUrl 请求地址
	 * @param params 请求参数
	 * @param reqMOde 请求类型
	 * @param bUseCache 是否使用缓存
	 */
	public CRequest(String sUrl, Map<String, String> params,
			CReqMethod reqMOde, boolean bUseCache)
	{
		init(sUrl, params, reqMOde, bUseCache);
	}
	
	private void init(String sUrl, Map<String, String> params,
			CReqMethod reqMOde, boolean bUseCache)
	{
		m_sUrl = sUrl;
		// The map is stored as given, not copied; HttpConn.syncConnect removes a "what" key from
		// it, so the caller's map changes once a request runs.
		m_params = params;
		m_reqMOde = reqMOde;
		m_bUseCache = bUseCache;
	}
}
