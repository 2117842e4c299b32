/*
 * Placeholder fragment that inflates fragment_test, shows a fixed text and uses the title bar's
 * btn_show button to open or close the host's drawer. It ignores handler messages.
 */
package com.ixtebex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.base.activity.CActivity;
import com.base.activity.CFragment;
import com.base.entity.CMessage;
import com.ixtebex.R;
import com.ixtebex.activity.MainPanleActivity;

/**
 * 测试的Fragment
 */
public class TestFragment extends CFragment implements View.OnClickListener{

	private TextView tvTest;
	private Button m_btnSlidingDrawer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so layout parameters declared on the root of fragment_test
		// are not applied through a parent.
		View view = inflater.inflate(R.layout.fragment_test, null);
		
		tvTest = (TextView) view.findViewById(R.id.tv_test);
		tvTest.setText("test fragment");
		
	     m_btnSlidingDrawer = (Button) view.findViewById(R.id.fragment_title)
	                .findViewById(R.id.btn_show);
	        m_btnSlidingDrawer.setOnClickListener(this);
		
		return view;
	}
	
	
	@Override
	public void onHandlerMessage(CMessage msg) {
		
	}


	/**
	 * The drawer is toggled only when the host is a MainPanleActivity; under any other CActivity
	 * the click does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_show:
			CActivity cActivity = (CActivity) getActivity();
            if(cActivity instanceof MainPanleActivity){
            	MainPanleActivity mainPanleActivity = (MainPanleActivity)cActivity;
            	mainPanleActivity.openOrCloseDrawer();
            	
            }
            break;
		default:
			break;
		}
		
	}
}
