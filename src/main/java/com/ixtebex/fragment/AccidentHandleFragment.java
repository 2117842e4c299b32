/*
 * Runs the accident-report screen: an AMap map centred on the device's position with agent
 * markers, plus a bottom bar for typed text or hold-to-record voice that opens a confirmation
 * dialog and submits an accident order. A location fix (asked for on map load, on resume when user
 * info is stored, or from the locate button) sets m_llPosition, loads agents and places the centre
 * marker. Camera moves trigger reverse geocoding of the address line. Confirming the dialog
 * validates the input, uploads any recording first, then posts the order. Server replies are
 * dispatched to onHandlerMessage by their what code, which refills the agent list or saves the
 * order and opens the real-time status screen.
 */
package com.ixtebex.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnCameraChangeListener;
import com.amap.api.maps2d.AMap.OnInfoWindowClickListener;
import com.amap.api.maps2d.AMap.OnMapLoadedListener;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.base.activity.CFragment;
import com.base.entity.CMessage;
import com.base.entity.CReqMethod;
import com.base.util.CLog;
import com.base.util.Utility;
import com.ixtebex.R;
import com.ixtebex.activity.MainPanleActivity;
import com.ixtebex.activity.RealTimeActivity;
import com.ixtebex.activity.UserInfoActivity;
import com.ixtebex.common.Common;
import com.ixtebex.handler.FragmentHandler;
import com.ixtebex.map.GeocodeTask;
import com.ixtebex.map.LocationTask;
import com.ixtebex.media.CMediaUtil;
import com.ixtebex.menu.ServiceOrderListActivity;
import com.ixtebex.module.CompanyModule;
import com.ixtebex.module.CoordinatePoint;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.net.MyRequest;
import com.ixtebex.net.UploadAudio;
import com.ixtebex.net.UploadAudio.UploadCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccidentHandleFragment extends CFragment implements OnClickListener, OnMapLoadedListener, OnCameraChangeListener,
		LocationTask.OnLocationListener, OnTouchListener, InfoWindowAdapter {

	/**
	 * Passed to zoomBy in onMapLoaded, so it is added to the current zoom level rather than set as
	 * the level.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 5;

	private MapView m_mapView;
	private AMap m_aMap;

	private LocationTask m_getLocationTask;
	private GeocodeTask m_geocodeTask;

	private View m_layoutRedHintWoidow; // 录音红色布局

	private TextView m_tvMyLocation;
	private TextView m_tvTitle; // 顶部切换栏的 标题
	private ImageView m_btnLocation;
	private ImageButton m_btnIndex0; // 事故
	private ImageButton m_btnIndex1;
	private ImageButton m_btnIndex2;
	private ImageButton m_btnCall;
	private ImageButton m_btnRecordVoice; // 录音按钮
	private Button m_btn_right;
	private Button m_btnSlideMenu; // 打开侧滑菜单的按钮
	private Button m_btnSendVoice;
	private ImageView mVolume; // 录音声音大小的图片

	private TextView m_sendMsg; // 对话框中显示文字
	private TextView m_userName; // 对话框中显示用户名字

	private UserInfoModule user;
	private SPerferenceModel sp;
	private String markerStr = "初始化的测试数据"; // 显示用户姓名的地方
	private String userInfoStr = "";
	private String orderInfoStr = "";
	private String markerTellStr = ""; // 显示用户的联系方式
	/**
	 * Latest location fix; null until onLocationGet first runs. sendOrder, the confirm checks and
	 * getLocalAgents all read it.
	 */
	private LatLng m_llPosition;
	private FragmentHandler m_handler;
	private Button m_btnCancleCall; // 显示底部报警界面中取消按钮
	private Button m_btnConfirmCall; // 显示底部报警界面中确认按钮
	private EditText m_etUserPhone; // 报警信息中的用户电话号码
	private EditText m_etCarNum; // 报警信息中用户的车牌号
	private EditText m_etInsureCom; // 报警信息中用户的保险公司
	private TextView m_tvWarning; // 报警信息中提示用户的警告标语
	private LinearLayout m_llbottom; // 底部布局
	/**
	 * Created when the dialog is confirmed; the Order reply adds the server's order id before it
	 * is saved.
	 */
	private OrderModule orderModule; // 报警后保存的订单对象
	private Dialog sendOrderDialog; // 用户报警的信息确认对话框

	private Marker m_centerMarker; // 地图上标记的对象
	private MarkerOptions m_centerMarkerOptions; // 标记的显示

	private Button mImageVoice; // 语音图标信息
	private EditText m_tvCallMsg; // 需要发送的文字信息
	private CMediaUtil mutil; // 音频类对象
	/**
	 * 0 means the text box is shown, 1 means the hold-to-record button is shown; changeState flips
	 * it.
	 */
	private int flag; // 记录语音与文字输入的状态
	private LinearLayout mLayoutVoice; // 语音信息加载布局
	private LinearLayout mLayoutMsg; // 文字信息加载布局
	private View mViewVoice;
	private View mviewMsg; // 文字布局下面的横线

	/**
	 * Static, so it outlives this fragment and is shared by every instance; a non-empty list makes
	 * getLocalAgents skip the network query.
	 */
	private static List<CoordinatePoint> markList = new ArrayList<CoordinatePoint>(); // 代办商坐标集合

	/**
	 * Finds the views and forwards onCreate to the MapView before init runs, because init
	 * registers listeners on the map obtained here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_accident_view, container, false);
		m_handler = new FragmentHandler(this);

		m_tvMyLocation = (TextView) viewGroup.findViewById(R.id.tv_address_text);
		m_btnLocation = (ImageView) viewGroup.findViewById(R.id.btn_get_location);

		m_mapView = (MapView) viewGroup.findViewById(R.id.map);
		// MapView needs each host lifecycle call forwarded; onResume, onPause, onSaveInstanceState
		// and onDestroy below forward the rest.
		m_mapView.onCreate(savedInstanceState);
		m_aMap = m_mapView.getMap();
		m_aMap.getUiSettings().setZoomControlsEnabled(false);

		m_getLocationTask = LocationTask.getInstance(m_cActivity);
		m_geocodeTask = new GeocodeTask(m_cActivity);

		m_llbottom = (LinearLayout) viewGroup.findViewById(R.id.fragment_bottom);
		LinearLayout lltitle = (LinearLayout) viewGroup.findViewById(R.id.fragment_title);
		m_btnIndex1 = (ImageButton) m_llbottom.findViewById(R.id.btn_check_car);
		m_btnIndex2 = (ImageButton) m_llbottom.findViewById(R.id.btn_matain);
		m_btnIndex0 = (ImageButton) m_llbottom.findViewById(R.id.btn_accident_handle);
		m_btnCall = (ImageButton) m_llbottom.findViewById(R.id.btn_call);
		m_tvCallMsg = (EditText) m_llbottom.findViewById(R.id.et_input_msg);
		TextView btn_accident_handle_tv = (TextView) m_llbottom.findViewById(R.id.btn_accident_handle_tv);
		btn_accident_handle_tv.setTextColor(getResources().getColor(R.color.blue));

		m_tvTitle = (TextView) lltitle.findViewById(R.id.tv_title);
		m_btnSlideMenu = (Button) lltitle.findViewById(R.id.btn_show);
		m_btn_right = (Button) lltitle.findViewById(R.id.btn_other);
		m_btnRecordVoice = (ImageButton) m_llbottom.findViewById(R.id.btn_recorder_voice);
		m_btnSendVoice = (Button) m_llbottom.findViewById(R.id.btn_send_voice);
		m_layoutRedHintWoidow = viewGroup.findViewById(R.id.voice_rcd_hint_rcding);
		mVolume = (ImageView) viewGroup.findViewById(R.id.volume);
		init();
		return viewGroup;
	}

	/**
	 * Registers click and touch listeners, makes this fragment the receiver of location, geocode
	 * and map callbacks, starts in text mode (flag 0) and preloads agents from the database.
	 */
	public void init() {
		/**
		 * 初始化各个控件事件
		 */
		m_btnIndex0.setBackgroundResource(R.drawable.btn_icon_accident_nature);
		m_layoutRedHintWoidow.setVisibility(View.INVISIBLE);
		m_btnIndex1.setOnClickListener(this);
		m_btnIndex2.setOnClickListener(this);
		m_btnCall.setOnClickListener(this);
		m_btnRecordVoice.setOnClickListener(this);
		m_btnSendVoice.setOnTouchListener(this);
		flag = 0;
		m_layoutRedHintWoidow.setVisibility(View.INVISIBLE);
		m_btnSlideMenu.setOnClickListener(this);
		m_tvTitle.setText(R.string.index_name0);
		m_btnSlideMenu.setBackgroundResource(R.drawable.hand_pht_pop);
		m_btnLocation.setOnClickListener(this);
		m_getLocationTask.setM_onLocationListener(this);
		m_geocodeTask.setM_locationListener(this);
		m_aMap.setOnMapLoadedListener(this);
		m_aMap.setOnCameraChangeListener(this);

		sp = SPerferenceModel.getInstance(getActivity()); // 获取用户信息
		mutil = new CMediaUtil(getActivity(), m_handler, mVolume);
		//数据库中有代办商信息，直接显示到地图上。
		getComPositionFromDB();
	}

	/**
	 * Rebuilds markList from stored companies, keeping only those whose latitude and longitude are
	 * both above zero, so a company stored at 0,0 or with a negative coordinate gets no marker.
	 */
	private void getComPositionFromDB() {
		//从数据库获取代办商信息列表
		markList.clear();
		List<CompanyModule> comList = MyDataBase.getDBInstance().getCompanyList();
		for (int i = 0; i < comList.size(); i++) {
			CompanyModule cm = comList.get(i);
			if (cm.getLat() > 0 && cm.getLon() > 0) {
				markList.add(new CoordinatePoint(cm.getLat(), cm.getLon(), cm.getComName()));
			}
		}
	}

	/**
	 * AGENTS replies replace the agent list; Order replies finish the order created in the confirm
	 * handler.
	 */
	@Override
	public void onHandlerMessage(CMessage msg) { // Handler接受消息的方法
		switch (msg.getM_iWhat()) {
		case Common.AGENTS: // 附近的代办商
			if (msg.getM_iRet() == Common.RESPONSE_OK && msg.getM_object() != null) {
				CLog.d("msg.getM_object!=null");
				try {
					JSONArray agentArray = (JSONArray) msg.getM_object();
					// 清空代办商集合中原有数据；
					markList.clear();
					// An empty reply falls back to the same positive-coordinate database filter as
					// getComPositionFromDB.
					if (agentArray.length() <= 0 ) {
						//若获取不到周围代办商数据，则显示数据库中存储的代办商信息
						List<CompanyModule> comList = MyDataBase.getDBInstance().getCompanyList();
						for (int i = 0; i < comList.size(); i++) {
							CompanyModule cm = comList.get(i);
							if (cm.getLat() > 0 && cm.getLon() > 0) {
								markList.add(new CoordinatePoint(cm.getLat(), cm.getLon(), cm.getComName()));
							}
						}
					}else{
						for (int i = 0; i < agentArray.length(); i++) {
							// Each element is itself an array of latitude, longitude and title,
							// e.g. [31.2, 121.5, "A"] becomes a marker titled A at 31.2,121.5.
							JSONArray j = (JSONArray) agentArray.get(i);
							double lat = j.getDouble(0);
							double lon = j.getDouble(1);
							String title = j.getString(2);
							markList.add(new CoordinatePoint(lat, lon, title)); // 将代办商结果存入取点类中的集合中
						}
					}
					m_handler.post(new Runnable() {
						public void run() {
							addNearbyAgents(m_llPosition);
						}
					});
				} catch (Exception e) {
					// A malformed element stops the loop here. markList keeps the entries parsed
					// so far, but the redraw is not queued.
					e.printStackTrace();
				}
			}
			break;
		case Common.Order: { // 发送订单信息
			if (msg.getM_iRet() == Common.RESPONSE_OK && msg.getM_object() != null) {
				OrderModule om = OrderModule.fromJson((JSONObject) msg.getM_object());
				// Only the id comes from the reply. The confirm handler filled in the rest of
				// orderModule before the request was sent.
				orderModule.setOrderId(om.getOrderId()); // 保存服务器返回的订单id
				orderModule.setOrderType(getResources().getString(R.string.order_type1)); // 订单类型
				orderModule.setOrderstatus(OrderModule.ORDER_NEW); // 订单状态
				orderModule.save(); // 将订单数据保存到本地数据库。

				// 跳转到 服务单状态界面
				Bundle bundle = new Bundle();
				bundle.putString("orderid", orderModule.getOrderId());
				bundle.putString("accidentType", "事故处理");
				bundle.putString("class", "AccidentHandleFragment");
				m_handler.jumpActivity(RealTimeActivity.class, bundle, false);
				// The dialog is closed only on success, so after a failed reply the user stays on
				// the form.
				sendOrderDialog.dismiss();
			} else {
				// Re-enables the button that the confirm handler disabled, so a failed or empty
				// reply lets the user submit again.
				m_btnConfirmCall.setEnabled(true);

			}
			break;
		}

		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// The cast assumes the host is MainPanleActivity, which the tab and drawer buttons call
		// into.
		MainPanleActivity activity = (MainPanleActivity) getActivity();
		switch (view.getId()) {
		case R.id.btn_recorder_voice: {// 切换语音和文字发送效果
			changeState(flag);
			break;
		}
		case R.id.btn_call:
			// The dialog opens only when a network is available, because confirming it sends
			// requests. Any exception raised while building it is shown as a toast.
			if (Utility.checkNetworkStatus(m_cActivity)) {
				try {
					showCarInfoDialog(); // 显示数据
				} catch (Exception ex) {
					Toast.makeText(m_cActivity, ex.toString(), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(m_cActivity, "当前无网络，请查看是否连接网络", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_check_car:
			CLog.d("click btn_check_car");
			activity.updateFragmentView(0);
			break;
		case R.id.btn_accident_handle:
			activity.updateFragmentView(1);
			CLog.d("click btn_accident_handle");
			break;
		case R.id.btn_matain:
			CLog.d("click btn_matain");
			activity.updateFragmentView(2);
			break;
		case R.id.btn_get_location:
			// Manual relocate; the result arrives in onLocationGet.
			m_getLocationTask.startSingleLocate();
			break;
		case R.id.btn_show:
			activity.openOrCloseDrawer();
			break;
		default: {
			break;
		}
		}
	}

	/**
	 * Example: in text mode flag is 0, so a tap calls changeState(0), which shows the record
	 * button and sets flag to 1; the next tap reverses this.
	 */
	private void changeState(int i) {
		// 切换文字和语音发送
		switch (i) {
		case 0:
			m_btnRecordVoice.setBackgroundResource(R.drawable.btn_icon_vioce_down);
			m_tvCallMsg.setVisibility(View.INVISIBLE);
			m_btnSendVoice.setVisibility(View.VISIBLE);
			flag = 1;
			break;
		case 1:
			m_btnRecordVoice.setBackgroundResource(R.drawable.icon_vioce);
			m_btnSendVoice.setVisibility(View.INVISIBLE);
			m_tvCallMsg.setVisibility(View.VISIBLE);
			flag = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the order at the current position; voiceUrl is null when nothing was recorded. Without
	 * a position it shows a toast and closes the dialog instead.
	 */
	private void sendOrder(String phoneNum, String carNum, String InsureCom, String voiceUrl) {
		// 向服务器发送订单数据
		if (m_llPosition != null) {
			MyRequest request = new MyRequest("http://www.service-host.example/lsj/index.php/Orderlist/setOrders",
					CReqMethod.POST);
			Map<String, String> params = new HashMap<String, String>();
			params.put("b", phoneNum); // 电话号码
			params.put("c", carNum); // 车牌照号
			params.put("k", String.valueOf(m_llPosition.latitude)); // 纬度
			params.put("l", String.valueOf(m_llPosition.longitude)); // 经度
			params.put("n", String.valueOf(((MainPanleActivity) getActivity()).getUdpPort())); // 端口号
			params.put("o", getResources().getString(R.string.order_type1)); // 事件（订单）标示
			params.put("p", InsureCom); // 保险公司
			params.put("r", voiceUrl); // 录音url
			// Matches the Order case in onHandlerMessage, which handles the reply.
			params.put("what", String.valueOf(Common.Order)); // what数据

			params.put("msg", m_tvCallMsg.getText().toString()); // 文字信息
			request.setM_params(params);
			m_handler.request(request);
		} else {
			Toast.makeText(getActivity(), "没有定位到地址！", Toast.LENGTH_SHORT).show();
			sendOrderDialog.dismiss();
		}
	}

	/**
	 * 上传录音给服务器。
	 */
	public void uploadVoice(final String phoneNum, final String carNum, final String InsureCom) {

		// Uploads the file at mutil.getPath(). Only a reply whose code is RESPONSE_OK goes on to
		// sendOrder, with the returned URL taken from data. Any other reply, or unparsable JSON,
		// shows a toast and re-enables confirm.
		UploadAudio uploadAudio = new UploadAudio(getActivity());

		File file = new File(mutil.getPath());

		uploadAudio.asyncUploadFile(file, "http://www.service-host.example/lsj/index.php/Upload/fileUpload",
				new UploadCallBack() {

			@Override
			public void execute(String response) {
				CLog.d("uploadVoice的服务器返回结果：", response);
				// Drops any text before the first '{' so the JSON parses: "xx{...}" becomes
				// "{...}". With no brace, indexOf gives -1, max turns it into 0, and the whole
				// text is parsed.
				String realResponse = response.substring(Math.max(response.indexOf("{"), 0), response.length());
				try {
					JSONObject voice = new JSONObject(realResponse);
					if (voice.getInt("code") == Common.RESPONSE_OK) { // 成功后用返回的语音地址发送订单。
						sendOrder(phoneNum, carNum, InsureCom, voice.getString("data"));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 上传失败：提示用户，并可再次确认。
				Toast.makeText(m_cActivity, "语音上传失败，请重试", Toast.LENGTH_SHORT).show();
				m_btnConfirmCall.setEnabled(true);
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) { // 按住录音，松开送出
		switch (view.getId()) {
		case R.id.btn_send_voice:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				m_layoutRedHintWoidow.setVisibility(View.VISIBLE);
				mutil.StartMedia();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				m_layoutRedHintWoidow.setVisibility(View.INVISIBLE);
				mutil.StopMedia();
				showCarInfoDialog(); // 显示详细信息
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Adds one marker per markList entry at its stored position. It then adds the centre marker
	 * only if none exists yet and opens its info window. Nothing here removes older markers; only
	 * the map clear in setPositionMark does.
	 */
	private void addNearbyAgents(LatLng postion) {
		BitmapDescriptor agentIcon = BitmapDescriptorFactory.fromResource(R.drawable.hongse);
		if (markList == null) { // 这里指的是代办商数据
			// 定义10个代办商的位置
			for (int i = 0; i < 10; i++) {
				// (random − 0.5) × 0.1 spans −0.05 to 0.05, so each of the 10 markers lands within
				// 0.05 degrees of postion on each axis.
				double lat = (Math.random() - 0.5) * 0.1;
				double lon = (Math.random() - 0.5) * 0.1;
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.anchor(0.5f, 0.5f);
				markerOptions.icon(agentIcon);
				markerOptions.position(new LatLng(postion.latitude + lat, postion.longitude + lon));
				m_aMap.addMarker(markerOptions);
			}
		} else if (markList.size() > 0) {
			CLog.v("markerlist.size()!=0");
			for (int i = 0; i < markList.size(); i++) {
				CoordinatePoint cpt = markList.get(i);
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.anchor(0.5f, 0.5f);
				markerOptions.icon(agentIcon);
				markerOptions.title(cpt.getTitle());
				CLog.d(cpt.getTitle() + ": " + cpt.getLat() + "," + cpt.getLon());
				markerOptions.position(new LatLng(cpt.getLat(), cpt.getLon()));
				m_aMap.addMarker(markerOptions);
			}
			if (m_centerMarker == null) { // 当前位置已标记时不再重复添加
				m_centerMarker = m_aMap.addMarker(m_centerMarkerOptions.position(postion));
			}
		}
		m_centerMarker.showInfoWindow(); // 显示InfoWindow
	}

	/**
	 * Asks the server only when markList is empty, sending the position and radius "10"; the reply
	 * refills markList in onHandlerMessage. Otherwise the existing list is drawn.
	 */
	private void getLocalAgents() {
		if (markList.size() <= 0) {
			MyRequest request = new MyRequest("http://www.service-host.example/lsj/index.php/Redis/getRoundGps",
					CReqMethod.POST);

			Map<String, String> params = new HashMap<String, String>();
			params.put("x", String.valueOf(m_llPosition.latitude));
			params.put("y", String.valueOf(m_llPosition.longitude));
			params.put("r", "10");
			params.put("what", String.valueOf(Common.AGENTS));
			request.setM_params(params);
			m_handler.request(request);
		} else {
			// Queued rather than run inline. onLocationGet calls setPositionMark right after this,
			// and that call clears the map, which would remove markers added inline.
			m_handler.post(new Runnable() {
				public void run() {
					addNearbyAgents(m_llPosition);
				}
			});
		}
	}

	// 在地图上标记当前位置；点击信息窗口时，若本地没有用户信息则跳转到用户信息界面。
	private void setPositionMark() {
		// Runs first so the title and snippet below use the current user's name and phone.
		checkUserInfoIsExist();
		// The options are rebuilt on the first call and whenever the existing centre marker is
		// visible. Rebuilding clears the whole map, agent markers included, before adding a new
		// centre marker.
		if (m_centerMarkerOptions == null || m_centerMarker.isVisible()) {
			m_centerMarkerOptions = new MarkerOptions();
			m_centerMarkerOptions.anchor(0.5f, 0.5f);
			// Starts at 0,0 and is moved to m_llPosition below once a fix exists.
			m_centerMarkerOptions.position(new LatLng(0, 0));
			m_centerMarkerOptions.title(markerStr); // 用户的姓名
			m_centerMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_my_address)));
			orderInfoStr = "您有未处理的订单信息";
			m_centerMarkerOptions.snippet(markerTellStr); // 用户的联系方式
			m_aMap.clear();
			m_centerMarker = m_aMap.addMarker(m_centerMarkerOptions);
			CLog.d("setpositionMark--if m_centerMarkerOptions=null时----中的marker");
		}
		if (m_llPosition != null)
			m_centerMarker.setPosition(m_llPosition);
		// This fragment supplies the info window view through getInfoWindow.
		m_aMap.setInfoWindowAdapter(this);

		m_centerMarker.showInfoWindow();
		m_aMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// Reads the stored user info on each click, so a user registered since the marker
				// was placed is no longer sent to UserInfoActivity.
				userInfoStr = sp.getUserInfo();
				if (userInfoStr == null || "".equals(userInfoStr)) {
					m_handler.jumpActivity(UserInfoActivity.class);
				}
			}
		});
	}

	/**
	 * 判断用户是否登记
	 */
	public void checkUserInfoIsExist() {
		// With no user the name is blanked, so getInfoWindow shows its visitor text. markerTellStr
		// keeps whatever it held before.
		if (user == null) { // 没有用户信息
			markerStr = "";
		} else {
			markerStr = user.getUserName();
			markerTellStr = "电话：" + user.getUserTell();
		}
	}

	/**
	 * Sets the location listener again on every resume so this fragment receives fixes from the
	 * task returned by getInstance. Stored user info is parsed into user, and a locate starts only
	 * when that info exists; a parse failure keeps the previous user.
	 */
	@Override
	public void onResume() {
		super.onResume();
		m_mapView.onResume();
		m_getLocationTask.setM_onLocationListener(this);
		if (sp.getUserInfo() != null) {
			try {
				user = UserInfoModule.fromJson(new JSONObject(sp.getUserInfo()));
				CLog.v("TAG", "用户信息有：" + sp.getUserInfo());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			m_getLocationTask.startSingleLocate();
		}
	}

	@Override
	public void onPause() {
		CLog.d("onPause");
		super.onPause();
		m_mapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		CLog.d("onSaveInstanceState");
		super.onSaveInstanceState(outState);
		m_mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		CLog.d("onDestory");
		super.onDestroy();
		m_mapView.onDestroy();
	}

	/**
	 * Hides the address while the map moves. onCameraChangeFinish shows it again and
	 * reverse-geocodes the new centre, and the result arrives in onRegeocodeGet.
	 */
	@Override
	public void onCameraChange(CameraPosition arg0) {
		m_tvMyLocation.setVisibility(View.GONE);
	}

	@Override
	public void onCameraChangeFinish(CameraPosition center) {
		m_tvMyLocation.setVisibility(View.VISIBLE);
		LatLng pos = center.target;
		m_geocodeTask.search(pos.latitude, pos.longitude);
	}

	@Override
	public void onMapLoaded() {
		CLog.d("onMaploaded");
		m_aMap.moveCamera(CameraUpdateFactory.zoomBy(DEFAULT_ZOOM_LEVEL));
		m_getLocationTask.startSingleLocate();
	}

	/**
	 * Centres on the fix at the current zoom and shows the fix's address. It then loads agents
	 * before placing the centre marker; the agent drawing is queued, so the map clear in
	 * setPositionMark runs first.
	 */
	@Override
	public void onLocationGet(AMapLocation aLocation) { // 获取到当前定位的位置
		m_llPosition = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
		CameraUpdate cameraUpate = CameraUpdateFactory.newLatLngZoom(m_llPosition, m_aMap.getCameraPosition().zoom);
		m_aMap.animateCamera(cameraUpate);
		m_tvMyLocation.setText(aLocation.getAddress());
		getLocalAgents(); // 获取代办商信息
		setPositionMark(); // 在地图上标记当前位置信息
	}

	@Override
	public void onRegeocodeGet(final String address) {
		// A null address leaves the previous text; the update goes through the handler.
		if (address != null) {
			m_handler.post(new Runnable() {
				public void run() {
					m_tvMyLocation.setText(address);
				}
			});
		}
	}

	// 展示用户的车牌、电话号码、保险公司、以及姓名的对话框
	private void showCarInfoDialog() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_show_carinfo, null);
		// A new Dialog is built on every call and the view fields are rebound to it, so the
		// confirm handler and the Order reply act on the latest dialog.
		sendOrderDialog = new Dialog(m_cActivity);
		sendOrderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sendOrderDialog.setContentView(dialogView);
		m_etCarNum = (EditText) dialogView.findViewById(R.id.et_userCarNum);
		m_etUserPhone = (EditText) dialogView.findViewById(R.id.et_userPhoneNum);
		m_etInsureCom = (EditText) dialogView.findViewById(R.id.et_insurance);
		m_tvWarning = (TextView) dialogView.findViewById(R.id.tv_warning_info);
		m_userName = (TextView) dialogView.findViewById(R.id.tv_userName);
		mLayoutVoice = (LinearLayout) dialogView.findViewById(R.id.layout_voice);
		mLayoutMsg = (LinearLayout) dialogView.findViewById(R.id.layout_Msg);
		mImageVoice = (Button) dialogView.findViewById(R.id.img_voice);
		m_sendMsg = (TextView) dialogView.findViewById(R.id.tv_send_Msg);
		mViewVoice = dialogView.findViewById(R.id.view_voice);
		mviewMsg = dialogView.findViewById(R.id.view_msg);
		TextView tvLawsDoc = (TextView) dialogView.findViewById(R.id.tv_laws_doc);

		// The stored preference phone is the default; ShowUserInfo overwrites it when a user is
		// loaded.
		m_etUserPhone.setText(sp.getUserPhone());
		m_btnCancleCall = (Button) dialogView.findViewById(R.id.btn_cancel_call);
		m_btnConfirmCall = (Button) dialogView.findViewById(R.id.btn_confirm_call);

		ShowUserInfo();

		// The voice row is shown only when a recording path exists, and the text row only when the
		// input box has text.
		if (!"".equalsIgnoreCase(mutil.getPath())) { // 录音信息不为空时。
			CLog.d("TAG", "mutil不为空");
			mLayoutVoice.setVisibility(View.VISIBLE);
			mViewVoice.setVisibility(View.VISIBLE);
		}
		if (!m_tvCallMsg.getText().toString().isEmpty()) {
			CLog.d("TAG", "获取文字信息显示到对话框中。 ");
			mLayoutMsg.setVisibility(View.VISIBLE);
			mviewMsg.setVisibility(View.VISIBLE);
			m_sendMsg.setText(m_tvCallMsg.getText().toString());
		}
		m_btnConfirmCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String phoneNum = m_etUserPhone.getText().toString();
				String carNum = m_etCarNum.getText().toString();
				String InsureCom = m_etInsureCom.getText().toString();
				// Checks run in order and stop at the first failure, showing one warning. First
				// the phone via Utility.isMobileNO, then a plate of exactly 7 characters
				// ("ABC1234" passes, "AB123" fails), then a known position.
				if (!Utility.isMobileNO(phoneNum)) { // 判断手机号码是否有效
					m_tvWarning.setText("请输入有效手机号码");
				}  else if (carNum.trim().isEmpty()||carNum.length()!=7) { // 判断车牌号是否符合要求
					m_tvWarning.setText("请输入有效车牌照号");
				}else if (m_llPosition == null) {
					m_tvWarning.setText("定位失败，无法获取有效位置信息");
				} 
				else {
					// A first-time submitter is saved locally and uploaded before the order, using
					// the typed phone, plate and insurer.
					if (user == null) { // 数据库中不存在用户信息。
						// 注册用户信息，并将用户信息发送给服务器
						user = new UserInfoModule();
						user.setUserTell(phoneNum); // 获取用户手机
						user.setUserCardNum(carNum); // 获取用户的车牌号
						user.setUserInsureCompany(InsureCom); // 获取保险公司
						user.save(); // 保存用户信息到本地数据库中
						uploadUserInfo();
					}
					// Stays disabled until a failed Order reply or a failed voice upload
					// re-enables it, which blocks repeat submissions in the meantime.
					m_btnConfirmCall.setEnabled(false);

					orderModule = new OrderModule();
					orderModule.setCarNum(carNum);
					orderModule.setPartAId(phoneNum);
					orderModule.setInsuraneCompany(InsureCom);
					orderModule.setLat(m_llPosition.latitude);
					orderModule.setLon(m_llPosition.longitude);
					orderModule.setAddTime(System.currentTimeMillis()); // 订单时间
					// Without a recording the order goes out at once with a null voice URL; with
					// one, the upload callback sends it.
					if (mutil.getPath().equals("")) { // 这里进行判断，是否有语音文件上传。
						sendOrder(phoneNum, carNum, InsureCom, null);
					} else {
						uploadVoice(phoneNum, carNum, InsureCom);
					}
				}
			}

			// Posts the new user's phone, current position and plate under UPLOADUSERINFO.
			// onHandlerMessage has no case for that code, so nothing reacts to the reply.
			private void uploadUserInfo() {
				MyRequest request = new MyRequest("http://www.service-host.example/lsj/index.php/User/saveUsrerInfo",
						CReqMethod.POST);
				Map<String, String> params = new HashMap<String, String>();
				params.put("v", user.getUserTell());
				params.put("w", m_llPosition.latitude+"");
				params.put("x", m_llPosition.longitude+"");
				params.put("q", user.getUserCardNum());
				params.put("what", String.valueOf(Common.UPLOADUSERINFO));
				request.setM_params(params);
				m_handler.request(request);

			}
		});

		m_btnCancleCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendOrderDialog.dismiss();
			}

		});

		mImageVoice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 对声音进行开始播放。
				CLog.v("TAG", "触发点击事件！" + mutil.getPath());
				CLog.v("TAG", "获取到语音信息，开始播放");
				// Plays back the recording at mutil.getPath() so the user can check it before
				// confirming.
				mutil.StartPlay();
			}
		});

		tvLawsDoc.setOnClickListener(new OnClickListener() {
			// 点击打开法律条文页面

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.service-host.example/lsj/version/legal_provisions_01.html");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		sendOrderDialog.show(); // 将拨打的对话框显示完整。
		// Set after show; from then on, touches outside the dialog do not close it.
		sendOrderDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Must run after the dialog's fields are bound. It overwrites the preference phone with the
	 * loaded user's values; with no user the fields keep what they had.
	 */
	public void ShowUserInfo() { // 显示用户个人信息的界面
		if (user != null) {
			m_userName.setText(user.getUserName());
			m_etUserPhone.setText(user.getUserTell()); // 获取到本地中的用户信息
			m_etCarNum.setText(user.getUserCardNum());
			m_etInsureCom.setText(user.getUserInsureCompany());
		}
	}

	/**
	 * Returning null supplies no content here; getInfoWindow below builds the whole window.
	 */
	@Override
	public View getInfoContents(Marker arg0) {
		// 这里可以为弹出的InfoWindow设定内容，但是此时的InfoWindow会有默认的边框样式。

		CLog.v("getInfoContents", "调用getInfoContents的方法。");

		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) { // 自定义InfoWinow窗口,这里把所有样式都已经自定义了
		CLog.v("getInfoWindow", "调用getInfoWindow的方法。");
		View infoWindow = getLayoutInflater(null).inflate(R.layout.pop_small, null);
		TextView title = (TextView) infoWindow.findViewById(R.id.marker_title);
		TextView snippet = (TextView) infoWindow.findViewById(R.id.marker_snippet);
		Button showLatLng = (Button) infoWindow.findViewById(R.id.marker_show_latlng);

		// An empty title or snippet is replaced with prompt text, which is what a visitor without
		// stored user info sees.
		String titleString = marker.getTitle();
		if (TextUtils.isEmpty(titleString)) {
			titleString = "你目前处于游客状态";
		}
		String snippetString = marker.getSnippet();
		if (TextUtils.isEmpty(snippetString)) {
			snippetString = "填写个人信息有助于您的使用";
		}

		title.setText(titleString);
		snippet.setText(snippetString);

		showLatLng.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the service order list from the marker's info window.
				m_handler.jumpActivity(ServiceOrderListActivity.class,false); // 跳转到服务订單界面。
			}
		});
		return infoWindow;
	}
}
