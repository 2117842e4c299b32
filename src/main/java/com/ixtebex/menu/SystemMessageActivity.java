/*
 * Shows a list of messages through a MessageListAdapter and opens DetailMessageActivity for the
 * tapped row, passing along that row's id. onCCreate inflates the layout, attaches the adapter and
 * wires the listeners. The top back button closes the screen, and the handler-message hook does
 * nothing.
 */
package com.ixtebex.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.base.activity.CActivity;
import com.base.entity.CMessage;
import com.base.util.CLog;
import com.ixtebex.R;
import com.ixtebex.adapter.MessageListAdapter;
import com.ixtebex.module.MessageModule;

public class SystemMessageActivity extends CActivity implements
		View.OnClickListener {

	private ListView msgListView;

	private MessageListAdapter messageListAdapter;

	private Button btnBack;

	@Override
	public void onHandlerMessage(CMessage gmessage) {
	}

	@Override
	protected void onCCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_sysmsg_list);
		msgListView = (ListView) findViewById(R.id.sysmsglist);
		messageListAdapter = new MessageListAdapter(this, 1);
		msgListView.setAdapter(messageListAdapter);

		btnBack = (Button) findViewById(R.id.activity_sysmsg_list_top_back);
		btnBack.setOnClickListener(this);

		msgListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					}
				});
		msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				CLog.d("msg-tag", "调用msgCenterActivity中的onItemClick方法" + arg2);
				// Each row the adapter returns is cast to MessageModule, so the cast throws
				// ClassCastException if the adapter ever holds another type.
				MessageModule mm = (MessageModule) messageListAdapter
						.getItem(arg2);
				Intent intent = new Intent(SystemMessageActivity.this,
						DetailMessageActivity.class);
				// The id is appended to an empty string, so it travels as a String, and the detail
				// screen must read the "msgid" extra as text rather than as a number.
				intent.putExtra("msgid", mm.getmId() + "");
				startActivity(intent);
				return;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so any other id falls through to
		// default and nothing happens.
		switch (v.getId()) {
		case R.id.activity_sysmsg_list_top_back:
			finish();
			break;
		default:
			break;
		}
	}
}
