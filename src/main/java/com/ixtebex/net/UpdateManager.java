/*
 * Checks for a newer app version. checkUpdateInfo fetches the version list on a new thread, takes
 * its first entry and switches to the UI thread. There it compares that version with the installed
 * versionName segment by segment and, if it is newer and the activity is not finishing, shows a
 * dialog whose positive button opens the download link in a viewer.
 */
package com.ixtebex.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.base.util.CLog;
import com.ixtebex.module.UpdateInfo;

import java.util.List;

/**
 * 检查新版本：在工作线程读取版本信息（同时保存UDP服务器地址和端口），有新版本时在主线程弹框提示下载。
 */
public class UpdateManager {
	private static final String TAG = UpdateManager.class.getSimpleName();
	private final Context context;
	private final Activity activity;

	public UpdateManager(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	public void checkUpdateInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread because fetching the version list may use the network.
				List<UpdateInfo> infos = new UpdateInfoService(context).getUpdateInfos();
				// With no entries the check ends silently and no dialog is shown.
				if (infos.isEmpty()) return;
				final UpdateInfo info = infos.get(0);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A dialog on a finishing activity cannot be shown, so the check is
						// skipped then.
						if (!activity.isFinishing() && isNewer(info.getVersion(), installedVersion())) {
							showUpdateDialog(info);
						}
					}
				});
			}
		}).start();
	}

	private String installedVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			CLog.e(TAG, "no package info: " + e);
			return null;
		}
	}

	/** 按点分的数字逐段比较，如 1.10 > 1.9 */
	private static boolean isNewer(String remote, String local) {
		// Each segment is compared as a number: "1.10" against "1.9" gives 10 > 9, so newer.
		// Missing segments count as 0, so "1.0" equals "1" and is not newer. A segment that is not
		// a number also counts as 0.
		if (remote == null || remote.length() == 0) return false;
		// With no installed version to compare, any remote version counts as newer.
		if (local == null) return true;
		String[] r = remote.split("\\."), l = local.split("\\.");
		for (int i = 0; i < Math.max(r.length, l.length); i++) {
			long rv = i < r.length ? parse(r[i]) : 0, lv = i < l.length ? parse(l[i]) : 0;
			if (rv != lv) return rv > lv;
		}
		return false;
	}

	private static long parse(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void showUpdateDialog(final UpdateInfo info) {
		// A null description shows as an empty message.
		String desc = info.getDescription() == null ? "" : info.getDescription();
		new AlertDialog.Builder(activity).setTitle("发现新版本 " + info.getVersion())
				.setMessage(desc)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl())));
					}
				})
				.setNegativeButton("以后再说", null).show();
	}
}
