/*
 * Lists the services of one company, read once from MyDataBase by cid when the adapter is built.
 * Each row shows the service type, a count and a star rating. Nothing here reloads the list, so
 * database changes appear only in a new adapter.
 */
package com.ixtebex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.base.adapter.CBaseAdapter;
import com.ixtebex.R;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.ServiceModule;

import java.util.List;

public class ComServicesListAdapter extends CBaseAdapter<ServiceModule>{

	
	public ComServicesListAdapter(Context context,int cid) {
		super(context);
		MyDataBase datas = MyDataBase.getDBInstance();
		List<ServiceModule> serviceList = datas.getServicesByCid(cid);
		setM_List(serviceList);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
	
		// Reuses the recycled row when one is passed. The texts and the rating are all set again
		// below, so none of the previous row's values remain.
		if ( view == null) {
			view = getInflater().inflate(R.layout.adapter_serve_product_list, viewGroup, false);
		}
		
		ServiceModule sm = (ServiceModule) getItem(position);
		
		ImageView ivService = (ImageView) view.findViewById(R.id.img_com_service);
		TextView stype = (TextView) view.findViewById(R.id.txt_service_name);
		TextView sNum = (TextView) view.findViewById(R.id.txt_service_num);
		RatingBar sBarStar = (RatingBar) view.findViewById(R.id.bar_star_service);
		
		stype.setText(sm.getServicetype());
		// Appending "" turns the count into a String so it is shown as text. An int passed
		// directly would select TextView's resource-id overload.
		sNum.setText(sm.getServicenum()+"");
		sBarStar.setRating(sm.getServiceevaluation());
		

		Log.v("公司业务表信息加载", sm.getServicetype() + sm.getServicenum() + sm.getServiceevaluation());
		
		return view;
	}

}
