/*
 * Checks the service record list: stored orders shown as rows, operators fetched for orders that
 * lack them, the refresh after an order status change, and the progress page a row tap opens.
 * accidentOrder and productOrder store an order locally and also seed it on the stub, so the
 * stub's replies about that order match. Both build it through order, which fills the fields
 * common to every order. Tests either open the list from the launcher's drawer or build the
 * activity directly, and wait on background fetches with waitFor.
 */
package com.ixtebex.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtebex.AppTestBase;
import com.ixtebex.R;
import com.ixtebex.StubServer;
import com.ixtebex.activity.MainPanleActivity;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.OrderProgressListModule;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.service.UDPListenService;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceOrderListActivityTest extends AppTestBase {

	/**
	 * The user's phone, set as party A of every order built here.
	 */
	static final String TEL = "13912345678";

	/** An accident order as AccidentHandleFragment saves it (1026); the stub knows it too. */
	static void accidentOrder(String id, int status, String partB) {
		OrderModule om = order(id, "事故处理", status, partB);
		// Accident orders carry a location and are saved with save; product orders go through the
		// appointment save instead.
		om.setLat(39.9);
		om.setLon(116.4);
		om.save();
		// Every value goes to post as text, so the status is turned into a string.
		StubServer.post("/stub/seed", "orderid", id, "partA", TEL, "type", "事故处理", "status", "" + status, "partB", partB);
	}

	/** A product order as CompanyHtmlActivity saves it (1039); the stub knows it too. */
	static void productOrder(String id, String type, String comid, String comname, int status, String operator) {
		OrderModule om = order(id, type, status, null);
		om.setComname(comname);
		// Stored with no party B, so the operator has to come from the stub.
		MyDataBase.getDBInstance().saveAppointmentByMoudle(om);
		StubServer.post("/stub/seed", "orderid", id, "partA", TEL, "type", type, "comid", comid, "status", "" + status, "partB", operator);
	}

	private static OrderModule order(String id, String type, int status, String partB) {
		OrderModule om = new OrderModule();
		om.setOrderId(id);
		om.setPartAId(TEL);
		om.setCarNum("京A12345");
		om.setInsuraneCompany("人保");
		om.setOrderType(type);
		om.setOrderstatus(status);
		om.setPartBId(partB);
		// addTime is the current time, so an order built later is listed first.
		om.setAddTime(System.currentTimeMillis());
		return om;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Opens the launcher and clicks the drawer's "服务记录" entry. */
	private ServiceOrderListActivity openFromDrawer() {
		startUdpService();
		MainPanleActivity main = Robolectric.buildActivity(MainPanleActivity.class).setup().get();
		// The drawer is read only after the order types have arrived.
		waitFor("order types (1040)", () -> !MyDataBase.getDBInstance().getOrderTypeList().isEmpty());
		ListView menu = (ListView) main.findViewById(R.id.function_list);
		// Finds the entry by its label and clicks every row that matches.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (text(row, R.id.tv_simple_names).equals("服务记录")) {
				row.performClick();
			}
		}
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ServiceOrderListActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ServiceOrderListActivity.class, next).setup().get();
	}

	/** As CompanyHtmlActivity opens it after an appointment. */
	private ServiceOrderListActivity open() {
		return Robolectric.buildActivity(ServiceOrderListActivity.class, new Intent(app, ServiceOrderListActivity.class)).setup().get();
	}

	private static View row(ServiceOrderListActivity a, int pos) {
		ListView lv = (ListView) a.findViewById(R.id.activity_service_order_listview);
		return lv.getAdapter().getView(pos, null, lv);
	}

	@Test
	public void listsStoredOrdersNewestFirst() {
		accidentOrder("9001", 5, "13800000004");
		productOrder("9002", "常规保养", "1", "京诚汽车维修中心", 16, "13800000001");
		ServiceOrderListActivity a = openFromDrawer();
		// Row 0 shows its operator only once the stub's reply is stored, so the other fields are
		// read after that.
		waitFor("operator (1030)", () -> text(row(a, 0), R.id.activity_service_order_list_item_salesman).equals("13800000001"));
		View p = row(a, 0), acc = row(a, 1);
		assertEquals("9002", text(p, R.id.activity_service_order_list_item_order_number));
		assertEquals("京诚汽车维修中心", text(p, R.id.activity_order_progress_list_top_order_name));
		assertEquals("常规保养", text(p, R.id.activity_service_order_list_item_service_type));
		// Status 16 shows as done; the accident order's status 5 shows as submitted.
		assertEquals("完成", text(p, R.id.activity_service_order_list_item_status_tv));
		assertEquals("9001", text(acc, R.id.activity_service_order_list_item_order_number));
		assertEquals("事故处理", text(acc, R.id.activity_service_order_list_item_service_type));
		assertEquals("提交委托", text(acc, R.id.activity_service_order_list_item_status_tv));
		ImageView logo = (ImageView) p.findViewById(R.id.iv_type_logo);
		// The type logo is set in the background, so it is awaited.
		waitFor("type logo", () -> logo.getDrawable() != null);
	}

	@Test
	public void fetchesMissingOperatorsAndAgainOnStatusBroadcast() throws Exception {
		new UserInfoModule(TEL).save();
		SPerferenceModel.getInstance().setUserPhone(TEL);
		// As UpdateInfoService stores the UDP server from the version XML.
		SPerferenceModel.getInstance().setServerIPAdd(StubServer.ADDR);
		SPerferenceModel.getInstance().setServerIPPort(8088);
		// The service object is kept so a heartbeat can be sent by hand below.
		UDPListenService udp = startUdpService();
		productOrder("9003", "常规保养", "1", "京诚汽车维修中心", 2, "13800000001");
		// 9004 has an empty operator at the stub, so at first only 9003 gets one.
		productOrder("9004", "轮胎更换", "2", "安途汽车服务", 1, "");
		ServiceOrderListActivity a = open();
		waitFor("operator of 9003 (1030)", () -> "13800000001".equals(MyDataBase.getDBInstance().getOrderModuleByoid("9003").getPartBId()));
		assertNotNull(MyDataBase.getDBInstance().getPersonUnitByPid("13800000001"));
		// 9003 is row 1 because 9004 was stored later.
		assertEquals("13800000001", text(row(a, 1), R.id.activity_service_order_list_item_salesman));
		// The company confirms 9004; the next heartbeat brings its status and the broadcast.
		StubServer.post("/stub/order", "orderid", "9004", "status", "2");
		// genUdpMsg is private; invoking it with 620 sends a heartbeat at once.
		Method heartbeat = UDPListenService.class.getDeclaredMethod("genUdpMsg", int.class);
		heartbeat.setAccessible(true);
		heartbeat.invoke(udp, 620);
		// After the status change the stub gives 9004 an operator, and the row shows it once it is
		// stored.
		waitFor("operator of 9004", () -> "13800000003".equals(MyDataBase.getDBInstance().getOrderModuleByoid("9004").getPartBId()));
		assertEquals("13800000003", text(row(a, 0), R.id.activity_service_order_list_item_salesman));
	}

	@Test
	public void tapOpensProgressPage() {
		accidentOrder("9005", 6, "13800000004");
		ServiceOrderListActivity a = open();
		ListView lv = (ListView) a.findViewById(R.id.activity_service_order_listview);
		// The next intent carries the order id as the om extra.
		lv.performItemClick(row(a, 0), 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("9005", next.getStringExtra("om"));
		ServiceOrderProgressActivity p = Robolectric.buildActivity(ServiceOrderProgressActivity.class, next).setup().get();
		// Status 6 shows as done, with four progress notes running from the latest step back to
		// creation.
		assertEquals("完成", text(p.getWindow().getDecorView(), R.id.activity_order_progress_list_top_status_but));
		assertEquals("[提交委托已完成, 蓝服务已抵达现场, 订单已经确定, 订单已生成]", steps(p));
	}

	@Test
	public void tapAfterOperatorReplyOpensTheRowShown() {
		productOrder("9006", "常规保养", "1", "京诚汽车维修中心", 2, "13800000001");
		// resumed without a layout pass, so the 1030 reply is not shown before 9007 is stored
		ServiceOrderListActivity a = Robolectric.buildActivity(ServiceOrderListActivity.class).create().start().resume().get();
		// Stored after the activity resumed, so it appears only when the list reloads after the
		// operator reply.
		productOrder("9007", "轮胎更换", "2", "安途汽车服务", 1, "");
		ListView lv = (ListView) a.findViewById(R.id.activity_service_order_listview);
		waitFor("operator (1030)", () -> lv.getAdapter().getCount() == 2);
		// 9007 is row 0 when clicked, and the intent must carry that row's id.
		lv.performItemClick(row(a, 0), 0, 0);
		assertEquals("9007", shadowOf(a).getNextStartedActivity().getStringExtra("om"));
	}

	/**
	 * Joins the progress list's notes into the bracketed, comma-separated text that the assertions
	 * compare.
	 */
	static String steps(ServiceOrderProgressActivity p) {
		ListAdapter ad = ((ListView) p.findViewById(R.id.activity_order_progress_listview)).getAdapter();
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < ad.getCount(); i++) {
			sb.append(i > 0 ? ", " : "").append(((OrderProgressListModule) ad.getItem(i)).getNote());
		}
		return sb.append(']').toString();
	}
}
