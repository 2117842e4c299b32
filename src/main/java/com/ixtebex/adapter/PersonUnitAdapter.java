/*
 * Lists person units read once from MyDataBase.getUnitList when the adapter is built. Each row
 * shows the person's name, company, address and star rating. Nothing here reloads the list, so
 * later database changes need a new adapter.
 */
package com.ixtebex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.base.adapter.CBaseAdapter;
import com.ixtebex.R;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.PersonUnit;

import java.util.List;

public class PersonUnitAdapter extends  CBaseAdapter<PersonUnit>{

	
	public PersonUnitAdapter(Context context) {
		super(context);
		MyDataBase datas = MyDataBase.getDBInstance();
		List<PersonUnit> personList = datas.getUnitList();
		setM_List(personList);
	}

	@Override
	public View getView(int postion, View view, ViewGroup viewGroup) {
		
		// Reuses the recycled row when one is given. All four views are rebound below, so no value
		// from an earlier item remains.
		if ( view == null) {
			view = getInflater().inflate(R.layout.adapter_person_unit_list, viewGroup, false);
		}
				
		TextView tvName = (TextView) view.findViewById(R.id.tv_personame);
		TextView tvComName = (TextView) view.findViewById(R.id.tv_person_com);
		TextView tvAddress  = (TextView)view.findViewById(R.id.tv_comAddress);
		RatingBar barStar =(RatingBar) view.findViewById(R.id.room_ratingbar);
		
		PersonUnit pu = (PersonUnit) getItem(postion);
		
		
		tvName.setText(pu.getPersonName());
		tvComName.setText(pu.getPersonCom());
		tvAddress.setText(pu.getPersonAddress());
		barStar.setRating(pu.getPersonStar());

		
		return  view;
	}
	
}
