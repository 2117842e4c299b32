/*
 * Holds process-wide state for the app: onCreate stores the instance in a static field, so
 * getInstance returns null until then, and keeps the application context. Activities register
 * through addActivity, which also prunes destroyed ones. exitApp finishes every listed activity
 * only after setDestroyActivitys(true), then clears the list and resets the flag. getImageLoader
 * sets up the shared ImageLoader on its first call, using the lazily built default display
 * options. The synchronized methods share one lock on this object, so list changes and lazy setup
 * do not interleave.
 */
package com.base.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.ixtebex.BuildConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：保存全局上下文、已打开的Activity和图片加载器。
 */
public class CApplication extends Application {
	private static CApplication ms_instance;
	private Context m_context;
	private FragmentManager m_fragmentManager;
	private boolean m_destroyActivitys;
	private DisplayImageOptions m_imageOptions;
	/**
	 * Holds every activity added and not yet pruned; addActivity and exitApp change it only under
	 * the instance lock.
	 */
	private final List<Activity> m_activityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		ms_instance = this;
		m_context = getApplicationContext();
	}

	public static CApplication getInstance() {
		return ms_instance;
	}

	public String getAppName() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	public Context getContext() {
		return m_context;
	}

	public void setContext(Context context) {
		m_context = context;
	}

	public boolean getIsOpenDebugMode() {
		return BuildConfig.DEBUG;
	}

	/** 适配器最多缓存的视图数 */
	public int getCacheCount() {
		return 50;
	}

	public synchronized void addActivity(Activity activity) {
		// Destroyed activities are dropped here, so the list only holds live screens.
		for (int i = m_activityList.size() - 1; i >= 0; i--) {
			if (m_activityList.get(i).isDestroyed()) m_activityList.remove(i);
		}
		m_activityList.add(activity);
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		m_fragmentManager = fragmentManager;
	}

	/** 全局图片加载器，首次调用时初始化 */
	public synchronized ImageLoader getImageLoader() {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			// init must run once per process, so later calls skip it and return the already
			// configured loader; getDefaultImageOptions is also synchronized on this object, and
			// the nested call reenters the same lock.
			loader.init(new ImageLoaderConfiguration.Builder(this)
					.defaultDisplayImageOptions(getDefaultImageOptions()).build());
		}
		return loader;
	}

	public synchronized DisplayImageOptions getDefaultImageOptions() {
		// Built once and cached, so every caller shares one options object with memory and disk
		// caching on.
		if (m_imageOptions == null) {
			m_imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).build();
		}
		return m_imageOptions;
	}

	public void setDestroyActivitys(boolean destroy) {
		m_destroyActivitys = destroy;
	}

	/** 关闭所有已打开的Activity（设置了销毁标志时），不结束进程 */
	public synchronized void exitApp() {
		// Without the flag the call does nothing; the flag is one-shot because it is cleared after
		// the sweep.
		if (!m_destroyActivitys) return;
		for (Activity a : m_activityList) {
			// Activities that are already finishing are skipped so finish is not called on them a
			// second time.
			if (!a.isFinishing()) a.finish();
		}
		m_activityList.clear();
		m_destroyActivitys = false;
	}
}
