/*
 * Renders each order-progress step as an icon and note, with connecting lines above and below. The
 * first row hides its top line and the last row its bottom line, so the lines form one chain
 * between steps.
 */
package com.ixtebex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.adapter.CBaseAdapter;
import com.ixtebex.R;
import com.ixtebex.module.OrderProgressListModule;

import java.util.List;

/**
 * 订单进度列表适配器，第一步不画上方连线，最后一步不画下方连线
 */
public class OrderProgressListAdapter extends CBaseAdapter<OrderProgressListModule> {

	public OrderProgressListAdapter(Context context, List<OrderProgressListModule> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, and every view in them is reset below, so no state
		// from an earlier position survives.
		if (convertView == null) {
			convertView = getInflater().inflate(
					R.layout.activity_order_progress_list_item, parent, false);
		}
		OrderProgressListModule opm = (OrderProgressListModule) getItem(position);
		ImageView head = (ImageView) convertView
				.findViewById(R.id.activity_order_progress_list_item_head_image);
		TextView note = (TextView) convertView
				.findViewById(R.id.activity_order_progress_list_item_statuse_note);
		head.setImageResource(opm.getImageId());
		note.setText(opm.getNote());
		// INVISIBLE rather than GONE keeps the line's space, so the icon stays aligned with the
		// other rows.
		convertView.findViewById(R.id.activity_order_progress_list_item_line_top)
				.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
		// With a single step both lines are hidden, because position 0 is also the last position.
		convertView.findViewById(R.id.activity_order_progress_list_item_line_bottom)
				.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}
}
