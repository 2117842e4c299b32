/*
 * Shows a maintenance team chat screen: onCCreate sets the layout and then init fetches the top
 * bar, member card, message list and send views from it. init sets the title text, hides the extra
 * top-bar button and registers this activity as click handler for the back button and the member
 * card centre. The back button and the back key both close the screen through finish; messages
 * routed to onHandlerMessage are ignored.
 */
package com.ixtebex.matain;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.base.activity.CActivity;
import com.base.entity.CMessage;
import com.ixtebex.R;

/**
 * 维修协作
 * 
 */
public class MatainChatActivity extends CActivity implements View.OnClickListener {
	/**
	 * View references filled in by init; they are null until onCCreate has run.
	 */
	private ImageView item_image_head;
	private TextView item_name;
	private RatingBar item_bar;
	private TextView item_service;
	private LinearLayout item_call;
	private ListView listview;
	private EditText send_et;
	private LinearLayout bootom_send;

	@Override
	protected void onCCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_maintain_team_chat);
		// init must follow setContentView, because its findViewById lookups search the layout set
		// there.
		init();
	}

	private void init() {
		LinearLayout ll_top = (LinearLayout) findViewById(R.id.activity_maintain_team_chat_top);
		ll_top.findViewById(R.id.btn_show).setOnClickListener(
				MatainChatActivity.this);
		((TextView) ll_top.findViewById(R.id.tv_title)).setText("团队成员");

		Button bt_other = (Button) ll_top.findViewById(R.id.btn_other);
		bt_other.setVisibility(View.GONE);

		item_image_head = (ImageView) findViewById(R.id.activity_maintain_team_chat_item_image_head);
		item_name = (TextView) findViewById(R.id.activity_maintain_team_chat_item_name);
		item_bar = (RatingBar) findViewById(R.id.activity_maintain_team_chat_item_bar);
		item_service = (TextView) findViewById(R.id.activity_maintain_team_chat_item_service);
		item_call = (LinearLayout) findViewById(R.id.activity_maintain_team_chat_item_call);
		listview = (ListView) findViewById(R.id.activity_maintain_team_chat_list);
		send_et = (EditText) findViewById(R.id.activity_maintain_team_chat_bootom_et);
		bootom_send = (LinearLayout) findViewById(R.id.activity_maintain_team_chat_bootom_send);

		findViewById(R.id.activity_maintain_team_chat_item_center)
				.setOnClickListener(MatainChatActivity.this);
	}

	@Override
	public void onHandlerMessage(CMessage msg) {
	}

	@Override
	public void onClick(View v) {
		// Only btn_show has a case; any other clicked id, including the centre item, reaches
		// default and has no effect.
		switch (v.getId()) {
		case R.id.btn_show:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen before the default key handling runs; other keys are handled as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
