/*
 * Listens for UDP text messages on a background thread and also sends UDP messages. run() first
 * binds to the first free port from a fixed list, falling back to a system-chosen port. It then
 * loops on receive, decoding each packet as gb2312 and passing the text and sender port to the
 * registered listener. setRunFlag(false) stops the loop by closing the shared socket, which
 * unblocks the waiting receive. sendData opens a separate socket per attempt and can wait for a
 * reply, resending up to three times.
 */
package com.ixtebex.net;

import com.base.util.CLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * receive udp data thread
 * 
 */
public class UDPThread implements Runnable {

	private static final String UDP_SERVER_IP = "10.146.1.46";
	private static final int UDP_SERVER_PORT = 8088;
	private static final String TAG = UDPThread.class.getSimpleName();
	/**
	 * Tried in this order by run(); once all five are taken, port 0 asks the system for any free
	 * port.
	 */
	private static final int[] PORT_LIST = { 9876, 9776, 9676, 9576, 9976 };
    private int m_port;
	private volatile boolean runFlag = true;
	// 接收数据所用的编码
	private String charCodes = "gb2312";
	// 接收消息的监听接口
	private MessageListener m_msgListener;
	// 定义 DatagramPacket 数据包
	private DatagramPacket m_packetData = null;
	/**
	 * Volatile so that setRunFlag, called from another thread, sees the socket that run() created.
	 */
	private volatile DatagramSocket m_socketData = null;

	public boolean isRunFlag() {
		return runFlag;
	}

	public void setRunFlag(boolean runFlag) {
		this.runFlag = runFlag;
		// 关闭监听端口，使阻塞在receive的线程结束
		if (!runFlag && m_socketData != null) {
			m_socketData.close();
		}
	}

	public void setM_msgListener(MessageListener m_msgListener) {
		this.m_msgListener = m_msgListener;
	}

	public int getM_port() {
		return m_port;
	}
	
	@Override
	public void run() {
		int i=0;
		while(true){
            // An index past the list yields 0; for example, after all five ports fail, i is 5 and
            // the port becomes 0.
            m_port = i < PORT_LIST.length ? PORT_LIST[i] : 0;
			try {
				// 绑定监听端口，被占用则换下一个，都被占用则由系统分配
				m_socketData = new DatagramSocket(m_port);
				// Reads back the port actually bound, which replaces 0 with the system-chosen
				// number; getM_port reports this value.
				m_port = m_socketData.getLocalPort();
				CLog.d("use the port:"+m_port);
				break;
			} catch (SocketException e) {
				CLog.d(m_port+" is used, changed to another port.");
				i++;
			}
		}

		try {
            while(runFlag){
			    CLog.d("listen the udp port:" + m_port);
			    // 定义接受网络数据的字节数组
			    byte[] msg = new byte[1024];
			    // Longer packets are cut to 1024 bytes, and the unused zero bytes of the buffer
			    // are removed by trim() after decoding.
			    m_packetData = new DatagramPacket(msg, msg.length);
			    // 从接口接收内容
			    m_socketData.receive(m_packetData);
			    // 给变量赋值
			    String sStr = new String(m_packetData.getData(), charCodes).trim();
			    // 打印测试
			    CLog.d("UDP server received:", sStr);
			    if (m_msgListener != null) {
				    // 用接口返回值
					m_msgListener.reveivedMessage(sStr, m_packetData.getPort());
			    }
            }
		} catch (IOException e) {
			// A close from setRunFlag(false) makes the blocked receive throw a SocketException,
			// which ends up here and finishes the thread.
			e.printStackTrace();
		} finally {
			m_socketData.close();
		}

	}
	
	// UDP发送数据包
	public void sendData(String data, String ipAdd, int port, boolean waitResponse) {
		DatagramSocket s = null;
		int tryTimes = 0;
		try {
			CLog.d(TAG,"send udp data:"+data + " ip:"+ipAdd+" port:"+port);
			while (true) {
				// Each attempt uses a fresh socket on a system port, so any reply must come back
				// to that same socket.
				s = new DatagramSocket();
				byte[] sBuffer = data.getBytes();
				DatagramPacket p = new DatagramPacket(sBuffer, sBuffer.length, InetAddress.getByName(ipAdd), port);
				s.send(p);
				if (!waitResponse) {
					break;
				}
				//来确认该udp消息是否接收到服务器
				byte[] bt = new byte[1024];
				DatagramPacket dp = new DatagramPacket(bt, bt.length);
				// Waits at most 10 seconds; on a timeout the length is set to 0 to mark that no
				// reply came.
				s.setSoTimeout(10 * 1000);
				try {
					s.receive(dp);
				} catch (SocketTimeoutException e) {
					dp.setLength(0);
				}
				// Any non-empty reply counts as confirmation and is passed to the listener like a
				// received message.
				if (dp.getLength() != 0) {
					if (m_msgListener != null) {
						String sStr = new String(dp.getData(), charCodes).trim();
						m_msgListener.reveivedMessage(sStr, dp.getPort());
					}
					break;
				}
				s.close();
				tryTimes++;
				CLog.d(TAG,"未收到udp确认消息，重新发送");
				// Limits the sends to three: after the third unanswered wait, tryTimes reaches 3
				// and the loop stops.
				if (tryTimes >= 3) {
					break;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}

	}

	/**
	 * Runs sendData on a new thread without waiting for a reply, so the caller never blocks on
	 * network I/O.
	 */
	public void asynSendData(final String data, final String ipAdd, final int port) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendData(data, ipAdd, port, false);
			}
		}).start();
	}

	public void asynSendData(final String data, final String ipAdd, final int port, final boolean waitRes) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendData(data, ipAdd, port, waitRes);
			}
		}).start();
	}

	// 定义消息接口
	public interface MessageListener {
		/**
		 * Receives the decoded, trimmed text and the port of the sender.
		 */
		void reveivedMessage(String message, int port);
	}
}
