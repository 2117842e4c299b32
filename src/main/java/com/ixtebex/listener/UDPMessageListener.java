/*
 * Holds the integer codes that tag messages for registering and unregistering a client, setting
 * handlers, values, positions and UDP messages, starting or stopping the UDP heartbeat and sending
 * chat, plus a one-method string callback.
 */
package com.ixtebex.listener;

public class UDPMessageListener {
	// 设置等待线程句柄
	public static final int MSG_SET_HANDLER = 4;
	// 设置当前位置
	public static final int MSG_SET_POSITION = 6;
	// 注册client
	public static final int REGISTER_CLIENT = 1;
	// 注销client
	public static final int UNREGISTER_CLIENT = 2;
	// 设置等待值
	public static final int MSG_SET_VALUE = 3;
	// UDP消息
	public static final int MSG_SET_UDPMSG = 5;
	// UDP心跳
	public static final int START_UDP_HEART = 7;
	public static final int STOP_UDP_HEART = 8;
	// 发送聊天消息
	public static final int SEND_CHAT_MSG = 10;

	public interface IMessageListen {
		public void onMessageListen(final String othermsg);
	}
}
