/*
 * Screen for sending a complaint about an order. The order id, and a second id read from the "id"
 * extra, come in through the intent. The OK button posts the complaint text with both ids. The
 * reply in onHandlerMessage shows a toast with the outcome and, on success, sets the complaint
 * result and closes the screen. A progress dialog shows while the request runs.
 */
package com.ixtebex.activity;

import android.content.Intent;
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
import com.ixtebex.net.MyRequest;
import com.ixtebex.progressbar.CProgressDialog;

import java.util.HashMap;
import java.util.Map;

/*
* 投诉activity
*
* */
public class ComplainActivity extends CActivity implements View.OnClickListener {

    private Button btnOK,btnBack;
    private Button btnTitleBack;
    private Button btnTitleOther;
    private CProgressDialog cProgressDialog;
    private String serveTell;
    private EditText txtSendMsg;
    private TextView txtTitle;
    private ActivityHandler mHandler;
    private String orderid;
    @Override
    protected void onCCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_complain);
        mHandler = new ActivityHandler(this);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        orderid = bundle.getString("orderid");
        // The "id" extra is stored in serveTell and sent back under the "id" parameter.
        serveTell = bundle.getString("id");
        CLog.d("jieshou--orderid",bundle.getString("orderid"));
        init();
    }

    private void init() {
        btnOK = (Button) findViewById(R.id.btn_OK);
        btnBack = (Button) findViewById(R.id.btn_BACK);
        btnTitleBack = (Button) findViewById(R.id.btn_show);
        btnTitleOther = (Button) findViewById(R.id.btn_other);
        txtSendMsg = (EditText) findViewById(R.id.txt_sendMsg);
        txtTitle = (TextView) findViewById(R.id.tv_title);
        txtTitle.setText("投诉");
        btnOK.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        // btnTitleOther is looked up but gets no listener.
        btnTitleBack.setOnClickListener(this);

        cProgressDialog = new CProgressDialog(this);
        cProgressDialog.setTitle("投诉");
        cProgressDialog.setMessage("正在处理中，请等待...");
    }

    @Override
    public void onHandlerMessage(CMessage cmsg) {
        // On success the toast is posted to the handler, while the dialog dismissal, result and
        // finish run directly on the calling thread. On failure both the dismissal and the toast
        // are posted. Any other code leaves the dialog showing.
        switch (cmsg.getM_iRet()){
            case Common.RESPONSE_OK:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast("您的建议已经成功发送,我们会及时处理。");
                    }

                });
                cProgressDialog.dismiss();
                Intent intent = new Intent();
                setResult(Common.RESULT_COMPLAIN,intent);
                finish();
                break;
            case Common.RESPONSE_FAILD:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cProgressDialog.dismiss();
                        showToast("抱歉，投诉未成功！");
                    }

                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_BACK:
                finish();
                break;
            case R.id.btn_OK:
                // Result code 8 is set before sending, so it stands if the screen is left before a
                // success reply; a success reply replaces it with RESULT_COMPLAIN.
                setResult(8);
                sendComplain();
                break;
            case R.id.btn_show:
                finish();
                break;
            default:
                break;
        }
    }

    private void sendComplain(){
        MyRequest myRequest = new MyRequest("http://www.app-server.example/app/index.php/Grade/addGradeMsg", CReqMethod.POST);
        Map<String, String> params = new HashMap<String, String>();
        // Only exactly empty text is rejected, so whitespace passes. When the text is rejected, no
        // request is sent and no dialog is shown.
        if ("".equals(txtSendMsg.getText().toString())){
            showToast("小主，请告诉我，我哪里做的不好，我改！");
        }else {
            params.put("f", txtSendMsg.getText().toString());
            params.put("b", orderid);
            params.put("id",serveTell);
            // "h" is always the fixed string "2".
            params.put("h","2");
            params.put("what", String.valueOf(Common.COMPLAIN));
            myRequest.setM_params(params);
            mHandler.request(myRequest);
            cProgressDialog.show();
        }

    }

}
