// Stand-in for the AMap search SDK (not available here): a failed search.
package com.amap.api.services.core;

public class AMapException extends Exception {
	public AMapException(String message) {
		super(message);
	}
}
