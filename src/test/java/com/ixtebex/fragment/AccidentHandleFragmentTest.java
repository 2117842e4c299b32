/*
 * Tests the map fragment of MainPanleActivity: locating the user and marking them on the AMap map,
 * marking nearby agents and stored companies, and the call dialog that checks its input and places
 * an order through StubServer, by text or by voice. open() clears the static agent list, builds
 * the activity, finds the fragment and waits for the map to load. fix() stubs both geocoders,
 * feeds a location fix through the shadowed LocationManager and waits for the address text.
 * Markers, listeners and geocoders are private fields, read by walking the class hierarchy in
 * get(). Failing replies are set up with StubServer.post before the action, and ordered() waits
 * for the RealTimeActivity start, then checks the stored order and returns the stub's copy.
 */
package com.ixtebex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.ixtebex.AppTestBase;
import com.ixtebex.R;
import com.ixtebex.StubServer;
import com.ixtebex.activity.MainPanleActivity;
import com.ixtebex.activity.RealTimeActivity;
import com.ixtebex.activity.UserInfoActivity;
import com.ixtebex.menu.ServiceOrderListActivity;
import com.ixtebex.module.CompanyModule;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AccidentHandleFragmentTest extends AppTestBase {

	/**
	 * Kept so that tests can pause and resume the same activity.
	 */
	private ActivityController<MainPanleActivity> controller;
	private MainPanleActivity activity;
	private AccidentHandleFragment fragment;
	private AMap map;

	@Test
	public void locate() throws Exception {
		open();
		// Before any fix, the camera is already at zoom 15.
		assertEquals(15f, map.getCameraPosition().zoom, 0.01);
		fix(39.91, 116.40, "北京市东城区长安街1号");
		assertEquals(39.91, map.getCameraPosition().target.latitude, 1e-9);
		// With no profile stored, the user's own marker has an empty title.
		Marker me = marker("");
		assertEquals(39.91, ((LatLng) get(me, "position")).latitude, 1e-9);
		// The info window comes from the adapter the fragment set on the map, read from the map's
		// private field.
		View window = ((AMap.InfoWindowAdapter) get(map, "infoWindowAdapter")).getInfoWindow(me);
		assertEquals("你目前处于游客状态", text(window, R.id.marker_title));
		assertEquals("填写个人信息有助于您的使用", text(window, R.id.marker_snippet));
		((AMap.OnInfoWindowClickListener) get(map, "infoWindowClickListener")).onInfoWindowClick(me);
		assertEquals(UserInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A button inside the same window opens the order list instead.
		window.findViewById(R.id.marker_show_latlng).performClick();
		assertEquals(ServiceOrderListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// back from the user page with a profile: located again, marked with name and phone
		new UserInfoModule("张三", "13912345678", null, null, null, null, null, "平安保险", "京A12345").save();
		// Pausing and resuming makes the fragment locate again and pick up the newly saved
		// profile.
		controller.pause().resume();
		fix(39.92, 116.41, "北京市东城区东单");
		// The user's marker is now titled with the saved name, and its snippet holds the phone.
		window = ((AMap.InfoWindowAdapter) get(map, "infoWindowAdapter")).getInfoWindow(marker("张三"));
		assertEquals("电话：13912345678", text(window, R.id.marker_snippet));
		// moving the map shows the address of its centre
		address(fragment, "m_geocodeTask", "m_geocodeSearch", "北京市西城区西单");
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.91, 116.37), 15));
		waitFor("centre address", () -> "北京市西城区西单".equals(text(fragment.getView(), R.id.tv_address_text)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nearbyAgents() throws Exception {
		open();
		fix(39.91, 116.42, "北京市东城区东单");
		for (String agent : new String[] { "京诚汽车维修中心 王建国", "京诚汽车维修中心 李志强", "安途汽车服务 张伟", "顺达车辆救援 刘洋" }) {
			// Each agent marker is titled by company and worker name and lies within 0.1 degrees
			// of the expected latitude.
			assertEquals(39.9, ((LatLng) get(marker(agent), "position")).latitude, 0.1);
		}
		// The fix added exactly one empty-titled marker, among all the agent markers.
		assertEquals("one mark of the user's place", 1, ((List<Marker>) get(map, "markers")).stream().filter(m -> "".equals(m.getTitle())).count());
		JSONObject req = logged("Redis/getRoundGps");
		// The request carries the fix's latitude, longitude and a radius of 10.
		assertEquals("39.91 116.42 10", req.getString("x") + " " + req.getString("y") + " " + req.getString("r"));
		// This worker is not marked at all.
		assertNull(find("廊坊远通汽修厂 赵磊"));
	}

	@Test
	public void storedCompaniesMarkedAtOnce() throws Exception {
		// Stored before the page opens, the company is marked from its stored position, and no
		// nearby-agent request is made.
		storeCompany();
		open();
		fix(31.23, 121.47, "上海市黄浦区");
		assertEquals(116.4602, ((LatLng) get(marker("京诚汽车维修中心"), "position")).longitude, 1e-9);
		assertNull(logged("Redis/getRoundGps"));
	}

	@Test
	public void storedCompaniesMarkedWhenNoAgentNear() throws Exception {
		open();
		// Stored after opening, the company is still marked, but only after the nearby-agent
		// request has gone out.
		storeCompany(); // positions stored after the page opened
		fix(31.23, 121.47, "上海市黄浦区");
		marker("京诚汽车维修中心");
		assertEquals("31.23", logged("Redis/getRoundGps").getString("x"));
	}

	@Test
	public void call() throws Exception {
		open();
		((EditText) view(R.id.et_input_msg)).setText("追尾，车尾受损");
		Dialog d = callDialog();
		// The message typed on the page is carried into the dialog.
		assertEquals("追尾，车尾受损", text(d, R.id.tv_send_Msg));
		// The phone is checked first, then the plate, then the location, each blocking the order
		// with its own warning.
		assertEquals("请输入有效手机号码", confirm(d, "12345", "京A12345"));
		assertEquals("请输入有效车牌照号", confirm(d, "13912345678", "京A1234"));
		assertEquals("定位失败，无法获取有效位置信息", confirm(d, "13912345678", "京A12345"));
		fix(39.91, 116.42, "北京市东城区东单");
		((EditText) d.findViewById(R.id.et_insurance)).setText("平安保险");
		// An empty reply leaves the order unplaced and the confirm button re-enabled.
		StubServer.post("/stub/empty", "api", "Orderlist/setOrders"); // a reply with no order (1026): confirm again
		confirm(d, "13912345678", "京A12345");
		waitFor("confirm enabled again", () -> d.findViewById(R.id.btn_confirm_call).isEnabled());
		confirm(d, "13912345678", "京A12345");
		JSONObject order = ordered();
		// All fields of the sent order, in one string so that a mismatch shows them together.
		assertEquals("13912345678 京A12345 39.91 116.42 平安保险 追尾，车尾受损", order.getString("partA") + " " + order.getString("carnum")
				+ " " + order.getDouble("lat") + " " + order.getDouble("lon") + " " + order.getString("insurance") + " " + order.getString("msg"));
		assertTrue(activity.getUdpPort() > 0);
		// The order carries the activity's UDP port, so that port must be open first.
		assertEquals(String.valueOf(activity.getUdpPort()), order.getString("port"));
		// The confirmed plate is sent to the server and also kept in the stored profile.
		assertEquals("京A12345", logged("User/saveUsrerInfo").getString("q"));
		assertEquals("京A12345", UserInfoModule.fromJson(new JSONObject(SPerferenceModel.getInstance().getUserInfo())).getUserCardNum());
	}

	@Test
	public void callWhenTheReplyComesBeforeTheScreenIsDone() throws Exception {
		open();
		fix(39.91, 116.42, "北京市东城区东单");
		Dialog d = callDialog();
		// a busy screen: disabling the confirm button takes a second, time enough for the reply (1026)
		ReflectionHelpers.setField(fragment, "m_btnConfirmCall", new Button(activity) {
			@Override
			public void setEnabled(boolean enabled) {
				try {
					Thread.sleep(enabled ? 0 : 1000); // real time: the reply comes on the request's thread
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				super.setEnabled(enabled);
			}
		});
		confirm(d, "13912345678", "京A12345");
		assertEquals("13912345678", ordered().getString("partA"));
	}

	@Test
	public void voice() throws Exception {
		new UserInfoModule("张三", "13912345678", null, null, null, null, null, "平安保险", "京A12345").save();
		// Every media source reports 1000 ms, so playback can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects each player created, so the playback state can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		open();
		fix(39.91, 116.42, "北京市东城区东单");
		// Switches to voice mode: the text field hides and the hold-to-record button shows.
		view(R.id.btn_recorder_voice).performClick();
		assertEquals(View.INVISIBLE, view(R.id.et_input_msg).getVisibility());
		View send = view(R.id.btn_send_voice);
		assertEquals(View.VISIBLE, send.getVisibility());
		send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, view(R.id.voice_rcd_hint_rcding).getVisibility());
		// Releasing 100 ms after pressing ends the recording, hides the hint and opens the call
		// dialog filled from the stored profile.
		send.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(View.INVISIBLE, view(R.id.voice_rcd_hint_rcding).getVisibility());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("张三 13912345678 京A12345 平安保险", text(d, R.id.tv_userName) + " " + text(d, R.id.et_userPhoneNum) + " "
				+ text(d, R.id.et_userCarNum) + " " + text(d, R.id.et_insurance));
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_voice).getVisibility());
		d.findViewById(R.id.img_voice).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// The next upload is refused; the dialog reports it and re-enables confirm.
		StubServer.post("/stub/fail", "api", "Upload/fileUpload"); // a refused upload: told, and confirm again
		d.findViewById(R.id.btn_confirm_call).performClick();
		waitFor("confirm enabled again", () -> d.findViewById(R.id.btn_confirm_call).isEnabled());
		assertEquals("语音上传失败，请重试", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.btn_confirm_call).performClick();
		JSONObject order = ordered();
		JSONObject uploads = StubServer.state().getJSONObject("uploads");
		String recording = uploads.keys().next();
		assertTrue(recording.endsWith(".amr"));
		// The order refers to the recording by the URL the stub gave for the upload.
		assertEquals(uploads.getJSONObject(recording).getString("url"), order.getString("voice"));
		// With the voice path and a stored profile, no profile save is sent.
		assertNull(logged("User/saveUsrerInfo"));
		// A second tap switches back to text mode.
		view(R.id.btn_recorder_voice).performClick();
		assertEquals(View.VISIBLE, view(R.id.et_input_msg).getVisibility());
	}

	/** Taps the call button with the network up, and returns the call dialog. */
	private Dialog callDialog() {
		// A connected Wi-Fi network is set before the call button is tapped.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		view(R.id.btn_call).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Types phone and plate into the call dialog, confirms, and returns its warning. */
	private static String confirm(Dialog d, String phone, String plate) {
		((EditText) d.findViewById(R.id.et_userPhoneNum)).setText(phone);
		((EditText) d.findViewById(R.id.et_userCarNum)).setText(plate);
		d.findViewById(R.id.btn_confirm_call).performClick();
		return text(d, R.id.tv_warning_info);
	}

	/** Waits for RealTimeActivity on the new order; checks the stored order and returns the stub's. */
	private JSONObject ordered() throws Exception {
		// Peeks rather than takes, so that the wait does not consume the Intent checked next.
		waitFor("RealTimeActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RealTimeActivity.class.getName(), next.getComponent().getClassName());
		String id = next.getStringExtra("orderid");
		OrderModule om = MyDataBase.getDBInstance().getOrderModuleByoid(id);
		// The new order has the first order type's label and status 1.
		assertEquals(app.getString(R.string.order_type1) + " 1", om.getOrderType() + " " + om.getOrderstatus());
		return StubServer.state().getJSONObject("orders").getJSONObject(id);
	}

	/** The params of the last request the stub received for api, or null. */
	private static JSONObject logged(String api) throws Exception {
		List<JSONObject> calls = StubServer.calls(api);
		// Takes the last request, so that after retries it is the most recent one that is checked.
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/** A company fetched twice: the first fetch stores it, the next one its position. */
	private static void storeCompany() {
		CompanyModule c = new CompanyModule();
		c.setComId("1");
		c.setComName("京诚汽车维修中心");
		c.setLat(39.9087);
		c.setLon(116.4602);
		// The same object is passed twice in one update.
		MyDataBase.getDBInstance().updateCompanyList(Arrays.asList(c, c), MyDataBase.MATAIN_TABLE_STRING);
	}

	private View view(int id) {
		return fragment.getView().findViewById(id);
	}

	private void open() throws Exception {
		Field agents = AccidentHandleFragment.class.getDeclaredField("markList"); // static: a new process starts with none
		agents.setAccessible(true);
		((List<?>) agents.get(null)).clear();
		// The main panel depends on the UDP service, so it is started before the activity is
		// built.
		startUdpService();
		controller = Robolectric.buildActivity(MainPanleActivity.class).setup();
		activity = controller.get();
		for (Object f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof AccidentHandleFragment) {
				fragment = (AccidentHandleFragment) f;
			}
		}
		map = ((MapView) fragment.getView().findViewById(R.id.map)).getMap();
		// The map counts as loaded once its camera zoom has passed 10.
		waitFor("map loaded", () -> map.getCameraPosition().zoom > 10);
	}

	/** A fix through Android's LocationManager, its address through Android's Geocoder. */
	private void fix(double lat, double lon, String address) throws Exception {
		// The location proxy resolves the address through its own geocoder.
		address(LocationManagerProxy.getInstance(app), address);
		// The fragment's geocode search uses a second geocoder, so both return the same address.
		address(fragment, "m_geocodeTask", "m_geocodeSearch", address);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		// The fix is done only when its address shows, which means the location and geocode
		// callbacks have both run.
		waitFor("address of the fix", () -> address.equals(text(fragment.getView(), R.id.tv_address_text)));
	}

	private static void address(Object o, String... path) throws Exception {
		// Every element but the last names a field to follow; the last is the address line.
		for (int i = 0; i < path.length - 1; i++) {
			o = get(o, path[i]);
		}
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, path[path.length - 1]);
		// The geocoder found at the end of the path returns this one address for a location
		// lookup.
		shadowOf((Geocoder) get(o, "geocoder")).setFromLocation(Collections.singletonList(a));
	}

	private Marker marker(String title) {
		// Markers appear asynchronously, so this waits until one with this title exists.
		waitFor("marker " + title, () -> find(title) != null);
		return find(title);
	}

	/** The last marker with this title. */
	@SuppressWarnings("unchecked")
	private Marker find(String title) {
		Marker found = null;
		try {
			for (Marker m : (List<Marker>) get(map, "markers")) {
				// Keeps overwriting, so the last match in the map's list wins.
				found = title.equals(m.getTitle()) ? m : found;
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return found;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static Object get(Object o, String name) throws Exception {
		// Walks up from the runtime class, since the field may be declared in a superclass.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// No class in the hierarchy declares the field.
		throw new NoSuchFieldException(name);
	}
}
