/*
 * Starts the main panel against the stub server and checks its launch work and navigation:
 * fetching order types, storing the UDP server address from the version reply and starting the UDP
 * service, failing on a type reply without a list, offering a newer version in a dialog, the
 * drawer with its user header and five screens, and the bottom buttons that switch the pager's
 * pages. start() is the shared setup and returns only once order types are in the database and a
 * server port is stored. settle drives the drawer's animation, page reaches a pager fragment's
 * view, and requests counts the stub's logged calls.
 */
package com.ixtebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtebex.AppTestBase;
import com.ixtebex.R;
import com.ixtebex.StubServer;
import com.ixtebex.adapter.FragmentViewPageAdapter;
import com.ixtebex.menu.MsgCenterActivity;
import com.ixtebex.menu.ServiceOrderListActivity;
import com.ixtebex.menu.SystemSettingActivity;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.service.UDPListenService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the main panel, run from the launcher against the backend stand-in. */
public class MainPanleActivityTest extends AppTestBase {

	private MainPanleActivity start() {
		startUdpService();
		MainPanleActivity a = Robolectric.buildActivity(MainPanleActivity.class).setup().get();
		// Types and version arrive on background requests, so both are polled for before any test
		// reads the panel.
		waitFor("order types (1040)", () -> !MyDataBase.getDBInstance().getOrderTypeList().isEmpty());
		waitFor("UDP server from the version XML", () -> SPerferenceModel.getInstance().getServerIPPort() > 0);
		return a;
	}

	@Test
	public void startFetchesTypesStoresServerAndBindsUdpService() throws Exception {
		MainPanleActivity a = start();
		// The port comes from the started service, so it is waited for apart from the checks in
		// start().
		waitFor("UDP port from the service", () -> a.getUdpPort() > 0);
		assertEquals(StubServer.ADDR, SPerferenceModel.getInstance().getServerIPAdd());
		assertEquals(UDPListenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The short sleep and idle give a late version reply time to post a dialog, so the null
		// check also covers it.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no dialog when the installed version is current", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void orderTypesReplyWithoutTypesIsAFailure() {
		// /stub/empty makes the named api reply without its data list; the panel then shows the
		// toast text checked below.
		StubServer.post("/stub/empty", "api", "ProductOrder/getProductList");
		startUdpService();
		Robolectric.buildActivity(MainPanleActivity.class).setup();
		waitFor("1040 without types", () -> " jsonarray.get(1) is null".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newerVersionIsOfferedInADialog() {
		// /stub/version sets a version newer than the installed one; its description becomes the
		// dialog's message.
		StubServer.post("/stub/version", "version", "1.2", "description", "新功能");
		MainPanleActivity a = start();
		waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getTitle().toString().contains("1.2"));
		assertEquals("新功能", shadowOf(d).getMessage().toString());
		// The positive button starts a view intent on the download address from the version reply.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://updates.example/lsj/version/lsj.apk", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void drawerShowsUserAndOpensItsFiveScreens() {
		// Phone and profile are stored before start() so the drawer header finds them when the
		// panel is created.
		SPerferenceModel.getInstance().setUserPhone("13812345678");
		new UserInfoModule("张三", "13812345678", null, "男", null, null, null, null, null).save();
		MainPanleActivity a = start();
		assertEquals("张三", ((TextView) a.findViewById(R.id.drawer_user_name)).getText().toString());
		assertEquals("13812345678", ((TextView) a.findViewById(R.id.drawer_phone_number)).getText().toString());
		// btn_show on page 1 opens the drawer; settle lets the slide finish before isDrawerOpen is
		// asked.
		page(a, 1).findViewById(R.id.btn_show).performClick();
		settle(a);
		assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		ListView list = (ListView) a.findViewById(R.id.function_list);
		Class<?>[] screens = { UserInfoActivity.class, CarInfoActivity.class, ServiceOrderListActivity.class,
				MsgCenterActivity.class, SystemSettingActivity.class };
		// The list must have one row per screen, and row i must start screens[i]; after the clicks
		// the drawer must be closed.
		assertEquals(screens.length, list.getChildCount());
		for (int i = 0; i < screens.length; i++) {
			list.getChildAt(i).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
		settle(a);
		assertFalse(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void bottomButtonsSwitchPagesAndBackReturns() {
		MainPanleActivity a = start();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		// The first companies request comes at start; showing page 2 must send a second one, so
		// the counts 1 then 2 prove the refresh.
		waitFor("maintenance companies", () -> requests("Company/getRoundCmp") == 1);
		page(a, 1).findViewById(R.id.btn_matain).performClick();
		assertEquals(2, pager.getCurrentItem());
		// the maintenance page, kept beside the accident page, refreshes its companies when shown
		waitFor("refresh of the maintenance page", () -> requests("Company/getRoundCmp") == 2);
		// {page clicked on, view, page shown after}
		int[][] steps = { { 2, R.id.btn_check_car, 0 }, { 0, R.id.btn_show, 2 }, { 2, R.id.btn_show, 1 },
				{ 1, R.id.btn_check_car, 0 }, { 0, R.id.btn_show, 1 }, { 1, R.id.btn_check_car, 0 }, { 0, R.id.btn_matain, 2 },
				{ 2, R.id.btn_accident_handle, 1 }, { 1, R.id.btn_check_car, 0 }, { 0, R.id.btn_accident_handle, 1 } };
		// Each step checks the page before and after its click, so a step that lands wrong fails
		// at once and the next starts where the last ended; e.g. the first clicks the check-car
		// button on page 2 and expects page 0.
		for (int[] s : steps) {
			assertEquals(s[0], pager.getCurrentItem());
			page(a, s[0]).findViewById(s[1]).performClick();
			assertEquals(s[2], pager.getCurrentItem());
		}
		// a change of page in code, with the default animation, moves the view too
		pager.setCurrentItem(2);
		// After settling, the pager's scroll must equal page 2's left edge, showing the view moved
		// and not only the index.
		settle(a);
		assertEquals(page(a, 2).getLeft(), pager.getScrollX());
	}

	/** Lets the drawer's slide run: it moves on each drawing of the window. */
	private static void settle(MainPanleActivity a) {
		// Three rounds of 500 ms idling, each followed by a draw, give the slide both time and
		// frames to end.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
	}

	/**
	 * Returns the fragment's view through the pager's adapter; a fragment's getView() is null
	 * until its view has been created.
	 */
	private static View page(MainPanleActivity a, int i) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		return ((FragmentViewPageAdapter) pager.getAdapter()).getItem(i).getView();
	}

	/**
	 * Counts the calls of api in the stub's log.
	 */
	private static int requests(String api) {
		return StubServer.calls(api).size();
	}
}
