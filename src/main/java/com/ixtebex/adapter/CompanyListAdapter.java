/*
 * Lists companies read from a named table for a given focus flag and lets the user toggle focus on
 * each row. The constructor loads the list from MyDataBase and builds the image options used for
 * logos. getView inflates a row only when no recycled one is given, caching its child views in a
 * ViewHold kept as the tag, then binds the company at that position. Clicking the focus button
 * flips that company's flag, writes it back to the table, removes it from the shown list and
 * redraws.
 */
package com.ixtebex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.base.adapter.CBaseAdapter;
import com.base.util.CLog;
import com.ixtebex.R;
import com.ixtebex.module.CompanyModule;
import com.ixtebex.module.MyDataBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

public class CompanyListAdapter extends CBaseAdapter<CompanyModule> {
	private CompanyModule cm;
	private Context context;
	private String tableName;
	private String isfocused;
	private DisplayImageOptions imgOptions;

	
	MyDataBase datas = MyDataBase.getDBInstance();
	List<CompanyModule> companyList;
	
	public CompanyListAdapter(Context context, String tableName, String isfocuse) {
		super(context);
		this.context = context;
		this.tableName = tableName;
		this.isfocused = isfocuse;
		companyList = datas.getCompanyList(tableName, isfocused);
		setM_List(companyList);
		
		// Loading, empty and failed logos all show ic_launcher. Downloaded logos are cached both
		// in memory and on disk.
		imgOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.ic_launcher)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_launcher) // 设置图片加载/解码过程中错误时候显示的图片
				.resetViewBeforeLoading(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) // 设置图片以如何的编码方式显示
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer())
				.build(); // 创建配置过得DisplayImageOption对象
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		if(convertView == null){
		  ViewHold holder = new ViewHold();
		  convertView = getInflater().inflate(R.layout.adapter_company_list, viewGroup, false);
	         
		  holder.tvComName = (TextView) convertView.findViewById(R.id.tv_comName);
	      holder.tvComAdd = (TextView) convertView.findViewById(R.id.tv_comAddress);
	      holder.barComStar = (RatingBar)convertView.findViewById(R.id.room_ratingbar);
	      holder.btnFocus = (Button) convertView.findViewById(R.id.btn_focus);
	      // Set once at inflation, so the bar only displays the rating and ignores touches.
	      holder.barComStar.setIsIndicator(true);
	      holder.ivComLogo = (ImageView) convertView.findViewById(R.id.iv_com_logo);
	      
	      convertView.setTag(holder);
		}

		 // cm is a shared field, so after binding it holds the last row drawn. The click handler
		 // below must therefore look up its own item.
		 cm = (CompanyModule) getItem(position);
		
		 ViewHold holder = (ViewHold) convertView.getTag();
		 // 复用的视图也需要记录当前位置
		 holder.btnFocus.setTag(position);
		 // The logo path is the fixed folder followed by the photo file name taken from the
		 // company.
		 String logoUrl = "http://www.carservice.example/lsj/typelogo/" + cm.getComPhoto();
		 getImageLoader().displayImage(logoUrl, holder.ivComLogo,imgOptions);
				
		 holder.tvComName.setText(cm.getComName());
		 holder.tvComAdd.setText(cm.getComAddress());
		 holder.barComStar.setRating(cm.getComStarNum());
		 
		 // The label reflects the current state: "- 关注" for a focused company, "+ 关注" otherwise.
		 if(cm.getIsFocus() == CompanyModule.isFocused) {
			holder.btnFocus.setText("- 关注");
		 } else {
			 holder.btnFocus.setText("+ 关注");
		 }
		 
		 // A new listener replaces the one left on a recycled button. It reads the row from the
		 // button's tag at click time, not from a position captured when the row was bound.
		 holder.btnFocus.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
					int pos = (Integer) v.getTag();
					cm = (CompanyModule) getItem(pos);					
					CLog.d("cm",cm.getComId()+"");
					
					if(cm.getIsFocus() == CompanyModule.isFocused){
						cm.setIsFocus(CompanyModule.notFocused);		
						Toast.makeText(getM_context(), "取消成功", Toast.LENGTH_SHORT).show();
					}else{
						cm.setIsFocus(CompanyModule.isFocused);		
						Toast.makeText(getM_context(), "关注成功", Toast.LENGTH_SHORT).show();
					}
					
					// The flag is written back to the same table the list was read from.
					cm.update(tableName);
					// Removing the item and redrawing takes one row out of view per click. The
					// positions stored in other buttons' tags are refreshed when those rows are
					// bound again.
					getM_List().remove(cm);
					notifyDataSetChanged();
					
				}
			});
		return convertView;
	}

	/**
	 * Replaces the backing list and redraws. Later clicks still use the table given to the
	 * constructor.
	 */
	public void updateData(List<CompanyModule> comList){
		setM_List(comList);
		notifyDataSetChanged();
	}
	
	/**
	 * Child views of one row, found once at inflation and kept in the row's tag so findViewById is
	 * not repeated on reuse.
	 */
	static class ViewHold{
		public TextView tvComName;
		public TextView tvComAdd;
		public RatingBar barComStar;
		public Button btnFocus;
		public ImageView ivComLogo;
	}

}
