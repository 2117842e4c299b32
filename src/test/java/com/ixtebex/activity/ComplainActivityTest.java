/*
 * Checks the complaint page opened from the live page of an accepted order: an empty text is
 * refused with a toast, a written text is sent and recorded by the stub, and the page's result
 * closes the live page.
 */
package com.ixtebex.activity;

import static com.ixtebex.activity.RealTimeActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ixtebex.AppTestBase;
import com.ixtebex.StubServer;
import com.ixtebex.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class ComplainActivityTest extends AppTestBase {

	@Test
	public void complaintNeedsTextIsSentAndClosesTheLivePage() throws Exception {
		startUdpService();
		String id = acceptedOrder();
		RealTimeActivity live = open(id, false);
		// The agent's name shows that the order info reply has arrived before the complaint button
		// is used.
		waitFor("agent (1030)", () -> "李志强".equals(text(live, R.id.tv_serve_person)));
		live.findViewById(R.id.btn_complaint).performClick();
		IntentForResult next = shadowOf(live).getNextStartedActivityForResult();
		// Request code 8 starts the complaint page; its result 11 is handed back to the live page
		// below, which then finishes.
		assertEquals(8, next.requestCode);
		ComplainActivity page = Robolectric.buildActivity(ComplainActivity.class, next.intent).setup().get();
		page.findViewById(R.id.btn_OK).performClick();
		assertEquals("小主，请告诉我，我哪里做的不好，我改！", ShadowToast.getTextOfLatestToast());
		((EditText) page.findViewById(R.id.txt_sendMsg)).setText("到场太慢");
		page.findViewById(R.id.btn_OK).performClick();
		waitFor("complaint (1035)", page::isFinishing);
		assertEquals(11, shadowOf(page).getResultCode());
		// The stub keeps each complaint in its grades list, with the text in field f and the order
		// id in field b.
		JSONArray grades = StubServer.state().getJSONArray("grades");
		assertEquals(1, grades.length());
		assertEquals("到场太慢", grades.getJSONObject(0).getString("f"));
		assertEquals(id, grades.getJSONObject(0).getString("b"));
		shadowOf(live).receiveResult(next.intent, 11, null);
		assertTrue(live.isFinishing());
	}
}
