/*
 * Tracks one service order while it is in progress, on a map. The intent extras supply the order
 * id and accident type, and the "class" extra chooses the mode: a full-screen countdown dialog
 * that waits for an agent, or the state of an order that is already accepted. A UDP listen
 * service, bound in onResume, exchanges order and position messages through Messengers with
 * mHandler. HTTP requests go out through mHandler.request and their replies come back in
 * onHandlerMessage. The fields status, oModule, serverTell and dismissFlag carry the order state
 * between these callbacks and decide what the cancel button and the dialog's dismiss listener do.
 */
package com.ixtebex.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.base.activity.CActivity;
import com.base.application.CApplication;
import com.base.entity.CMessage;
import com.base.entity.CReqMethod;
import com.base.util.CLog;
import com.ixtebex.R;
import com.ixtebex.common.Common;
import com.ixtebex.handler.ActivityHandler;
import com.ixtebex.map.LocationTask;
import com.ixtebex.module.ClockTimer;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.PersonUnit;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.net.MyRequest;
import com.ixtebex.progressbar.CProgressDialog;
import com.ixtebex.service.UDPListenService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, location fixes and map events, so a single instance
 * owns every view, marker, dialog and messenger used below.
 */
public class RealTimeActivity extends CActivity implements
		View.OnClickListener, LocationTask.OnLocationListener,
		AMap.OnMapLoadedListener, AMap.OnCameraChangeListener{
	/* catch received messages and targeted at UI updates */
	@SuppressLint("HandlerLeak")
	private ActivityHandler mHandler = new ActivityHandler(this) {
		// Receives the countdown clock's TIME_ISFINISH message and the messages the UDP listen
		// service sends back through myMsg, which wraps this handler.
		@Override
		public void handleMessage(Message fmsg) {

			switch (fmsg.what) {
			case TIME_ISFINISH: {
				showFinishDialog();
				break;
			}
			// Code 4 is answered with a code 7 message that carries orderid as obj. Its arg2 holds
			// a heartbeat constant chosen by UDPCode.
			case 4:{
				Message msg = Message.obtain(null, 7);
				// UDPCode is true only when the intent's "class" extra is "Service", so the
				// countdown path sends HeartBeat2Server.
				if(!UDPCode){
					msg.arg2=Common.HeartBeat2Server;
				}
				else{
					msg.arg2=Common.HeartBeat2Client;
				}
				msg.obj=orderid;
				try {
					// sendMsg is the Messenger built from the service binder in
					// onServiceConnected.
					sendMsg.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			}
			case 5: {
				// In both branches fmsg.obj is a JSONObject. arg1 chooses between an order update
				// and an agent position.
				if (fmsg.arg1 == Common.OrderReceived) {
					JSONObject jobject = (JSONObject) fmsg.obj;
					try {
						// If "status" is missing, the field keeps its earlier value and the
						// comparison below uses that value.
						status = jobject.getInt("status");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if (status == OrderModule.ORDER_CREATED) {

						try {
							// cmp_id is the agent's phone number. The dial button and the agent
							// info request both use it.
							serverTell = jobject.getString("cmp_id");

							CLog.v("服务人员的手机号码：",jobject.getString("cmp_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Only the countdown path (UDPCode false) creates the clock, the rotating
						// images and the dialog in initDialog, so only that path stops them.
						if(!UDPCode){
							countdown_clock.cancel();
							/* clear the combined animation */
							img.clearAnimation();
							img1.clearAnimation();
							/* mark the order as accepted before dismissing the dialog */
							dismissFlag = 1;
							// dismissFlag is already 1 when this dismiss fires the listener, so
							// the listener does not send a cancel.
							dialog.dismiss();
						}
						/* request the info of the server person */
						sendOrderInfoRequest();
					}
					// 更新服务的员工数量
					else {
						// The shown agent count only goes up. For example, arg2 values 2, 1, 3
						// display 2 and then 3, and the 1 is ignored.
						if (iAgentCount < fmsg.arg2) {
							iAgentCount = fmsg.arg2;
							post(new Runnable() {
								@Override
								public void run() {
									tvAgentsCount.setText(String.format(" %s ",
											iAgentCount));
								}
							});

						}
					}
				}
				// 服务人员与呼叫人员直接的相对位置，如果是处于服务过程中，则还需要同时更新地图中的服务人员坐标
				else if (fmsg.arg1 == Common.AgentPosition) {
					JSONObject jobject = (JSONObject) fmsg.obj;
					try {
						// The agent position comes from the "lat" and "lon" fields. A missing
						// field skips both the route check and the marker update.
						m_carPosition = new LatLng(jobject.getDouble("lat"),
								jobject.getDouble("lon"));
						// The route check runs before the marker update and compares against the
						// user's own fix in m_llPosition, so it waits for that fix.
						if (m_llPosition != null) {
							redrawingRoute(m_carPosition);
						}
						// The first position creates the car marker, and later positions only move
						// it.
						updateCarMarker();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				break;
			}
			default:
				// Any other message code goes to the base ActivityHandler.
				super.handleMessage(fmsg);
			}
		}
	};

	/**
	 * Every step below needs the intent extras to be present: getExtras() is dereferenced with no
	 * check.
	 */
	@Override
	protected void onCCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_real_time);
		// 从待处理模块获取所需处理的订单市里
		Intent mIntent = getIntent();
		Bundle bundle = mIntent.getExtras();
		orderid = bundle.getString("orderid");
		accidentTypeString=bundle.getString("accidentType");
		sp = SPerferenceModel.getInstance();

		m_mapView = (MapView) findViewById(R.id.real_map);
		// The MapView gets the saved state before getMap() is called in initMap. Its lifecycle
		// calls are then forwarded from onResume, onPause, onSaveInstanceState and onDestroy.
		m_mapView.onCreate(savedInstanceState);

		btnBack = (Button) findViewById(R.id.btn_show);
		btnBack.setOnClickListener(this);

		/* call the specific methods both map and order init */
		init();
		// initMap runs after init, so the map listeners are registered only once the mode-specific
		// fields are set.
		initMap();
	}

	/* init the basic or map view function methods */
	private void init() {
		// info from activity_count_down
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.activity_count_down, null);
		// The count view belongs to the inflated countdown layout, not to the activity's content,
		// so it is visible only inside the dialog that initDialog shows.
		tvAgentsCount = (TextView) view.findViewById(R.id.tv_agent_number);
		// bottom part info from real time activity
		tvCompany = (TextView) findViewById(R.id.tv_real_company);
		tvServePerson = (TextView) findViewById(R.id.tv_serve_person);
		tvServeCode = (TextView) findViewById(R.id.tv_serve_code);
		ivOrderType = (ImageView) findViewById(R.id.Img_real_head);
		// fit the button
		btnPhone = (Button) findViewById(R.id.btn_phone);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnComplaint = (Button) findViewById(R.id.btn_complaint);
		// set up the click listener
		btnCancel.setOnClickListener(this);
		btnComplaint.setOnClickListener(this);
		btnPhone.setOnClickListener(this);

		// The "class" extra picks the mode. "Service" restores status, orderid and serverTell from
		// the extras. "AccidentHandleFragment" starts the countdown dialog. Any other value does
		// neither, which leaves dialog, countdown_clock, img and img1 null.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Match the transform token pair value
		if("Service".equals(bundle.getString("class"))){
			status = bundle.getInt("status");
			orderid = bundle.getString("orderid");
			serverTell=bundle.getString("serverTell");
			UDPCode=true;
		}
		else if("AccidentHandleFragment".equals(bundle.getString("class"))){
			initDialog(view);
		}
	}

	/**
	 * Builds and shows the full-screen countdown dialog, fills in the order details, and then
	 * starts the clock and the two rotating images. Every later use of dialog, countdown_clock,
	 * img and img1 relies on this having run.
	 */
	public void initDialog(View view) {
 	 // from activity_count_down page 
		tvAccidentType = (TextView) view.findViewById(R.id.txt_cd_servetype);
		tvUserCarNum = (TextView) view.findViewById(R.id.txt_cd_usercarnum);
		tvUserTell = (TextView) view.findViewById(R.id.txt_cd_usertell);
		tvDate = (TextView) view.findViewById(R.id.tv_date);
		tvTime = (TextView) view.findViewById(R.id.tv_time);
		tvOrderId = (TextView) view.findViewById(R.id.txt_cd_orderid);
		btnCountDownCancel=(Button)view.findViewById(R.id.btn_coutdown_cancel);
		btnCountDownCancel.setOnClickListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		dialog = builder.create();
		// set dismiss listener to do sth 
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			// Dismissal is how the waiting ends. dismissFlag 1 means an agent accepted the order.
			// Any other value reaches sendCancelMsg, so the countdown cancel button, the OK button
			// of the failure dialog and a back press while waiting all cancel the order.
			@Override
			public void onDismiss(DialogInterface dialog) {
				CLog.d("onDismiss", "实现对话框的返回事件的监听--");
				if(dismissFlag==1){
					CLog.e("dismissFlag==1表示已经有人成功接单");
				}
				else {
					/* otherwise cancel the order */
					sendCancelMsg(null);
				}
			}
		});
		
		// A view inflated with a null root normally has no parent. If it does have one,
		// removeAllViewsInLayout clears every child of that parent, not only this view, before the
		// view is attached to the dialog.
		ViewGroup p = (ViewGroup) view.getParent();  
	    if (p != null) {  
	        // remove all views from the old parent
	        p.removeAllViewsInLayout();  
	    }  
		dialog.setView(view);
		// The window attributes are changed after show(), and the MATCH_PARENT width and height
		// are applied then so the dialog fills the screen.
		dialog.show();
		Window win=dialog.getWindow();
		/* remove the padding around the dialog content */
		win.getDecorView().setPadding(0, 0, 0, 0); 
		WindowManager.LayoutParams lp = win.getAttributes(); 
		lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT; 
		win.setAttributes(lp);

		
		// showOrderInfo writes into the text views found at the top of this method, so it must run
		// after those lookups.
		showOrderInfo();
		// init the count down clock
		initCountDown(view);
		// show two rotated image
		showImgRotate(view);
	}

	
	/* init the basic or map view function methods */
	public void initMap() {
		// The location result reaches onLocationGet through the listener set at the end of this
		// method. The first single locate starts only in onMapLoaded.
		imgLocation = (ImageView) findViewById(R.id.btn_real_location);
		imgLocation.setOnClickListener(this);

		/* Retrieve the AMap Instance */
		m_aMap = m_mapView.getMap();
		// getMap() needs m_mapView.onCreate, which onCCreate has already called.
		m_aMap.getUiSettings().setZoomControlsEnabled(true);
		/* set the map loaded listener */
		m_aMap.setOnMapLoadedListener(this);
		/* set the camera change listener */
		m_aMap.setOnCameraChangeListener(this);
		/* Get the LocationTask Instance */
		m_getLocationTask = LocationTask.getInstance(this);
		m_getLocationTask.setM_onLocationListener(this);
	}
	
	/* show complete order info on the page */
	public void showOrderInfo() {
		// get user car num and usertell
		if (sp.getUserInfo() == null) {
			// With no stored user info, the text views for phone, car number, accident type and
			// order id keep their layout text.
			new UserInfoModule();
		} else {
			try {
				// A JSONException here stops the remaining setText calls, so the views already set
				// keep their new text and the rest keep the layout text.
				UserInfoModule user = UserInfoModule.fromJson(new JSONObject(sp
						.getUserInfo()));
				tvUserTell.setText(user.getUserTell());
				tvUserCarNum.setText(user.getUserCardNum());

				tvAccidentType.setText(accidentTypeString);
				tvOrderId.setText(orderid);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// get time and date
		ShowDate();
	}

	/**
	 * Calendar.MONTH counts from 0, hence the +1. No field is zero-padded: for example, 9:05:07 on
	 * 3 January shows "2024/1/3" style digits as "1/3" and "9 :5 :7".
	 */
	private void ShowDate() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int ss = c.get(Calendar.SECOND);
		CLog.v("Tag", "时间：" + year + "/" + (month + 1) + "/" + day + "," + hour
				+ " : " + minute + " : " + ss);

		tvDate.setText("" + year + "/" + (month + 1) + "/" + day);
		tvTime.setText("" + hour + " :" + minute + " :" + ss);
	}

	// init the count down clock
	// the "countdown" clock will send the message to mHandler
	public void initCountDown(View view) {
		// create the count down clock
		countdown_clock = new ClockTimer(getApplicationContext());
		// countdown_clock is replaced by the ClockTimer from the dialog layout. That instance is
		// the one started and later cancelled.
		countdown_clock = (ClockTimer) view.findViewById(R.id.countdown);
		countdown_clock.start();
		// Once the handler is registered, the clock reports its end as TIME_ISFINISH to mHandler,
		// which calls showFinishDialog.
		countdown_clock.setHandlerAndMessageId(mHandler, TIME_ISFINISH);
	}

	/* declare the layout xml imgeview */
	public void showImgRotate(View view) {
		img = (ImageView) view.findViewById(R.id.img);
		img1 = (ImageView) view.findViewById(R.id.img1);
		// The two animations turn the images in opposite directions. The linear interpolator keeps
		// the speed constant, and setFillAfter keeps the last frame when the animation ends.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.my_anim);
		Animation anim1 = AnimationUtils.loadAnimation(this,
				R.anim.my_anim_reverse);
		LinearInterpolator lin = new LinearInterpolator();
		anim.setInterpolator(lin);
		anim1.setInterpolator(lin);
		anim.setFillAfter(true);
		anim1.setFillAfter(true);
		img.startAnimation(anim);
		img1.startAnimation(anim1);
	}

	/**
	 * Runs when the countdown expires. It stops the clock and both animations, then asks the user
	 * to call again.
	 */
	public void showFinishDialog() {
		countdown_clock.cancel();
		/* clear the combined animation */
		img.clearAnimation();
		img1.clearAnimation();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("呼叫失败，请再次呼叫");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface mdialog, int which) {
				// Dismissing the countdown dialog while dismissFlag is still 0 makes its listener
				// send the cancel request. The prompt is then closed as well.
				dialog.dismiss();
				mdialog.dismiss();
			}
		});
		AlertDialog adialog = builder.create();
		adialog.show();
	}

	/**
	 * POSTs the agent's phone as "m". The "what" value is Common.ORDERINFO, the constant
	 * onHandlerMessage switches on when it fills in the agent details.
	 */
	private void sendOrderInfoRequest() {
		MyRequest request = new MyRequest(
				"http://www.service-host.example/lsj/index.php/Operation/getSureUser",
				CReqMethod.POST);
		/*
		 * m: 根据server tell 获取server的具体信息
		 */
		Map<String, String> m_params = new HashMap<String, String>();
		m_params.put("m", serverTell);
		m_params.put("what", String.valueOf(Common.ORDERINFO));
		request.setM_params(m_params);
		mHandler.request(request);
	}
	/*
	 * cancel order request
	 */
	public void sendCancelMsg(String reason) {
		// Does three things: POSTs the cancel with the order id as "d", sends code 8 to the UDP
		// service, and shows a progress dialog. The progress dialog stays up until the CANCELORDER
		// reply in onHandlerMessage dismisses it.
		MyRequest request = new MyRequest(
				"http://www.service-host.example/lsj/index.php/Orderlist/cancleOrders",
				CReqMethod.POST);
		Map<String, String> m_params = new HashMap<String, String>();
		m_params.put("d", orderid);
		m_params.put("what", String.valueOf(Common.CANCELORDER));
		request.setM_params(m_params);
		mHandler.request(request);

		// notify the udplistenservice
		Message msg = Message.obtain(null, 8);
		// This is the same code 8 message that a double back press and a complaint or cancel
		// result also send.
		try {
			sendMsg.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		/* start the cpd */
		cpd = new CProgressDialog(this);
		// cpd is also dismissed in onDestroy, so leaving before the reply arrives does not leave
		// it showing.
		cpd.show();
		/* the clock should be cancelled */
		if(!UDPCode){
			/* clear the combined animation */
			img.clearAnimation();
			img1.clearAnimation();
			countdown_clock.cancel();
		}
	}

	/**
	 * Each button's target screen is started for a result, and onActivityResult finishes this page
	 * when that result confirms the action.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			// What the cancel button does depends on status. A created order opens
			// CancelOrderActivity. An order at the scene opens ConsignorActivity, and by then
			// redrawingRoute has relabelled the button "Entrust". A completed order only relabels
			// the button. Any other status does nothing.
			if (status == OrderModule.ORDER_CREATED) {
				Bundle bundle = new Bundle();
				// Until the order info has arrived, oModule is null and the ids come from the
				// intent extras instead.
				if (oModule == null) {
					bundle.putString("orderid", orderid);
					bundle.putString("serverTell", serverTell);
				} else {
					bundle.putString("orderid", oModule.getOrderId());
					bundle.putString("serverTell", oModule.getPartBId());
				}

				Intent intent = new Intent(this, CancelOrderActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, Common.INTENT_CANCEL);
			} else if (status == OrderModule.ORDER_SCENE) {
				Bundle bundle = new Bundle();
				// As above: until the order info has arrived, the ids it would give.
				if (oModule == null) {
					bundle.putString("orderid", orderid);
					bundle.putString("partAId", sp.getUserPhone());
					bundle.putString("partBId", serverTell);
				} else {
					bundle.putString("orderid", oModule.getOrderId());
					bundle.putString("partAId", oModule.getPartAId());
					bundle.putString("partBId", oModule.getPartBId());
				}

				Intent intents = new Intent(this, ConsignorActivity.class);
				intents.putExtras(bundle);
				// This reuses INTENT_COMPLAIN, so onActivityResult handles its result in the same
				// branch as the complaint screen.
				startActivityForResult(intents, Common.INTENT_COMPLAIN);
			} else if (status == OrderModule.ORDER_COMPLETED) {
				// For a completed order the click only relabels the button. Nothing is started.
				btnCancel.setText("完成订单");
			}
			break;
		case R.id.btn_phone:
			CLog.v("phone", "点击触发拨打电话");
			// serverTell stays null until cmp_id arrives or the "Service" extras supply it.
			// ACTION_DIAL opens the dialer with the number filled in but places no call.
			if (serverTell != null) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ serverTell));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			else{
				showToast("未获取到服务人员的手机号，暂时无法进行拨号操作");
			}
			break;
		case R.id.btn_complaint:
			Bundle bundles = new Bundle();
			bundles.putString("orderid", orderid);
			CLog.d("orderid----", orderid);
			// Before the order info reply sets oModule, the agent id falls back to serverTell.
			bundles.putString("id", oModule == null ? serverTell : oModule.getPartBId());
			Intent intent = new Intent(this, ComplainActivity.class);
			intent.putExtras(bundles);
			startActivityForResult(intent, Common.INTENT_COMPLAIN);

			break;
		case R.id.btn_show:
			finish();
			break;
		case R.id.btn_coutdown_cancel:
			CLog.d("btn_coutdown_cancel", "取消订单操作-----");
			// Dismissing here, while dismissFlag is 0, makes the dialog's listener cancel the
			// order.
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * The zoom level is set first, so the single locate that starts next, and its camera moves in
	 * onLocationGet, begin from zoom 14.
	 */
	@Override
	public void onMapLoaded() {

		/* set the AMap zoom level */
		m_aMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM_LEVEL));
		/* start single locate task */
		m_getLocationTask.startSingleLocate();
	}

	@Override
	public void onCameraChange(CameraPosition cp) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cp) {
	}

	@Override
	public void onLocationGet(AMapLocation aLocation) {
		// Stores the user's fix and sends it to the UDP service as code 6. redrawingRoute depends
		// on this fix to measure the agent's distance.
		m_llPosition = new LatLng(aLocation.getLatitude(),
				aLocation.getLongitude());
		Message msg = Message.obtain(null, 6);
		msg.obj = m_llPosition;
		try {
			sendMsg.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		CameraUpdate cameraUpate = CameraUpdateFactory.newLatLngZoom(
				m_llPosition, DEFAULT_ZOOM_LEVEL);
		m_aMap.animateCamera(cameraUpate);
		// setPositionMarks moves the camera again, keeping whatever zoom the map has at that
		// moment.
		setPositionMarks();
	}

	@Override
	public void onRegeocodeGet(String address) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_mapView.onResume();
		// bindService is tried at most three times and stops at the first true result. For
		// example, false, false, true ends on the third attempt, and three falses give up.
		int i = 0;
		boolean f = false;
		do {
			f = bindService(new Intent(RealTimeActivity.this,
					UDPListenService.class), sConnection,
					Context.BIND_AUTO_CREATE);
			i++;
			if (!f) {
				CLog.d("start service failed, start again..." + i);
			}
		} while ((f == false) && (i < 3));
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		m_mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_mapView.onDestroy();
		// The service bound in onResume is unbound only here. Location updates and both dialogs
		// are stopped after it.
		unbindService(sConnection);
		m_getLocationTask.stopLocate();
		// cpd is set to null after dismissing, so a later call does not dismiss it twice.
		if (cpd != null) {
			cpd.dismiss();
			CLog.i("CPD=NULL");
			cpd = null;
		}
		if (dialog != null) {
			// Going away is no cancel: the listener that cancels the order is removed first.
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}
	}

	/*
	 * 
	 * position of the center of the map view. Mainly invoked by GDMap obtain
	 * the latest location of the user and show
	 */
	private void setPositionMarks() {
		// center markers
		if ((m_centerMarkerOption == null) || (!m_centerMarker.isVisible())) {
			// The marker is rebuilt whenever there are no options yet or the existing marker is
			// hidden. It is placed at 0,0 and then moved to m_llPosition.
			m_centerMarkerOption = new MarkerOptions();
			/* set object center as the anchor of the markers */
			m_centerMarkerOption.anchor(0.5f, 0.5f);
			m_centerMarkerOption.position(new LatLng(0, 0));
			m_centerMarkerOption
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.icon_my_address)));
			m_centerMarker = m_aMap.addMarker(m_centerMarkerOption);
		}
		if (m_llPosition != null) {
			m_centerMarker.setPosition(m_llPosition);
		}
		/* update the map center as the current latitude and longitude */
		CameraUpdate cameraUpate = CameraUpdateFactory.newLatLngZoom(
				m_llPosition, m_aMap.getCameraPosition().zoom);
		// Only onLocationGet calls this, and it sets m_llPosition first, so the camera always has
		// a fix to centre on.
		m_aMap.animateCamera(cameraUpate);
	}

	private void redrawingRoute(LatLng ll) {
		CLog.d("Realtime", "redrawingRoute");
		double distance = AMapUtils.calculateLineDistance(m_llPosition, ll);
		CLog.d("realtime", "distance:" + distance);
		// calculateLineDistance returns metres, compared with the user's last fix. For example,
		// 850 m switches the order to the scene state, and 1200 m changes nothing.
		if (distance < 1000) {
			// 当服务小组与呼叫人员距离小于1000米时，
			if (!btnCancel.getText().equals(getResources().getText(R.string.Entrust))) {
				
				// The button text is the guard: once it reads Entrust, later positions in range
				// skip this block, so the status change and the update() on this
				// id-and-status-only OrderModule happen once.
				OrderModule orderModule = new OrderModule();
				orderModule.setOrderId(orderid);
				orderModule.setOrderstatus(OrderModule.ORDER_SCENE);
				status = orderModule.getOrderstatus();
				CLog.e("status", status + "");
				orderModule.update();
				
				// 将取消按钮改成“委托”
				mHandler.post(new Runnable() {
					// The button changes are posted to mHandler rather than made directly here.
					@Override
					public void run() {
						btnCancel.setText(R.string.Entrust);
						btnCancel.setBackgroundResource(R.drawable.round_btn);
						btnCancel.setTextColor(Color.rgb(255, 183, 113));
					}
				});
			}
		}

	}

	/**
	 * The first call creates the options and adds the car marker. Later calls only move the
	 * existing marker to m_carPosition.
	 */
	private void updateCarMarker() {
		CLog.d("real time", "updateCarMarker:" + m_carPosition.toString());
		if (m_carMarkerOption == null) {
			m_carMarkerOption = new MarkerOptions();
			/* set object center as the anchor of the markers */
			m_carMarkerOption.anchor(0.5f, 0.5f);
			m_carMarkerOption.title("我的位置");
			m_carMarkerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
					.decodeResource(getResources(), R.drawable.icon_set_piece)));
			m_carMarker = m_aMap.addMarker(m_carMarkerOption);
		}
		if (m_carMarker != null) {
			m_carMarker.setPosition(m_carPosition);
		}
	}

	/**
	 * A first press, or any press more than 2000 ms after the last one, only shows a warning and
	 * records the time. A second press within 2000 ms sends code 8 to the service and leaves.
	 * Because exitTime starts at 0, the first press always warns. For example, presses at 0 ms and
	 * 1500 ms leave; presses at 0 ms and 2500 ms warn twice.
	 */
	@Override
	public void onBackPressed() {
		CLog.d("onBackPressed----------");
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			showToast("请 完成订单后再退出程序,若希望强制推出，请再次点击返回按钮");
			exitTime = System.currentTimeMillis();

		} else {
			/*  send the pause command to the udp listening service */
			Message msg = Message.obtain(null, 8);
			try {
				sendMsg.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			super.onBackPressed();
		}
	}

	// 回调处理用户请求
	/*
	 * catch response message from mainHandler
	 */
	@Override
	public void onHandlerMessage(final CMessage cmsg) {
		// Replies to the requests sent through mHandler.request are handled in a Runnable posted
		// to mHandler, so the view updates run on that handler's thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				switch (cmsg.getM_iWhat()) {
				// 服务人员请求返回
				case Common.ORDERINFO:
					switch (cmsg.getM_iRet()) {
					case Common.RESPONSE_OK:
						// On success, the agent's details are parsed, given serverTell as the
						// phone number, and saved.
						personUnit = PersonUnit.fromJson((JSONObject) cmsg
								.getM_object());
						personUnit.setPersonTel(serverTell);
						personUnit.save();

						CLog.v("personUint info", cmsg.getM_object().toString());
						try {
							JSONObject jObject = (JSONObject) cmsg.getM_object();
							// The update time is read from the reply's "18" field and parsed to an
							// int. A missing field skips the OrderModule update but not the view
							// updates below it.
							String updateTimeString=jObject.getString("18");
							// 将服务信息写入订单; oModule stays null until order info arrives.
							oModule = new OrderModule();
							// This OrderModule records the order id, the user's phone as party A,
							// the agent's phone as party B, the company, the update time and the
							// current status. From now on the cancel and complaint buttons use it
							// instead of the raw fields.
							if (oModule != null) {
								oModule.setOrderId(orderid);
								oModule.setPartAId(sp.getUserPhone());
								oModule.setPartBId(serverTell);
								oModule.setComname(personUnit.getPersonCom());
								oModule.setUpdateTime(Integer.parseInt(updateTimeString));
								oModule.setOrderstatus(status);
								oModule.update();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						tvCompany.setText(personUnit.getPersonCom());
						tvServePerson.setText(personUnit.getPersonName());
						tvServeCode.setText(orderid);
						// 设置logo
						String imgUrl = "http://www.service-host.example/lsj/typelogo/"
								+ MyDataBase
										.getDBInstance()
										.getOrderTypeModuleByName(
												accidentTypeString)
										.getLogoUrl();
						// The order-type logo comes from the local order-type record whose name
						// matches accidentTypeString.
						ImageLoader imgLoader = CApplication.getInstance()
								.getImageLoader();
						DisplayImageOptions imgOptions = CApplication
								.getInstance().getDefaultImageOptions();
						imgLoader.displayImage(imgUrl, ivOrderType, imgOptions);
						break;
					case Common.RESPONSE_FAILD:
						CLog.d("ask for orderinfo failed", cmsg.getM_sStr());
						break;
					}
					break;
				// 取消订单请求返回
				case Common.CANCELORDER:
					switch (cmsg.getM_iRet()) {
					case Common.RESPONSE_OK:
						// dismissFlag 2 marks a confirmed cancel. oModule is replaced with the
						// order the server returned, and its id is used for the local delete.
						dismissFlag = 2;
						oModule = OrderModule.fromJson((JSONObject) cmsg.getM_object());
						status = oModule.getOrderstatus();
						c_orderid = oModule.getOrderId();
						checkAndChangeOrderStatus();
						break;
					case Common.RESPONSE_FAILD:
						CLog.v("cancel order LOG", cmsg.getM_sStr());
						showToast("没有成功取消订单，请再此尝试！");
						break;
					}
					// The progress dialog shown by sendCancelMsg is closed whatever the reply
					// code.
					cpd.dismiss();
					break;
				}
			}
		});
	}

	/*
	 * delete the cancelled order locally and close the page
	 */
	public void checkAndChangeOrderStatus() {
		// The order is deleted locally only if a row with this id exists. The clock, the dialog
		// and the page close either way, and the clock and dialog exist only on the countdown
		// path.
		if (oModule.selectOrderById(c_orderid) != null) {
			oModule.delete(c_orderid);
			showToast("您已经成功取消订单");
		}
		countdown_clock.cancel();
		dialog.dismiss();
		finish();
	}

	// 已响应的服务人员数量
	private int iAgentCount = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The same code 8 message is sent only when the started screen reports a completed
		// complaint or cancel. Any other result leaves the page open.
		Message msg = Message.obtain(null, 8);

		CLog.d("requestCode", requestCode + "");

		switch (requestCode) {
		case Common.INTENT_COMPLAIN:
			if (resultCode == Common.RESULT_COMPLAIN) {
				CLog.d("resultCode", resultCode + "");
				/* the UDplisten service is to be terminated */
				try {
					sendMsg.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				finish();
			}
			break;
		case Common.INTENT_CANCEL:
			if (resultCode == Common.RESULT_CANCEL) {
				/* the UDplisten service is to be terminated */
				try {
					sendMsg.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Points to the ClockTimer inside the countdown layout once initCountDown has run.
	 */
	public ClockTimer countdown_clock;

	/**
	 * The message id the clock sends on expiry. handleMessage turns it into showFinishDialog.
	 */
	public static final int TIME_ISFINISH = 0;

	private TextView tvAccidentType;
	private TextView tvUserTell;
	private TextView tvUserCarNum;
	private ImageView ivOrderType;
	private TextView tvOrderId;

	private Button btnCancel;
	private Button btnComplaint;
	private Button btnCountDownCancel;
	private Button btnPhone;
	private ImageView img;
	private ImageView img1;
	private ImageView imgLocation;
	private AlertDialog dialog;
	private Button btnBack;
	// 界面底部信息
	private TextView tvCompany;
	private TextView tvServePerson;
	private TextView tvServeCode;
	// 服务人员的数量
	private TextView tvAgentsCount;
	// 时间与日期
	private TextView tvDate;
	private TextView tvTime;
	// 地图对象
	private MapView m_mapView;
	// 地图管理器
	private AMap m_aMap;
	private LocationTask m_getLocationTask;
	/* get the position of user and marks the center of the mapview */
	private MarkerOptions m_centerMarkerOption;
	private MarkerOptions m_carMarkerOption;
	private CProgressDialog cpd;

	/* messengers for the UDP listen service */
	private Messenger myMsg;
	/**
	 * Null until onServiceConnected runs. Each message sent to the UDP service goes through it.
	 */
	private Messenger sendMsg;
	private static final int DEFAULT_ZOOM_LEVEL = 14;
	private Marker m_centerMarker;
	private Marker m_carMarker;
	/**
	 * The user's last fix. It is null until the first location result arrives.
	 */
	private LatLng m_llPosition;
	/**
	 * The agent's last reported position, which drives the car marker.
	 */
	private LatLng m_carPosition;

	/* shared perference model hold the user account info */
	private SPerferenceModel sp;
	private PersonUnit personUnit;

	/* orderid */
	private String orderid;
	/* order type */
	private String accidentTypeString;

	/* server info activity transform */
	private String serverTell;
	/**
	 * 0 means still waiting, 1 means an agent accepted, and 2 means the server confirmed the
	 * cancel. Only the value 1 stops the dismiss listener from cancelling.
	 */
	private int dismissFlag = 0;
	
	// 关键变量，当订单确认后，将状态值转化
	private int status = 0;

	/**
	 * The time of the last back press that showed the warning.
	 */
	private long exitTime = 0;
	/**
	 * Null until the ORDERINFO or CANCELORDER reply arrives. The button handlers fall back to
	 * orderid and serverTell while it is null.
	 */
	private OrderModule oModule;

	/**
	 * The id of the cancelled order as the server returned it. It is used only by
	 * checkAndChangeOrderStatus.
	 */
	private String c_orderid;
	
    /**
     * True in the "Service" mode. It chooses the heartbeat constant and skips the countdown
     * clean-up steps.
     */
    private boolean UDPCode=false;
	

	/*
	 * Monitor and operate with the UDP service
	 */
	private ServiceConnection sConnection = new ServiceConnection() {
		// Sends code 4 with replyTo set to a Messenger around mHandler, so the service's messages
		// arrive in handleMessage. A disconnect leaves sendMsg unchanged.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			/* send the myself to the UDPListen service */
			myMsg = new Messenger(mHandler);
			sendMsg = new Messenger(service);
			Message msg = Message.obtain(null, 4);
			msg.replyTo = myMsg;
			try {
				sendMsg.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

}
