/*
 * Tests drive the company web page's JavaScript bridge under Robolectric, calling it the way the
 * page script would. Each test reaches the company page through the main panel's maintenance list
 * (tapCompany), builds CompanyHtmlActivity from the Intent that list starts (open), and then calls
 * bridge methods by reflection (call). The JsWebView shadow records every URL the WebView loads in
 * one static list. The page's replies arrive as "javascript:fn(args)" loads, so calls, waitCall
 * and list parse them back out of that list. The list is cleared before each test and whenever a
 * test needs to count replies from zero. Results are checked against the bridge's return values,
 * the toasts, the started Intents, MyDataBase and StubServer's recorded requests.
 */
package com.ixtebex.activity.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixtebex.AppTestBase;
import com.ixtebex.R;
import com.ixtebex.StubServer;
import com.ixtebex.Date.DateChange;
import com.ixtebex.activity.MainPanleActivity;
import com.ixtebex.activity.UserInfoActivity;
import com.ixtebex.adapter.FragmentViewPageAdapter;
import com.ixtebex.menu.MsgCenterActivity;
import com.ixtebex.menu.ServiceOrderListActivity;
import com.ixtebex.menu.ServiceOrderProgressActivity;
import com.ixtebex.module.CompanyModule;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.UserInfoModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The company home page (company_info.html) run through its jInterface bridge, as the page calls it. */
@Config(shadows = CompanyHtmlActivityTest.JsWebView.class)
public class CompanyHtmlActivityTest extends AppTestBase {

	/** Keeps every URL loaded; like a device's WebView, marks loads made off the main thread. */
	@Implements(WebView.class)
	public static class JsWebView extends ShadowWebView {
		/**
		 * Static, so the shadow instance and the test share it. It is a CopyOnWriteArrayList
		 * because reply threads may add while the test thread iterates in calls(), and a plain
		 * list could throw ConcurrentModificationException there.
		 */
		static final List<String> urls = new CopyOnWriteArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			// An off-main-thread load is kept but prefixed, so it never matches "javascript:fn("
			// in calls(). A reply made from a worker thread therefore makes waitCall time out
			// instead of passing.
			urls.add(Looper.myLooper() == Looper.getMainLooper() ? url : "off main thread: " + url);
			// Still hands the load to ShadowWebView, so its own record of loaded URLs is kept too.
			super.loadUrl(url);
		}
	}

	/**
	 * Set by open(); the Intent-based checks read this activity's started activities.
	 */
	private CompanyHtmlActivity activity;
	/**
	 * The object registered under "jInterface"; it is replaced on each open().
	 */
	private Object js;

	@Before
	public void clearUrls() {
		// The list is static and outlives a test; clearing it makes index 0 the first open()'s
		// page load.
		JsWebView.urls.clear();
	}

	/** Main panel → maintenance page → tap the company's row; returns the Intent the list starts. */
	private Intent tapCompany(String name) {
		// The main panel depends on the UDP service, so it is started before the activity is
		// built.
		startUdpService();
		MainPanleActivity main = Robolectric.buildActivity(MainPanleActivity.class).setup().get();
		ViewPager pager = main.findViewById(R.id.viewpager);
		FragmentViewPageAdapter pages = (FragmentViewPageAdapter) pager.getAdapter();
		// The maintenance list is filled from the database, so the test waits for the four
		// companies and the order types to arrive before tapping anything.
		waitFor("companies (101)", () -> MyDataBase.getDBInstance().getCompanyList("lazy_matain", null).size() == 4);
		waitFor("order types (1040)", () -> !MyDataBase.getDBInstance().getOrderTypeList().isEmpty());
		// Page 1's button fills the list on page 2.
		pages.getItem(1).getView().findViewById(R.id.btn_matain).performClick();
		ListView list = pages.getItem(2).getView().findViewById(R.id.listview_items);
		waitFor("rows", () -> list.getAdapter().getCount() == 4);
		// Clicks every row whose name matches; with unique names that is one click, and with no
		// match the next started Intent is null.
		for (int i = 0; i < 4; i++) {
			if (name.equals(((CompanyModule) list.getAdapter().getItem(i)).getComName())) {
				list.performItemClick(null, i, i);
			}
		}
		// The list starts the page through the application, so the Intent is read from the
		// application's shadow, not the main activity's.
		return shadowOf(app).getNextStartedActivity();
	}

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(CompanyHtmlActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.wv_company_info));
		// On a reopen without clearing, index 0 still holds the earlier open's load of the same
		// asset, so the check holds.
		assertEquals("file:///android_asset/www/company_info.html", JsWebView.urls.get(0));
		js = web.getJavascriptInterface("jInterface");
	}

	/** Calls a bridge method as the page does. */
	private Object call(String name, Object... args) throws Exception {
		// Takes the first declared method with this name and argument count; overloads with the
		// same arity are not told apart.
		for (Method m : js.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				// The bridge class need not be public, so reflection access is forced.
				m.setAccessible(true);
				Object r = m.invoke(js, args);
				// The condition is true at once, so only what waitFor does before checking matters
				// here; the label names the calls the bridge posted.
				waitFor("posted calls", () -> true);
				return r;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Arguments of each javascript: call of the page's function fn, in order. */
	private static List<JSONArray> calls(String fn) throws Exception {
		List<JSONArray> out = new ArrayList<>();
		for (String u : JsWebView.urls) {
			if (u.startsWith("javascript:" + fn + "(")) {
				// "javascript:" is 11 characters and "(" one more, so the arguments start at
				// fn.length() + 12, and the final ")" is dropped. For example, with fn
				// "setSelected", the text "javascript:setSelected(\"x\")" yields "\"x\"" from
				// index 23, which parses as ["x"].
				out.add(new JSONArray("[" + u.substring(fn.length() + 12, u.length() - 1) + "]"));
			}
		}
		return out;
	}

	/** The JSON list a call hands over as a string. */
	private static JSONArray list(String fn, int n) throws Exception {
		// The first argument is a string holding JSON, so it is parsed a second time.
		return new JSONArray(waitCall(fn, n).getString(0));
	}

	private static JSONArray waitCall(String fn, int n) throws Exception {
		// The lambda cannot throw checked exceptions, so a JSON failure inside calls() becomes an
		// AssertionError.
		waitFor(fn + " #" + n, () -> {
			try {
				return calls(fn).size() >= n;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// n counts from 1: the nth matching call's arguments.
		return calls(fn).get(n - 1);
	}

	@Test
	public void companyAndProductsShownAndStarsSaved() throws Exception {
		Intent intent = tapCompany("京诚汽车维修中心");
		open(intent);
		// This bridge method returns the company object itself rather than loading a URL.
		CompanyModule com = (CompanyModule) call("getCompanyModule");
		assertEquals("京诚汽车维修中心", com.getComName());
		assertEquals("010-65001234", com.getComTel());
		call("getCompanyProducts");
		// Unlike list(), the product list arrives as a real JSON array argument, not a string.
		JSONArray products = waitCall("setComProductList", 1).getJSONArray(0);
		assertEquals(3, products.length());
		assertEquals("钣金喷漆", products.getJSONObject(1).getString("productName"));
		call("setProductInfo");
		call("getProductInfo", 0);
		call("setOrdertype");
		call("setSelect", 1);
		// One setCategoryType load per product, each with a single name.
		assertEquals("[[\"常规保养\"], [\"钣金喷漆\"], [\"轮胎更换\"]]", calls("setCategoryType").toString());
		assertEquals(calls("setCategoryType"), calls("setOrdertypes"));
		assertEquals("更换机油、机滤，全车二十项安全检查。", waitCall("setProductInfo", 1).getString(0));
		assertEquals("常规保养", waitCall("setProductTitle", 1).getString(0));
		assertEquals("钣金喷漆", waitCall("setSelected", 1).getString(0));
		// 3 orders: 常规保养 2 at 4.5, 钣金喷漆 1 at 4.0
		assertEquals("[\"4.25\",\"3\"]", waitCall("setCompanyInfo", 1).toString());
		CompanyModule saved = MyDataBase.getDBInstance().getCompanyModuleByCid("1", "lazy_matain");
		assertEquals(4.25f, saved.getComStarNum(), 0f);
		assertEquals(3, saved.getComOrderNum());
		// opened again with the same total: listed, nothing recomputed
		JsWebView.urls.clear();
		open(intent);
		call("getCompanyProducts");
		waitCall("setComProductList", 1);
		// The products still arrive, but no new rating is sent on the reopen.
		assertEquals(0, calls("setCompanyInfo").size());
	}

	@Test
	public void workersListedSavedAndReplayed() throws Exception {
		open(tapCompany("京诚汽车维修中心"));
		call("requestAllWorkers");
		JSONArray workers = list("setCompanyWorkers", 1);
		assertEquals(2, workers.length());
		assertEquals("王建国", workers.getJSONObject(0).getString("realname"));
		// Each listed worker is also stored, service included, under the worker's id.
		assertEquals("钣金喷漆", MyDataBase.getDBInstance().getPersonUnitByPid("13800000002").getPersonService());
		Thread.sleep(200); // the reply's thread marks the list cached just after handing it on
		call("requestAllWorkers");
		assertEquals(workers.toString(), list("setCompanyWorkers", 2).toString());
		// Only one request reached the stub, so the second list was replayed from the cache.
		assertEquals(1, StubServer.calls("AndroidLoad/getCompanyProductMessage").size());
	}

	@Test
	public void evaluationsListedAndFiltered() throws Exception {
		// A company whose first evaluation request returns no evaluations.
		Intent none = tapCompany("廊坊远通汽修厂");
		open(none);
		// Before any list has arrived, filtering only reports that the download is under way.
		call("getEvaluatestr", "全部");
		assertEquals("正在下载所有口碑...", ShadowToast.getTextOfLatestToast());
		call("requestAllEvaluateList");
		// The reply arrives asynchronously, so the filter is retried until the empty-list toast
		// shows.
		waitFor("1043 with none", () -> {
			call0("getEvaluatestr", "全部");
			return "还没有口碑，赶快去评价吧".equals(ShadowToast.getTextOfLatestToast());
		});
		// Adds the extra to the same Intent object, so the page now opens with data "1".
		open(none.putExtra("data", "1"));
		call("requestAllEvaluateList");
		assertEquals(3, list("setEvaluateList", 1).length());
		call("getEvaluatestr", "全部");
		assertEquals(3, list("Evaluatestr", 1).length());
		// The padded type name still matches exactly one of the three evaluations.
		call("getEvaluatestr", " 钣金喷漆 ");
		JSONArray one = list("Evaluatestr", 2);
		assertEquals(1, one.length());
		assertEquals("颜色几乎看不出差别。", one.getJSONObject(0).getString("content"));
	}

	/**
	 * Lets lambdas, which cannot throw checked exceptions, use call().
	 */
	private void call0(String name, Object... args) {
		try {
			call(name, args);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void followFlipsAndRelabels() throws Exception {
		open(tapCompany("京诚汽车维修中心"));
		call("changeisfocus");
		assertEquals("取消关注", waitCall("setisfocusstr", 1).getString(0));
		assertEquals("关注成功！", ShadowToast.getTextOfLatestToast());
		// Following stores 1 and unfollowing stores 2 in the company row, not 0.
		assertEquals(1, MyDataBase.getDBInstance().getCompanyModuleByCid("1", "lazy_matain").getIsFocus());
		call("changeisfocus");
		assertEquals("关注", waitCall("setisfocusstr", 2).getString(0));
		assertEquals("取消成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(2, MyDataBase.getDBInstance().getCompanyModuleByCid("1", "lazy_matain").getIsFocus());
	}

	@Test
	public void appointmentChecksThenSavesOrder() throws Exception {
		Intent intent = tapCompany("京诚汽车维修中心");
		open(intent);
		// Tomorrow's date in DateChange's own format, so only the inputs under test are wrong.
		String day = new DateChange().getTomoData();
		// With no profile stored, the appointment is refused and the profile page is started.
		call("sendAppointment", "常规保养", day, "京A12345", "13912345678", ""); // no profile stored
		assertEquals("请先完善您的个人信息后再预约！", ShadowToast.getTextOfLatestToast());
		assertEquals(UserInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A profile without a name is still refused; only the one saved below is accepted.
		new UserInfoModule(null, "13912345678", null, null, null, null, null, "平安保险", "京A12345").save();
		open(intent);
		call("sendAppointment", "常规保养", day, "京A12345", "13912345678", "");
		assertEquals("请先完善您的个人信息后再预约！", ShadowToast.getTextOfLatestToast());
		assertEquals(UserInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		new UserInfoModule("李明", "13912345678", null, "男", null, null, null, "平安保险", "京A12345").save();
		open(intent);
		assertEquals("13912345678", call("getMyPhoneNum"));
		assertEquals("京A12345", call("getCarNum"));
		// Each row gives type, day, plate and phone, followed by the toast expected for that
		// fault. The rows cover a missing field, a short phone, no day, the placeholder type and a
		// plate one character short.
		String[][] bad = { { "常规保养", day, "", "13912345678", "亲，有信息没有填写完整哦！" },
				{ "常规保养", day, "京A12345", "12345", "您预留的手机号不是正确的手机号！请确认您的预留的手机号！" },
				{ "常规保养", "", "京A12345", "13912345678", "请选择预约时间！" },
				{ "类型", day, "京A12345", "13912345678", "请选择服务类型！" },
				{ "常规保养", day, "京A1234", "13912345678", "车牌号格式不正确！" } };
		for (String[] b : bad) {
			call("sendAppointment", b[0], b[1], b[2], b[3], "");
			assertEquals(b[4], ShadowToast.getTextOfLatestToast());
		}
		// None of the rejected inputs reached the server.
		assertEquals(0, StubServer.calls("ProductOrder/setProcductOrder").size());
		// Makes the next reply for this api empty; the page reports it by toast and does not
		// finish.
		StubServer.post("/stub/empty", "api", "ProductOrder/setProcductOrder"); // a reply with no order (1039) is no success
		call("sendAppointment", "常规保养", day, "京A12345", "13912345678", "上午到店");
		waitFor("1039 without order", () -> " jsonarray.get(1) is null".equals(ShadowToast.getTextOfLatestToast()));
		// The same request with the stub's normal reply succeeds: a toast, the activity finishing
		// and the order list starting.
		call("sendAppointment", "常规保养", day, "京A12345", "13912345678", "上午到店");
		waitFor("1039", () -> activity.isFinishing() && "预约成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(ServiceOrderListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The stub keeps the order under id 1001.
		JSONObject order = StubServer.state().getJSONObject("orders").getJSONObject("1001");
		// The day goes out as the long value DateChange derives from it, in string form.
		assertEquals(String.valueOf(new DateChange().stringTolongshort(day)), order.getString("appoint"));
		assertEquals("2", order.getString("typeid"));
		assertEquals("上午到店", order.getString("note"));
		OrderModule saved = MyDataBase.getDBInstance().getServiceOrderList().get(0);
		assertEquals("1001", saved.getOrderId());
		assertEquals("京诚汽车维修中心", saved.getComname());
		assertEquals("常规保养", saved.getOrderType());
	}

	@Test
	public void dialBackHomeProgressAndChat() throws Exception {
		Intent intent = tapCompany("京诚汽车维修中心");
		open(intent);
		call("dial", "010-65001234");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-65001234", dial.getDataString());
		call("jumpactivity");
		assertEquals(ServiceOrderProgressActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		call("goback");
		assertTrue(activity.isFinishing());
		// goback finished the activity, so each further bridge call needs a fresh page.
		open(intent);
		call("toHome");
		assertTrue(activity.isFinishing());
		open(intent);
		call("beginChat", "13800000001");
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(MsgCenterActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13800000001", chat.getStringExtra("id"));
		// Starting the chat also closes the page.
		assertTrue(activity.isFinishing());
	}
}
