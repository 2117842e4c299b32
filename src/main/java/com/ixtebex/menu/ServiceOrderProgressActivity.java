/*
 * Shows the progress of one locally stored order as a newest-first list of stages, with one status
 * button whose label and action depend on the order's type and current status. The order is loaded
 * by id from the local database at creation. initData filters a fixed stage list by the cached
 * orderstatus, and butSetText relabels the button, so both are rerun whenever the status changes.
 * A click on the button opens another screen, sends a finish or cancel request, or swaps the list
 * for the rating form. Server replies arrive in onHandlerMessage by their what code, where success
 * updates the stored order, the list and the button, and saves the rating locally.
 */
package com.ixtebex.menu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.base.activity.CActivity;
import com.base.application.CApplication;
import com.base.entity.CMessage;
import com.base.entity.CReqMethod;
import com.base.util.CLog;
import com.base.util.Utility;
import com.ixtebex.R;
import com.ixtebex.activity.ConsignorActivity;
import com.ixtebex.activity.RealTimeActivity;
import com.ixtebex.adapter.OrderProgressListAdapter;
import com.ixtebex.common.Common;
import com.ixtebex.handler.ActivityHandler;
import com.ixtebex.module.EvaluationModule;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.OrderProgressListModule;
import com.ixtebex.net.MyRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two order kinds are told apart throughout by comparing getOrderType() with the order_type1
 * string. Equal means the on-site service flow, with seven stages and three rating bars; any other
 * type uses the product flow, with four stages and one bar.
 */
public class ServiceOrderProgressActivity extends CActivity implements View.OnClickListener {

	private ListView listView;
	private OrderProgressListAdapter adapter;
	/**
	 * Order shown on this screen, read from the local database in onCCreate. Its status is written
	 * back with update() when a finish or rating succeeds, and the order is deleted when a cancel
	 * succeeds.
	 */
	private OrderModule orderModule;
	// 更新页面数据
	private ActivityHandler mHandler;
	// 本页面显示的进度列表
	private List<OrderProgressListModule> list;
	// 评价布局
	private LinearLayout order_evaluate_layout;
	// 本类型订单的几种状态 集合
	private List<OrderProgressListModule> alllist;
	/* 上层view的控件 */
	private TextView order_number, salesman, service_type,comName;

	/* 评价布局的控件 */
	private RatingBar velocity_bar, attitude_bar, car_maintain_bar;
	/**
	 * Holds the stored rating read back when an already evaluated order is opened; it is replaced
	 * on each such click.
	 */
	private EvaluationModule evalModule;
	private EditText evaluate_et;
	private TextView bar_layout_1_txt;

	private Button statusBut;
	private Button submit_but,top_back;
	/**
	 * Cached copy of orderModule's status. Every branch that changes the stored status also sets
	 * this field, because initData and onClick read the field while butSetText reads the module.
	 */
	private int orderstatus;
	/**
	 * Ratings and trimmed note captured by sendOrderEvaluateRequest at submit time, used only to
	 * build that request.
	 */
	private float velocity_bar_rating;
	private float attitude_bar_rating;
	private float car_maintain_bar_rating;
	private String evaluate_note;
	private ImageView ivOrderType;
	/**
	 * Rows of the three rating bars. The product flow hides the second and third rows and relabels
	 * the first.
	 */
	private LinearLayout bar_layout_1, bar_layout_2, bar_layout_3;

	@Override
	protected void onCCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_order_progress_list);
		// 根据订单ID 获取订单module
		String oid = getIntent().getExtras().getString("om");
		orderModule = MyDataBase.getDBInstance().getOrderModuleByoid(oid);
		orderstatus = orderModule.getOrderstatus();
		ivOrderType = (ImageView) findViewById(R.id.iv_order_type_logo);
		// The logo path comes from the order-type record whose name matches the order's type,
		// appended to a fixed base address. The shared image loader and its default options then
		// fetch and show it.
		String imgUrl = "http://service.example/app/typelogo/" + MyDataBase.getDBInstance().getOrderTypeModuleByName(orderModule.getOrderType()).getLogoUrl();
		ImageLoader imgLoader = CApplication.getInstance().getImageLoader();
		DisplayImageOptions imgOptions = CApplication.getInstance().getDefaultImageOptions();
		imgLoader.displayImage(imgUrl, ivOrderType, imgOptions);
		mHandler = new ActivityHandler(this);
		// Placeholder list; initView replaces it with initData's result before the adapter is
		// built.
		list = new ArrayList<OrderProgressListModule>();
		// initView needs orderModule and orderstatus set first, as it builds the list and the
		// button text from them.
		initView();
	}

	/**
	 * 初始化数据集合
	 */
	private ArrayList<OrderProgressListModule> initData() {
		// Rebuilt on each call, so the stage set always follows the current order type.
		alllist = new ArrayList<OrderProgressListModule>();
		if (orderModule.getOrderType().equals(getResources().getString(R.string.order_type1))) {
			// 为 一 键 上 门
			alllist.add(new OrderProgressListModule(OrderModule.ORDER_NEW, R.drawable.icon_order_time_blue, "订单已生成"));
			alllist.add(new OrderProgressListModule(OrderModule.ORDER_CREATED, R.drawable.icon_order_time_blue, "订单已经确定"));
			alllist.add(new OrderProgressListModule(OrderModule.ORDER_SCENE, R.drawable.icon_order_time_blue, "蓝服务已抵达现场"));
			alllist.add(new OrderProgressListModule(OrderModule.ORDER_ENTRUST, R.drawable.icon_order_time_blue, "提交委托已完成"));
			alllist.add(new OrderProgressListModule(OrderModule.ORDER_PROCESSING, R.drawable.icon_order_time_blue, "正在维修中。。。"));
			alllist.add(new OrderProgressListModule(OrderModule.ORDER_COMPLETED, R.drawable.icon_order_time_blue, "服务已完成，待评价"));
			alllist.add(new OrderProgressListModule(OrderModule.ORDER_EVALUATED, R.drawable.icon_order_finish_blue, "已评价"));
		} else {
			// 为 商 品 订 单
			alllist.add(new OrderProgressListModule(OrderModule.ORDER_NEW, R.drawable.icon_order_time_blue, "订单已生成"));
			alllist.add(new OrderProgressListModule(OrderModule.ORDER_CREATED, R.drawable.icon_order_time_blue, "订单已经确定"));
			alllist.add(new OrderProgressListModule(OrderModule.ORDER_COMPLETED, R.drawable.icon_order_time_blue, "服务已完成，待评价"));
			alllist.add(new OrderProgressListModule(OrderModule.ORDER_EVALUATED, R.drawable.icon_order_finish_blue, "已评价"));
		}

		// 倒序遍历所有状态 不大于订单状态的添加到当前集合
		ArrayList<OrderProgressListModule> list = new ArrayList<OrderProgressListModule>();
		// Walking backwards puts the latest stage first. A stage is kept when its status value is
		// not greater than orderstatus. For a product order at ORDER_COMPLETED, with the constants
		// rising in the listed order, the result is COMPLETED, CREATED, NEW. A status lower than
		// every stage yields an empty list.
		for (int i = alllist.size() - 1; i >= 0; i--) {
			if (alllist.get(i).getStatus() <= orderstatus) {
				list.add(alllist.get(i));
			}
		}
		return list;
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		listView = (ListView) findViewById(R.id.activity_order_progress_listview);
		list = initData();
		adapter = new OrderProgressListAdapter(this, list);
		listView.setAdapter(adapter);

		order_number = (TextView) findViewById(R.id.activity_order_progress_list_top_order_number);
		comName = (TextView) findViewById(R.id.tv_com_name);
		service_type = (TextView) findViewById(R.id.activity_order_progress_list_top_service_type);
		salesman = (TextView) findViewById(R.id.activity_order_progress_list_top_salesman);
		statusBut = (Button) findViewById(R.id.activity_order_progress_list_top_status_but);
		LinearLayout top = (LinearLayout) findViewById(R.id.oder_progress_title);
		top_back = (Button) top.findViewById(R.id.btn_show);
		TextView tvTitle = (TextView) top.findViewById(R.id.tv_title);
		tvTitle.setText("订单进展");
		// Made invisible rather than gone, so the view still takes its space in the title bar.
		findViewById(R.id.btn_other).setVisibility(View.INVISIBLE);
		order_number.setText(orderModule.getOrderId());
		service_type.setText(orderModule.getOrderType());
		// The salesman field shows party B's id. The same id is sent as serverTell to the
		// real-time screen and as the rated party in both rating requests.
		salesman.setText(orderModule.getPartBId());
		comName.setText(orderModule.getComname());

		// Needs statusBut found above and the order loaded.
		butSetText();
		statusBut.setOnClickListener(this);
		top_back.setOnClickListener(this);
		// 评价布局的控件
		order_evaluate_layout = (LinearLayout) findViewById(R.id.activity_order_progress_order_evaluate_layout);
		velocity_bar = (RatingBar) findViewById(R.id.activity_order_progress_order_evaluate_layout_velocity_bar);
		attitude_bar = (RatingBar) findViewById(R.id.activity_order_progress_order_evaluate_layout_attitude_bar);
		car_maintain_bar = (RatingBar) findViewById(R.id.activity_order_progress_order_evaluate_layout_car_maintain_bar);
		evaluate_et = (EditText) findViewById(R.id.activity_order_progress_order_evaluate_layout_evaluate_et);
		submit_but = (Button) findViewById(R.id.activity_order_progress_order_evaluate_layout_submit_but);
		bar_layout_1 = (LinearLayout) findViewById(R.id.bar_layout_1);
		bar_layout_2 = (LinearLayout) findViewById(R.id.bar_layout_2);
		bar_layout_3 = (LinearLayout) findViewById(R.id.bar_layout_3);
		bar_layout_1_txt = (TextView) findViewById(R.id.bar_layout_1_txt);
		// The rating form views are only looked up here; onClick later shows the form and sets how
		// it can be used.
		submit_but.setOnClickListener(this);

	}

	/**
	 * 根据订单状态 文字显示
	 */
	private void butSetText() {
		// Reads the status from orderModule rather than from the cached field, so callers set the
		// module's status before calling it. Statuses with no case, such as ORDER_PROCESSING for
		// service orders, show the in-progress label.
		if (orderModule.getOrderType().equals(getResources().getString(R.string.order_type1))) {
			switch (orderModule.getOrderstatus()) {
			case OrderModule.ORDER_NEW:
				statusBut.setText("订单生成");
				break;
			case OrderModule.ORDER_CREATED:
				statusBut.setText("赶赴现场");
				break;
			case OrderModule.ORDER_SCENE:
				statusBut.setText("提交委托");
				break;
			case OrderModule.ORDER_ENTRUST:
				statusBut.setText("完成");
				break;
			case OrderModule.ORDER_COMPLETED:
				statusBut.setText("待评价");
				break;
			case OrderModule.ORDER_EVALUATED:
				statusBut.setText("查看");
				break;
			default:
				statusBut.setText("进行中");
			}
		} else {
			// For product orders the new, created and canceled statuses all offer cancelling.
			switch (orderModule.getOrderstatus()) {
			case OrderModule.ORDER_NEW:
				statusBut.setText("取消订单");
				break;
			case OrderModule.ORDER_CREATED:
				statusBut.setText("取消订单");
				break;
			case OrderModule.ORDER_CANCELED:
				statusBut.setText("取消订单");
				break;
			case OrderModule.ORDER_COMPLETED:
				statusBut.setText("待评价");
				break;
			case OrderModule.ORDER_EVALUATED:
				statusBut.setText("查看");
				break;
			default:
				statusBut.setText("进行中");
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The order type is checked first, so the same view id can act differently. The back
		// button calls finish() directly for service orders but goes through onBackPressed() for
		// product orders.
		if (orderModule.getOrderType().equals(getResources().getString(R.string.order_type1))) {
			// 是一键上门服务
			switch (v.getId()) {
			case R.id.activity_order_progress_list_top_status_but:
				// New and created service orders both open the real-time screen with the same
				// bundle, tagged with the class value Service.
				if (orderstatus == OrderModule.ORDER_NEW) {
					Bundle bundle = new Bundle();
					bundle.putString("class", "Service");
					bundle.putInt("status", orderstatus);
					bundle.putString("orderid", orderModule.getOrderId());
					bundle.putString("serverTell", orderModule.getPartBId());
					bundle.putString("accidentType", orderModule.getOrderType());
					// 状态为1 或 2 等待赶赴现场
					mHandler.jumpActivity(RealTimeActivity.class, bundle, true);
				} else if (orderstatus == OrderModule.ORDER_CREATED) {
					// 状态 等待 赶赴现场
					Bundle bundle = new Bundle();
					bundle.putString("class", "Service");
					bundle.putInt("status", orderstatus);
					bundle.putString("orderid", orderModule.getOrderId());
					bundle.putString("serverTell", orderModule.getPartBId());
					bundle.putString("accidentType", orderModule.getOrderType());

					// 状态为1 或 2 等待赶赴现场
					mHandler.jumpActivity(RealTimeActivity.class, bundle, true);
				} else if (orderstatus == OrderModule.ORDER_SCENE) {
					// 状态 等待 提交委托
					Bundle bundle = new Bundle();
					// At the scene stage the entrust screen gets the order id and both parties'
					// ids.
					bundle.putString("orderid", orderModule.getOrderId());
					bundle.putString("partAId", orderModule.getPartAId());
					bundle.putString("partBId", orderModule.getPartBId());
					mHandler.jumpActivity(ConsignorActivity.class, bundle, true);
				} else if (orderstatus == OrderModule.ORDER_ENTRUST) {
					// 状态为6 改为16 待评价
					orderModule.setOrderstatus(OrderModule.ORDER_COMPLETED);
					// The status moves to completed in the module, the cache and the database
					// before the finish request is sent, and then the list and button are rebuilt.
					// A later success reply sets the same status again. A failure reply only shows
					// a toast and leaves the local change in place.
					orderstatus = OrderModule.ORDER_COMPLETED;
					CLog.e("TAG", "修改订单状态为16");
					orderModule.update();
					sendFinishOrderRequest();
					list = initData();
					butSetText();
					// A new adapter is attached because list now refers to a newly built
					// collection.
					adapter = null;
					adapter = new OrderProgressListAdapter(this, list);
					listView.setAdapter(adapter);

				} else if (orderstatus == OrderModule.ORDER_COMPLETED) {
					// 16 待评价
					listView.setVisibility(View.GONE);
					// The form replaces the list, and the bars are made editable so the user can
					// rate.
					order_evaluate_layout.setVisibility(View.VISIBLE);

					velocity_bar.setIsIndicator(false);
					attitude_bar.setIsIndicator(false);
					car_maintain_bar.setIsIndicator(false);
				} else if (orderstatus == OrderModule.ORDER_EVALUATED) {
					// 32 已评价
					listView.setVisibility(View.GONE);
					order_evaluate_layout.setVisibility(View.VISIBLE);

					// 翻出存的数据直接显示出来 不可再选择
					evalModule = new EvaluationModule();
					// Reads back the rating that savaEvalution stored after a successful submit.
					// An empty comment shows a placeholder text in the box instead.
					evalModule = evalModule.selectEvalutionModuleByOrderid(orderModule.getOrderId());
					velocity_bar.setRating(evalModule.getSpeed());
					attitude_bar.setRating(evalModule.getAtitude());
					car_maintain_bar.setRating(evalModule.getQuality());
					if (evalModule.getComment().equals("")) {
						evaluate_et.setText("你没有给予心得评价哦！");
					} else {
						evaluate_et.setText(evalModule.getComment());
					}

					velocity_bar.setIsIndicator(true);
					attitude_bar.setIsIndicator(true);
					car_maintain_bar.setIsIndicator(true);

					// The form becomes read-only and the submit button is hidden, so a second
					// rating cannot be sent from this view.
					evaluate_et.setFocusable(false);
					submit_but.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.activity_order_progress_order_evaluate_layout_submit_but:
				sendOrderEvaluateRequest();
				break;
			case R.id.btn_show:
				finish();
				break;
			}
		} else {
			// 是商品订单
			switch (v.getId()) {
			case R.id.activity_order_progress_list_top_status_but:
				// Each status that allows cancelling asks for confirmation in a dialog before any
				// request is sent.
				if (orderstatus == OrderModule.ORDER_NEW) {
					// 取消订单 弹窗二次确认
					sendUndoOrder();
				} else if (orderstatus == OrderModule.ORDER_CREATED) {
					// 取消订单 弹窗二次确认
					sendUndoOrder();
				} else if (orderstatus == OrderModule.ORDER_CANCELED) {
					// 取消订单 弹窗二次确认
					sendUndoOrder();
				} else if (orderstatus == OrderModule.ORDER_COMPLETED) {
					// 16 待评价 显示评价layout
					listView.setVisibility(View.GONE);
					order_evaluate_layout.setVisibility(View.VISIBLE);
					// Product orders rate with the first bar alone, relabelled as the service
					// rating.
					bar_layout_1_txt.setText("服务评价：");
					bar_layout_2.setVisibility(View.GONE);
					bar_layout_3.setVisibility(View.GONE);
				} else if (orderstatus == OrderModule.ORDER_EVALUATED) {
					// 32 已评价
					listView.setVisibility(View.GONE);
					order_evaluate_layout.setVisibility(View.VISIBLE);
					bar_layout_1_txt.setText("服务评价：");
					bar_layout_2.setVisibility(View.GONE);
					bar_layout_3.setVisibility(View.GONE);

					// 翻出存的数据直接显示出来 不可再选择
					evalModule = new EvaluationModule();
					evalModule = evalModule.selectEvalutionModuleByOrderid(orderModule.getOrderId());
					velocity_bar.setRating(evalModule.getSpeed());
					if (evalModule.getComment().equals("")) {
						evaluate_et.setText("您并没有给予心得评价哦！");
					} else {
						evaluate_et.setText(evalModule.getComment());
					}

					velocity_bar.setIsIndicator(true);

					evaluate_et.setFocusable(false);
					submit_but.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.activity_order_progress_order_evaluate_layout_submit_but:
				sendOrderEvaluateRequest();
				break;
			case R.id.btn_show:
				onBackPressed();
				break;
			}
		}
	}

	/**
	 * 通知服务器完成订单 对应what 1036
	 */
	public void sendFinishOrderRequest() {
		// Sends the order id under key d and the FINISHORDER code as what; the reply comes back to
		// onHandlerMessage under that code.
		MyRequest myRequest = new MyRequest("http://service.example/app/index.php/", CReqMethod.POST);
		Map<String, String> params = new HashMap<String, String>();

		params.put("d", orderModule.getOrderId());
		params.put("what", String.valueOf(Common.FINISHORDER));
		myRequest.setM_params(params);
		mHandler.request(myRequest);
	}

	// 取消订单
	private void sendUndoOrder() {
		// Only the positive button sends the cancel request; its reply is handled under UNDOORDER.
		Utility.showDialog(this, R.string.cancle_order, new Utility.DialogListener() {

			@Override
			public void getDialogBack(int which) {
				// Any other button sends nothing.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					MyRequest myRequest = new MyRequest("http://service.example/app/index.php/ProductOrder/cancleProcductOrder", CReqMethod.POST);
					Map<String, String> params = new HashMap<String, String>();
					params.put("f", orderModule.getOrderId());
					params.put("what", String.valueOf(Common.UNDOORDER));
					myRequest.setM_params(params);
					mHandler.request(myRequest);
				}
			}
		});

	}

	/**
	 * 提交订单评价 一键上门对应what为1037 商品订单对应what为1042
	 */
	private void sendOrderEvaluateRequest() {

		// A rating of 0 means the bar was never set. The service flow therefore needs all three
		// bars above 0, and the product flow needs only the first; otherwise a toast asks for more
		// stars and nothing is sent.
		velocity_bar_rating = velocity_bar.getRating();
		attitude_bar_rating = attitude_bar.getRating();
		car_maintain_bar_rating = car_maintain_bar.getRating();
		evaluate_note = evaluate_et.getText().toString().trim();
		if (orderModule.getOrderType().equals(getResources().getString(R.string.order_type1))) {
			// 一键上门
			if (velocity_bar_rating != 0 && attitude_bar_rating != 0 && car_maintain_bar_rating != 0) {
				MyRequest myRequest = new MyRequest("http://service.example/app/index.php/Grade/addGradeMsg", CReqMethod.POST);
				Map<String, String> params = new HashMap<String, String>();
				params.put("b", orderModule.getOrderId());
				params.put("id", orderModule.getPartBId());
				// Ratings are sent as float strings, so three stars goes out as 3.0.
				params.put("c", String.valueOf(velocity_bar_rating));
				params.put("d", String.valueOf(attitude_bar_rating));
				params.put("e", String.valueOf(car_maintain_bar_rating));
				if (!evaluate_note.equals("") && evaluate_note != null) {
					params.put("f", String.valueOf(evaluate_note));
				} else {
					params.put("f", "");
				}
				params.put("h", "1");
				params.put("what", String.valueOf(Common.EVALUATE));
				myRequest.setM_params(params);
				mHandler.request(myRequest);
			} else {
				Toast.makeText(ServiceOrderProgressActivity.this, "还有星星未点亮哦！", Toast.LENGTH_SHORT).show();
			}

		} else {
			// 商品订单
			if (velocity_bar_rating == 0) {
				Toast.makeText(ServiceOrderProgressActivity.this, "星星未点亮哦！", Toast.LENGTH_SHORT).show();
			} else {
				MyRequest myRequest = new MyRequest("http://service.example/app/index.php/ProductOrder/setGradeForProductOrder", CReqMethod.POST);
				Map<String, String> params = new HashMap<String, String>();
				params.put("f", orderModule.getOrderId());
				params.put("c", orderModule.getPartBId());
				// The product request uses different keys: order id under f, party B under c, the
				// single rating under h and the note under g.
				params.put("h", String.valueOf(velocity_bar_rating));
				if (!evaluate_note.equals("") && evaluate_note != null) {
					params.put("g", String.valueOf(evaluate_note));
				} else {
					params.put("g", "");
				}
				params.put("what", String.valueOf(Common.ORDEREVALUATE));
				myRequest.setM_params(params);
				mHandler.request(myRequest);
			}
		}

	}

	/**
	 * Stores the rating locally from the bars and text box as they stand, so a later view of the
	 * evaluated order can show it. For product orders the hidden second and third bars are stored
	 * as well.
	 */
	private void savaEvalution() {
		EvaluationModule evaluationModule = new EvaluationModule(orderModule.getOrderId(), orderModule.getPartBId(), velocity_bar.getRating(), attitude_bar.getRating(), car_maintain_bar.getRating(), evaluate_et.getText().toString().trim(), 1);
		evaluationModule.save();
	}

	@Override
	public void onHandlerMessage(final CMessage cmsg) {
		// Replies are told apart first by the what code set on each request, then by the result
		// code; any other result falls through without action. View changes are wrapped in
		// mHandler.post.
		switch (cmsg.getM_iWhat()) {

		// 完成订单 1036
		case Common.FINISHORDER:
			switch (cmsg.getM_iRet()) {
			case Common.RESPONSE_OK:
				// Unlike the click path, this branch does not update the database; only the module
				// and the cache change before the button is relabelled.
				orderModule.setOrderstatus(OrderModule.ORDER_COMPLETED);
				orderstatus = OrderModule.ORDER_COMPLETED;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						butSetText();
					}
				});
				break;
			case Common.RESPONSE_FAILD:
				CLog.v("cancel order LOG", cmsg.getM_sStr());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showToast("没有提交成功！");
					}
				});
				break;
			default:
				break;
			}
			break;
		// 一键上门服务 订单评价 对应what为1037
		case Common.EVALUATE:
			switch (cmsg.getM_iRet()) {
			case Common.RESPONSE_OK:
				CLog.d("evaluate--", cmsg.getM_sStr());
				// The status is saved before initData runs, so the evaluated stage appears. The
				// new adapter is built here and attached inside the posted runnable, which also
				// hides the form.
				orderModule.setOrderstatus(OrderModule.ORDER_EVALUATED);
				orderModule.update();
				orderstatus = OrderModule.ORDER_EVALUATED;
				list = initData();
				adapter = null;
				adapter = new OrderProgressListAdapter(this, list);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						butSetText();
						listView.setAdapter(adapter);
						listView.setVisibility(View.VISIBLE);
						order_evaluate_layout.setVisibility(View.GONE);
					}
				});
				// Reads the still-filled bars and text box, which the posted runnable only hides
				// and does not clear.
				savaEvalution();
				break;
			case Common.RESPONSE_FAILD:
				CLog.d("evaluate false-", cmsg.getM_sStr());
				CLog.d("cancel order LOG", cmsg.getM_sStr());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showToast("是网络问题么？评价就失败了呢");
					}
				});
				break;
			default:
				break;
			}
			break;
		/* 取消订单 ProductOrder/cancleProcductOrder 1041 */
		case Common.UNDOORDER:
			switch (cmsg.getM_iRet()) {
			case Common.RESPONSE_OK:
				// The order is removed from the local database and the screen is closed, with the
				// success toast posted before finish().
				orderModule.delete(orderModule.getOrderId());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showToast("预约取消成功！");
					}
				});
				finish();
				break;
			case Common.RESPONSE_FAILD:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showToast("预约取消失败！");
					}
				});
				break;
			default:
				break;
			}
			break;
		// 商品订单 评价 对应what为1042
		case Common.ORDEREVALUATE:
			switch (cmsg.getM_iRet()) {
			case Common.RESPONSE_OK:
				// Handled like the service rating reply, but the server's message string is shown
				// as a toast on both success and failure.
				orderModule.setOrderstatus(OrderModule.ORDER_EVALUATED);
				orderModule.update();
				orderstatus = OrderModule.ORDER_EVALUATED;
				list = initData();
				adapter = null;
				adapter = new OrderProgressListAdapter(this, list);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showToast(cmsg.getM_sStr());
						butSetText();
						listView.setAdapter(adapter);
						listView.setVisibility(View.VISIBLE);
						order_evaluate_layout.setVisibility(View.GONE);
					}
				});
				savaEvalution();
				break;
			case Common.RESPONSE_FAILD:
				CLog.d("evaluate false-", cmsg.getM_sStr());
				CLog.d("cancel order LOG", cmsg.getM_sStr());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showToast(cmsg.getM_sStr());
					}
				});
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
}
