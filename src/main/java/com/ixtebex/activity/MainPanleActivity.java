/*
 * Main screen that hosts a fragment pager which cannot be swiped, a locked side drawer with the
 * user's details and a menu of screens, and a link to a background UDP listening service. On
 * creation it requests the order-type list, starts an update check and starts the service. The
 * reply to the list request is handled in onHandlerMessage, which replaces the stored order types.
 * onResume binds the service; once it connects, a message with replyTo lets the service answer
 * through MyHandler, which records the UDP port, and onStop unbinds. Pages change only through
 * updateFragmentView and goBackFragmentView, which keep a back stack of page indexes with page 1
 * as home.
 */
package com.ixtebex.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.base.activity.CActivity;
import com.base.adapter.CBaseAdapter;
import com.base.application.CApplication;
import com.base.entity.CMessage;
import com.base.entity.CReqMethod;
import com.base.handler.CHandler;
import com.base.net.HttpConn;
import com.ixtebex.R;
import com.ixtebex.adapter.FragmentViewPageAdapter;
import com.ixtebex.common.Common;
import com.ixtebex.handler.ActivityHandler;
import com.ixtebex.menu.MsgCenterActivity;
import com.ixtebex.menu.ServiceOrderListActivity;
import com.ixtebex.menu.SystemSettingActivity;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderTypeModule;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.net.MyRequest;
import com.ixtebex.net.UpdateManager;
import com.ixtebex.service.UDPListenService;
import com.ixtebex.view.CustomViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;

public class MainPanleActivity extends CActivity 
{
	private CustomViewPager viewPager;

    /**
     * Receives every page selection from the pager; it must be set through
     * setM_pageChangedListener before any page change is made.
     */
    private OnViewPagerChangeListener m_pageChangedListener;

    private FragmentViewPageAdapter m_viewPageAdapter;
	/**
	 * 侧边抽屉
	 */
	private DrawerLayout drawer;
	private LayoutInflater inflater;
	/**
	 * History of page indexes for goBackFragmentView; it holds 1 after setup and is cleared
	 * whenever a move starts from page 1.
	 */
	private Stack<Integer> m_viewOrder;
	private ActivityHandler mHandler;
	private TextView uName;
	private TextView uNum;
	
	private SPerferenceModel sp;
	private UpdateManager mUpdateManager;
	
	/************************************** MSG BETWEEN SERVICE AND ACTIVITY ****************************/
	private int UDPPort = -1;
	/**
	 * Wraps MyHandler so the service can send replies back to this activity.
	 */
	private Messenger myMsg;
	/**
	 * Null until onServiceConnected runs; sendUDPMessage relies on it.
	 */
	private Messenger sendMsg;

	private ServiceConnection sConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A new reply messenger is made on each connection, so replies always reach the
			// current handler.
			myMsg = new Messenger(new MyHandler(MainPanleActivity.this));
			sendMsg = new Messenger(service);
			// 向服务发送消息。
			Message msg = Message.obtain(null, 4);
			// 可在接受方取得一个Messager对象。
			msg.replyTo = myMsg;
			try {
				sendMsg.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * 向udp消息服务发送消息
	 * 
	 * @param msg
	 */
	public void sendUDPMessage(String msg) {
		// Must only be called after the service has connected, since it sends through sendMsg; the
		// string travels in obj under code 3.
		Message message = Message.obtain(null, 3);
		message.obj = msg;
		try {
			sendMsg.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	class MyHandler extends CHandler {

		public MyHandler(CActivity m_cCActivity) {
			super(m_cCActivity);

		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
			{
				// A code 3 reply only prints its arg1.
				System.out.println(msg.arg1);
			}
				break;
			case 4:
				// 设置UDP的发送发端口
			{
				UDPPort = msg.arg1;
			}
				break;
			case 5:
			{
					

			}break;
			default:
				// Codes other than 3, 4 and 5 fall through to the base handler.
				super.handleMessage(msg);
				break;
			}

		}


		@Override
		public CMessage onParseMessage(String arg0, int arg1) throws Exception {
			// This handler serves only service messages, so it parses no HTTP replies.
			return null;
		}

		@Override
		public void onException(HttpConn.RequestState arg0) {

		}

	}

	/************************************** MSG BETWEEN SERVICE AND ACTIVITY ****************************/

	@Override
	protected void onCCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main_panle);
		// 与数据库服务器交互
		mHandler = new ActivityHandler(this);
		// mHandler must exist before this call, because getOrderType sends its request through it.
		getOrderType();
		mUpdateManager = new UpdateManager(this, this);
		mUpdateManager.checkUpdateInfo();
		/************************************** MSG BETWEEN SERVICE AND ACTIVITY ****************************/

		Intent intent = new Intent(getApplicationContext(),
				UDPListenService.class);
		// Started here so the service keeps running on its own; binding in onResume then attaches
		// to it.
		startService(intent);

		/************************************** MSG BETWEEN SERVICE AND ACTIVITY ****************************/
		CApplication cApp = CApplication.getInstance();
		// Gives the shared application object a context if none was set yet.
		if (cApp.getContext() == null)
			cApp.setContext(getApplicationContext());
		
		sp = SPerferenceModel.getInstance(getApplicationContext());
		inflater = LayoutInflater.from(this);
		final FrameLayout mainPanel = (FrameLayout) findViewById(R.id.content_frame);
		// The pager layout is inflated into content_frame before initFragmentViewPager looks up
		// the viewpager inside it.
		inflater.inflate(R.layout.activity_fragment_viewpager, mainPanel);

		// 创建Fragment
		this.initFragmentViewPager();
		
		
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// 侧边侧滑栏动画
		final View user_info = findViewById(R.id.user_info);
		drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Moves the main panel with the drawer: a 300 px wide user_info at offset 0.5
				// shifts it by 150 px.
				int width = user_info.getMeasuredWidth();
				mainPanel.setX(width * slideOffset);
			}
		});
		
		// 设置左侧菜单禁止拖动
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawer.setFocusableInTouchMode(false);
		
		this.initDrawerData();
		user_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						UserInfoActivity.class);
				startActivity(intent);
			}

		});
	}

	private void initDrawerData()
	{
		uName = (TextView) findViewById(R.id.drawer_user_name);
		uNum = (TextView) findViewById(R.id.drawer_phone_number);
		// If no user instance exists, the name and phone labels keep their layout text; onResume
		// fills them again each time.
		UserInfoModule userinfo=UserInfoModule.getInstance();
		if(userinfo != null)
		{
			uName.setText(userinfo.getUserName());
			uNum.setText(userinfo.getUserTell());
		}
		ListView optionList = (ListView) findViewById(R.id.function_list);
		List<FunctionInformation> functionList = new ArrayList<FunctionInformation>();
		functionList.add(new FunctionInformation(R.drawable.icon_wallet,R.string.my_ewallet, UserInfoActivity.class));
		functionList.add(new FunctionInformation(R.drawable.m_car_info,R.string.my_cars, CarInfoActivity.class));
		functionList.add(new FunctionInformation(R.drawable.m_service_record,R.string.my_service_record, ServiceOrderListActivity.class));
		functionList.add(new FunctionInformation(R.drawable.m_msg,R.string.my_messages, MsgCenterActivity.class));
		functionList.add(new FunctionInformation(R.drawable.icon_my_settings,R.string.setting, SystemSettingActivity.class));
		// Each entry pairs an icon, a label and the screen opened on tap.
		myOptionListAdatper.setM_List(functionList);
		optionList.setAdapter(myOptionListAdatper);
	}

	private void initFragmentViewPager() {

		viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		m_viewPageAdapter = new FragmentViewPageAdapter(this,
				getSupportFragmentManager());
		viewPager.setAdapter(m_viewPageAdapter);
		// Page 1 is the home page; the stack below is seeded with it.
		viewPager.setCurrentItem(1);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				m_pageChangedListener.onPageSelected(position);
			}
		});
		// Swiping is off, so only setCurrentItem calls change the page.
		viewPager.setScrollable(false);
		m_viewOrder = new Stack<Integer>();
		m_viewOrder.push(1);
	}
	
	/**
	 * Pushes the current page and jumps without animation. From home (1) to 3 leaves [1]; then to
	 * 2 leaves [1,3]; going back returns to 3, then to 1. Starting again from 1 clears the stack
	 * first.
	 */
	public void updateFragmentView(int index) {
		// 获得当前view的位置
		int i = viewPager.getCurrentItem();
		// 如果是主界面，则清空流水
		if (i == 1)
			this.m_viewOrder.clear();
		// 入栈
		this.m_viewOrder.push(i);
		viewPager.setCurrentItem(index, false);
	}

	public void goBackFragmentView() {
		int index = 1;
		// With an empty stack, going back lands on home page 1.
		if (!this.m_viewOrder.empty())
			// 出栈
			index = this.m_viewOrder.pop();
		viewPager.setCurrentItem(index, false);
	}

	private static class FunctionInformation {
		public int imageId;
		public int textid;
		public Class<? extends Activity> activity_class;

		public FunctionInformation(int imageId, int textId,
				Class<? extends Activity> activity_class) {
			this.imageId = imageId;
			this.textid = textId;
			this.activity_class = activity_class;
		}

	}

	/**
	 * Built with this activity at construction; initDrawerData fills it with the menu entries.
	 */
	private CBaseAdapter<FunctionInformation> myOptionListAdatper = new CBaseAdapter<FunctionInformation>(
			this) {
		@Override
		public View getView(final int postion, View view, ViewGroup viewGroup) {
			// Recycled rows are reused; only a new row inflates the layout.
			if (view == null) {
				view = getInflater().inflate(R.layout.adapter_simple_view,
						viewGroup, false);
			}
			LinearLayout ll = (LinearLayout) view
					.findViewById(R.id.ll_sm_adapter);
			ImageView iv = (ImageView) view.findViewById(R.id.iv_simple_icon);
			TextView tv = (TextView) view.findViewById(R.id.tv_simple_names);
			final FunctionInformation info = (FunctionInformation) getItem(postion);
			iv.setBackgroundResource(info.imageId);
			tv.setText(info.textid);

			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                // The drawer is closed before the chosen screen is opened.
                if(drawer.isDrawerOpen(GravityCompat.START))
                    drawer.closeDrawer(GravityCompat.START);
                
					// Entries that point at BlankActivity close the drawer but open nothing.
					if (!info.activity_class.equals(BlankActivity.class)) {
						Intent i = new Intent(MainPanleActivity.this,
								info.activity_class);
						startActivity(i);
					}

				}
			};

			ll.setOnClickListener(listener);
			// The same listener is set on the inner layout and on the row, so a tap on either one
			// opens the screen.
			view.setOnClickListener(listener);
			return view;
		}
	};
	public interface OnViewPagerChangeListener
	{
		void onPageSelected(int position);

	}

	@Override
	public void onHandlerMessage(CMessage msg) {
		switch (msg.getM_iWhat()) {
		case Common.ORDERTYPE:
			if (msg.getM_iRet() == Common.RESPONSE_OK) {
				JSONArray ordertype = (JSONArray) msg.getM_object();
				// The table is emptied before the new rows are saved; if parsing fails midway,
				// only the rows saved before the error remain.
				MyDataBase.getDBInstance().delectTable("lazy_order_type");
				try {
					for (int i = 0; i < ordertype.length(); i++) {
						OrderTypeModule orderType = OrderTypeModule.fromJson(ordertype
								.getJSONObject(i));
						orderType.save();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mHandler.showToast(msg.getM_sStr());

			}
			// Reloads the order-type list after success or failure alike; the returned list is not
			// kept here.
			MyDataBase.getDBInstance().getOrderTypeList();
			break;
		default:
			break;
		}
	}

	/**
	 * @param m_pageChangedListener
	 *            the m_pageChangedListener to set
	 */
	public void setM_pageChangedListener(
			OnViewPagerChangeListener m_pageChangedListener) {
		this.m_pageChangedListener = m_pageChangedListener;
	}
	/**
	 * 
	 * @return the m_pageChangedListener
	 */
	public OnViewPagerChangeListener getM_pageChangedListener() {
		return m_pageChangedListener;
	}
	/**
	 * open or close the left drawer
	 */
	public void openOrCloseDrawer() {
		// Does nothing until onCCreate has set up the drawer.
		if (drawer != null) {
			if (drawer.isDrawerOpen(GravityCompat.START))
				drawer.closeDrawer(GravityCompat.START);
			else
				drawer.openDrawer(GravityCompat.START);
		}
	}

	@Override
	public void onBackPressed() {
        // Back closes an open drawer first; otherwise it finishes the activity instead of going
        // back a page.
        if(drawer.isDrawerOpen(GravityCompat.START))
	        drawer.closeDrawer(GravityCompat.START);
        else
		     finish();

	}

	@Override
	protected void onResume() 
	{
		// Refreshes the drawer labels, since the user details may have been changed on another
		// screen.
		UserInfoModule userinfo=UserInfoModule.getInstance();
		if(userinfo != null)
		{
			uName.setText(userinfo.getUserName());
			uNum.setText(userinfo.getUserTell());
		}
		// Binds on every resume; BIND_AUTO_CREATE also creates the service if it is not running.
		bindService(new Intent(this, UDPListenService.class), sConnection,
				Context.BIND_AUTO_CREATE);
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with the bind in onResume.
		unbindService(sConnection);
	}

	public int getUdpPort() {
		return UDPPort;
	}
	
     private void getOrderType()
     {
		//保存项目信息
		Map<String,String> params = new HashMap<String, String>();
		MyRequest request = new MyRequest("http://www.app-host.example/api/index.php/ProductOrder/getProductList",CReqMethod.POST);
		// The "what" field carries Common.ORDERTYPE, the same value onHandlerMessage switches on
		// for the reply.
		params.put("what", String.valueOf(Common.ORDERTYPE));
		request.setM_params(params);
		mHandler.request(request);
    }
     
}
