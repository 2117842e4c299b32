/*
 * Lists message summaries, each row showing the company name, a count, the latest content and a
 * formatted date. The two-argument constructor loads the messages of one type from MyDataBase,
 * while the one-argument constructor leaves the list to be set through the base class. update
 * redraws after the list changes.
 */
package com.ixtebex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.base.adapter.CBaseAdapter;
import com.base.util.Utility;
import com.ixtebex.R;
import com.ixtebex.module.MessageModule;
import com.ixtebex.module.MyDataBase;

import java.util.List;

public class MessageListAdapter  extends CBaseAdapter<MessageModule> {

	public MessageListAdapter(Context context) {
		super(context);
		
	}
	
	public MessageListAdapter(Context context, int msgType) {
		super(context);
		MyDataBase	datas = MyDataBase.getDBInstance();
		List<MessageModule> messageList = datas.getMsgList(msgType);
		setM_List(messageList);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
			
		if (view == null) {
			// Recycled rows are reused, so every field, including the count's visibility, is set
			// again on each bind.
			view = getInflater().inflate(R.layout.msg_list_cnt, viewGroup, false);
		}
		MessageModule messageModule = (MessageModule) getItem(position);
		
		TextView mTitle;
		TextView mCount;
		TextView mContent;
		TextView mDate;
		
		mTitle = (TextView) view.findViewById(R.id.tv_msg_name);
		mCount = (TextView) view.findViewById(R.id.tv_msg_count);		
		mContent = (TextView) view.findViewById(R.id.tv_msg_ifm_cnt);
		mDate = (TextView) view.findViewById(R.id.tv_date);
		
		mTitle.setText(messageModule.getCmpName());		
		// The count appears only above 1: a count of 3 gives " (3)", while 1 or 0 hides it with
		// GONE so it takes no space.
		if(messageModule.getMsgCount() > 1){
			String msgCount = " (" + messageModule.getMsgCount() + ")";
			mCount.setVisibility(View.VISIBLE);
			mCount.setText(msgCount);
		} else {
			mCount.setVisibility(View.GONE);
		}
		mContent.setText(messageModule.getmContent());
		mDate.setText(Utility.DataFormatFromLong(messageModule.getTimestamp(), true));
		
		return  view;
	}
	
	public void update(){
		notifyDataSetChanged();
	}
}
