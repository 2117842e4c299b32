/*
 * Shows and edits the car owner's name, phone and gender, then uploads them with the device's
 * location. onCCreate binds the views, fills them from the JSON user record kept in
 * SPerferenceModel and starts a single location fix, whose callback stores latitude and longitude.
 * The save button re-reads the stored record and validates the form. If the form passes and the
 * coordinates pass Utility.isValideGPS, it posts the fields through ActivityHandler. The reply
 * arrives in onHandlerMessage, which saves the record locally and closes the screen only on
 * success.
 */
package com.ixtebex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.base.activity.CActivity;
import com.base.entity.CMessage;
import com.base.entity.CReqMethod;
import com.base.util.Utility;
import com.ixtebex.R;
import com.ixtebex.common.Common;
import com.ixtebex.handler.ActivityHandler;
import com.ixtebex.map.LocationTask;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.net.MyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends CActivity implements View.OnClickListener, LocationTask.OnLocationListener{
	private EditText userName; // 车主姓名
	private EditText userTell; // 车主电话
	private TextView userGender; // 车主性别
	private Button btnSaveUserInfo;  
	private TextView tv_status; // 登录状态
	private SPerferenceModel sp = SPerferenceModel.getInstance();
	private UserInfoModule user = null;
	private Button top_back;
	private ActivityHandler mHandler;
	private LocationTask mLocationTask;
	/**
	 * Coordinates from the latest location callback. They stay 0 until onLocationGet runs, and
	 * uploadUserInfo sends whatever values are held here.
	 */
	private double m_lat;
	private double m_lon;
	@Override
	protected void onCCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉Activity栏
		setContentView(R.layout.activity_user_info);
		init();
		mHandler = new ActivityHandler(this);
		mLocationTask = LocationTask.getInstance(this);
		// The listener is set before startSingleLocate so that the fix is delivered to
		// onLocationGet.
		mLocationTask.setM_onLocationListener(this);
		m_lat = 0;
		m_lon = 0;
		mLocationTask.startSingleLocate();
	}

	public void init(){
		LinearLayout top = (LinearLayout) findViewById(R.id.fragment_title);
		TextView tv_title = (TextView) top.findViewById(R.id.tv_title);
		userName = (EditText) findViewById(R.id.et_username);
		userTell = (EditText) findViewById(R.id.et_usertell);
		userGender = (TextView) findViewById(R.id.et_usergender);
		btnSaveUserInfo = (Button) findViewById(R.id.btn_saveuserinfo);
		tv_status = (TextView) findViewById(R.id.tv_ststus);
		top_back = (Button) top.findViewById(R.id.btn_show);
		
		tv_title.setText("我的信息");
		findViewById(R.id.btn_other).setVisibility(View.INVISIBLE);
	
		ShowUser();	
		btnSaveUserInfo.setOnClickListener(this);
		userGender.setOnClickListener(this);
		top_back.setOnClickListener(this);
	}
	
	/**
	 * Fills the form from the stored JSON record. If no record is stored, the fields keep their
	 * layout defaults and the status label is left unchanged.
	 */
	public void ShowUser(){
		if(sp.getUserInfo()!=null){
			try {
				user = UserInfoModule.fromJson(new JSONObject(sp.getUserInfo()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			userName.setText(user.getUserName());
			userTell.setText(user.getUserTell());
			userGender.setText(user.getUserGender());
			// The status depends only on the name: a name of blanks such as "  " trims to "" and
			// is shown as not logged in.
			if(userName.getText().toString().trim().equals("")){
				tv_status.setText("未登录");
			}else{
				tv_status.setText("已登录");
			}
		}
	}
	
	/**
	 * Rebuilds user from the stored record, or starts an empty one, so the upload and the later
	 * save use the stored record with only name, phone and gender replaced.
	 */
	public void saveUserInfo(){
		if(sp.getUserInfo()!=null){
			try {
				user = UserInfoModule.fromJson(new JSONObject(sp.getUserInfo()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			user = new UserInfoModule();
		}
		String uName = userName.getText().toString();
		String uTell = userTell.getText().toString();
		String uGender = userGender.getText().toString();
		checkEditForm(uName, uGender, uTell);
		System.out.println(uName+uGender+uTell);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_info, menu);
		return true;
	}

	/**
	 * Checks run in this order, and only the first failing one shows a toast: empty name, empty
	 * gender, gender other than "男" or "女", empty phone, then Utility.isMobileNO. Only when all
	 * pass are the values copied into user and uploaded. Nothing is stored locally here.
	 */
	public void checkEditForm(String name, String gender, String tel){
		if(name.equals("")||name==null){
			Toast.makeText(getApplicationContext(), "请填写您的姓名", Toast.LENGTH_SHORT).show();
		}else if(gender.equals("")||name==null){
			Toast.makeText(getApplicationContext(), "请填写您的性别", Toast.LENGTH_SHORT).show();
		}else if((!gender.equals("男"))&&(!gender.equals("女"))){
			Toast.makeText(getApplicationContext(), "请填写男或者女", Toast.LENGTH_SHORT).show();
		}else if(tel.equals("")||tel==null){
			Toast.makeText(getApplicationContext(), "请填写您的手机号", Toast.LENGTH_SHORT).show();
		}else{
			if(Utility.isMobileNO(tel)){
				user.setUserGender(gender);
				user.setUserName(name);
				user.setUserTell(tel);
				uploadUserInfo();
			}else{
				Toast.makeText(getApplicationContext(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
			}	
		}
	}
	/**
	 * 选择性别对话框
	 */
	private void getGenderDialog() {
		// The positive button writes "男" and the negative button writes "女", the only two values
		// checkEditForm accepts.
		new AlertDialog.Builder(this).setTitle("请选择性别").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("男", new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												userGender.setText("男");
											}
										}).setNegativeButton("女", new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												userGender.setText("女");
											}
										}).show();
	}

	private void uploadUserInfo() {
		// No request is sent unless the coordinates from onLocationGet pass Utility.isValideGPS.
		// Before the first fix both are still 0.
		if(!Utility.isValideGPS(m_lat, m_lon)){
			showToast("无法获取gps位置信息，请检查gps设置");
			return;
		}
		MyRequest request = new MyRequest("http://www.carservice.example/lsj/index.php/User/saveUsrerInfo",CReqMethod.POST);
		// Phone, name and gender go under keys v, c and g. Latitude and longitude go under w and x
		// as decimal strings, and what carries Common.UPLOADUSERINFO.
		Map<String, String> params = new HashMap<String, String>();
		params.put("v", user.getUserTell());
		params.put("c", user.getUserName());
		params.put("g",user.getUserGender());
		params.put("w", m_lat + "");
		params.put("x", m_lon + "");
		params.put("what", String.valueOf(Common.UPLOADUSERINFO));
		request.setM_params(params);
		// The server's reply comes back through onHandlerMessage.
		mHandler.request(request);
	}
	
	@Override
	public void onClick(View v) {
		// Tapping the gender text opens the picker instead of letting it be typed, and the back
		// button only closes the screen.
		switch(v.getId())
		{
		case R.id.btn_saveuserinfo: // 用户信息保存按钮
			saveUserInfo();
			break;
		case R.id.et_usergender: // 性别选择
			getGenderDialog();
			break;
		case R.id.btn_show:
			finish();
			break;
		default:
			break;
		}
	}	

	@Override
	public void onHandlerMessage(CMessage cmsg) {
		// Local state changes only on a successful reply: the phone is stored in preferences and
		// the record is saved before the screen closes. A failed upload leaves the stored data as
		// it was.
		if (cmsg.getM_iRet() == Common.RESPONSE_OK) {
			mHandler.showToast("保存成功");
			sp.setUserPhone(user.getUserTell());
			user.save();
			finish();
		}else{
			mHandler.showToast("保存信息失败");		}
	}

	@Override
	public void onLocationGet(AMapLocation aLocation) {
		System.out.println("onLocationGet");
		// Each callback overwrites the coordinates, so only the latest fix is kept.
		m_lat = aLocation.getLatitude();
		m_lon = aLocation.getLongitude();
	}

	@Override
	public void onRegeocodeGet(String address) {
		System.out.println("onRegeocodeGet");
	}

}
