/*
 * Binds each order in the list to a row of activity_service_order_list_item, showing the order id,
 * company name, order type, party-B id and a status label, plus a type logo loaded through the
 * base adapter's image loader. The logo path comes from the local database record whose order-type
 * name matches the order's type. The status wording depends on whether the type equals the
 * order_type1 string resource, which picks one of two label tables for the same status codes.
 */
package com.ixtebex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.adapter.CBaseAdapter;
import com.ixtebex.R;
import com.ixtebex.common.Common;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;

import java.util.List;

/**
 * 订单列表适配器
 */
public class ServiceOrderListAdapter extends CBaseAdapter<OrderModule> {

	private Context context;
	List<OrderModule> orderList;

	OrderModule om;
	private Activity activity;

	public ServiceOrderListAdapter(Context context, List<OrderModule> orderList) {
		super(context);
		this.context=context;
		this.orderList = orderList;
		setM_List(orderList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so a view is inflated only when the list has none to reuse. Every
		// text and the logo are set again on each call, so a reused row does not keep another
		// order's values.
		if (convertView == null) {
			convertView = getInflater().inflate(
					R.layout.activity_service_order_list_item, parent, false);
		}
		// om is a field, but it only holds the order for the row being built; each getView call
		// overwrites it.
		om = (OrderModule) getItem(position);
		TextView ordernumber = (TextView) convertView
				.findViewById(R.id.activity_service_order_list_item_order_number);
		TextView comname = (TextView) convertView
				.findViewById(R.id.activity_order_progress_list_top_order_name);
		TextView servicetype = (TextView) convertView
				.findViewById(R.id.activity_service_order_list_item_service_type);
		TextView salesman = (TextView) convertView
				.findViewById(R.id.activity_service_order_list_item_salesman);
		TextView status = (TextView) convertView
				.findViewById(R.id.activity_service_order_list_item_status_tv);
			
		ImageView  ivOrderType=(ImageView) convertView.findViewById(R.id.iv_type_logo);
		// Logo URL is TYPE_LOGO_URL followed by the logo path stored for this order type in
		// MyDataBase.
		String imgUrl = Common.TYPE_LOGO_URL+MyDataBase.getDBInstance().getOrderTypeModuleByName(om.getOrderType()).getLogoUrl();
		getImageLoader().displayImage(imgUrl, ivOrderType, getImageOptions());
		comname.setText(om.getComname());
		ordernumber.setText(om.getOrderId());
		servicetype.setText(om.getOrderType());
		salesman.setText(om.getPartBId());
		// Both tables read the same status codes differently. For example, ORDER_COMPLETED shows
		// 待评价 for order_type1 but 完成 for other types, and any code not listed shows 进行中.
		if(om.getOrderType().equals(context.getResources().getString(R.string.order_type1))){
			switch (om.getOrderstatus()) {
			case OrderModule.ORDER_EVALUATED:
				status.setText("已评价");
				break;
			case OrderModule.ORDER_COMPLETED:
				status.setText("待评价");
				break;
			case OrderModule.ORDER_NEW:
				status.setText("订单生成");
				break;
			case OrderModule.ORDER_CREATED:
				status.setText("赶赴现场");
				break;
			case OrderModule.ORDER_SCENE:
				status.setText("提交委托");
				break;
			case OrderModule.ORDER_ENTRUST:
				status.setText("完成");
				break;
			default:
				status.setText("进行中");
				break;
			}
		}else{
			switch (om.getOrderstatus()) {
			case OrderModule.ORDER_EVALUATED:
				status.setText("已评价");
				break;
			case OrderModule.ORDER_COMPLETED:
				status.setText("完成");
				break;
			case OrderModule.ORDER_CANCELED:
				status.setText("对方取消");
				break;
			case OrderModule.ORDER_CREATED:
				status.setText("预约确定");
				break;
			case OrderModule.ORDER_NEW:
				status.setText("已预约");
				break;
			default:
				status.setText("进行中");
				break;
			}
		}
		return convertView;
	}

	/**
	 * Only redraws the rows from the adapter's current data; it loads nothing, so the data must
	 * already be changed.
	 */
	public void update() {
		this.notifyDataSetChanged();
	}

}
