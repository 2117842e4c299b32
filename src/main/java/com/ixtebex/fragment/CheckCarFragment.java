/*
 * Shows the repair companies stored in the local database under the lazy_matain category, and lets
 * the user switch between two list statuses, filter by name and open a company's detail page.
 * onHandlerMessage turns a server JSON array into CompanyModule records and writes them to
 * MyDataBase. The adapter is refilled only from MyDataBase, never directly from a response.
 * onCreateView must find the views, run init, and only then fill the adapter, because init is what
 * obtains the database instance. The bottom buttons and the back button hand navigation to
 * MainPanleActivity.
 */
package com.ixtebex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.base.activity.CFragment;
import com.base.entity.CMessage;
import com.base.entity.CReqMethod;
import com.base.util.CLog;
import com.ixtebex.R;
import com.ixtebex.activity.MainPanleActivity;
import com.ixtebex.activity.html.CompanyHtmlActivity;
import com.ixtebex.adapter.CompanyListAdapter;
import com.ixtebex.common.Common;
import com.ixtebex.handler.FragmentHandler;
import com.ixtebex.module.CompanyModule;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.net.MyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckCarFragment extends CFragment implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
	private ListView m_itemList;

	private Button btn_other;
	private Button m_btnBack;
	
	/**
	 * Selects which company list to show: 2 for the followed tab and 1 for the nearby tab. It is
	 * passed to the database as a string.
	 */
	private int list_status;
	private ImageButton m_btnIndex0;
	private ImageButton m_btnIndex1;
	private ImageButton m_btnIndex2;	
	private TextView m_title;

	private LinearLayout mLayoutFocused;
	private LinearLayout mLayoutFocusedUN;
	private LinearLayout mLayoutfocuseAll;

	private ArrayList<CompanyModule> comList;

	private CompanyListAdapter m_comAdapter;
	private FragmentHandler m_handler;
	
	private MyDataBase myDatabase;

	private EditText etSearchTxt;

	@Override
	public void onHandlerMessage(CMessage msg) {
		CLog.d("onhandlermessage:" + msg.getM_iRet());
		// A fresh list is built for each message. When the message has no object, nothing is
		// written and the stored companies stay as they were.
		comList = new ArrayList<CompanyModule>();
		if (msg.getM_object() != null) {
			CompanyModule cmodule = new CompanyModule();
			JSONArray jsonArray;
			try {
				// If an element fails to parse, the loop stops, but the companies parsed before it
				// are still saved below.
				jsonArray = new JSONArray(msg.getM_object().toString());
				for (int i = 0; i < jsonArray.length(); i++) {
					cmodule = CompanyModule.fromJson((JSONObject) jsonArray.get(i));
					comList.add(cmodule);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Saves into the lazy_matain category without refreshing the screen; the next
			// inidAdapterData call or search reads the new data back.
			myDatabase.updateCompanyList(comList, "lazy_matain");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.fragment_adapter_view, container, false);
		m_itemList = (ListView)contentView.findViewById(R.id.listview_items);
			
		LinearLayout llbottom = (LinearLayout)contentView.findViewById(R.id.fragment_bottom);
		LinearLayout lltitle = (LinearLayout)contentView.findViewById(R.id.fragment_title);
		
		// 附近的go
		mLayoutFocused = (LinearLayout) contentView.findViewById(R.id.layout_have_focused);
		// 关注的go
		mLayoutFocusedUN = (LinearLayout) contentView.findViewById(R.id.layout_have_focused_un);
		// 查询的layout
		mLayoutfocuseAll = (LinearLayout) contentView.findViewById(R.id.layout_have_focused_all);
		// 查询的textbox
		etSearchTxt = (EditText) contentView.findViewById(R.id.et_search_txt);
		// Typing triggers afterTextChanged, which switches between the status list and a name
		// search.
		etSearchTxt.addTextChangedListener(this);
			
		m_btnIndex0 = (ImageButton) llbottom.findViewById(R.id.btn_accident_handle);
		m_btnIndex1 = (ImageButton) llbottom.findViewById(R.id.btn_check_car);
		m_btnIndex2 = (ImageButton) llbottom.findViewById(R.id.btn_matain);
		llbottom.findViewById(R.id.bttom_help).setVisibility(View.GONE);
		
		TextView btn_check_car_tv = (TextView)llbottom.findViewById(R.id.btn_check_car_tv);
		btn_check_car_tv.setTextColor(getResources().getColor(R.color.blue));
		
		btn_other  = (Button)lltitle.findViewById(R.id.btn_other);

		m_btnBack  = (Button)lltitle.findViewById(R.id.btn_show);
		m_title = (TextView)lltitle.findViewById(R.id.tv_title);
		
		mLayoutFocused.setOnClickListener(this);
		mLayoutFocusedUN.setOnClickListener(this);

		m_handler = new FragmentHandler(this);
		// init must run here: after the buttons and list are found, and before inidAdapterData,
		// because it sets myDatabase.
		init();
		// The adapter starts on status 2, matching the list_status set next, so the followed tab
		// is the default view.
		m_comAdapter = new CompanyListAdapter(this.m_cActivity, "lazy_matain",
				String.valueOf(2));
		list_status = 2;
		inidAdapterData();

		m_itemList.setAdapter(m_comAdapter);

		return contentView;
	}

	public void init() {
		m_btnIndex0.setOnClickListener(this);
		m_btnIndex1.setBackgroundResource(R.drawable.btn_icon_chenck);
		m_btnIndex2.setOnClickListener(this);
		m_btnBack.setOnClickListener(this);
		m_itemList.setOnItemClickListener(this);
		m_btnBack.setBackgroundResource(R.drawable.icon_return);
		m_title.setText(R.string.index_name1);
		
		// Every list load in this fragment reads from this database instance.
		myDatabase = MyDataBase.getDBInstance();
	}

	/**
	 * Reloads the adapter with the companies for the current list_status; it ignores any search
	 * text.
	 */
	private void inidAdapterData() {
		m_comAdapter.updateData(myDatabase.getCompanyList(
						"lazy_matain", "" + list_status));
	}

	/**
	 * Asks the server for company data newer than the latest stored time. v carries that time (a
	 * stored maximum of 5000 is sent as "5000") and what carries Common.UPDATE (101).
	 */
	public void checkIfUpdateDatebase() {
		CLog.e("向服务器发送更新请求");
		long timestamp = myDatabase.getMaxTime();
		MyRequest myRequest = new MyRequest(Common.UpDateDateBase, CReqMethod.POST);
		Map<String, String> params = new HashMap<String, String>();
		params.put("v", new StringBuilder(String.valueOf(timestamp)).toString());
		params.put("what", String.valueOf(Common.UPDATE));
		myRequest.setM_params(params);
		// m_handler, which was built with this fragment, carries out the request.
		m_handler.request(myRequest);
	}

	@Override
	public void onClick(View v) {
		// The cast requires the host activity to be MainPanleActivity; all tab switching and back
		// navigation go through it.
		MainPanleActivity pan = (MainPanleActivity) getActivity();
		switch (v.getId()) {
		case R.id.btn_check_car:
			CLog.d("click btn_check_car");
			pan.updateFragmentView(0);
			break;
		case R.id.btn_accident_handle:
			pan.updateFragmentView(1);
			CLog.d("click btn_accident_handle");
			break;
		case R.id.btn_matain: // 维修保养
			CLog.d("click btn_matain");
			pan.updateFragmentView(2);
			break;
		// Selecting a tab sets list_status, highlights its own layout, greys the other one and
		// reloads from the database.
		case R.id.layout_have_focused_un: // 关注维修
			list_status = 2;
			mLayoutFocusedUN.setBackgroundResource(R.drawable.attention_cmp);
			mLayoutFocused.setBackgroundResource(R.drawable.attention_gray_cmp);
			inidAdapterData();
			break;
		case R.id.layout_have_focused: // 附近维修
			 list_status = 1;
			 mLayoutFocused.setBackgroundResource(R.drawable.attention_cmp);
			 mLayoutFocusedUN.setBackgroundResource(R.drawable.attention_gray_cmp);
			 inidAdapterData();
			break;
		case R.id.btn_show:
			pan.goBackFragmentView();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the company detail page with the company id in the data extra. position indexes
		// the adapter's current list, which may be a search result.
		Intent detail = new Intent(this.getActivity().getApplicationContext(),
				CompanyHtmlActivity.class);
		detail.putExtra("data",
				((CompanyModule) m_comAdapter.getItem(position)).getComId());
		startActivity(detail);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Non-empty text hides the tab row and shows name matches. Clearing the text restores the
		// tabs and the list for the last selected status, so status 1 is still 1 after a search.
		if (s.length() > 0) {
			final String txt = s.toString();
			// The query runs from the handler's queue after this callback returns. txt is final so
			// the posted task keeps the text typed at this moment.
			m_handler.post(new Runnable() {

				@Override
				public void run() {
					mLayoutfocuseAll.setVisibility(View.GONE);
					m_comAdapter.updateData(myDatabase.getCompanyListByName(
									"lazy_matain", txt));
				}
			});
		} else {
			mLayoutfocuseAll.setVisibility(View.VISIBLE);
			inidAdapterData();
		}
	}

}
