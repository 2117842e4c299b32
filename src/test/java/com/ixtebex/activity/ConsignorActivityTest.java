/*
 * Runs the entrust flow: with the agent moved next to the order, the live page's cancel button
 * becomes the entrust button, which opens the consignment page with both parties and today's date.
 * Confirming without a photo is refused; a photo returned through the camera intent is then shown
 * and uploaded with the order. Afterwards the stub and the local order both hold status 6, and
 * result 11 closes the live page.
 */
package com.ixtebex.activity;

import static com.ixtebex.activity.RealTimeActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtebex.AppTestBase;
import com.ixtebex.R;
import com.ixtebex.StubServer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ConsignorActivityTest extends AppTestBase {

	@Test
	public void entrustShowsPartiesTakesPhotoAndUploadsWithTheOrder() throws Exception {
		startUdpService();
		String id = acceptedOrder();
		// NEAR puts the agent within the distance at which the live page relabels its cancel
		// button, which the wait below polls for.
		StubServer.post("/stub/move", "tel", AGENT, "lat", NEAR, "lon", "116.461");
		RealTimeActivity live = open(id, false);
		TextView entrust = (TextView) live.findViewById(R.id.btn_cancel);
		waitFor("agent on the spot", () -> "委托".equals(entrust.getText().toString()));
		entrust.performClick();
		IntentForResult next = shadowOf(live).getNextStartedActivityForResult();
		assertEquals(8, next.requestCode);
		ConsignorActivity page = Robolectric.buildActivity(ConsignorActivity.class, next.intent).setup().get();
		assertEquals(TEL, text(page, R.id.consignor_name));
		assertEquals("京诚汽车维修中心: 李志强", text(page, R.id.consignored_name));
		assertEquals(AGENT, text(page, R.id.consignored_cardlisence));
		assertTrue(text(page, R.id.tv_entrust_time).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));

		page.findViewById(R.id.btn_confirm).performClick();
		assertEquals("还有图片没选择哦", ShadowToast.getTextOfLatestToast());
		// External storage must read as mounted before the picture button opens its source dialog;
		// item 0 of that dialog leads to the camera, as the action of the started intent confirms.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		page.findViewById(R.id.btn_add_picture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera result carries a small bitmap in the data extra, the form an image capture
		// intent returns when it is given no output file.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertNotNull(((ImageView) page.findViewById(R.id.img_consignor)).getDrawable());
		// The second confirm, now with a picture, sends the upload and finishes the page with
		// result 11.
		page.findViewById(R.id.btn_confirm).performClick();
		waitFor("upload (Entrust/UploadImg)", page::isFinishing);
		assertEquals(11, shadowOf(page).getResultCode());
		assertEquals(6, order(id).getInt("status"));
		// The stub keeps uploads by file name; the form field f carries the order id and c the
		// agent's phone.
		JSONObject fields = StubServer.state().getJSONObject("uploads").getJSONObject("1_compress.jpg").getJSONObject("fields");
		assertEquals(id, fields.getString("f"));
		assertEquals(AGENT, fields.getString("c"));
		assertEquals(6, local(id).getOrderstatus());
		shadowOf(live).receiveResult(next.intent, 11, null);
		assertTrue(live.isFinishing());
	}
}
