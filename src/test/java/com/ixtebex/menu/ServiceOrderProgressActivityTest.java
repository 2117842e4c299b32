/*
 * Drives ServiceOrderProgressActivity under Robolectric through accident and product orders. For
 * each order it checks which screen or dialog the status button leads to, and how finishing,
 * cancelling and evaluating change the order, both in the local database and on StubServer. It
 * also checks how a saved evaluation reads back. Orders are seeded with helpers from
 * ServiceOrderListActivityTest, and each page is opened with the order id in the "om" extra.
 * Server-side effects are awaited with waitFor because they arrive after the click returns.
 */
package com.ixtebex.menu;

import static com.ixtebex.menu.ServiceOrderListActivityTest.accidentOrder;
import static com.ixtebex.menu.ServiceOrderListActivityTest.productOrder;
import static com.ixtebex.menu.ServiceOrderListActivityTest.steps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixtebex.AppTestBase;
import com.ixtebex.R;
import com.ixtebex.StubServer;
import com.ixtebex.activity.ConsignorActivity;
import com.ixtebex.activity.RealTimeActivity;
import com.ixtebex.module.EvaluationModule;
import com.ixtebex.module.MyDataBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ServiceOrderProgressActivityTest extends AppTestBase {

	/** As ServiceOrderListActivity opens it for a tapped order. */
	private ServiceOrderProgressActivity open(String oid) {
		// The order id travels in the "om" extra, and setup() carries the activity through create,
		// start and resume so its views are filled before any lookup.
		Intent i = new Intent(app, ServiceOrderProgressActivity.class).putExtra("om", oid);
		return Robolectric.buildActivity(ServiceOrderProgressActivity.class, i).setup().get();
	}

	private static Button status(ServiceOrderProgressActivity p) {
		return (Button) p.findViewById(R.id.activity_order_progress_list_top_status_but);
	}

	private static RatingBar bar(ServiceOrderProgressActivity p, int id) {
		return (RatingBar) p.findViewById(id);
	}

	private static EditText note(ServiceOrderProgressActivity p) {
		return (EditText) p.findViewById(R.id.activity_order_progress_order_evaluate_layout_evaluate_et);
	}

	private static void submit(ServiceOrderProgressActivity p) {
		p.findViewById(R.id.activity_order_progress_order_evaluate_layout_submit_but).performClick();
	}

	/**
	 * Reads the order as StubServer now holds it, which confirms what the page sent rather than
	 * what it wrote locally.
	 */
	private static JSONObject stubOrder(String oid) throws Exception {
		return StubServer.state().getJSONObject("orders").getJSONObject(oid);
	}

	/**
	 * Looks up the saved evaluation by order id; the tests treat a null order id on the result as
	 * nothing saved yet.
	 */
	private static EvaluationModule saved(String oid) {
		return new EvaluationModule().selectEvalutionModuleByOrderid(oid);
	}

	@Test
	public void accidentReopensLiveAndEntrustPages() {
		// Two accident orders that differ only in the second argument, so their status buttons
		// lead to different pages.
		accidentOrder("9101", 2, "13800000004");
		accidentOrder("9102", 5, "13800000004");
		ServiceOrderProgressActivity p = open("9101");
		assertEquals("赶赴现场", status(p).getText().toString());
		status(p).performClick();
		Intent live = shadowOf(p).getNextStartedActivity();
		assertEquals(RealTimeActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("Service", live.getStringExtra("class"));
		assertEquals("13800000004", live.getStringExtra("serverTell"));
		assertTrue(p.isFinishing());
		// The first page finished itself when it led to the live page, so the second order needs a
		// page of its own.
		p = open("9102");
		assertEquals("提交委托", status(p).getText().toString());
		status(p).performClick();
		Intent entrust = shadowOf(p).getNextStartedActivity();
		assertEquals(ConsignorActivity.class.getName(), entrust.getComponent().getClassName());
		assertEquals("9102", entrust.getStringExtra("orderid"));
		assertEquals("13800000004", entrust.getStringExtra("partBId"));
	}

	@Test
	public void accidentCompletesAndIsEvaluatedOnThreeBars() throws Exception {
		accidentOrder("9103", 6, "13800000004");
		ServiceOrderProgressActivity p = open("9103");
		// The click writes status 16 locally before it returns, while the request to StubServer
		// lands later, hence the wait before reading the server copy.
		status(p).performClick();
		assertEquals(16, MyDataBase.getDBInstance().getOrderModuleByoid("9103").getOrderstatus());
		waitFor("finish sent (1036)", () -> StubServer.calls("").size() == 1);
		assertEquals(16, stubOrder("9103").getInt("status"));
		assertEquals("待评价", status(p).getText().toString());
		// Progress steps are listed newest first.
		assertEquals("[服务已完成，待评价, 正在维修中。。。, 提交委托已完成, 蓝服务已抵达现场, 订单已经确定, 订单已生成]", steps(p));
		// Clicking again in this state opens the evaluation form instead of leaving the page.
		status(p).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.activity_order_progress_order_evaluate_layout).getVisibility());
		bar(p, R.id.activity_order_progress_order_evaluate_layout_velocity_bar).setRating(4);
		bar(p, R.id.activity_order_progress_order_evaluate_layout_attitude_bar).setRating(5);
		// With the third bar still at zero, the submit is refused with a toast and nothing is
		// saved, as the later wait on saved() relies on.
		submit(p);
		assertEquals("还有星星未点亮哦！", ShadowToast.getTextOfLatestToast());
		bar(p, R.id.activity_order_progress_order_evaluate_layout_car_maintain_bar).setRating(3);
		note(p).setText("处理及时");
		submit(p);
		// With all three bars rated and a note added, the order moves to 32 both locally and on
		// the server, and the evaluation becomes the newest step.
		waitFor("evaluation saved (1037)", () -> saved("9103").getOrderId() != null);
		assertEquals(32, MyDataBase.getDBInstance().getOrderModuleByoid("9103").getOrderstatus());
		assertEquals(32, stubOrder("9103").getInt("status"));
		assertEquals("查看", status(p).getText().toString());
		assertTrue(steps(p).startsWith("[已评价, 服务已完成"));
		// Opened again later, 32 shows the saved evaluation read-only.
		p = open("9103");
		status(p).performClick();
		assertEquals(5f, bar(p, R.id.activity_order_progress_order_evaluate_layout_attitude_bar).getRating(), 0);
		assertEquals(3f, bar(p, R.id.activity_order_progress_order_evaluate_layout_car_maintain_bar).getRating(), 0);
		assertEquals("处理及时", note(p).getText().toString());
		assertEquals(View.INVISIBLE, p.findViewById(R.id.activity_order_progress_order_evaluate_layout_submit_but).getVisibility());
	}

	@Test
	public void productCancelsBehindConfirm() throws Exception {
		productOrder("9104", "常规保养", "1", "京诚汽车维修中心", 1, "");
		ServiceOrderProgressActivity p = open("9104");
		assertEquals("取消订单", status(p).getText().toString());
		// The first click offers a dialog; dismissing it with the negative button leaves the order
		// and the page as they were, so the button can be clicked again.
		status(p).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		status(p).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要取消该订单吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming removes the local order row once the reply has arrived, finishes the page and
		// leaves the order at status 3 on the server.
		waitFor("order deleted (1041)", () -> MyDataBase.getDBInstance().getOrderModuleByoid("9104") == null);
		assertTrue(p.isFinishing());
		assertEquals(3, stubOrder("9104").getInt("status"));
	}

	@Test
	public void productIsEvaluatedOnOneBar() throws Exception {
		productOrder("9105", "常规保养", "1", "京诚汽车维修中心", 16, "13800000001");
		ServiceOrderProgressActivity p = open("9105");
		assertEquals("待评价", status(p).getText().toString());
		status(p).performClick();
		// For a product order the form relabels the first bar and hides the other two, so only
		// that bar has to be rated.
		assertEquals("服务评价：", ((TextView) p.findViewById(R.id.bar_layout_1_txt)).getText().toString());
		assertEquals(View.GONE, p.findViewById(R.id.bar_layout_2).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.bar_layout_3).getVisibility());
		submit(p);
		// An unrated single bar gives a different toast text than the three-bar form.
		assertEquals("星星未点亮哦！", ShadowToast.getTextOfLatestToast());
		bar(p, R.id.activity_order_progress_order_evaluate_layout_velocity_bar).setRating(4);
		note(p).setText("师傅很专业");
		submit(p);
		waitFor("evaluation saved (1042)", () -> saved("9105").getOrderId() != null);
		assertEquals(32, MyDataBase.getDBInstance().getOrderModuleByoid("9105").getOrderstatus());
		assertEquals(32, stubOrder("9105").getInt("status"));
		assertEquals("查看", status(p).getText().toString());
		// Reopened after saving, the form shows the stored rating and note, and the note field can
		// no longer take focus.
		p = open("9105");
		status(p).performClick();
		assertEquals(4f, bar(p, R.id.activity_order_progress_order_evaluate_layout_velocity_bar).getRating(), 0);
		assertEquals("师傅很专业", note(p).getText().toString());
		assertFalse(note(p).isFocusable());
	}
}
