/*
 * Checks the message centre activity: the conversation list grouped by sender, the system and
 * notice lists, a single conversation with its header, call and send, deletion by long press, and
 * back navigation. seed stores messages straight into the database. profile saves the user row and
 * the stub's UDP address and port, which chat and sending depend on. Tests that use the network
 * start the UDP service and wait on the stub server; the others call noService first so the
 * activity cannot bind it. waitFor polls for results that arrive on background threads.
 */
package com.ixtebex.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtebex.AppTestBase;
import com.ixtebex.R;
import com.ixtebex.StubServer;
import com.ixtebex.activity.MainPanleActivity;
import com.ixtebex.activity.html.CompanyMessageHtmlActivity;
import com.ixtebex.media.PlanyMsgSound;
import com.ixtebex.module.MessageModule;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.service.UDPListenService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MsgCenterActivityTest extends AppTestBase {

	/**
	 * Phone numbers used as user ids: the user and two peers.
	 */
	private static final String ME = "13912345678", WANG = "13800000001", LI = "13800000002";

	/** The profile as UserInfoActivity saves it, and the UDP server as the version XML gives it. */
	private void profile(String tel) {
		// The saved user row gates chat: with none the activity finishes, and with a null phone
		// sending is refused.
		new UserInfoModule("张三", tel, null, "男", null, null, null, null, null).save();
		// Points the service's datagrams at the stub server.
		SPerferenceModel.getInstance().setServerIPAdd(StubServer.ADDR);
		SPerferenceModel.getInstance().setServerIPPort(8088);
	}

	/**
	 * Builds a message from server-style JSON, with type 1 for system, 2 for chat and 3 for notice
	 * as the tests use them; received 1 marks an incoming message and 2 one the user sent.
	 */
	private static void seed(int type, String from, String name, String text, long ts, int received) throws Exception {
		MessageModule mm = MessageModule.fromJson(new JSONObject().put("id", from).put("name", name).put("title", "标题" + ts)
				.put("msg", text).put("url", "/lsj/notice/1.html").put("ts", ts), type);
		mm.setIsReceived(received);
		MyDataBase.getDBInstance().insertMMData(mm);
	}

	/** Jobs that do not use UDP run without the service (each one holds a UDP port for good). */
	private void noService() {
		// With the service unbindable, binding fails and no port is taken.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, UDPListenService.class));
	}

	private MsgCenterActivity open(String id) {
		// The id extra opens that peer's conversation directly; null opens the conversation list.
		return Robolectric.buildActivity(MsgCenterActivity.class, new Intent(app, MsgCenterActivity.class).putExtra("id", id)).setup().get();
	}

	private static String text(View v, int pos, int id) {
		ListView lv = (ListView) v.findViewById(R.id.msglist);
		// Builds a fresh row from the adapter instead of reading laid-out children, so rows are
		// readable without a layout pass.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ListView list(MsgCenterActivity a) {
		return (ListView) a.findViewById(R.id.msglist);
	}

	/** A finger held on the row until the long press fires, then lifted; then the dialog is confirmed. */
	private static void longClickAndConfirm(ListView lv, int pos) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays out the rows shown
		// Children are indexed from the first visible position, so the adapter position is shifted
		// by it.
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		// The touch lands at the row's centre in list coordinates.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout())); // the tap check posts
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout())); // the long press check
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Confirms the delete dialog that the long press opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForPeer(MsgCenterActivity a, String name) {
		// The header name is set only once the peer's details arrive, so tests wait on it before
		// reading the conversation.
		waitFor("the peer (1030)", () -> name.equals(text(a.getWindow().getDecorView(), R.id.tv_person_name)));
	}

	@Test
	public void listsFromTheDrawer() throws Exception {
		startUdpService();
		MainPanleActivity main = Robolectric.buildActivity(MainPanleActivity.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.function_list);
		// Drawer row 3 is the messages entry, checked by its label.
		View messages = drawer.getAdapter().getView(3, null, drawer);
		assertEquals("我的消息", text(messages, R.id.tv_simple_names));
		// With no profile saved yet, the started activity shows a toast and finishes.
		messages.performClick();
		MsgCenterActivity none = Robolectric.buildActivity(MsgCenterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("请先完成个人资料，才能开启聊天功能", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());

		profile(ME);
		// Three chats from two peers, one system message and one notice; only the chats belong in
		// the first list.
		seed(2, WANG, "王建国", "明天来保养", 1000, 1);
		seed(2, WANG, "王建国", "已经安排好了", 3000, 1);
		seed(2, LI, "李志强", "漆面修好了", 2000, 1);
		seed(1, "system", "系统消息", "今晚维护", 4000, 1);
		seed(3, "notice", "活动通知", "五一保养八折", 5000, 1);
		messages.performClick();
		MsgCenterActivity a = Robolectric.buildActivity(MsgCenterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View root = a.getWindow().getDecorView();
		// One row per peer, although three chat messages are stored.
		assertEquals(2, list(a).getAdapter().getCount());
		// A row shows the peer's latest text and, when it has more than one message, the count in
		// brackets.
		assertEquals("王建国", text(root, 0, R.id.tv_msg_name));
		assertEquals(" (2)", text(root, 0, R.id.tv_msg_count));
		assertEquals("已经安排好了", text(root, 0, R.id.tv_msg_ifm_cnt));
		assertEquals("漆面修好了", text(root, 1, R.id.tv_msg_ifm_cnt));
		ListView lv = list(a); // a row that showed a count, reused for one message
		// Row 1 has a single message, so its count must be hidden even on a view that had it
		// shown.
		assertEquals(View.GONE, lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv).findViewById(R.id.tv_msg_count).getVisibility());

		// The system entry swaps the list to type 1 messages.
		a.findViewById(R.id.layout_into_sysmessage).performClick();
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("今晚维护", text(root, 0, R.id.tv_msg_ifm_cnt));

		// Back returns to the conversation list before the notice entry is opened.
		a.onBackPressed();
		a.findViewById(R.id.ll_message_info).performClick();
		assertEquals("活动通知", text(root, R.id.msg_list_top_tv));
		assertEquals("五一保养八折", text(root, 0, R.id.tv_msg_ifm_cnt));
		// Tapping a notice opens the web page for the message's url path, joined to a base
		// address.
		list(a).performItemClick(null, 0, 0);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(CompanyMessageHtmlActivity.class.getName(), page.getComponent().getClassName());
		CompanyMessageHtmlActivity html = Robolectric.buildActivity(CompanyMessageHtmlActivity.class, page).setup().get();
		android.webkit.WebView wv = (android.webkit.WebView) html.findViewById(R.id.wv_company_info);
		assertEquals("http://www.carservice.example/lsj/notice/1.html", shadowOf(wv).getLastLoadedUrl());
		// The page exposes a JavaScript interface named interface; calling its closeActivity acts
		// as the page script would.
		Object js = shadowOf(wv).getJavascriptInterface("interface");
		Method close = js.getClass().getMethod("closeActivity");
		// setAccessible lets the reflective call through even if the interface class is not
		// public.
		close.setAccessible(true);
		close.invoke(js);
		assertTrue(html.isFinishing());
	}

	@Test
	public void conversationHeaderMessagesAndCall() throws Exception {
		noService();
		profile(ME);
		seed(2, LI, "李志强", "车修好了", 1000, 1);
		// One incoming and one sent message, so the rows must align left and right.
		seed(2, LI, "李志强", "好的，谢谢", 2000, 2);
		MsgCenterActivity a = open(LI);
		waitForPeer(a, "李志强");
		// Opening by id stores the peer's details in the database.
		assertNotNull(MyDataBase.getDBInstance().getPersonUnitByPid(LI));
		View root = a.getWindow().getDecorView();
		ListView lv = list(a);
		assertEquals("车修好了", text(root, 0, R.id.tv_msg_content));
		// Only the horizontal gravity bits are compared, so any vertical gravity on the row is
		// ignored.
		assertEquals(Gravity.LEFT, ((LinearLayout) lv.getAdapter().getView(0, null, lv)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals("好的，谢谢", text(root, 1, R.id.tv_msg_content));
		assertEquals(Gravity.RIGHT, ((LinearLayout) lv.getAdapter().getView(1, null, lv)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// The call button dials the peer's id as a phone number.
		a.findViewById(R.id.ibtn_call).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + LI, dial.getDataString());

		// From the list, the header comes from lazy_person at once.
		MsgCenterActivity b = open(null);
		// Tapping the only conversation opens both of its messages.
		list(b).performItemClick(null, 0, 0);
		assertEquals("李志强", text(b.getWindow().getDecorView(), R.id.tv_person_name));
		assertEquals(2, list(b).getAdapter().getCount());
	}

	@Test
	public void sendThroughTheService() throws Exception {
		// A user row with no phone number.
		profile(null);
		startUdpService();
		open(WANG).findViewById(R.id.btn_msg_send).performClick();
		assertEquals("完善个人资料后才能发送消息", ShadowToast.getTextOfLatestToast());

		profile(ME);
		MsgCenterActivity a = open(WANG);
		waitForPeer(a, "王建国");
		TextView box = (TextView) a.findViewById(R.id.et_send_message_content);
		// An empty box is refused and nothing is stored.
		a.findViewById(R.id.btn_msg_send).performClick();
		assertEquals("发送消息不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, MyDataBase.getDBInstance().getMsgListByCid(WANG).size());

		box.setText("明天上午去保养");
		StubServer.post("/stub/lose", "code", "621"); // the first datagram is lost: sent again after 10 s
		a.findViewById(R.id.btn_msg_send).performClick();
		// The box is cleared only once the server replies, so waiting on it also covers the
		// resend.
		waitFor("621 reply", () -> box.getText().length() == 0);
		MessageModule sent = MyDataBase.getDBInstance().getMsgListByCid(WANG).get(0);
		// The stored copy is marked as sent by the user and is shown in the list.
		assertEquals(2, sent.getIsReceived());
		assertEquals(1, list(a).getAdapter().getCount());
		JSONObject m = StubServer.state().getJSONArray("messages").getJSONObject(0);
		assertEquals(WANG, m.getString("to"));
		assertEquals(ME, m.getString("id"));
		assertEquals("明天上午去保养", m.getString("msg"));
		// The timestamp in the datagram equals the stored one, tying the two copies together.
		assertEquals(m.getLong("ts"), sent.getTimestamp());
	}

	@Test
	public void receiveOnTheHeartbeat() throws Exception {
		profile(ME);
		// Sound on, so the incoming chat must play the message sound checked at the end.
		SPerferenceModel.getInstance().setVoiceSetting(true);
		// Creates the order on the stub through the app's order endpoint and saves element 1 of
		// the reply locally, so the heartbeat reports it.
		JSONObject order = new JSONArray(StubServer.post("/lsj/index.php/Orderlist/setOrders", "b", ME, "k", "39.9", "l", "116.4", "o", "常规保养"))
				.getJSONObject(1);
		OrderModule.fromJson(order).save();
		startUdpService();
		MsgCenterActivity a = open(null);
		// Queued once the list is bound: a reply that comes before is stored but not shown at once.
		StubServer.post("/stub/order", "orderid", order.getString("3"), "status", "2");
		// Queues a chat, a system message and a notice for the user, after the order status change
		// above.
		StubServer.post("/stub/message", "to", ME, "from", WANG, "text", "您的车已到店");
		StubServer.post("/stub/message", "to", ME, "kind", "system", "title", "系统升级", "text", "今晚维护");
		StubServer.post("/stub/message", "to", ME, "kind", "notice", "title", "五一活动", "text", "保养八折");
		// Waits for both the chat row and the stored notice, as one can land before the other.
		waitFor("a heartbeat (620)", () -> list(a).getAdapter().getCount() == 1 && MyDataBase.getDBInstance().getAllMsgListByType(3).size() == 1);
		assertEquals("王建国", text(a.getWindow().getDecorView(), 0, R.id.tv_msg_name));
		assertEquals("您的车已到店", text(a.getWindow().getDecorView(), 0, R.id.tv_msg_ifm_cnt));
		MyDataBase db = MyDataBase.getDBInstance();
		assertEquals("系统升级", db.getMsgList(1).get(0).getmTitle());
		assertEquals("保养八折", db.getAllMsgListByType(3).get(0).getmContent());
		assertEquals("/lsj/notice/1.html", db.getAllMsgListByType(3).get(0).getMsgUrl());
		assertEquals(2, db.getOrderModuleByoid(order.getString("3")).getOrderstatus());
		// The stub records the heartbeat it got, which carries the user id and the stored orders.
		JSONObject beat = StubServer.state().getJSONArray("udp").getJSONObject(0);
		assertEquals(ME, beat.getString("id"));
		assertTrue(beat.getJSONObject("orderList").has(order.getString("3")));
		// The order status change is announced by broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.ixtebex.broadcast.orderstatusupdate".equals(i.getAction())));
		// The sound pool is a private field, read by reflection to ask its shadow which resource
		// was played.
		Field sp = PlanyMsgSound.class.getDeclaredField("sp");
		sp.setAccessible(true);
		assertTrue(shadowOf((android.media.SoundPool) sp.get(PlanyMsgSound.getInstance(app))).wasResourcePlayed(R.raw.msgsound1));
	}

	@Test
	public void heartbeatAndListenerEndWithTheService() {
		profile(ME);
		// Threads alive before the start are noted, so the difference holds only threads the
		// service started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		UDPListenService service = startUdpService();
		Set<Thread> mine = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		mine.removeAll(before);
		// At least two new threads must appear.
		assertTrue(mine.size() >= 2);
		service.onDestroy();
		// onDestroy is called directly, and every thread the service started must stop.
		waitFor("the service's threads end", () -> mine.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void deleteConversationOrOneMessage() throws Exception {
		noService();
		profile(ME);
		seed(2, WANG, "王建国", "明天来保养", 1000, 1);
		seed(2, LI, "李志强", "漆面修好了", 2000, 1);
		seed(2, LI, "李志强", "好的", 3000, 2);
		MsgCenterActivity a = open(null);
		// Long-pressing a conversation row and confirming deletes every message from that peer.
		longClickAndConfirm(list(a), 0);
		assertEquals(0, MyDataBase.getDBInstance().getMsgListByCid(WANG).size());
		assertEquals(1, list(a).getAdapter().getCount());

		list(a).performItemClick(null, 0, 0);
		waitForPeer(a, "李志强");
		// Inside a conversation, the same gesture on message 1 deletes only that message.
		longClickAndConfirm(list(a), 1);
		assertEquals(1, MyDataBase.getDBInstance().getMsgListByCid(LI).size());
		assertEquals(1, list(a).getAdapter().getCount());
		// The older message is the one kept.
		assertEquals("漆面修好了", text(a.getWindow().getDecorView(), 0, R.id.tv_msg_content));
	}

	@Test
	public void deleteOneNoticeAfterAConversation() throws Exception {
		noService();
		profile(ME);
		seed(2, LI, "李志强", "漆面修好了", 1000, 1);
		seed(3, "notice", "活动通知", "五一保养八折", 5000, 1);
		seed(3, "notice", "活动通知", "洗车免费", 6000, 1);
		MsgCenterActivity a = open(null);
		// A conversation is opened and left first, so the delete in the notice list must act on
		// notices, not on that conversation.
		list(a).performItemClick(null, 0, 0);
		waitForPeer(a, "李志强");
		a.onBackPressed();
		a.findViewById(R.id.ll_message_info).performClick();
		// Row 0 holds the first notice seeded; the later one must remain.
		longClickAndConfirm(list(a), 0);
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("洗车免费", text(a.getWindow().getDecorView(), 0, R.id.tv_msg_ifm_cnt));
		assertEquals("洗车免费", MyDataBase.getDBInstance().getAllMsgListByType(3).get(0).getmContent());
		assertEquals(1, MyDataBase.getDBInstance().getAllMsgListByType(3).size());
		// The chat message is untouched.
		assertEquals(1, MyDataBase.getDBInstance().getMsgListByCid(LI).size());
	}

	@Test
	public void systemConversationOpensWithHeaderCallsAndSends() throws Exception {
		profile(ME);
		startUdpService();
		MsgCenterActivity a = open(null);
		// The system list is open before the message arrives, so the heartbeat result must refresh
		// the open list.
		a.findViewById(R.id.layout_into_sysmessage).performClick();
		StubServer.post("/stub/message", "to", ME, "kind", "system", "title", "系统升级", "text", "今晚维护");
		waitFor("a heartbeat (620)", () -> list(a).getAdapter().getCount() == 1);
		list(a).performItemClick(null, 0, 0);
		// The system conversation gets its own header name.
		waitForPeer(a, "系统消息");
		a.findViewById(R.id.ibtn_call).performClick();
		// The system sender's id, not a phone number, goes into the dial intent.
		assertEquals("tel:system", shadowOf(a).getNextStartedActivity().getDataString());
		TextView box = (TextView) a.findViewById(R.id.et_send_message_content);
		box.setText("收到");
		a.findViewById(R.id.btn_msg_send).performClick();
		waitFor("621 reply", () -> box.getText().length() == 0);
		JSONArray messages = StubServer.state().getJSONArray("messages");
		JSONObject m = messages.getJSONObject(messages.length() - 1);
		// The reply is addressed to the system sender, from the user's id.
		assertEquals("system " + ME + " 收到", m.getString("to") + " " + m.getString("id") + " " + m.getString("msg"));
	}

	@Test
	public void backReturnsToTheConversationList() throws Exception {
		noService();
		profile(ME);
		seed(2, WANG, "王建国", "明天来保养", 1000, 1);
		MsgCenterActivity a = open(WANG);
		waitForPeer(a, "王建国");
		// The top back button leaves the conversation, shows the system entry and hides the peer
		// header.
		a.findViewById(R.id.activity_msg_list_top_back).performClick();
		View root = a.getWindow().getDecorView();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_into_sysmessage).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ll_person_info).getVisibility());
		assertEquals("王建国", text(root, 0, R.id.tv_msg_name));

		a.findViewById(R.id.layout_into_sysmessage).performClick();
		// Back from the system list returns to the main list; a further back finishes the
		// activity.
		a.onBackPressed();
		assertEquals("我的消息", text(root, R.id.msg_list_top_tv));
		assertEquals("明天来保养", text(root, 0, R.id.tv_msg_ifm_cnt));
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
