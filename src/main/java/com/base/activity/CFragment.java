/*
 * Base fragment that keeps its host as a CActivity and shows short toasts, cancelling the previous
 * one so new messages replace old ones rather than queue.
 */
package com.base.activity;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.base.handler.ICHandlerCallback;

public abstract class CFragment extends Fragment implements ICHandlerCallback {
	protected CActivity m_cActivity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host extends CActivity.
		m_cActivity = (CActivity)activity;
	}
	
	private Toast m_toast;
	public void showToast(String str){
		if(m_toast != null){
			m_toast.cancel();
		}
		m_toast = Toast.makeText(m_cActivity, str, Toast.LENGTH_SHORT);
		m_toast.show();
	}
	
	protected void showToast(int id){
		showToast(getResources().getString(id));
	}
}
