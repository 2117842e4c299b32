/*
 * Receives the parsed CMessage that CHandler.onSuccessBack forwards after a request.
 */
package com.base.handler;

import com.base.entity.CMessage;

/**
 * handler回调类
 *
 */
public interface ICHandlerCallback {
	public void onHandlerMessage(CMessage msg);
}
