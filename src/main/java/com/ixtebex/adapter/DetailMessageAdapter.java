/*
 * Shows one conversation as chat rows. A message whose getIsReceived() equals 1 uses the "other"
 * bubble layout, and every other message uses the "me" layout, each showing its content and
 * formatted timestamp. The constructor sets no list, so items come through the base class, and
 * update redraws after that list changes.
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

public class DetailMessageAdapter extends CBaseAdapter<MessageModule> {

	public DetailMessageAdapter(Context context) {
		super(context);
		
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		MessageModule mm = (MessageModule) getItem(position);
		// A new view is inflated on every call instead of reusing the recycled one, so a row never
		// keeps the layout of the other sender type.
		View itemView;
		if (mm.getIsReceived() == 1) {
			itemView = getInflater().inflate(R.layout.adapter_team_chat_item_other, null);
		}else {
			itemView = getInflater().inflate(R.layout.adapter_team_chat_item_me, null);
		}
		
		TextView tvContent =(TextView) itemView.findViewById(R.id.tv_msg_content);
		TextView tvDate =(TextView) itemView.findViewById(R.id.tv_msg_date);
		
		tvContent.setText(mm.getmContent());
		tvDate.setText(Utility.DataFormatFromLong(mm.getTimestamp(), true));
		
		return itemView;
	}

	public void update(){
		notifyDataSetChanged();
	}
}
