/*
 * Runs a background service that exchanges JSON messages with a UDP server whose address and port
 * come from preferences. Bound clients drive it through a Messenger: they register to receive
 * replies, feed in map positions, start or stop a location report for an order, and send text. Two
 * worker threads read the shared fields. One sends a message heartbeat every 10 s until the
 * service is destroyed; the other, started per order, sends the agent position every 3 s while
 * runFlag holds. Server replies go through MSGListener, which stores messages and order statuses
 * in the database and forwards them to the registered client.
 */
package com.ixtebex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;
import com.base.util.CLog;
import com.ixtebex.common.Common;
import com.ixtebex.media.PlanyMsgSound;
import com.ixtebex.module.MessageModule;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.net.UDPThread;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UDPListenService extends Service {

	private static final String TAG = UDPListenService.class.getSimpleName();
	/**
	 * Both static values are overwritten in onCreate from preferences, and a port of 0 later makes
	 * sendUDPMsgData read them again.
	 */
	private static String UDP_SERVER_IP = "10.146.1.46";
	private static int UDP_SERVER_PORT = 8088;
	SPerferenceModel sp;
	
	private double m_lat = 0; //agent current latitude 
	private double m_lon = 0; //agent current longtitude
	private String phoneNum; //agent phone num
	private String orderid; //get fragment orderid
	/**
	 * Code stamped on each location report; message 7 sets it from arg2, and an OrderReceived
	 * reply with ORDER_CREATED status switches it to HeartBeat2Client.
	 */
	private int udpMsgCode;
	private UDPThread mudpServer; //udp server
	/**
	 * Volatile because the handler writes it and the tail thread reads it in its loop condition.
	 */
	private volatile boolean runFlag = false;
	private Thread tailThread; //the location tail thread
	private Thread msgHeartBeat; //the message heartbeat thread
	/**
	 * Null until a client sends code 4; while null, server replies are dropped and the tail loop
	 * sends nothing.
	 */
	private Messenger clientMsg = null;
	private MyDataBase mydb;
	PlanyMsgSound msgSound;
	
	@Override
	public void onCreate(){
		super.onCreate();
		sp = SPerferenceModel.getInstance(getApplicationContext());
		msgSound = PlanyMsgSound.getInstance(getApplicationContext());
		phoneNum = sp.getUserPhone(); //read phonenum from preference
		mydb = MyDataBase.getDBInstance();
		
		UDP_SERVER_IP = sp.getServerIPAdd();
		UDP_SERVER_PORT = sp.getServerIPPort();
		startUDPServer();
		
		// The message heartbeat never checks runFlag. It keeps polling every 10 s, independent of
		// the location tail, until onDestroy interrupts it.
		msgHeartBeat = new Thread(messageHeartBeatThread);
		msgHeartBeat.start();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Interrupting ends the heartbeat's sleep, and its InterruptedException handler leaves the
		// loop.
		msgHeartBeat.interrupt();
		stopUDPServer();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return myMsg.getBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		// The tail loop stops at its next check, and replies are no longer forwarded.
		runFlag = false;
		clientMsg = null;
		return super.onUnbind(intent);
	}
	
	/**
	 * Created on the service's constructing thread, so every case runs on that looper one at a
	 * time.
	 */
	private Handler sHandler = new Handler(){

		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 3:
				// send the string together with the local udp port
				CLog.d(TAG, (String) msg.obj);
				JSONArray jarray = new JSONArray();
				jarray.put((String) msg.obj);
				// The payload is a two-element array of the text and the local port, e.g.
				// ["hi",40000].
				jarray.put(mudpServer.getM_port());
				mudpServer.asynSendData(jarray.toString(), UDP_SERVER_IP, UDP_SERVER_PORT);
				break;
			case 7:
				// Set before the thread starts so that its while condition passes on the first
				// check.
				runFlag = true;
				orderid = (String) msg.obj;
				udpMsgCode = msg.arg2;
				CLog.d(TAG, "orderid = " + orderid);
				// one tail thread at a time: the one a former 7 started ends
				if (tailThread != null) {
					tailThread.interrupt();
				}
				tailThread = new Thread(heartBeatThread);
				tailThread.start();
				break; //start the tail data thread
			case 8:
				// The tail thread is not interrupted, so it ends only after finishing its current
				// 3 s sleep.
				runFlag = false; //stop the tail data
				break;
			case 4:
				// register the client messenger and reply with the local udp port
				try {
					Message message = Message.obtain(null, 4);
					message.arg1 = mudpServer.getM_port();
					clientMsg = msg.replyTo;
					clientMsg.send(message);
					}catch (RemoteException e) {
						e.printStackTrace();
					}
				break;
			case 6:
				// obj must be a LatLng, or the cast throws; a zero latitude or longitude counts as
				// no fix in the tail loop.
				LatLng pos = (LatLng)msg.obj;
				m_lat = pos.latitude;
				m_lon = pos.longitude;
				CLog.d(TAG, "get positon from AMap：" + pos.toString());
				break;
			case 10:
				sendUDPMsgData((String) msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	
	private Messenger myMsg = new Messenger(sHandler);
	
	private Runnable heartBeatThread = new Runnable(){

		@Override
		public void run() {
			// Each pass sleeps first, then skips the send unless a client is registered and both
			// coordinates are nonzero. Other exceptions are printed and the loop continues.
			while(runFlag){
				try {
					Thread.sleep(3000);
					if(clientMsg == null){
						CLog.d(TAG, "no gps info");
						continue;
					}
					if(m_lat == 0 || m_lon == 0){
						CLog.d(TAG, "no gps info");
						continue;
					}
					sendGPSData();
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	private Runnable messageHeartBeatThread = new Runnable(){

		@Override
		public void run() {
			while(true){
				try{
					Thread.sleep(10000);
					// With this code, genUdpMsg sends the heartbeat itself, so its return value is
					// ignored here.
					genUdpMsg(Common.HeartBeatMsg);
				}catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	
	
	private void startUDPServer(){
		CLog.d(TAG, "start the udp server");
		mudpServer = new UDPThread();
		mudpServer.setM_msgListener(new MSGListener());
		// The UDPThread receives on its own thread and hands each datagram to the listener.
		new Thread(mudpServer).start();
	}
	
	private void stopUDPServer(){
		if (mudpServer.isRunFlag()) {
			mudpServer.setRunFlag(false);
		}
		// Also clears the tail flag so that a running location loop ends.
		runFlag = false;
	}

	private void sendGPSData() {
		if (runFlag) {
			// sendUDPMsgData rereads the server address if it was not known when the service started
			sendUDPMsgData(genUdpMsg(udpMsgCode));
		}
	}
	
	private void sendUDPMsgData(String msg){
		if (UDP_SERVER_PORT == 0) {
			UDP_SERVER_IP = sp.getServerIPAdd();
			UDP_SERVER_PORT = sp.getServerIPPort();
		}
		// Uses the four-argument send, unlike the three-argument call in case 3 of the handler.
		mudpServer.asynSendData(msg ,UDP_SERVER_IP, UDP_SERVER_PORT, true);
	}

	/**
	 * Returns the JSON text. Location codes are only built here, while HeartBeatMsg is also sent
	 * and gives null when no phone number is known. Other codes yield "{}", and a JSONException
	 * returns the fields filled so far.
	 */
	private String genUdpMsg(int cmdType){
		JSONObject json = new JSONObject();
		
        try {
        	switch(cmdType){
        	case Common.HeartBeat2Server:
        	case Common.HeartBeat2Client:
        		// location message
        		json.put("code", cmdType);
    			if(phoneNum == null){
    				phoneNum = sp.getUserPhone();
    			}
    			json.put("id", phoneNum);
    			json.put("lat", m_lat);
    			json.put("lon", m_lon);
    			json.put("orderid", orderid);
    			break;
        	case Common.HeartBeatMsg:
        		// message heartbeat, sent directly
        		if(phoneNum == null){
    				phoneNum = sp.getUserPhone();
    			}
        		if (phoneNum == null) {
        			return null;
        		}
    			json.put("code", cmdType);
    			json.put("id", phoneNum);
    			// ts carries the newest stored message timestamp; orderList is added only when it
    			// is nonempty.
    			json.put("ts", mydb.getLatestMsgTS());
    			JSONObject orderList = mydb.getOrderidList();
    			if (orderList.length() > 0) {
    				json.put("orderList", orderList);
       			}
    			sendUDPMsgData(json.toString());
        		break;
    		default:
    			break;
        	}

		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		return json.toString();
		
	}
	
	
	class MSGListener implements UDPThread.MessageListener{

		@Override
		public void reveivedMessage(String msg, int port) {
			CLog.d(TAG, msg);
			// A plain "true" reply is not forwarded.
			if (msg.equals("true")) {
				return;
			}
			int udpmsg_code = 0;
			// The client receives what 5, arg1 set to the reply code, arg2 depending on the case,
			// and obj holding the parsed JSONObject.
			Message message = Message.obtain(null, 5);
			try {
				JSONObject jobObject = new JSONObject(msg);
				udpmsg_code = jobObject.getInt("code"); //parse the message
				message.arg1 = udpmsg_code;
				switch (udpmsg_code) {
					case Common.SendUDPChatMsg:
						message.arg2 = jobObject.getInt("status");
						break;
					case Common.HeartBeatMsg:
						// Each of msgList, msg and sysmsg stores one message, sets arg2 to 1 and
						// plays a sound. orderList maps order ids to statuses, e.g. {"A1":2} sets
						// order A1 to 2. The broadcast is sent after every heartbeat reply that
						// parses.
						try {
							if (jobObject.has("msgList")) {
								JSONObject jmsg = jobObject.getJSONObject("msgList");
								MessageModule mm = MessageModule.fromJson(jmsg);
								mydb.insertMMData(mm);
								message.arg2 = 1;
								msgSound.playSound(1);
							}
							if (jobObject.has("orderList")) {
								JSONObject order = jobObject.getJSONObject("orderList");
								Iterator<String> iterator = order.keys();
								while (iterator.hasNext()) {
									String oid = iterator.next();
									int status = order.getInt(oid);
									mydb.setOrderStatus(oid, status);
								}
							}
							if (jobObject.has("msg")) {
								String msgStr = jobObject.getString("msg");
								// "msg" holds JSON inside a string, so it is parsed a second time.
								MessageModule mm = MessageModule.fromJson(new JSONObject(msgStr), 3);
								mydb.insertMMData(mm);
								message.arg2 = 1;
								msgSound.playSound(1);
							}
							if (jobObject.has("sysmsg")) {
								MessageModule mm = MessageModule.fromJson(jobObject.getJSONObject("sysmsg"), 1);
								mydb.insertMMData(mm);
								message.arg2 = 1;
								msgSound.playSound(1);
							}
							sendBroadcastMessage("com.ixtebex.broadcast.orderstatusupdate");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case Common.AgentPosition:
						CLog.d("AgentPosition", "get udp message " + message.arg1);
						break;
					case Common.OrderReceived:
						// The changed udpMsgCode takes effect on the next location report.
						message.arg2 = jobObject.getInt("count");
						if (jobObject.getInt("status") == OrderModule.ORDER_CREATED) {
							udpMsgCode = Common.HeartBeat2Client;
						}
					default:
						break;
				}
				message.obj = jobObject;
						
			} catch (JSONException e1) {
				// When the reply is not valid JSON or lacks an expected key, nothing reaches the
				// client.
				e1.printStackTrace();
				return;
				
			}

			try {
				if(clientMsg != null){
					clientMsg.send(message);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}				
		}
		
	}
	
	private void sendFeedbackAckMsg(int actionid, String orderid, int port){
		JSONObject jobject = new JSONObject();
		try {
			jobject.put("code", actionid);
			jobject.put("orderid", orderid);
			jobject.put("id", phoneNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mudpServer.asynSendData(jobject.toString(), UDP_SERVER_IP, port);
	}
	
	private void sendBroadcastMessage(String broadcastAction){
		// The intent carries only the action, with no extras.
		Intent orderStatusUpdate = new Intent();
		orderStatusUpdate.setAction(broadcastAction);
        sendBroadcast(orderStatusUpdate); 
	}

}
