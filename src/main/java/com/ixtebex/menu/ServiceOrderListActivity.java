/*
 * Lists the user's service orders from the local database and opens ServiceOrderProgressActivity
 * for a tapped order. On each resume, and on each order-status broadcast, the list and adapter
 * data are reloaded, and getOperationInfo sends one request for every order at or past
 * ORDER_CREATED that has no operator id. onHandlerMessage stores the returned person, writes its
 * phone number into the order as partBId and reloads the list on the handler. The broadcast
 * receiver is registered in onResume and removed in onPause, so updates arrive only while the
 * screen is in front.
 */
package com.ixtebex.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.base.activity.CActivity;
import com.base.entity.CMessage;
import com.base.util.CLog;
import com.ixtebex.R;
import com.ixtebex.adapter.ServiceOrderListAdapter;
import com.ixtebex.common.Common;
import com.ixtebex.handler.ActivityHandler;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.PersonUnit;
import com.ixtebex.net.MyRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表的界面
 *
 */
public class ServiceOrderListActivity extends CActivity {

    Button activity_service_order_list_top_back;
    ListView activity_service_order_listview;
    ServiceOrderListAdapter orderListAdapter;
    private MyDataBase datas;
    /**
     * Item clicks index this list, so onResume and each reload replace it together with the
     * adapter to keep positions matching.
     */
    private List<OrderModule> orderList;
    /**
     * Created in inView; it sends the operator requests and posts list reloads.
     */
    private ActivityHandler mHandler;

    @Override
    protected void onCCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_service_order_list);
        inView();
        back();
    }

    // 初始化
    private void inView() {
        mHandler = new ActivityHandler(ServiceOrderListActivity.this);
        activity_service_order_list_top_back = (Button) findViewById(R.id.activity_service_order_list_top_back);
        activity_service_order_listview = (ListView) findViewById(R.id.activity_service_order_listview);
        datas = MyDataBase.getDBInstance();

        orderList = datas.getServiceOrderList();

        activity_service_order_listview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The position indexes orderList, and only the order id is passed on as
                        // "om".
                        OrderModule orderModule = orderList.get(position);
                        Intent intent = new Intent(
                                ServiceOrderListActivity.this,
                                ServiceOrderProgressActivity.class);
                        intent.putExtra("om", orderModule.getOrderId());
                        startActivity(intent);
                    }
                });
    }

    // 后退
    private void back() {
        activity_service_order_list_top_back
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

    }


    //handler中的信息处理
    @Override
    public void onHandlerMessage(CMessage cmsg) {
        // Only RESPONSE_OK replies with the ORDERINFO code are handled; the order is found by the
        // reply's "orderId".
        if (cmsg.getM_iRet() == Common.RESPONSE_OK) {
            switch (cmsg.getM_iWhat()) {
                case Common.ORDERINFO: {
                    JSONObject jobject = (JSONObject) cmsg.getM_object();
                    try {
                        OrderModule om = datas.getOrderModuleByoid(jobject.getString("orderId"));
                        PersonUnit pu = PersonUnit.fromJson(jobject);
                        // Setting partBId to the person's number means later getOperationInfo
                        // calls skip this order.
                        om.setPartBId(pu.getPersonTel());
                        pu.save();
                        om.update();
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Reassigning orderList together with the adapter data keeps tap
                                // positions aligned with the rows shown.
                                orderList = datas.getServiceOrderList();
                                orderListAdapter.setM_List(orderList);
                                orderListAdapter.update();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void onResume() {
        CLog.e("执行onResume的方法,重新加载adapter的数据");
        // A new adapter is built on every resume, so orders changed elsewhere appear on return.
        orderListAdapter = null;
        orderList = datas.getServiceOrderList();
        CLog.d(orderList.toString());
        orderListAdapter = new ServiceOrderListAdapter(this, orderList);
        activity_service_order_listview.setAdapter(orderListAdapter);

        // Sends one request per order that lacks an operator; several such orders mean several
        // replies, and each reply reloads the list.
        getOperationInfo();
        // Registered here and unregistered in onPause.
        IntentFilter iFilter = new IntentFilter(
                "com.ixtebex.broadcast.orderstatusupdate");
        registerReceiver(orderReceiver, iFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver, matching its registration in onResume.
        unregisterReceiver(orderReceiver);
    }

    //获取操作人信息
    private void getOperationInfo() {
        // An order qualifies when its status is at least ORDER_CREATED and partBId is empty or the
        // literal text "null"; an order whose partBId is already set is skipped.
        for (int i = 0; i < orderListAdapter.getCount(); i++) {
            OrderModule om = (OrderModule) orderListAdapter.getItem(i);
            if (om.getOrderstatus() >= OrderModule.ORDER_CREATED
                    && (TextUtils.isEmpty(om.getPartBId()) || om.getPartBId().equals("null"))) {
                MyRequest request = new MyRequest(
                        "http://backend.example/app/index.php/AndroidLoad/getProductorOrderIdInfo",
                        com.base.entity.CReqMethod.POST);
                Map<String, String> params = new HashMap<String, String>();
                // Sends "f" as the order id and "what" as ORDERINFO, the code onHandlerMessage
                // switches on.
                params.put("f", om.getOrderId());
                params.put("what", String.valueOf(Common.ORDERINFO));
                request.setM_params(params);
                mHandler.request(request);
            }

        }
    }

    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the order-status action it was registered for.
            if (intent.getAction().equals(
                    "com.ixtebex.broadcast.orderstatusupdate")) {
                // The heartbeat wrote the new statuses to the database: reload before checking.
                orderList = datas.getServiceOrderList();
                orderListAdapter.setM_List(orderList);
                orderListAdapter.update();
                getOperationInfo();
            }
        }
    };

}
