/*
 * Keeps the app's persisted settings and user data as one process-wide instance that wraps
 * CSharePreference with a typed getter and setter per fixed key. getInstance(Context) must run
 * once before the no-arg getInstance, which returns null until then. Both accessors lock the class
 * object.
 */
package com.ixtebex.module;

import android.content.Context;

import com.base.util.CSharePreference;

public class SPerferenceModel {

	// 是否已初始化APP本地数据库
	private static final String INIT_DATABASE_KEY = "init_database";

	/**
	 * APP是否是新安装
	 */
	private static final String FRESH_BUILD_KEY = "fresh_build";

	private static SPerferenceModel s_perModel;
	private CSharePreference m_sp;
	/**
	 * These strings are the stored key names, so renaming one makes previously saved values
	 * unreadable.
	 */
	private static final String UDP_SERVER_PORT_KEY = "udp_server_port";
	private static final String USER_INFO_KEY = "user_information";
	private static final String USER_PHONE_NUMBER_KEY = "user_phone_number";
	private static final String SERVER_PORT_KEY = "server_ip_port";
	private static final String SERVER_IP_KEY = "server_ip_address";
	private static final String SYSTEM_VOICE_SETTING = "system_voice_setting";

	private SPerferenceModel(Context context) {
		m_sp = CSharePreference.getInstance(context);
	}

	/**
	 * Only the first call's Context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	synchronized public static SPerferenceModel getInstance(Context context) {
		if (s_perModel == null) {
			s_perModel = new SPerferenceModel(context);
		}
		return s_perModel;
	}

	synchronized public static SPerferenceModel getInstance() {
		// Returns null if getInstance(Context) has never been called.
		return s_perModel;
	}

	/**
	 * 初始化APP本地数据库
	 * 
	 * @param isInited
	 *            是否已初始化数据库
	 **/
	public void setInitedDataBase(boolean isInited) {
		m_sp.setBoolean(INIT_DATABASE_KEY, isInited);
	}

	/**
	 * 获取是否初始化APP本地数据库
	 **/
	public boolean isInitedDatabase() {
		return m_sp.getBoolean(INIT_DATABASE_KEY);
	}

	/**
	 * 设置否是新安装的APP
	 * **/
	public void setFreshBuild(boolean freshFlag) {
		m_sp.setBoolean(FRESH_BUILD_KEY, freshFlag);
	}

	/**
	 * 获取是否是新安装的APP
	 * 
	 * <br>
	 * 默认为true
	 * **/
	public boolean isFreshBuild() {
		// Defaults to true, so an install with nothing stored yet reads as fresh until
		// setFreshBuild(false) is called.
		return m_sp.getBoolean(FRESH_BUILD_KEY, true);
	}

	/**
	 * 获取UDP服务器端口号
	 *
	 **/
	public int getUDPServerPort() {
		return m_sp.getInt(UDP_SERVER_PORT_KEY);
	}

	/**
	 * 保存用户手机号码
	 * 
	 **/
	public void setUserPhone(String phoneNum) {
		m_sp.setString(USER_PHONE_NUMBER_KEY, phoneNum);
	}

	/**
	 * 获取用户手机号码
	 * 
	 * */
	public String getUserPhone() {
		return m_sp.getString(USER_PHONE_NUMBER_KEY);
	}

	/**
	 * 保存用户信息
	 **/
	public void setUserInfo(String userInfo) {
		m_sp.setString(USER_INFO_KEY, userInfo);
	}
	
	/**
	 * 获取用户信息
	 * 
	 * */
	public String getUserInfo(){
		return m_sp.getString(USER_INFO_KEY);
	}

	/**
	 * 设置服务器ip地址
	 * 
	 * @param sip
	 *            服务器ip地址
	 * 
	 **/
	public void setServerIPAdd(String sip) {
		m_sp.setString(SERVER_IP_KEY, sip);
	}
	
	/**
	 * 获取服务器ip地址
	 */
	public String getServerIPAdd() {
		return m_sp.getString(SERVER_IP_KEY);
	}
	
	/**
	 * 设置服务器端口号
	 * */
	public void setServerIPPort(int port) {
		m_sp.setInt(SERVER_PORT_KEY, port);
	}
	
	/**
	 * 获取服务器端口号
	 */
	public int getServerIPPort() {
		return m_sp.getInt(SERVER_PORT_KEY);
	}

	/**
	 * 设置声音
	 **/
	public void setVoiceSetting(boolean voiceFlag) {
		m_sp.setBoolean(SYSTEM_VOICE_SETTING, voiceFlag);
	}

	/**
	 * 获取声音设置
	 */
	public boolean getVoiceSetting() {
		return m_sp.getBoolean(SYSTEM_VOICE_SETTING);
	}

}
