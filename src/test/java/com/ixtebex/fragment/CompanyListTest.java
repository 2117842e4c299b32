/*
 * Drives the main panel under Robolectric with native graphics and checks the company lists that
 * two of its pager pages build from the stub server's companies. openMaintenance must run first in
 * each test. It starts the UDP service, builds the activity and caches the pager and its adapter
 * in fields that go and the tests read. It then waits until four companies are stored and no
 * request thread is left. names idles the main looper before reading rows, and follow changes a
 * company's focus flag straight in the database. The tests check row order, tab and search
 * filtering, the focus button's toggling and the intent a row tap starts.
 */
package com.ixtebex.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixtebex.AppTestBase;
import com.ixtebex.R;
import com.ixtebex.StubServer;
import com.ixtebex.activity.MainPanleActivity;
import com.ixtebex.activity.html.CompanyHtmlActivity;
import com.ixtebex.adapter.FragmentViewPageAdapter;
import com.ixtebex.module.CompanyModule;
import com.ixtebex.module.MyDataBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The company lists of the maintenance (page 2) and check-car (page 0) pages of the main panel. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanyListTest extends AppTestBase {

	/**
	 * Table key handed to every company query and update in this class.
	 */
	private static final String T = "lazy_matain";
	/**
	 * Set by openMaintenance; go reads both, so go must not run before it.
	 */
	private FragmentViewPageAdapter pages;
	private ViewPager pager;

	/** Opens the main panel, goes to the maintenance page and waits for its companies (101). */
	private View openMaintenance() throws InterruptedException {
		startUdpService();
		MainPanleActivity main = Robolectric.buildActivity(MainPanleActivity.class).setup().get();
		pager = main.findViewById(R.id.viewpager);
		pages = (FragmentViewPageAdapter) pager.getAdapter();
		// The maintenance button sits on page 1; the first test asserts the pager then shows item
		// 2.
		View page = go(1, R.id.btn_matain);
		Thread.sleep(100); // the request threads start
		// Both conditions are needed: rows may be stored while request threads still run, and a
		// check for idle threads alone could pass before any thread started, hence the sleep
		// above.
		waitFor("companies (101)", () -> MyDataBase.getDBInstance().getCompanyList(T, null).size() == 4 && !requesting());
		return page;
	}

	/** True while a request thread of the app (HttpConn) runs. */
	private static boolean requesting() {
		// Matches any frame whose class name starts with the prefix, so inner and anonymous
		// classes of HttpConn count too.
		return Thread.getAllStackTraces().values().stream()
				.anyMatch(st -> Arrays.stream(st).anyMatch(f -> f.getClassName().startsWith("com.base.net.HttpConn")));
	}

	/** Clicks a bottom button of a page and returns the page shown then. */
	private View go(int from, int button) {
		// The button is looked up on page from, not on the current page, so the caller must name
		// the page that holds it.
		pages.getItem(from).getView().findViewById(button).performClick();
		// Reads the current item after the click, so the returned view is the page the click
		// switched to.
		return pages.getItem(pager.getCurrentItem()).getView();
	}

	/** Lays the page out and returns the listed company names. */
	private static List<String> names(View page) {
		// Runs queued main-looper work for 100 ms so adapter updates and layout finish before the
		// count is read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ListView list = page.findViewById(R.id.listview_items);
		List<String> names = new ArrayList<>();
		// Items come from the adapter through getItemAtPosition, so every row counts, not only
		// laid-out children.
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((CompanyModule) list.getItemAtPosition(i)).getComName());
		}
		return names;
	}

	/**
	 * Returns the same page so a click can feed straight into names.
	 */
	private static View click(View page, int id) {
		page.findViewById(id).performClick();
		return page;
	}

	/**
	 * Sets the focus flag without touching the UI; the list reflects it on its next query, such as
	 * a tab click.
	 */
	private static void follow(String comId, int focus) {
		CompanyModule cm = MyDataBase.getDBInstance().getCompanyModuleByCid(comId, T);
		cm.setIsFocus(focus);
		cm.update(T);
	}

	@Test
	public void maintenancePageListsFetchedCompaniesWithLogos() throws Exception {
		View page = openMaintenance();
		// Item 2 being current shows that the maintenance button moved the pager.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(Arrays.asList("京诚汽车维修中心", "安途汽车服务", "顺达车辆救援", "廊坊远通汽修厂"), names(page));
		// a logo the server lacks
		CompanyModule gone = MyDataBase.getDBInstance().getCompanyModuleByCid("2", T);
		// The changed photo name is written to the database only; the tab click below rebuilds the
		// list from it.
		gone.setComPhoto("gone.png");
		gone.update(T);
		click(page, R.id.layout_have_focused_un);
		names(page);
		ListView list = page.findViewById(R.id.listview_items);
		// Child 0 is company 1 and child 1 is company 2, in the order asserted above.
		View row = list.getChildAt(0);
		assertEquals("北京市朝阳区建国路88号", ((TextView) row.findViewById(R.id.tv_comAddress)).getText().toString());
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.room_ratingbar)).getRating(), 0f);
		ImageView logo = row.findViewById(R.id.iv_com_logo);
		// The logo loads in the background, so this waits until the drawable no longer comes from
		// the placeholder resource.
		waitFor("logo of company 1", () -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher);
		// the stub's logo is one colour, taken from the CRC-32 of its name
		CRC32 crc = new CRC32();
		crc.update("cmp_1.png".getBytes());
		// The cast keeps the low 32 bits of the CRC, whose bytes are read below.
		int c = (int) crc.getValue();
		Bitmap bitmap = ((BitmapDrawable) logo.getDrawable()).getBitmap();
		// The low byte is red, the next green and the third blue, checked at the bitmap's centre
		// pixel.
		assertEquals(Color.rgb(c & 255, c >> 8 & 255, c >> 16 & 255), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
		ImageView failed = list.getChildAt(1).findViewById(R.id.iv_com_logo);
		// Company 2's photo names a file the stub lacks, so its row keeps the placeholder.
		assertEquals(R.drawable.ic_launcher, shadowOf(failed.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void fetchedCompaniesAreStoredAndNoCursorIsLeft() throws Exception {
		// Makes the stub report 4.5 stars for company 4 before the fetch, so the stored value
		// shows that fetched data reaches the database.
		StubServer.post("/stub/company", "id", "4", "star", "4.5");
		// leakedCursors runs openMaintenance and must return an empty list.
		assertEquals(Arrays.asList(), leakedCursors(this::openMaintenance));
		assertEquals(4.5f, MyDataBase.getDBInstance().getCompanyModuleByCid("4", T).getComStarNum(), 0f);
	}

	@Test
	public void tabsAndSearchListTheRightCompanies() throws Exception {
		View page = openMaintenance();
		// With company 2 followed, the followed tab lists only it and the unfollowed tab the other
		// three.
		follow("2", CompanyModule.isFocused);
		tabsAndSearch(page);
		// The same checks run on page 0, reached through page 2's check-car button, and the follow
		// set above holds there too.
		tabsAndSearch(go(2, R.id.btn_check_car));
	}

	private static void tabsAndSearch(View page) {
		List<String> nearby = Arrays.asList("京诚汽车维修中心", "顺达车辆救援", "廊坊远通汽修厂");
		assertEquals(Arrays.asList("安途汽车服务"), names(click(page, R.id.layout_have_focused)));
		assertEquals(nearby, names(click(page, R.id.layout_have_focused_un)));
		EditText search = page.findViewById(R.id.et_search_txt);
		// The search matches names across both tabs (three contain the character) and hides the
		// tab bar meanwhile.
		search.setText("汽");
		assertEquals(Arrays.asList("京诚汽车维修中心", "安途汽车服务", "廊坊远通汽修厂"), names(page));
		assertEquals(View.GONE, page.findViewById(R.id.layout_have_focused_all).getVisibility());
		// Clearing the search shows the tabs again and goes back to the unfollowed list, not to
		// all four companies.
		search.setText("");
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_have_focused_all).getVisibility());
		assertEquals(nearby, names(page));
	}

	@Test
	public void followButtonFlipsCompanyAndDropsRow() throws Exception {
		View page = openMaintenance();
		ListView list = page.findViewById(R.id.listview_items);
		names(page);
		// Row 0 under the unfollowed tab is company 1.
		list.getChildAt(0).findViewById(R.id.btn_focus).performClick();
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		// Flag 1 marks a followed company; the cancel below sets it to 2.
		assertEquals(1, MyDataBase.getDBInstance().getCompanyModuleByCid("1", T).getIsFocus());
		// The followed row leaves the unfollowed list at once, without a tab click.
		assertEquals(Arrays.asList("安途汽车服务", "顺达车辆救援", "廊坊远通汽修厂"), names(page));
		assertEquals(Arrays.asList("京诚汽车维修中心"), names(click(page, R.id.layout_have_focused)));
		// Under the followed tab, row 0 is company 1, whose button now reads as the unfollow
		// label.
		Button btn = list.getChildAt(0).findViewById(R.id.btn_focus);
		assertEquals("- 关注", btn.getText().toString());
		btn.performClick();
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, MyDataBase.getDBInstance().getCompanyModuleByCid("1", T).getIsFocus());
		// After cancelling, the followed tab refreshes to empty.
		assertEquals(Arrays.asList(), names(page));
	}

	@Test
	public void tappingCompanyOpensItsHomePage() throws Exception {
		// Runs on the maintenance page, then on the check-car page, so both lists must open the
		// same home page.
		tapSearched(openMaintenance());
		tapSearched(go(2, R.id.btn_check_car));
	}

	private void tapSearched(View page) {
		((EditText) page.findViewById(R.id.et_search_txt)).setText("顺达");
		names(page);
		ListView list = page.findViewById(R.id.listview_items);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(CompanyHtmlActivity.class.getName(), next.getComponent().getClassName());
		// The intent carries company 3's id as its data extra, not its name.
		assertEquals("3", next.getStringExtra("data"));
	}
}
