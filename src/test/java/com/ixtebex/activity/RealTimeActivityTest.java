/*
 * Drives the live order page against the stub server and the UDP service: the waiting dialog with
 * its agent count and time-out, acceptance with agent info and 602 reports, recreation, reopening
 * from other screens, agent tracking that turns cancel into entrust, and stopping reports on
 * leaving. The static helpers are shared by the other page tests: accidentOrder and acceptedOrder
 * prepare local data and the stub order, open and located start the page and give it the user's
 * fix, and order, reports, local and agentMarker read back stub state, the local database and the
 * map marker. The service field lets the After method unbind the UDP service so its reports stop
 * between tests.
 */
package com.ixtebex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtebex.AppTestBase;
import com.ixtebex.R;
import com.ixtebex.StubServer;
import com.ixtebex.menu.ServiceOrderProgressActivity;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.OrderTypeModule;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.service.UDPListenService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RealTimeActivityTest extends AppTestBase {

	/**
	 * NEAR is the latitude that brings the agent close to the order, and AGENT_AT is the marker
	 * position text of the agent's seeded place, in the form the marker's position prints.
	 */
	static final String TEL = "13912345678", CAR = "京A12345", AGENT = "13800000002", NEAR = "39.9095", AGENT_AT = "lat/lng: (39.93,116.43)";
	// the user stands at the order; the nearest agent is 3.5 km off
	static final double LAT = 39.9087, LON = 116.4602;

	UDPListenService service;

	@After
	public void stopReports() {
		if (service != null) service.onUnbind(null); // as the system does when the last client leaves
	}

	/** What the app holds (UDP server from the version XML, order types, user), then the accident page's call (1026) saved as that page saves it. */
	static String accidentOrder() throws JSONException {
		// Stored directly, as the version reply would store them, so the page's tests need no main
		// panel run first.
		SPerferenceModel.getInstance().setServerIPAdd(StubServer.ADDR);
		SPerferenceModel.getInstance().setServerIPPort(8088);
		// The stub's reply is a JSON array whose element 1 is the type list; each type is saved
		// the way the app saves it.
		JSONArray types = new JSONArray(StubServer.post("/lsj/index.php/ProductOrder/getProductList")).getJSONArray(1);
		for (int i = 0; i < types.length(); i++) {
			OrderTypeModule.fromJson(types.getJSONObject(i)).save();
		}
		UserInfoModule user = new UserInfoModule(TEL);
		user.setUserCardNum(CAR);
		user.save();
		// Element 1 of the order reply holds the new order's fields, and key "3" is its id, used
		// below.
		JSONObject o = new JSONArray(StubServer.post("/lsj/index.php/Orderlist/setOrders", "b", TEL, "c", CAR, "k", "" + LAT, "l", "" + LON,
				"o", "事故处理")).getJSONObject(1);
		OrderModule om = new OrderModule();
		om.setCarNum(CAR);
		om.setPartAId(TEL);
		om.setLat(LAT);
		om.setLon(LON);
		om.setAddTime(System.currentTimeMillis());
		om.setOrderId(o.getString("3"));
		om.setOrderType("事故处理");
		// Local status 1 matches the stub's status of a new order, which
		// recreatedPageKeepsTheOrderAndAnEmptyCancelReplyKeepsThePage asserts.
		om.setOrderstatus(1);
		om.save();
		return om.getOrderId();
	}

	static String acceptedOrder() throws JSONException {
		String id = accidentOrder();
		// /stub/accept gives the order an agent in the stub, so later replies name AGENT, as the
		// local partB id checked in acceptedClosesDialogShowsAgentAndReportsWith602 shows.
		StubServer.post("/stub/accept", "orderid", id);
		return id;
	}

	/** Opens the live page as the accident page does, or as ServiceOrderProgressActivity reopens an accepted order, and hands it the user's fix. */
	static RealTimeActivity open(String id, boolean reopened) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RealTimeActivity.class).putExtra("orderid", id);
		// The reopened form carries class Service, status 2 and the agent's phone; the fresh form
		// carries only the caller's class, and with it the page shows the waiting dialog.
		if (reopened) {
			i.putExtra("class", "Service").putExtra("status", 2).putExtra("serverTell", AGENT).putExtra("accidentType", "事故处理");
		} else {
			i.putExtra("class", "AccidentHandleFragment").putExtra("accidentType", "事故处理");
		}
		return located(Robolectric.buildActivity(RealTimeActivity.class, i).setup().get());
	}

	static RealTimeActivity located(RealTimeActivity a) {
		// Idling first lets the page register for locations, since a simulated location only
		// reaches registered listeners; idling after lets it handle the fix.
		ShadowLooper.idleMainLooper();
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LON);
		shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
		return a;
	}

	static JSONObject order(String id) {
		return StubServer.state().optJSONObject("orders").optJSONObject(id);
	}

	/** Location reports of this code the stub got for the order. */
	static int reports(int code, String id) {
		// Counts log entries matching both code and order id; e.g. two 602 reports for the order
		// plus one 601 give 2 for code 602.
		JSONArray udp = StubServer.state().optJSONArray("udp");
		int n = 0;
		for (int i = 0; i < udp.length(); i++) {
			n += udp.optJSONObject(i).optInt("code") == code && id.equals(udp.optJSONObject(i).optString("orderid")) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Accepts a Dialog or an Activity, because the waiting dialog's views are read as well as the
	 * page's.
	 */
	static String text(Object v, int id) {
		return ((TextView) (v instanceof Dialog ? ((Dialog) v).findViewById(id) : ((Activity) v).findViewById(id))).getText().toString();
	}

	static OrderModule local(String id) {
		return MyDataBase.getDBInstance().getOrderModuleByoid(id);
	}

	/** Where the agent's marker is (the map stand-in keeps it private). */
	static String agentMarker(RealTimeActivity a) {
		// Read by reflection; null until a position reply places the marker, which is what the
		// waits poll for.
		Object m = ReflectionHelpers.getField(a, "m_carMarker");
		return m == null ? null : ReflectionHelpers.getField(m, "position").toString();
	}

	@Test
	public void waitingShowsOrderCountsAgentsAndFailsWhenTheClockRunsOut() throws Exception {
		service = startUdpService(); // with the app, before the version XML gives the UDP server
		String id = accidentOrder();
		RealTimeActivity a = open(id, false);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(id, text(d, R.id.txt_cd_orderid));
		assertEquals(TEL, text(d, R.id.txt_cd_usertell));
		assertEquals(CAR, text(d, R.id.txt_cd_usercarnum));
		// The pattern has no leading zeros, matching the dialog's date field.
		assertEquals(new SimpleDateFormat("yyyy/M/d").format(new Date()), text(d, R.id.tv_date));
		assertFalse(text(d, R.id.tv_time).isEmpty());
		assertNotNull(d.findViewById(R.id.img).getAnimation());
		assertNotNull(d.findViewById(R.id.img1).getAnimation());
		// four agents within 10 km of the order, then a fifth comes
		waitFor("908 count", () -> " 4 ".equals(text(d, R.id.tv_agent_number)));
		assertTrue(reports(601, id) > 0);
		// A fifth agent moved into the area must raise the count on a later reply.
		StubServer.post("/stub/move", "tel", "13800000005", "lat", "39.91", "lon", "116.46");
		waitFor("more agents", () -> " 5 ".equals(text(d, R.id.tv_agent_number)));

		// the three minutes pass at once: the clock's next tick finds its time up
		ShadowSystemClock.advanceBy(180, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("呼叫失败，请再次呼叫", shadowOf(failed).getMessage().toString());
		// Confirming the failure dialog cancels the order: the dialog closes, the stub holds
		// status 3 and the local order is gone.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("cancel (1033)", a::isFinishing);
		assertFalse(d.isShowing());
		assertEquals(3, order(id).getInt("status"));
		assertNull(local(id));
	}

	@Test
	public void acceptedClosesDialogShowsAgentAndReportsWith602() throws Exception {
		service = startUdpService();
		String id = acceptedOrder();
		StubServer.post("/stub/empty", "api", "Operation/getSureUser"); // no agent in the first reply (1030): the next 908 asks again
		RealTimeActivity a = open(id, false);
		Dialog d = ShadowDialog.getLatestDialog();
		Drawable logo = ((ImageView) a.findViewById(R.id.Img_real_head)).getDrawable();
		waitFor("agent (1030)", () -> "李志强".equals(text(a, R.id.tv_serve_person)));
		assertFalse(d.isShowing());
		assertEquals("京诚汽车维修中心", text(a, R.id.tv_real_company));
		assertEquals("李志强", MyDataBase.getDBInstance().getPersonUnitByPid(AGENT).getPersonName());
		assertEquals(AGENT, local(id).getPartBId());
		// The logo changes once the order type's image arrives, so the drawable is compared with
		// the one held at opening.
		waitFor("order type logo", () -> ((ImageView) a.findViewById(R.id.Img_real_head)).getDrawable() != logo);
		waitFor("602 report", () -> reports(602, id) > 0);
	}

	@Test
	public void recreatedPageKeepsTheOrderAndAnEmptyCancelReplyKeepsThePage() throws Exception {
		service = startUdpService();
		String id = accidentOrder();
		Intent i = new Intent(app, RealTimeActivity.class).putExtra("orderid", id).putExtra("class", "AccidentHandleFragment")
				.putExtra("accidentType", "事故处理");
		// The dialog is read from the recreated page's own field, so the count is read from the
		// instance now on screen.
		RealTimeActivity a = located(Robolectric.buildActivity(RealTimeActivity.class, i).setup().recreate().get()); // e.g. turned
		Dialog d = ReflectionHelpers.getField(a, "dialog");
		waitFor("908 count", () -> " 4 ".equals(text(d, R.id.tv_agent_number)));
		assertEquals(1, order(id).getInt("status"));
		// With an empty cancel reply the page shows a retry toast and stays open.
		StubServer.post("/stub/empty", "api", "Orderlist/cancleOrders");
		d.findViewById(R.id.btn_coutdown_cancel).performClick();
		waitFor("cancel (1033) without order", () -> "没有成功取消订单，请再此尝试！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
	}

	@Test
	public void reopenedAgainTracksBeforeTheFixAndEntrustsAndComplainsBeforeOrderInfo() throws Exception {
		service = startUdpService();
		String id = acceptedOrder();
		StubServer.post("/stub/order", "orderid", id, "status", "5"); // the agent is on the scene: no order info (1030) is asked
		StubServer.post("/stub/move", "tel", AGENT, "lat", NEAR, "lon", "116.461");
		SPerferenceModel.getInstance().setUserPhone(TEL); // as the app's pages read the stored profile
		RealTimeActivity first = open(id, true);
		waitFor("agent position (902)", () -> agentMarker(first) != null);
		// Leaves the first page before a second one is built from its intent.
		first.findViewById(R.id.btn_show).performClick();
		// opened again: the service still has the user's place, so the agent's comes before this page's own fix
		RealTimeActivity a = Robolectric.buildActivity(RealTimeActivity.class, first.getIntent()).setup().get();
		waitFor("agent position before the fix", () -> agentMarker(a) != null);
		TextView entrust = (TextView) located(a).findViewById(R.id.btn_cancel);
		waitFor("agent on the spot", () -> "委托".equals(entrust.getText().toString()));
		entrust.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		// The entrust intent carries order id, user phone and agent phone, the user phone coming
		// from the preferences set above.
		assertEquals(ConsignorActivity.class.getName() + " " + id + " " + TEL + " " + AGENT, next.getComponent().getClassName() + " "
				+ next.getStringExtra("orderid") + " " + next.getStringExtra("partAId") + " " + next.getStringExtra("partBId"));
		a.findViewById(R.id.btn_complaint).performClick();
		assertEquals(AGENT, shadowOf(a).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void trackingMovesAgentMarkerAndNearTurnsCancelIntoEntrust() throws Exception {
		service = startUdpService();
		String id = acceptedOrder();
		RealTimeActivity a = open(id, false);
		waitFor("agent position (902)", () -> agentMarker(a) != null);
		assertEquals(AGENT_AT, agentMarker(a));
		TextView cancel = (TextView) a.findViewById(R.id.btn_cancel);
		assertNotEquals("委托", cancel.getText().toString());
		StubServer.post("/stub/move", "tel", AGENT, "lat", NEAR, "lon", "116.461");
		// By the time the marker shows NEAR, the cancel label reads as entrust and the local order
		// has status 5.
		waitFor("agent within 1000 m", () -> agentMarker(a).contains(NEAR));
		assertEquals("委托", cancel.getText().toString());
		assertEquals(5, local(id).getOrderstatus());
	}

	@Test
	public void leftAndOpenedAgainReportsOnce() throws Exception {
		service = startUdpService();
		String id = acceptedOrder();
		RealTimeActivity a = open(id, true);
		waitFor("602 report", () -> reports(602, id) > 0);
		// back twice stops the reports (8); the order opened again at once starts them (7)
		a.onBackPressed();
		a.onBackPressed();
		open(id, true);
		// Over 8 s, at one report each 3 s, at most 3 new reports may come; a second reporter left
		// running would exceed that.
		int seen = reports(602, id);
		Thread.sleep(8000);
		assertTrue(reports(602, id) - seen <= 3); // one report each 3 s
	}

	@Test
	public void reopenedFromProgressPageShowsAgentEntrustsAndComplains() throws Exception {
		service = startUdpService();
		String id = acceptedOrder();
		Intent progress = new Intent(RuntimeEnvironment.getApplication(), ServiceOrderProgressActivity.class).putExtra("om", id);
		ServiceOrderProgressActivity p = Robolectric.buildActivity(ServiceOrderProgressActivity.class, progress).setup().get();
		p.findViewById(R.id.activity_order_progress_list_top_status_but).performClick();
		RealTimeActivity a = located(Robolectric.buildActivity(RealTimeActivity.class, shadowOf(p).getNextStartedActivity()).setup().get());
		// Opened from the progress page, the live page shows no waiting dialog and sends no 601
		// reports.
		assertNull(ShadowDialog.getLatestDialog());
		waitFor("agent (1030)", () -> "李志强".equals(text(a, R.id.tv_serve_person)));
		assertEquals("京诚汽车维修中心", text(a, R.id.tv_real_company));
		waitFor("agent position (902)", () -> AGENT_AT.equals(agentMarker(a)));
		assertEquals(0, reports(601, id));
		// Before the agent is close the cancel button opens the cancel page; after the move below
		// it opens the consignment page.
		a.findViewById(R.id.btn_cancel).performClick();
		assertEquals(CancelOrderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		StubServer.post("/stub/move", "tel", AGENT, "lat", NEAR, "lon", "116.461");
		waitFor("agent within 1000 m", () -> agentMarker(a).contains(NEAR));
		int seen = reports(602, id);
		// Two more 602 reports give the page time for another status reply, after which the stub
		// holds status 5.
		waitFor("the order's status (908) again", () -> reports(602, id) >= seen + 2);
		assertEquals(5, order(id).getInt("status"));
		a.findViewById(R.id.btn_cancel).performClick();
		assertEquals(ConsignorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.btn_complaint).performClick();
		ComplainActivity page = Robolectric.buildActivity(ComplainActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		((TextView) page.findViewById(R.id.txt_sendMsg)).setText("到场太慢");
		page.findViewById(R.id.btn_OK).performClick();
		waitFor("complaint (1035)", page::isFinishing);
		JSONObject complaint = StubServer.state().getJSONArray("grades").getJSONObject(0);
		// The complaint names both the order, in field b, and the agent, in field id.
		assertEquals(id + " " + AGENT, complaint.getString("b") + " " + complaint.getString("id"));
	}
}
