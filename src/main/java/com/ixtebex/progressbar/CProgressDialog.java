/*
 * Spinner-style progress dialog that a touch outside it does not dismiss.
 */
package com.ixtebex.progressbar;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中的转圈对话框，点击外部不关闭
 */
public class CProgressDialog extends ProgressDialog {

	public CProgressDialog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setCanceledOnTouchOutside(false);
	}
}
