/*
 * Seeds one message in the local database and taps the first row of SystemMessageActivity's list.
 * It then follows the started intent into DetailMessageActivity and checks that the message's
 * title and text reach the detail page.
 */
package com.ixtebex.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtebex.AppTestBase;
import com.ixtebex.R;
import com.ixtebex.module.MessageModule;
import com.ixtebex.module.MyDataBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SystemMessageActivityTest extends AppTestBase {

	@Test
	public void listOpensTheMessageDetail() throws Exception {
		// MessageModule.fromJson reads the fields; title and msg are the ones the detail page must
		// show.
		MyDataBase.getDBInstance().insertMMData(MessageModule.fromJson(new JSONObject().put("id", "system").put("name", "系统消息")
				.put("title", "系统升级").put("msg", "今晚十点维护").put("ts", 1000), 1));
		SystemMessageActivity a = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		((ListView) a.findViewById(R.id.sysmsglist)).performItemClick(null, 0, 0);
		// The detail page is built from the very intent the list started, so the test also checks
		// what that intent carries.
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailMessageActivity.class.getName(), detail.getComponent().getClassName());
		DetailMessageActivity d = Robolectric.buildActivity(DetailMessageActivity.class, detail).setup().get();
		assertEquals("系统升级", ((TextView) d.findViewById(R.id.tv_detail_message_title)).getText().toString());
		assertEquals("今晚十点维护", ((TextView) d.findViewById(R.id.tv_detail_message_content)).getText().toString());
	}
}
