/*
 * Shows the title and content of one stored message, looked up in MyDataBase by the id passed in
 * the launching intent.
 */
package com.ixtebex.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ixtebex.R;
import com.ixtebex.module.MessageModule;
import com.ixtebex.module.MyDataBase;

/**
 * 消息详细内容
 * 
 * 
 */
public class DetailMessageActivity extends Activity {
	// 标题
	private TextView mTitle;
	// 内容
	private TextView mContent;

	private MessageModule messageModule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_message);
		mTitle = (TextView) findViewById(R.id.tv_detail_message_title);
		mContent = (TextView) findViewById(R.id.tv_detail_message_content);

		Intent intent = getIntent();
		// 获取消息id
		String msgid = intent.getStringExtra("msgid");

		// The msgid extra is a string parsed to int; a missing or non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		messageModule = MyDataBase.getDBInstance().getMsgByid(Integer.parseInt(msgid));
		mTitle.setText(messageModule.getmTitle());
		mContent.setText(messageModule.getmContent());
	}

}
