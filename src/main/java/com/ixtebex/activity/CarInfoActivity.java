/*
 * Screen for viewing and editing the user's car details. On start, user JSON stored in the
 * preference model fills the fields. The save button rebuilds the user from that JSON, or starts a
 * new one, and copies the form into it. It then checks that the plate is seven characters and
 * posts the profile to the server. The reply arrives in onHandlerMessage, which calls user.save()
 * and closes the screen on success.
 */
package com.ixtebex.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.activity.CActivity;
import com.base.entity.CMessage;
import com.base.entity.CReqMethod;
import com.ixtebex.R;
import com.ixtebex.common.Common;
import com.ixtebex.handler.ActivityHandler;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.net.MyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInfoActivity extends CActivity {

    private EditText userAddress;
    private EditText userCarBrand, userDrivingLisence, usercarNum;
    private Button btnSaveUserInfo;
    private SPerferenceModel sp = SPerferenceModel.getInstance();
    private TextView top_carnum;
    private Button top_back;
    private UserInfoModule user = null;

    private ActivityHandler mHandler;

    @Override
    protected void onCCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_car_info);
        mHandler = new ActivityHandler(this);
        init();
        btnSaveUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveUserInfo();
            }
        });
        top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    public void init() {

        userAddress = (EditText) findViewById(R.id.et_useraddress);
        userDrivingLisence = (EditText) findViewById(R.id.et_drivinglicense);
        usercarNum = (EditText) findViewById(R.id.et_carNum);
        userCarBrand = (EditText) findViewById(R.id.et_carbrand);
        btnSaveUserInfo = (Button) findViewById(R.id.btn_saveuserinfo);
        top_carnum = (TextView) findViewById(R.id.carinfo_top_carnum);

        LinearLayout top = (LinearLayout) findViewById(R.id.carinfo_title);
        top_back = (Button) top.findViewById(R.id.btn_show);
        TextView textView = (TextView) top.findViewById(R.id.tv_title);
        textView.setText("车辆信息");
        findViewById(R.id.btn_other).setVisibility(View.INVISIBLE);

        ShowUser();
    }

    public void ShowUser() {
        // A JSON parse error is printed rather than thrown.
        if (sp.getUserInfo() != null) {
            try {
                user = UserInfoModule.fromJson(new JSONObject(sp.getUserInfo()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The plate number fills both the edit field and the header text.
            usercarNum.setText(user.getUserCardNum());
            top_carnum.setText(user.getUserCardNum());
            userAddress.setText(user.getUserAddress());
            userCarBrand.setText(user.getUserCarband());
            userDrivingLisence.setText(user.getUserDrivingLisence());
        }

    }

    public void saveUserInfo() {
        if (sp.getUserInfo() != null) {
            try {
                user = UserInfoModule.fromJson(new JSONObject(sp.getUserInfo()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            user = new UserInfoModule();
        }
        String uAddress = userAddress.getText().toString();
        String uCarDriver = userDrivingLisence.getText().toString();
        String uCarBrand = userCarBrand.getText().toString();
        String ucarnum = usercarNum.getText().toString().trim();
        // The address is set before validation, so it stays on the in-memory user even when the
        // plate check fails and nothing is uploaded.
        user.setUserAddress(uAddress);
        // The length is counted after trimming. For example, an 8-character plate shows a toast
        // and skips the upload.
        if (ucarnum.length() != 7) {
            Toast.makeText(getApplicationContext(), "车牌号格式不正确！", Toast.LENGTH_SHORT).show();
        } else {
            checkCarNum(ucarnum);
            user.setUserCarband(uCarBrand);
            user.setUserDrivingLisence(uCarDriver);
            uploadUserInfo();
        }

    }

    private void uploadUserInfo() {

        MyRequest request = new MyRequest("http://www.app-server.example/app/index.php/User/saveUsrerInfo", CReqMethod.POST);
        Map<String, String> params = new HashMap<String, String>();
        // The request carries the phone, plate, brand and licence plus the UPLOADUSERINFO code;
        // the address is not among the parameters.
        params.put("v", user.getUserTell());
        params.put("q", user.getUserCardNum());
        params.put("m", user.getUserCarband());
        params.put("k", user.getUserDrivingLisence());
        params.put("what", String.valueOf(Common.UPLOADUSERINFO));
        request.setM_params(params);
        mHandler.request(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_info, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void checkEditForm() {

    }

    private void checkCarNum(String carnum) {
        // This is called only after saveUserInfo has confirmed a trimmed length of 7, so from
        // there only the last branch runs and stores the plate on user.
        if (carnum.equals("") || carnum == null) {
            showToast("请填写您的车牌号");
        } else if (carnum.length() != 7) {
            showToast("车牌号格式不正确");
        } else {
            //车牌号地区缩写无法确认，暂不作判定
            user.setUserCardNum(carnum);
        }
    }

    @Override
    public void onHandlerMessage(CMessage cmsg) {
        // Any result other than RESPONSE_OK counts as a failure; on success user.save() runs
        // before the screen closes.
        if (cmsg.getM_iRet() == Common.RESPONSE_OK) {
            mHandler.showToast("保存成功");
            user.save();
            finish();
        } else {
            mHandler.showToast("保存失败");
        }
    }
}
