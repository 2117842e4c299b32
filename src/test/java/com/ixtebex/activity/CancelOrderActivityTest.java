/*
 * Drives the live order page through three ways of ending an order against the stub server:
 * leaving with two back presses, cancelling from the count-down dialog, and cancelling an accepted
 * order on the cancel page with a written reason. Setup and read-back come from the static helpers
 * of RealTimeActivityTest (accidentOrder, acceptedOrder, open, reports, order, local), and waiting
 * and cursor checks come from AppTestBase.
 */
package com.ixtebex.activity;

import static com.ixtebex.activity.RealTimeActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ixtebex.AppTestBase;
import com.ixtebex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class CancelOrderActivityTest extends AppTestBase {

	@Test
	public void backTwiceCountDownCancelAndCancelPageWithReason() throws Exception {
		startUdpService();
		// back twice within 2 s stops the reports and leaves
		String accepted = acceptedOrder();
		RealTimeActivity live = open(accepted, true);
		waitFor("a report", () -> reports(602, accepted) > 0);
		// The first back press only warns with a toast and the page stays open; the second, within
		// the two seconds, finishes it.
		live.onBackPressed();
		assertFalse(live.isFinishing());
		assertEquals("请 完成订单后再退出程序,若希望强制推出，请再次点击返回按钮", ShadowToast.getTextOfLatestToast());
		live.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(live.isFinishing());
		// The count taken after leaving must not grow over 3.5 s, longer than the 3 s between
		// reports, so a reporter still running would show.
		int sent = reports(602, accepted);
		Thread.sleep(3500);
		assertEquals(sent, reports(602, accepted));

		// the count-down's cancel
		String waiting = accidentOrder();
		RealTimeActivity counting = open(waiting, false);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_coutdown_cancel).performClick();
		waitFor("cancel (1033)", counting::isFinishing);
		// A cancel leaves the stub order at status 3, and the app deletes its local copy of the
		// order.
		assertEquals(3, order(waiting).getInt("status"));
		assertNull(local(waiting));

		// the cancel page of the accepted order, with a reason
		RealTimeActivity again = open(accepted, true);
		again.findViewById(R.id.btn_cancel).performClick();
		IntentForResult next = shadowOf(again).getNextStartedActivityForResult();
		// Request code 9 starts the cancel page, and its result 10, fed back below, is what makes
		// the live page finish.
		assertEquals(9, next.requestCode);
		CancelOrderActivity page = Robolectric.buildActivity(CancelOrderActivity.class, next.intent).setup().get();
		((EditText) page.findViewById(R.id.txt_sendMsg)).setText("已自行处理");
		// leakedCursors runs the click and the wait and returns the database cursors left open;
		// the list must be empty.
		assertEquals("[]", leakedCursors(() -> {
			page.findViewById(R.id.btn_ok).performClick();
			waitFor("cancel (1033)", page::isFinishing);
			return null;
		}).toString());
		assertEquals(10, shadowOf(page).getResultCode());
		assertEquals(3, order(accepted).getInt("status"));
		assertEquals("已自行处理", order(accepted).getString("reason"));
		assertNull(local(accepted));
		shadowOf(again).receiveResult(next.intent, 10, null);
		assertTrue(again.isFinishing());
	}
}
