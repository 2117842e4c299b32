/*
 * Builds the chat activity and checks that a volume key leaves it open while a back key press
 * makes it finish.
 */
package com.ixtebex.matain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.ixtebex.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MatainChatActivityTest extends AppTestBase {

	@Test
	public void onlyBackCloses() {
		MatainChatActivity a = Robolectric.buildActivity(MatainChatActivity.class).setup().get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// A non-back key is sent first, so finishing can only come from the back key.
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}
}
