/*
 * Downloads an XML version file over HTTP and pulls update details out of it with a pull parser.
 * getUpDateInfo builds its address from GetServerUrl, fills a single record from the version, url,
 * description and updateflag tags, and rethrows any failure. getUpdateInfos reads a fixed address
 * and builds one record per updateinfo element. As a side effect it stores the host and port tags
 * in the shared SPerferenceModel instance. On failure it returns whatever records it completed
 * before the error.
 */
package com.ixtebex.net;

import android.content.Context;
import android.util.Xml;

import com.base.util.CLog;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UpdateInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 返回更新信息的service
 * 
 */
public class UpdateInfoService {

	/**
	 * Receive the Context
	 * 
	 * @param context
	 */
	public UpdateInfoService(Context context) {
	}

	/**
	 * 从服务器获得更新XML文件
	 * 
	 * @return
	 * @throws Exception
	 */
	public UpdateInfo getUpDateInfo() throws Exception {
		// 由Android平台提供的java xml pull解析器
		// 设置和返回一个新的XML解析器
		XmlPullParser parser = Xml.newPullParser();
		// 将我们在GetServerUrl中定义的第一个路径赋值给path（获得的是地址）
		String path = GetServerUrl.getUrl() + "version_lsj.xml";
		CLog.d("VERSION.xml", path + "");
		// 获得解析到的数据存放的地方
		UpdateInfo updateInfo = new UpdateInfo();
		try {
			// 赋值取到的url地址
			URL url = new URL(path);
			// 获得url的类型HttoURLConnection
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			// 此类返回一个数据流，被阅读者将阅读的字节从目标资源
			InputStream is = urlConnection.getInputStream();
			// 设置输入的数据类型，字符编码为utf-8
			parser.setInput(is, "utf-8");
			// 获得xml中的类型
			int type = parser.getEventType();
			// 一直循环，直到文档结束
			while (type != XmlPullParser.END_DOCUMENT) {
				// 比较
				switch (type) {
				// Only start tags are acted on, and names are matched anywhere in the document, so
				// a repeated tag overwrites the earlier value; nextText() reads the element's text
				// and moves to its end tag.
				case XmlPullParser.START_TAG:
					if ("version".equals(parser.getName())) {
						updateInfo.setVersion(parser.nextText().toString()
								.trim());
					} else if ("url".equals(parser.getName())) {
						updateInfo
								.setUrl(parser.nextText().toString().trim());
					} else if ("description".equals(parser.getName())) {
						updateInfo.setDescription(parser.nextText().toString()
								.trim());
					} else if ("updateflag".equals(parser.getName())) {
						updateInfo.setUpdateflag(parser.nextText().toString()
								.trim());
					}
					break;
				}
				type = parser.next();
			}
			is.close();
			CLog.d("updateInfo",
					"updateinfo-version:"
							+ updateInfo.getVersion().toString() + ","
							+ updateInfo.getDescription() + ","
							+ updateInfo.getUrl() + ","
							+ updateInfo.getUpdateflag());

			return updateInfo;
		} catch (Exception e) {
			e.printStackTrace();
			// The failure is logged and then rethrown, so the caller decides how to react.
			throw e;
		}
	}

	/**
	 * 返回xml文件中更新信息
	 * 
	 * @return
	 */
	public List<UpdateInfo> getUpdateInfos() {
		// 由Android平台提供的java xml pull解析器
		// 设置和返回一个新的XML解析器
		XmlPullParser parser = Xml.newPullParser();
		// 更新文件的地址
		String path = "http://updates.example/lsj/version/version_lsj.xml";
		CLog.d("VERSION.xml", path + "");
		// 获得解析到的数据存放的地方
		List<UpdateInfo> updateHistory = new ArrayList<UpdateInfo>();
		// Stays null until an updateinfo start tag appears; the field tags must sit inside such an
		// element, because that element creates the object they fill.
		UpdateInfo updateInfo = null;
		try {
			// 赋值取到的url地址
			URL url = new URL(path);
			// 获得url的类型HttoURLConnection
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			// 此类返回一个数据流，被阅读者将阅读的字节从目标资源
			InputStream is = urlConnection.getInputStream();
			// 设置输入的数据类型，字符编码为utf-8
			parser.setInput(is, "utf-8");
			// 获得xml中的类型
			int type = parser.getEventType();
			// 一直循环，直到文档结束
			while (type != XmlPullParser.END_DOCUMENT) {
				// The name is read before the event type is checked; for text and document events
				// it is null, which matches no tag.
				String paraName = parser.getName();
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("updateinfo".equals(paraName)) {
						updateInfo = new UpdateInfo();
					} else if ("version".equals(paraName)) {
						updateInfo.setVersion(parser.nextText().toString()
								.trim());
					} else if ("url".equals(paraName)) {
						updateInfo
								.setUrl(parser.nextText().toString().trim());
					} else if ("description".equals(paraName)) {
						updateInfo.setDescription(parser.nextText().toString()
								.trim());
					} else if ("updateflag".equals(paraName)) {
						updateInfo.setUpdateflag(parser.nextText().toString()
								.trim());
					} else if ("host".equals(paraName)) {
						// Host and port go into the shared preference model rather than into the
						// record, so the last such tag in the file wins.
						SPerferenceModel.getInstance().setServerIPAdd(
								parser.nextText().toString().trim());
					} else if ("port".equals(paraName)) {
						// A non-numeric port makes Integer.valueOf throw NumberFormatException,
						// which the catch below absorbs, ending parsing early.
						SPerferenceModel.getInstance().setServerIPPort(
								Integer.valueOf(parser.nextText().toString()
										.trim()));
					}
					break;
				case XmlPullParser.END_TAG:
					if ("updateinfo".equals(paraName)) {
						// Adds the object built since the matching start tag; for example, two
						// updateinfo blocks give a list of two records in file order.
						updateHistory.add(updateInfo);
					}
					break;
				}
				type = parser.next();
			}
			is.close();
			CLog.d("UpdateInfo", "host:"
					+ SPerferenceModel.getInstance().getServerIPAdd()
					+ ", port:"
					+ SPerferenceModel.getInstance().getServerIPPort());
		} catch (Exception e) {
			// Errors are only logged; the list then holds just the records closed before the
			// failure, possibly none.
			e.printStackTrace();
		}
		return updateHistory;
	}
}
