/*
 * Launches the activity that the manifest marks as launcher, after starting the UDP listening
 * service through the base class. It waits until the order types, the UDP server address and the
 * app's UDP port have arrived, prints them and every visible text on screen, then draws the window
 * into target/start.png. The test passes when that file is written and not empty.
 */
package com.ixtebex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtebex.activity.MainPanleActivity;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.SPerferenceModel;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): `mvn test -Dtest=Start`. Launches the manifest's launcher activity against
 * the backend stand-in, waits for its first replies, prints the texts on screen and writes
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		// The intent is limited to this package, so only the app's own launcher activity matches.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		// The service is registered before the activity is built, so a bind made during the
		// activity's setup finds it.
		startUdpService();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		// setup drives the activity through create, start and resume, so its views are laid out
		// and its requests are sent.
		final Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		// Each wait runs the main looper until the reply arrives or fails after 15 seconds.
		waitFor("order types (1040)", () -> !MyDataBase.getDBInstance().getOrderTypeList().isEmpty());
		waitFor("UDP server from the version XML", () -> SPerferenceModel.getInstance().getServerIPPort() > 0);
		waitFor("UDP port from the service", () -> ((MainPanleActivity) activity).getUdpPort() > 0);
		System.out.println("Started " + cls.getName() + "; order types: " + MyDataBase.getDBInstance().getOrderTypeList().size()
				+ "; UDP server " + SPerferenceModel.getInstance().getServerIPAdd() + ":"
				+ SPerferenceModel.getInstance().getServerIPPort() + "; app UDP port " + ((MainPanleActivity) activity).getUdpPort());
		View root = activity.getWindow().getDecorView();
		System.out.println("On screen:");
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		assertTrue(png.length() > 0);
	}

	private static void printTexts(View v) {
		// Hidden views and views outside the window are skipped with all their children, so only
		// on-screen text is printed.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
