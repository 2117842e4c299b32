/*
 * Static helpers used across the app: UTF-8 MD5 hashing to hex, date formatting of millisecond
 * timestamps, mobile-number and coordinate checks, a network check and a two-button confirm dialog
 * whose choice reaches a DialogListener.
 */
package com.base.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 常用工具方法
 */
public class Utility {

	public interface DialogListener {
		/** @param which 所按按钮，DialogInterface.BUTTON_POSITIVE 或 BUTTON_NEGATIVE */
		void getDialogBack(int which);
	}

	/** 32位小写十六进制MD5，按UTF-8编码计算 */
	public static String md5(String str) {
		try {
			// String.valueOf turns a null argument into the text "null", so null is hashed as that
			// four-letter word rather than throwing.
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					String.valueOf(str).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask keeps negative bytes from printing sign-extended, so a byte of -1
				// becomes "ff" and the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 毫秒时间戳转日期文字，showTime为true时带时分 */
	public static String DataFormatFromLong(long time, boolean showTime) {
		String pattern = showTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/** 11位中国大陆手机号 */
	public static boolean isMobileNO(String mobiles) {
		// A leading 1, then a digit 3 to 9, then nine digits: a number starting 12 or having 10
		// digits fails.
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}

	/** 经纬度在有效范围内且不是未定位时的(0,0) */
	public static boolean isValideGPS(double lat, double lon) {
		// (0,0) is rejected as an unset fix; a latitude of 91 or a longitude of -181 is rejected
		// as out of range.
		return !(lat == 0 && lon == 0) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
	}

	public static boolean checkNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 确认对话框，msgId为提示文字的字符串资源 */
	public static void showDialog(Context context, int msgId, final DialogListener listener) {
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// One listener serves both buttons, so which tells the caller which was pressed; a
				// null listener still lets the dialog close.
				if (listener != null) listener.getDialogBack(which);
			}
		};
		new AlertDialog.Builder(context).setTitle("提示").setMessage(msgId)
				.setPositiveButton("确定", click).setNegativeButton("取消", click).show();
	}
}
