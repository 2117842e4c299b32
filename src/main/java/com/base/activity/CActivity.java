/*
 * Base activity for the app's screens. onCreate gives the activity, its context and its support
 * FragmentManager to the shared CApplication, then hands over to the subclass's onCCreate.
 * showToast keeps a single short toast on screen.
 */
package com.base.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.Toast;

import com.base.application.CApplication;
import com.base.handler.ICHandlerCallback;

public abstract class CActivity extends FragmentActivity implements ICHandlerCallback {
	public Context mContext;
	public CApplication mCApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before any content view is set, which is why the subclass hook onCCreate
		// is called after it.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		mCApplication = CApplication.getInstance();
		mCApplication.setContext(mContext);
		mCApplication.addActivity(this);
		mCApplication.setFragmentManager(getSupportFragmentManager());
		onCCreate(savedInstanceState);
	}
	protected abstract void onCCreate(Bundle savedInstanceState);

	private Toast m_toast;
	public void showToast(String str){
		if(m_toast != null){
			m_toast.cancel();
		}
		m_toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		m_toast.show();
	}
	
	protected void showToast(int id){
		showToast(getResources().getString(id));
	}
}
