/*
 * Screen where the user cancels an order with an optional reason. The order id and service phone
 * number come from the intent extras. The OK button posts the cancellation with a request code,
 * and the server reply arrives in onHandlerMessage. On success that method removes the order from
 * local records, sets the cancel result code and closes the screen. A progress dialog shows from
 * the send until the reply is handled, and showConfirmCall offers to dial the service number.
 */
package com.ixtebex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.base.activity.CActivity;
import com.base.entity.CMessage;
import com.base.entity.CReqMethod;
import com.base.util.CLog;
import com.ixtebex.R;
import com.ixtebex.common.Common;
import com.ixtebex.handler.ActivityHandler;
import com.ixtebex.module.OrderModule;
import com.ixtebex.net.MyRequest;
import com.ixtebex.progressbar.CProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CancelOrderActivity extends CActivity implements View.OnClickListener {
    private Button btnOK;
    private Button btnQuit;
    private Button btnTitleBack;
    private Button btnTitleOther;
    private EditText txtSendContent;
    private TextView txtTitle;
    private String serveTellString;

    private String c_orderid;

    private ActivityHandler mHandler;
    private OrderModule orderModule = null;
    private int status;

    private CProgressDialog cProgressDialog;

    @Override
    protected void onCCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cancel_order);
        btnOK = (Button) findViewById(R.id.btn_ok);
        btnQuit = (Button) findViewById(R.id.btn_quit);
        btnTitleBack = (Button) findViewById(R.id.btn_show);
        btnTitleOther = (Button) findViewById(R.id.btn_other);
        txtSendContent = (EditText) findViewById(R.id.txt_sendMsg);
        txtTitle = (TextView) findViewById(R.id.tv_title);
        txtTitle.setText("取消订单");
        btnOK.setOnClickListener(this);
        btnQuit.setOnClickListener(this);
        btnTitleBack.setOnClickListener(this);
        btnTitleOther.setOnClickListener(this);
        // init runs after the views are bound. It reads the extras the other methods depend on and
        // creates the handler and progress dialog that sendCancelMsg uses.
        init();
    }

    private void init(){
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        c_orderid = bundle.getString("orderid");
        CLog.e("c_orderid"+c_orderid);
        serveTellString = bundle.getString("serverTell");
        mHandler = new ActivityHandler(this);
        cProgressDialog = new CProgressDialog(this);
    }


    @Override
    public void onClick(View view) {
        // btn_other gets this listener too but has no case here, so its clicks do nothing.
        switch (view.getId()) {
            case R.id.btn_quit:
                finish();
                break;
            case R.id.btn_ok:
                //发送取消订单请求
                String sendmsg = txtSendContent.getText().toString();
                sendCancelMsg(sendmsg);
                break;
            case R.id.btn_show:
                finish();
                break;
        }
    }

    public void showConfirmCall() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle("拨打电话")
                .setMessage("马上与服务人员进行电话协商？" + "\\" + serveTellString)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // 点击“确定”按钮取消对话框
                        dialog.dismiss();
                        // ACTION_DIAL opens the dialer with the number filled in; the user still
                        // places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                                .parse("tel:" + serveTellString));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // 点击“取消”按钮取消对话框
                        dialog.dismiss();
                        // Declining the call also closes this screen.
                        finish();
                    }
                }).create();// 创建
        // 显示对话框
        dialog.show();
    }


    public void sendCancelMsg(String cancelReason){
        MyRequest myRequest = new MyRequest("http://www.app-server.example/app/index.php/Orderlist/cancleOrders", CReqMethod.POST);
        Map<String, String> params = new HashMap<String, String>();
        // An empty reason is left out of the map rather than sent as an empty "j" value. The order
        // id and the CANCELORDER code are sent every time.
        if (!("").equals(cancelReason)){
            params.put("j", cancelReason);
        }
        params.put("d", c_orderid);
        params.put("what", String.valueOf(Common.CANCELORDER));
        myRequest.setM_params(params);
        mHandler.request(myRequest);
        cProgressDialog.show();
    }
    @Override
    public void onHandlerMessage(final CMessage cmsg) {
        // The reply is handled inside a runnable posted to the handler, so the view work, result
        // and finish run through that handler's queue.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (cmsg.getM_iRet()) {
                    case Common.RESPONSE_OK:
                        orderModule = OrderModule.fromJson((JSONObject) cmsg.getM_object());
                        status = orderModule.getOrderstatus();
                        // c_orderid is replaced by the id from the server reply before the local
                        // lookup, so the local record removed is the one the reply names.
                        c_orderid = orderModule.getOrderId();
                        checkAndChangeOrderStatus();
                        setResult(Common.RESULT_CANCEL);
                        finish();
                        break;
                    case Common.RESPONSE_FAILD:
                        CLog.d("cancel order LOG",cmsg.getM_sStr());
                        break;
                    default:
                        break;
                }
                // The dialog is dismissed after every result code, including unrecognised ones.
                cProgressDialog.dismiss();
            }

        });
    }

    public void checkAndChangeOrderStatus(){
        // The local delete and success toast happen only when a record with this id exists
        // locally; either way the caller still closes the screen with the cancel result.
        if(orderModule.selectOrderById(c_orderid) != null){
            orderModule.delete(c_orderid);
            showToast("订单取消成功");
        }
    }
}
