/*
 * Holds the base server address where update files live, and returns it unchanged to callers.
 */
package com.ixtebex.net;

/**
 * 设置更新文件所在的服务器
 * 
 */
public class GetServerUrl {
	static String url = "http://203.0.113.10/lsj/version/";

	public static String getUrl() {

		return url;
	}

}
