package com.ixtebex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.StrictMode;
import android.os.strictmode.SqliteObjectLeakedViolation;

import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.service.UDPListenService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: each test starts like a new process (the app's singletons are
 * dropped), against a backend stand-in reset to its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	private static final String[][] SINGLETONS = { { "com.base.db.CDBHelper", "ms_sqlite" },
			{ "com.ixtebex.module.MyDataBase", "ms_dbManager" }, { "com.ixtebex.module.SPerferenceModel", "s_perModel" },
			{ "com.base.util.CSharePreference", "ms_instance" }, { "com.ixtebex.media.PlanyMsgSound", "instance" }, { "com.ixtebex.map.LocationTask", "m_locationTask" },
			{ "com.ixtebex.map.RouteTask", "mRouteTask" } };

	protected Application app;
	private final List<UDPListenService> services = new ArrayList<UDPListenService>();

	@Before
	public void newProcess() throws Exception {
		for (String[] s : SINGLETONS) {
			setStatic(s[0], s[1], null);
		}
		app = RuntimeEnvironment.getApplication();
		// UserInfoModule reads the preference model once, when its class loads.
		setStatic("com.ixtebex.module.UserInfoModule", "sp", SPerferenceModel.getInstance(app));
		setStatic("com.ixtebex.module.UserInfoModule", "user", null);
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		StubServer.start();
		StubServer.reset();
	}

	private static void setStatic(String cls, String name, Object value) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds, as replies from worker threads arrive. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The queries of the database cursors that the job leaves unclosed, as the collector finds them. */
	public static List<String> leakedCursors(Callable<?> job) throws Exception {
		List<String> leaks = new CopyOnWriteArrayList<String>();
		collect();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.penaltyListener(Runnable::run, v -> {
					if (v instanceof SqliteObjectLeakedViolation) { // not the databases of earlier tests, collected now
						leaks.add(v.getMessage().replaceAll(".*query = ", ""));
					}
				}).build());
		try {
			job.call();
			collect();
		} finally {
			StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		}
		return leaks;
	}

	private static void collect() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(50);
		}
	}

	/** Creates the UDP service as the system would for startService, and hands it to bindService. */
	protected UDPListenService startUdpService() {
		UDPListenService service = Robolectric.buildService(UDPListenService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UDPListenService.class),
				service.onBind(null));
		services.add(service);
		return service;
	}

	/**
	 * The process ends with the test: the services are destroyed, which ends their message
	 * heartbeats and releases the UDP sockets they bound.
	 */
	@After
	public void endProcess() {
		for (UDPListenService service : services) {
			service.onDestroy();
		}
	}
}
