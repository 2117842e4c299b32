/*
 * Screen that builds an entrustment form for one order and uploads a photo with it. init reads the
 * order id and both party ids from the launching intent's extras, so the activity cannot start
 * without them. It fills the consignor side from the stored user profile and the consignee side
 * from the local person record, then shows the entrustment text and the current time. The upload
 * reply arrives in execute; on a success code it marks the stored order as entrusted, sets the
 * result and closes the screen. onHandlerMessage applies the same success path to messages
 * delivered through the handler.
 */
package com.ixtebex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.base.activity.CActivity;
import com.base.entity.CMessage;
import com.base.util.CLog;
import com.ixtebex.R;
import com.ixtebex.common.Common;
import com.ixtebex.handler.ActivityHandler;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.PersonUnit;
import com.ixtebex.module.PhotoHandler;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.net.UploadPicture;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category 委托单【包含PartA圈，及PartB圈】
 */
public class ConsignorActivity extends CActivity implements View.OnClickListener, UploadPicture.UploadCallBack
{
    private TextView tvConsignorName;// A方用户委托人姓名
    private TextView tvConsignoredName;// B方用户委托人姓名
    private TextView tvConsignorCardLisence;// A方用户委托人驾驶证号
    private TextView tvConsignoredCardLisence;// B方用户委托人驾驶证号
    private TextView tvConsignorGender;// A方用户委托人性别
    private TextView tvConsignorContent;// 委托多行文本
    private TextView tvEntrustDate;// 委托日期

    private ImageView btnAddPicButton;// 添加照片跳出按钮
    private Button btnConfirm;// 确认提交
    private ImageView imgConsignor;

    /**
     * A new instance is created on each tap of the add-picture button; confirm and
     * onActivityResult both use whichever instance was created last.
     */
    private PhotoHandler pHandler;

    private SPerferenceModel sPerferenceModel;

    /**
     * Read from the intent extras in init and sent with the upload.
     */
    private String orderid;
    private String partAId;
    private String partBId;
    private String userName;
    private String contentString;
    /**
     * Used to post toasts and upload handling onto the UI thread.
     */
    private ActivityHandler mHandler;

    /**
     * Replaced in init by the database record for orderid; execute and onHandlerMessage change its
     * status and save it.
     */
    private OrderModule orderModule;

    @Override
    protected void onCCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_consignor);
        tvConsignorContent=(TextView)findViewById(R.id.tv_consignor_content);
        tvConsignorName=(TextView)findViewById(R.id.consignor_name);
        tvConsignoredName=(TextView)findViewById(R.id.consignored_name);
        tvConsignorCardLisence=(TextView)findViewById(R.id.consignor_driverlisence);
        tvConsignoredCardLisence=(TextView)findViewById(R.id.consignored_cardlisence);
        tvConsignorGender=(TextView)findViewById(R.id.consignor_gender);
        btnAddPicButton=(ImageView)findViewById(R.id.btn_add_picture);
        btnConfirm=(Button)findViewById(R.id.btn_confirm);
        imgConsignor=(ImageView)findViewById(R.id.img_consignor);
        tvEntrustDate=(TextView)findViewById(R.id.tv_entrust_time);
        // init must run before the text is built, because it sets userName, which is spliced into
        // the entrustment sentence.
        init();
        contentString="\t本人工作繁忙，不能请亲自办理"+userName+"的相关手续，特委托示例代驾平台作为我的合作代理人，全权代表我办理相关事项，"
                +"对委托人在办理上述事项过程中所签署的有关文件，我均予以认可，并承担相应的法律责任。";
        tvConsignorContent.setText(contentString);
    }

    public void init()
    {
        mHandler=new ActivityHandler(this);
        sPerferenceModel=SPerferenceModel.getInstance(this);
        orderModule=new OrderModule();
        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        // The order id and both party ids come from the extras under these keys and are read once
        // per creation.
        orderid=bundle.getString("orderid");
        partAId=bundle.getString("partAId");
        partBId=bundle.getString("partBId");
        // Replaces the empty OrderModule made just above with the stored record for this order.
        orderModule=MyDataBase.getDBInstance().getOrderModuleByoid(orderid);
        CLog.v("intent的信息",orderid + "," + partAId + "," + partBId);
        UserInfoModule userInfoModule=null;
        try
        {
            // The profile is kept as a JSON string in preferences; if parsing fails, the stack
            // trace is printed and userInfoModule stays null.
            userInfoModule=UserInfoModule.fromJson(new JSONObject(sPerferenceModel.getUserInfo()));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        PersonUnit pu=MyDataBase.getDBInstance().getPersonUnitByPid(partBId);
        userName=userInfoModule.getUserName();
        // Falls back to the phone number when the name is null or empty, so an unnamed user still
        // gets a label and a name in the text.
        if(userName == null || userName.equals(""))
        {
            userName=userInfoModule.getUserTell();
        }
        String consignorGender=userInfoModule.getUserGender();
        String consignorCardLisence=userInfoModule.getUserDrivingLisence();
        tvConsignorName.setText(userName);
        tvConsignorGender.setText(consignorGender);
        tvConsignorCardLisence.setText(consignorCardLisence);
        // The consignee licence field is filled with the B party id itself.
        tvConsignoredCardLisence.setText(partBId);
        // Shown as "company: name" from the person record looked up by partBId.
        tvConsignoredName.setText(pu.getPersonCom() + ": " + pu.getPersonName());
        btnAddPicButton.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        // The date is formatted to the minute in the device's default locale.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        tvEntrustDate.setText(sdf.format(new Date()));
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_add_picture:
                
                Log.d("添加照片onClick", "触发添加照片的方法");
                // The image view is made visible first so the photo handler has a shown view to
                // fill.
                imgConsignor.setVisibility(View.VISIBLE);
                pHandler=new PhotoHandler(this, imgConsignor, false,
                        "http://www.app-host.example/api/index.php/Entrust/UploadImg");
                // Opens photo selection; the picked result returns through onActivityResult.
                pHandler.selectedPhoto();
                break;
            case R.id.btn_confirm:
                // A drawable on imgConsignor is taken as proof that a photo was chosen; without
                // one, the upload is refused with a toast.
                if(imgConsignor.getDrawable() == null)
                {
                    Toast.makeText(this, "还有图片没选择哦", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both party ids, the order id and a fixed "1.0" value are sent as form fields
                // along with the picture.
                Map<String, String> params=new HashMap<String, String>();
                params.put("b", partAId);
                params.put("c", partBId);
                params.put("l", "1.0");
                params.put("f", orderid);
                // Passes this activity as the callback, so the server reply arrives in execute.
                pHandler.startUpload(this, params);
               
                break;
        }
    }

    /**
     * 调用系统的相册需要处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        CLog.d("activity中的onActivityResult");
        // Forwards the picker result to the photo handler so it can load the chosen image into
        // imgConsignor.
        pHandler.onActivityResults(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onBackPressed()
    {
        CLog.d("onBackPressed", "调用返回的方法");
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onHandlerMessage(final CMessage cmsg)
    {
        // Only RESPONSE_OK and RESPONSE_FAILD are handled; any other return code is ignored.
        switch(cmsg.getM_iRet())
        {
        case Common.RESPONSE_OK:
            CLog.v("cmsg.getM_sStr()",cmsg.getM_sStr().toString());
            orderModule.setOrderstatus(OrderModule.ORDER_ENTRUST);
            orderModule.update();
            // The result code is set before finish so the calling screen receives it.
            setResult(Common.RESULT_COMPLAIN);
            // The toast is posted to the UI thread and holds the activity as its context; finish
            // follows at once.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(ConsignorActivity.this,cmsg.getM_sStr(),
                            Toast.LENGTH_SHORT).show();
                }
            });
            finish();
            break;
            case Common.RESPONSE_FAILD: 
                CLog.d("cancel order LOG", cmsg.getM_sStr().toString());
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(ConsignorActivity.this,cmsg.getM_sStr(),
                                Toast.LENGTH_SHORT).show();
                        
                    }
                });
            
                break;
            default:
                break;
        }
    }

    @Override
    public void execute(String response)
    {
        // Drops any text before the first "{": for "ok{\"code\":1}", indexOf returns 2 and the
        // JSON part is kept. With no brace, indexOf gives -1, max turns it into 0, and the whole
        // reply is parsed.
        final String sub_response=response.substring(Math.max(response.indexOf("{"), 0), response.length());
        CLog.d("upload pic", sub_response);
        System.out.println(sub_response);
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The "code" value is read as a string and then converted to an int, so both a
                    // numeric and a quoted code are accepted.
                    int code=Integer.valueOf(new JSONObject(sub_response).get("code").toString());
                    if(code==Common.RESPONSE_OK)
                    {
                        orderModule.setOrderstatus(OrderModule.ORDER_ENTRUST);
                        orderModule.update();
                        setResult(Common.RESULT_COMPLAIN);
                        showToast("委托单提交成功！");
                        finish();
                    }
                    else if(code==Common.RESPONSE_FAILD)
                    {
                        showToast("委托单提交失败！");
                    }
                    else if(code==6001)
                    {
                        showToast("与服务器连接异常，建议检查网络状态或重启软件！");
                    }
                    else
                    {
                        showToast("未知异常");
                    }
                }
                catch(JSONException e)
                {
                    // A reply that is not valid JSON is reported as a failed submission.
                    e.printStackTrace();
                    showToast("委托单提交失败！");
                }
            }
        });
        
    }

}
