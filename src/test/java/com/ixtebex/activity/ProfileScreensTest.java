/*
 * Covers the profile screens reached from the main panel: the user info screen with its checks,
 * its need for a location and its backend save, the car info screen, settings with the voice
 * switch and exit, and several simple screens. save clicks save, runs the main looper and compares
 * the latest toast, while sent reads the stub's call log to check what the backend got and how
 * often. refused makes the stub fail the save api, and fix feeds a location through the shadow
 * location manager as the screen would receive it.
 */
package com.ixtebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtebex.AppTestBase;
import com.ixtebex.R;
import com.ixtebex.StubServer;
import com.ixtebex.matain.MatainChatActivity;
import com.ixtebex.media.PlanyMsgSound;
import com.ixtebex.menu.SystemSettingActivity;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ProfileScreensTest extends AppTestBase {

	private static final String TEL = "13812345678";

	/**
	 * Builds and fully sets up an activity from the intent, so its views are ready on return.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The intent the drawer of the start screen sends when its view is clicked. */
	private Intent fromDrawer(MainPanleActivity main, View v) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each click's intent
		// is read once.
		v.performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void set(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/**
	 * The main looper is idled so a toast posted by the click is shown before the check.
	 */
	private static void save(Activity a, String toast) {
		a.findViewById(R.id.btn_saveuserinfo).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** The last call of api the stub received, which must have had n of them. */
	private static JSONObject sent(String api, int n) throws Exception {
		List<JSONObject> calls = StubServer.calls(api);
		assertEquals(n, calls.size());
		// With n of zero there is no call to return, so null is given instead of reading index -1.
		return n == 0 ? null : calls.get(n - 1);
	}

	@Test
	public void userInfoFromDrawerHeaderChecksAndSavesWithFix() throws Exception {
		// The stored phone and profile seed the screen, which is opened through the drawer of a
		// real main panel.
		SPerferenceModel.getInstance(app).setUserPhone(TEL);
		new UserInfoModule("张三", TEL, null, null, null, null, null, null, null).save();
		startUdpService();
		MainPanleActivity main = open(MainPanleActivity.class, new Intent(app, MainPanleActivity.class));
		UserInfoActivity a = open(UserInfoActivity.class, fromDrawer(main, main.findViewById(R.id.user_info)));
		assertEquals("张三", text(a, R.id.et_username));
		assertEquals(TEL, text(a, R.id.et_usertell));
		assertEquals("已登录", text(a, R.id.tv_ststus));
		set(a, R.id.et_username, "");
		// Each save reports only the first failing check, so the fields are corrected one at a
		// time in the order the screen checks them: name, gender, phone format, then location.
		save(a, "请填写您的姓名");
		set(a, R.id.et_username, "李四");
		save(a, "请填写您的性别");
		a.findViewById(R.id.et_usergender).performClick();
		// The negative button's choice in the gender dialog is what the field shows afterwards, as
		// checked below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("女", text(a, R.id.et_usergender));
		set(a, R.id.et_usertell, "1234567");
		save(a, "手机号格式不正确");
		set(a, R.id.et_usertell, "13900001111");
		save(a, "无法获取gps位置信息，请检查gps设置");
		fix(a);
		// No save reached the backend before the fix; refused then sends one that fails, so the
		// later good save is the second call.
		sent("User/saveUsrerInfo", 0);
		refused(a);
		assertFalse(a.isFinishing());
		a.findViewById(R.id.btn_saveuserinfo).performClick();
		waitFor("515", a::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		JSONObject p = sent("User/saveUsrerInfo", 2);
		// Fields v, c, g, w and x carry phone, name, gender, latitude and longitude, as the values
		// set above and the fix's 39.91 and 116.46 show.
		assertEquals("13900001111 李四 女 39.91 116.46", p.getString("v") + " " + p.getString("c") + " " + p.getString("g") + " "
				+ p.getString("w") + " " + p.getString("x"));
		// The local profile holds the new values after the successful save.
		UserInfoModule saved = UserInfoModule.getInstance();
		assertEquals("李四 女 13900001111", saved.getUserName() + " " + saved.getUserGender() + " " + saved.getUserTell());
	}

	/** Saves once more, and the backend refuses it. */
	private static void refused(Activity a) {
		// /stub/fail makes the stub refuse the named api, so the screen shows its failure toast
		// and stays open.
		StubServer.post("/stub/fail", "api", "User/saveUsrerInfo");
		a.findViewById(R.id.btn_saveuserinfo).performClick();
		waitFor("refusal", () -> "保存信息失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A GPS fix, as the user-info screen gets it. */
	private static void fix(Activity a) {
		// These coordinates are the ones the save later sends as w and x.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(39.91);
		l.setLongitude(116.46);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void unsentOrRefusedProfileLeavesTheAppStarting() throws Exception {
		startUdpService();
		ActivityController<MainPanleActivity> start = Robolectric.buildActivity(MainPanleActivity.class).setup();
		MainPanleActivity main = start.get();
		UserInfoActivity a = open(UserInfoActivity.class, fromDrawer(main, main.findViewById(R.id.user_info)));
		set(a, R.id.et_username, "李四");
		set(a, R.id.et_usergender, "男");
		set(a, R.id.et_usertell, "13900001111");
		save(a, "无法获取gps位置信息，请检查gps设置");
		fix(a);
		refused(a);
		a.findViewById(R.id.btn_show).performClick();
		start.pause().resume(); // back on the main panel
		assertEquals("", text(main, R.id.drawer_phone_number));
		main = open(MainPanleActivity.class, new Intent(app, MainPanleActivity.class)); // a later start
		assertEquals("", text(main, R.id.drawer_user_name));
	}

	@Test
	public void carInfoShowsProfileRefusesBadPlateAndSaves() throws Exception {
		SPerferenceModel.getInstance(app).setUserPhone(TEL);
		// The values read back below show which constructor positions fill address, brand, licence
		// and plate.
		new UserInfoModule("张三", TEL, "北京东城", "男", "大众", null, "D123", null, "京A12345").save();
		CarInfoActivity a = open(CarInfoActivity.class, new Intent(app, CarInfoActivity.class));
		assertEquals("京A12345", text(a, R.id.et_carNum));
		assertEquals("京A12345", text(a, R.id.carinfo_top_carnum));
		assertEquals("北京东城 大众 D123", text(a, R.id.et_useraddress) + " " + text(a, R.id.et_carbrand) + " " + text(a, R.id.et_drivinglicense));
		set(a, R.id.et_carNum, "京A1234");
		// A plate one character short fails the format check, and no call is sent, as the single
		// call counted later shows.
		save(a, "车牌号格式不正确！");
		set(a, R.id.et_carNum, "京B54321");
		set(a, R.id.et_carbrand, "丰田");
		a.findViewById(R.id.btn_saveuserinfo).performClick();
		waitFor("515", a::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		JSONObject p = sent("User/saveUsrerInfo", 1);
		// The licence k keeps its loaded value, showing the unchanged fields are sent along with
		// the changed plate and brand.
		assertEquals(TEL + " 京B54321 丰田 D123", p.getString("v") + " " + p.getString("q") + " " + p.getString("m") + " " + p.getString("k"));
		assertEquals("京B54321 丰田", UserInfoModule.getInstance().getUserCardNum() + " " + UserInfoModule.getInstance().getUserCarband());
	}

	@Test
	public void settingsVoiceSwitchExitAndBack() throws Exception {
		startUdpService();
		MainPanleActivity main = open(MainPanleActivity.class, new Intent(app, MainPanleActivity.class));
		ListView drawer = (ListView) main.findViewById(R.id.function_list);
		// Row 4 of the drawer list opens the settings screen, the fifth of the screens checked in
		// MainPanleActivityTest.
		SystemSettingActivity s = open(SystemSettingActivity.class, fromDrawer(main, drawer.getChildAt(4)));
		View voice = s.findViewById(R.id.ibtn_voice_setting);
		// The switch's background tells its state: the right icon goes with the voice setting off,
		// the left with it on, as the setting read after each click confirms.
		assertEquals(R.drawable.icon_information_volume_right, shadowOf(voice.getBackground()).getCreatedFromResId());
		voice.performClick();
		assertTrue(SPerferenceModel.getInstance().getVoiceSetting());
		assertEquals(R.drawable.icon_information_volume_left, shadowOf(voice.getBackground()).getCreatedFromResId());
		// played() tells whether the message sound actually plays under the current setting.
		assertTrue(played());
		voice.performClick();
		assertFalse(SPerferenceModel.getInstance().getVoiceSetting());
		assertEquals(R.drawable.icon_information_volume_right, shadowOf(voice.getBackground()).getCreatedFromResId());
		assertFalse(played());
		s.findViewById(R.id.btn_show).performClick();
		assertTrue(s.isFinishing());
		s = open(SystemSettingActivity.class, fromDrawer(main, drawer.getChildAt(4)));
		// The chat screen is built directly, not from settings, yet exit must finish it together
		// with the panel and settings.
		MatainChatActivity chat = open(MatainChatActivity.class, new Intent(app, MatainChatActivity.class));
		assertFalse(main.isFinishing() || s.isFinishing() || chat.isFinishing());
		s.findViewById(R.id.btn_exit).performClick();
		assertTrue(main.isFinishing() && s.isFinishing() && chat.isFinishing());
	}

	/** Whether a new message sound plays now. */
	private boolean played() throws Exception {
		PlanyMsgSound sound = PlanyMsgSound.getInstance(app);
		Field f = PlanyMsgSound.class.getDeclaredField("sp");
		f.setAccessible(true);
		SoundPool pool = (SoundPool) f.get(sound);
		shadowOf(pool).clearPlayed();
		sound.playSound(1);
		return shadowOf(pool).wasResourcePlayed(R.raw.msgsound1);
	}

	@Test
	public void companyServicesTeamChatAndBlankScreens() {
		MyDataBase db = MyDataBase.getDBInstance();
		String[] cols = { "comid", "servicetype", "servicenum", "serviceevaluation" };
		// Three service rows over two companies; only the two rows of company 7 may reach the
		// list, and position 1 holds the second of them.
		db.insertDatas(MyDataBase.SERVICE_TABLE_STRING, cols, new String[] { "7", "保养", "12", "4" });
		db.insertDatas(MyDataBase.SERVICE_TABLE_STRING, cols, new String[] { "7", "喷漆", "3", "5" });
		db.insertDatas(MyDataBase.SERVICE_TABLE_STRING, cols, new String[] { "8", "洗车", "9", "3" });
		ComServicesActivity c = open(ComServicesActivity.class, new Intent(app, ComServicesActivity.class).putExtra("comid", "7"));
		ListView list = (ListView) c.findViewById(R.id.com_serve_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("喷漆 3", ((TextView) row.findViewById(R.id.txt_service_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.txt_service_num)).getText());
		MatainChatActivity chat = open(MatainChatActivity.class, new Intent(app, MatainChatActivity.class));
		assertEquals("团队成员", text(chat, R.id.tv_title));
		chat.findViewById(R.id.btn_show).performClick();
		assertTrue(chat.isFinishing());
		chat = open(MatainChatActivity.class, new Intent(app, MatainChatActivity.class));
		// A back key event must finish the chat screen as its own back button does.
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chat.isFinishing());
		BlankActivity b = open(BlankActivity.class, new Intent(app, BlankActivity.class));
		// The blank screen only has to inflate its layout and stay open.
		assertTrue(b.findViewById(R.id.marker_title) != null && !b.isFinishing());
	}
}
