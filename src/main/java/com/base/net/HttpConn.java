/*
 * Performs HTTP GET or POST requests with Apache HttpClient and hands the raw response text to an
 * IRequestCallback for parsing. asyncConnect runs syncConnect on a new thread. syncConnect builds
 * the request through getRequest, reads the body and asks onParseMessage to turn it into a
 * CMessage. It then calls onSuccessBack, or calls onException with a RequestState on failure.
 */
package com.base.net;

import com.base.entity.CMessage;
import com.base.entity.CReqMethod;
import com.base.util.CLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 网络连接类
 *
 */
public class HttpConn {
		
	/**
	 * 异步的方式连接服务器获取数据
	 * @param url
	 * @param params
	 * @param method
	 * @param listener
	 */
	public void asyncConnect(final String url, final Map<String,String> params
			, final CReqMethod method, final IRequestCallback listener)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				syncConnect(url, params, method, listener);
			}
		}).start();
	}
	
	/**
	 * 同步的方式连接服务器获取数据
	 * @param url
	 * @param params
	 * @param method
	 * @param listener
	 */
	public void syncConnect(String url, Map<String,String> params
			, CReqMethod method, IRequestCallback listener)
	{
		boolean bSend = false;
		CMessage retMessage = null;
		HttpClient httpClient = null;
		try{
			CLog.d("url:" + url);
			CLog.d("request:" +params.toString());
			// A "what" entry is taken out of the parameters so it is not sent, and is passed to
			// onParseMessage instead; without one it is -1. A non-numeric value throws
			// NumberFormatException, reported as PARSE_EXC.
			int what = -1;
			if(params.containsKey("what"))
			{
				what = Integer.valueOf(params.get("what"));
				params.remove("what");
			}
			// 执行连接，获取返回数据
			httpClient = new DefaultHttpClient();
	        HttpUriRequest request = getRequest(url, params, method);
	        
	        // 设置连接超时和读取超时
			try {
				// Timeouts are in milliseconds, 3000 to connect and 10000 between reads; if
				// setting them fails, the error is printed and the request still proceeds.
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 10000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	        HttpResponse httpResponse = httpClient.execute(request);
			
			String json = null;
			// 返回码是 200，则表示正常返回
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				StringBuilder sb = new StringBuilder();
				int length = 0;
				char[] buf = new char[1024];
				// The body is read in 1024-char chunks, decoded with the platform default charset.
				BufferedReader in = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity().getContent()));
				while((length = in.read(buf)) != -1)
				{
					sb.append(buf, 0, length);
				}
				in.close();
				json = sb.toString();
			}
			CLog.d("response code:" + httpResponse.getStatusLine().getStatusCode() + " json:" + json);
			retMessage = listener.onParseMessage(json, what); // 解析方式各不相同，交由回调实现
			// A null result skips the success callback: the finally block still shuts the client
			// down, but bSend is false.
			if(retMessage == null) return;
			
			bSend = true;
		}catch(ClientProtocolException e){
			e.printStackTrace();
			listener.onException(RequestState.NETWORK_EXC);
		}catch (IOException e) {
			listener.onException(RequestState.NETWORK_EXC);
			e.printStackTrace();
		} catch (Exception e) {
			listener.onException(RequestState.PARSE_EXC);
			e.printStackTrace();
		} finally{ // 返回消息，当前的返回消息没有额外处理
			if(httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
			// bSend becomes true only as the try block's last step, so onSuccessBack and
			// onException are never both called for one request.
			if(bSend)
			{
				CLog.d("call the requestcall back listener");
				listener.onSuccessBack(retMessage);
			}
		}	
	}
	
	/**
	 * 各种状态
	 *
	 */
	public enum RequestState {
		SUCCESS,
		NETWORK_EXC,
		PARSE_EXC,
		OTHER,
		STOP
	}
	
	/**
	 * 根据网络请求类型构建请求对象
	 * @param sUrl
	 * @param params
	 * @param reqMode
	 * @return 返回构造的请求对象
	 */
	private HttpUriRequest getRequest(String sUrl, Map<String,String> params,
			CReqMethod reqMode)
	{
		HttpUriRequest retRequest = null;
		// POST sends every entry as a UTF-8 form body; GET appends them to the URL instead.
		if(reqMode.equals(CReqMethod.POST))
		{
			List<NameValuePair> nParams = new ArrayList<NameValuePair>();
			if(params != null)
			{
				Set<String> keys = params.keySet();
				for(String key : keys)
				{
					nParams.add(new BasicNameValuePair(key, params.get(key)));
				}
			}
			
			try {
				UrlEncodedFormEntity entity = 
						new UrlEncodedFormEntity(nParams, "UTF-8");
				HttpPost post = new HttpPost(sUrl);
				retRequest = post;
				post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				post.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			
		} else {
			if(sUrl.indexOf("?") < 0)
				sUrl += "?";
			if(params != null)
			{
				Set<String> keys = params.keySet();
				for(String key : keys)
				{
					sUrl += "&"+key+"="+URLEncoder.encode(params.get(key));
				}
			}
			retRequest = new HttpGet(sUrl);
		}
		return retRequest;
	}
}
