/*
 * Connects a screen to HttpConn: request starts an asynchronous call with this handler as the
 * callback. onSuccessBack then forwards the parsed CMessage to the activity or fragment given to
 * the constructor, which acts as the ICHandlerCallback. Subclasses supply onParseMessage and
 * onException. Helpers show a toast on the handler's thread, finish the activity and start other
 * activities.
 */
package com.base.handler;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.base.activity.CActivity;
import com.base.activity.CFragment;
import com.base.entity.CMessage;
import com.base.entity.CRequest;
import com.base.net.HttpConn;
import com.base.net.IRequestCallback;
import com.base.util.CLog;

/**
 * 参照Handler类实现，通过ICHandlerCallback回调返回的消息
 *
 */
public abstract class CHandler extends Handler implements IRequestCallback{
	
	private static final String ms_sTAG = CHandler.class.getSimpleName();

	private ICHandlerCallback m_handlerCallback;
	private CActivity m_cActivity;
	private CFragment m_cFragment;
	
	public ICHandlerCallback getM_handlerCallback() {
		return m_handlerCallback;
	}
	
	public void setM_handlerCallback(ICHandlerCallback mHandlerCallback) {
		m_handlerCallback = mHandlerCallback;
	}
	
	/**
	 * The implicit Handler() super constructor binds to the calling thread's Looper, so build the
	 * handler on a thread that has one, such as the UI thread.
	 */
	public CHandler(CActivity activity)
	{
		m_cActivity = activity;
		try
		{
			m_handlerCallback = activity;
		} catch(Exception e)
		{
			m_handlerCallback = null;
			e.printStackTrace();
			CLog.e(ms_sTAG, "The Handler Callback function is null, please check.");
		}
	}
	
	public CHandler(CFragment fragment)
	{
		m_cFragment = fragment;
		try
		{
			m_handlerCallback = fragment;
		} catch(Exception e)
		{
			m_handlerCallback = null;
		}
	}

	/**
	 * Runs on the thread that called syncConnect, which for request is HttpConn's worker thread;
	 * the callback is invoked directly, not posted to this handler.
	 */
	@Override
	public void onSuccessBack(CMessage msg) {		
		ICHandlerCallback handlerListener = getM_handlerCallback();
		CLog.d("call onsuccessback");
		if(handlerListener != null)
		{
			CLog.d("call onHandlerMesage");
			handlerListener.onHandlerMessage(msg);
		}	
	}
	
	/**
	 * 请求后台服务器资源
	 * @param req 请求参数实体类
	 */
	public void request(CRequest req)
	{
		HttpConn http = new HttpConn();
		http.asyncConnect(req.getM_sUrl(), req.getM_params(), 
				req.getM_reqMOde(), CHandler.this);
	}
	
	/**
	 * 显示提示
	 * @param text 提示文本
	 */
	public void showToast(final String text)
	{
		// Posting moves the toast onto this handler's Looper thread, so showToast can be called
		// from the request thread.
		post(new Runnable() {
			@Override
			public void run() {
				if(m_cActivity != null)
					m_cActivity.showToast(text);
				else if(m_cFragment != null)
					m_cFragment.showToast(text);
			}
		});
	}
	
	/**
	 * 结束界面
	 */
	public void finishActivity()
	{
		if(m_cActivity != null)
			m_cActivity.finish();
	}
	
	/**
	 * 跳转页面
	 * @param cls 目标界面
	 */
	public void jumpActivity(Class<?> cls)
	{
		jumpActivity(cls, null, false);
	}
	
	/**
	 * @param cls 目标界面
	 * @param bFinish 当前界面是否结束
	 */
	public void jumpActivity(Class<?> cls, boolean bFinish)
	{
		jumpActivity(cls, null, bFinish);
	}
	
	/**
	 * 
	 * @param cls 目标界面
	 * @param bundle 传递的参数
	 * @param bFinish 当前界面是否结束
	 */
	public void jumpActivity(Class<?> cls, Bundle bundle, boolean bFinish)
	{
		CActivity cAc = null;
		if(m_cFragment != null)
			cAc = (CActivity)m_cFragment.getActivity();
		else if(m_cActivity != null)
			cAc = m_cActivity;
				
		Intent inntIntent = new Intent(cAc, cls);
		if(bundle != null)
			inntIntent.putExtras(bundle);
		cAc.startActivity(inntIntent);
		// finishActivity acts only on an activity given to the constructor, so for a handler built
		// from a fragment bFinish has no effect.
		if(bFinish)
			finishActivity();
	}
}
