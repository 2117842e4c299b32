/*
 * Shows a message center whose single ListView switches between four views: the conversation list
 * (type 2 rows from the local database), system messages (type 1), activity notices (type 3) and
 * one open conversation with a contact. mLevel records the current view; onClick, onItemClick and
 * onBackPressed change it, and updateAdapter and the delete dialog read it to pick the adapter and
 * query. A chat message is first stored in the database and then sent through a Messenger to
 * UDPListenService, which is bound in onResume; replies from the service reach mHandler, which
 * marks the stored row as sent and refreshes the list. Contact details come from the database or,
 * if they are absent, from a POST request whose reply onHandlerMessage saves and displays.
 */
package com.ixtebex.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.base.activity.CActivity;
import com.base.adapter.CBaseAdapter;
import com.base.entity.CMessage;
import com.base.util.Utility;
import com.ixtebex.R;
import com.ixtebex.activity.html.CompanyMessageHtmlActivity;
import com.ixtebex.adapter.DetailMessageAdapter;
import com.ixtebex.adapter.MessageListAdapter;
import com.ixtebex.common.Common;
import com.ixtebex.handler.ActivityHandler;
import com.ixtebex.module.MessageModule;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.PersonUnit;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.net.MyRequest;
import com.ixtebex.service.UDPListenService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心（系统消息+消息）
 *
 */
public class MsgCenterActivity extends CActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * These are the values of mLevel besides PARENT_LEVEL; each one decides which list is shown
     * and how item clicks, long clicks, back and refreshes behave.
     */
    private static final int SYSTEM_MSG_LEVEL = 11;
    private static final int INFO_MSG_LEVEL = 12;
    private static final int DETAIL_MSG_LEVEL = 13;

    /**
     * This is the level of the top conversation list, the only level at which back leaves the
     * activity.
     */
    private static final int PARENT_LEVEL = 1;

    /**
     * Holds the current view; init, initDetailMsg, onClick and onItemClick set it.
     */
    private int mLevel;

    private LinearLayout llSystemMsg;
    private LinearLayout llPersonInfo;
    private LinearLayout llMsgOperation;
    private LinearLayout llMessageInfo;
    private LinearLayout llMsgTitle;

    private ListView msgListView;
    private Button btnBack;

    /**
     * Both adapters are created once and the ListView is switched between them: DETAIL_MSG_LEVEL
     * uses detailMsgAdapter, and every other level uses messageListAdapter.
     */
    private MessageListAdapter messageListAdapter;
    private DetailMessageAdapter detailMsgAdapter;
    private MyDataBase myDB;

    private TextView tvPersonName;
    private TextView tvOderType;
    private TextView tvPhoneNum;
    private EditText etMsgContent;

    private RatingBar rbPerson;
    private ImageButton btnCall;
    private Button btnSendMsg;
    /**
     * Holds the id of the open conversation's contact, taken from the "id" extra or from the
     * tapped list item; it keys both the message query and the person lookup.
     */
    private String comId;
    private TextView msg_list_top_tv;
    /**
     * Holds the user's own number, sent as "id" in each chat packet; a null value blocks sending.
     */
    private String phoneNum;

    /**
     * sendMsg carries packets to the UDP service, and myMsg wraps mHandler so the service can
     * answer; onServiceConnected sets both.
     */
    private Messenger sendMsg;
    private Messenger myMsg;
    /**
     * Records the result of bindService so that onDestroy only unbinds after a successful bind.
     */
    private boolean bindServiceFlag = false;
    /**
     * Parsed from the stored user info; its user name goes into every chat packet, and it stays
     * null if parsing throws.
     */
    UserInfoModule user = null;

    @Override
    protected void onCCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_msg_list);
        llSystemMsg = (LinearLayout) findViewById(R.id.layout_into_sysmessage);
        llMsgTitle = (LinearLayout) findViewById(R.id.ll_msg_center);
        llPersonInfo = (LinearLayout) findViewById(R.id.ll_person_info);
        llMsgOperation = (LinearLayout) findViewById(R.id.ll_msg_operation);
        llMessageInfo = (LinearLayout) findViewById(R.id.ll_message_info);
        msg_list_top_tv = (TextView) findViewById(R.id.msg_list_top_tv);

        tvPersonName = (TextView) findViewById(R.id.tv_person_name);
        tvOderType = (TextView) findViewById(R.id.tv_order_type);
        tvPhoneNum = (TextView) findViewById(R.id.tv_phone_num);
        etMsgContent = (EditText) findViewById(R.id.et_send_message_content);
        rbPerson = (RatingBar) findViewById(R.id.rb_person_value);
        // The rating bar only displays the contact's average, so touches do not change it.
        rbPerson.setIsIndicator(true);
        btnCall = (ImageButton) findViewById(R.id.ibtn_call);
        btnSendMsg = (Button) findViewById(R.id.btn_msg_send);

        btnSendMsg.setOnClickListener(this);
        btnCall.setOnClickListener(this);

        msgListView = (ListView) findViewById(R.id.msglist);
        detailMsgAdapter = new DetailMessageAdapter(MsgCenterActivity.this);
        messageListAdapter = new MessageListAdapter(MsgCenterActivity.this);
        msgListView.setAdapter(messageListAdapter);
        msgListView.setOnItemClickListener(this);
        msgListView.setOnItemLongClickListener(this);
        btnBack = (Button) findViewById(R.id.activity_msg_list_top_back);
        btnBack.setOnClickListener(this);
        llSystemMsg.setOnClickListener(this);
        llMessageInfo.setOnClickListener(this);

        myDB = MyDataBase.getDBInstance();
        SPerferenceModel sp = SPerferenceModel.getInstance(this);
        // Without stored user info the activity finishes; finish() does not return early, so the
        // rest of onCCreate still runs.
        if (sp.getUserInfo() != null && !sp.getUserInfo().equals("")) {
            try {
                user = UserInfoModule.fromJson(new JSONObject(sp.getUserInfo()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showToast("请先完成个人资料，才能开启聊天功能");
            finish();
        }

        phoneNum = sp.getUserPhone();//自己的手机/id号

        // A caller that passes an "id" extra opens that conversation directly; otherwise the top
        // list is shown.
        comId = getIntent().getStringExtra("id");
        if (comId != null) {
            initDetailMsg();
        } else {
            init();
        }
    }

    /**
     * Resets the screen to the top list by showing the header and both entry rows and hiding the
     * contact panel and input row; it reattaches messageListAdapter because the detail view may
     * have replaced it.
     */
    private void init() {
        mLevel = PARENT_LEVEL;
        msg_list_top_tv.setText(R.string.my_messages);
        llMsgTitle.setVisibility(View.VISIBLE);
        llSystemMsg.setVisibility(View.VISIBLE);
        llMessageInfo.setVisibility(View.VISIBLE);
        llPersonInfo.setVisibility(View.GONE);
        llMsgOperation.setVisibility(View.GONE);

        messageListAdapter.setM_List(myDB.getMsgList(2));
        msgListView.setAdapter(messageListAdapter);
        messageListAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the conversation with comId by hiding the header and entry rows and showing the
     * contact panel and the input row.
     */
    private void initDetailMsg() {
        mLevel = DETAIL_MSG_LEVEL;

        llMsgOperation.setVisibility(View.VISIBLE);
        llPersonInfo.setVisibility(View.VISIBLE);
        llMessageInfo.setVisibility(View.GONE);
        llSystemMsg.setVisibility(View.GONE);
        llMsgTitle.setVisibility(View.GONE);

        // Looks up the contact locally first; on a miss the details are fetched, and the message
        // list below still loads at once.
        PersonUnit pu = myDB.getPersonUnitByPid(comId);

        if (pu == null) {

            // The request sends comId as "m" together with the ORDERINFO code; onHandlerMessage
            // handles the reply.
            MyRequest myRequest = new MyRequest("http://backend.example/app/index.php/Operation/getSureUser",
                    com.base.entity.CReqMethod.POST);
            Map<String, String> params = new HashMap<String, String>();
            params.put("m", comId);
            params.put("what",
                    String.valueOf(Common.ORDERINFO));
            myRequest.setM_params(params);
            mHandler.request(myRequest);
        } else {
            tvPersonName.setText(pu.getPersonName());
            tvOderType.setText(pu.getPersonService());
            // The average rating is total stars divided by order count, so 12 stars over 3 orders
            // shows 4; the guard avoids dividing by zero for a contact with no orders.
            if (pu.getOrderCount() > 0) {
                rbPerson.setRating(pu.getPersonStar() / pu.getOrderCount());
            }

            // The contact's number is kept as the hint of tvPhoneNum; the call and send actions
            // read it back from there as the target.
            tvPhoneNum.setHint(pu.getPersonTel());
        }

        // Loads the conversation and scrolls to the last message, so the newest message is
        // visible.
        detailMsgAdapter.setM_List(myDB.getMsgListByCid(comId));
        msgListView.setAdapter(detailMsgAdapter);
        msgListView.setSelection(detailMsgAdapter.getCount() - 1);
        detailMsgAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHandlerMessage(CMessage cmsg) {
        // Only a RESPONSE_OK reply is used. The contact is saved with comId as its phone number so
        // the next initDetailMsg finds it locally, and the views are then filled through
        // mHandler.post.
        if (cmsg.getM_iRet() == Common.RESPONSE_OK) {
            PersonUnit pu = PersonUnit
                    .fromJson((JSONObject) (cmsg.getM_object()));
            pu.setPersonTel(comId);
            pu.save();
            final PersonUnit personUnit = pu;
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    tvPersonName.setText(personUnit.getPersonName());
                    tvOderType.setText(personUnit.getPersonService());
                    if (personUnit.getOrderCount() > 0) {
                        rbPerson.setRating(personUnit.getPersonStar()
                                / personUnit.getOrderCount());
                    }

                    tvPhoneNum.setHint(personUnit.getPersonTel());
                }
            });

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_msg_list_top_back:
                onBackPressed();
                break;
            case R.id.layout_into_sysmessage:
                // Shows type 1 rows in messageListAdapter and hides the entry rows; back returns
                // to the top list through init.
                mLevel = SYSTEM_MSG_LEVEL;
                llSystemMsg.setVisibility(View.GONE);
                llMessageInfo.setVisibility(View.GONE);
                messageListAdapter.setM_List(myDB.getMsgList(1));
                messageListAdapter.notifyDataSetChanged();
                msg_list_top_tv.setText("系统消息");
                break;
            case R.id.ll_message_info:
                mLevel = INFO_MSG_LEVEL;
                llSystemMsg.setVisibility(View.GONE);
                llMessageInfo.setVisibility(View.GONE);
                // Notices come from getAllMsgListByType(3), and tapping one opens its URL in
                // onItemClick.
                messageListAdapter.setM_List(myDB.getAllMsgListByType(3));
                messageListAdapter.notifyDataSetChanged();
                msg_list_top_tv.setText("活动通知");
                break;
            case R.id.ibtn_call:
                // ACTION_DIAL opens the dialer with the number from the hint but does not place
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + tvPhoneNum.getHint().toString()));
                startActivity(intent);
                break;
            case R.id.btn_msg_send: {
                // Three checks run in order: own number, service connection, then non-empty text.
                // Each one shows a toast and returns without storing anything.
                if (phoneNum == null) {
                    showToast("完善个人资料后才能发送消息");
                    return;
                }
                if (sendMsg == null) {
                    showToast("消息服务尚未连接，请稍后再发送");
                    return;
                }

                if (etMsgContent.getText().toString().equals("")) {
                    showToast("发送消息不能为空");
                    return;
                }

                // The message is stored locally as type 2 before it is sent; getLastMsgId then
                // yields its row id, which travels in the packet so the service's reply can mark
                // this row.
                MessageModule mm = new MessageModule();
                String targetId = tvPhoneNum.getHint().toString();
                mm.setCmpId(targetId);
                mm.setCmpName(tvPersonName.getText().toString());
                mm.setmType(2);
                mm.setmContent(etMsgContent.getText().toString());
                myDB.insertMMData(mm);

                int msgid = myDB.getLastMsgId();

                sendUdpMsg(msgid, targetId);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds a code 621 packet and hands it to the UDP service as what 10. sendMsg is only set
     * once onServiceConnected has run; the send button checks it first.
     */
    private void sendUdpMsg(int msgid, String targetId) {
        JSONObject udpMsg = new JSONObject();
        try {
            udpMsg.put("code", Common.SendUDPChatMsg);
            udpMsg.put("id", phoneNum);
            udpMsg.put("id2", targetId);
            udpMsg.put("name", user.getUserName());
            udpMsg.put("msg", etMsgContent.getText().toString());
            udpMsg.put("msgid", msgid);

            // The input text is read again here and is cleared only when the service reports
            // success.
            Message msg = Message.obtain(null, 10);
            msg.obj = udpMsg.toString();
            sendMsg.send(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        // From the conversation or system list, a tap opens that item's conversation. mLevel
        // becomes DETAIL_MSG_LEVEL before the notice check below, so only one branch runs per tap.
        if (mLevel == PARENT_LEVEL || mLevel == SYSTEM_MSG_LEVEL) {
            mLevel = DETAIL_MSG_LEVEL;
            MessageModule mm = (MessageModule) messageListAdapter.getItem(position);
            comId = mm.getCmpId();
            initDetailMsg();
        }
        // A notice without a URL ignores the tap.
        if (mLevel == INFO_MSG_LEVEL) {
            MessageModule mm = (MessageModule) messageListAdapter.getItem(position);
            if (!TextUtils.isEmpty(mm.getMsgUrl())) {
                Bundle bundle = new Bundle();
                bundle.putString("url", mm.getMsgUrl());
                mHandler.jumpActivity(
                        CompanyMessageHtmlActivity.class, bundle, false);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v,
                                   final int position, long id) {
        // Returning true consumes the long press, so no item click follows it.
        Utility.showDialog(MsgCenterActivity.this,
                R.string.delete_item_confirm,
                new Utility.DialogListener() {

                    @Override
                    public void getDialogBack(int which) {
                        // At the conversation list levels the whole conversation is deleted
                        // (timestamp -1). Otherwise one message, of the open conversation or of
                        // the notice list, is deleted, matched by cmpId and its timestamp.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (mLevel == PARENT_LEVEL
                                    || mLevel == SYSTEM_MSG_LEVEL) {
                                MessageModule mm = (MessageModule) messageListAdapter
                                        .getItem(position);
                                myDB.deleteMessageByCId(mm.getCmpId(), -1L);
                                // At list levels the row is removed by position; in the other
                                // branch it is removed by the module object itself.
                                messageListAdapter.delData(position);
                                messageListAdapter.update();
                            } else {
                                CBaseAdapter<MessageModule> adapter = mLevel == INFO_MSG_LEVEL
                                        ? messageListAdapter : detailMsgAdapter;
                                MessageModule mm = (MessageModule) adapter
                                        .getItem(position);
                                myDB.deleteMessageByCId(mm.getCmpId(),
                                        mm.getTimestamp());
                                adapter.delData(mm);
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                });
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back from any inner view returns to the top list instead of closing the activity.
        if (mLevel != PARENT_LEVEL) {
            init();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        //绑定服务
        bindServiceFlag = bindService(new Intent(this, UDPListenService.class), sConnection, Context.BIND_AUTO_CREATE);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when the last bind succeeded.
        if (bindServiceFlag) {
            unbindService(sConnection);
        }
        super.onDestroy();
    }

    //处理消息传递的Handler
    private ActivityHandler mHandler = new ActivityHandler(MsgCenterActivity.this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    switch (msg.arg1) {
                        case Common.HeartBeatMsg:
                            // A heartbeat with a positive arg2 reloads the list of the current
                            // level from the database.
                            if (msg.arg2 > 0) {
                                updateAdapter();
                            }
                            break;
                        case Common.SendUDPChatMsg: {//发送消息结果反馈的消息
                            // An arg2 of 1 means the message was sent: obj holds the msgid and
                            // server timestamp ts, the row is flagged 2 with ts, and the input is
                            // cleared. Any other value keeps the text and appends a failure note
                            // to it.
                            if (msg.arg2 == 1) {
                                JSONObject jobj = (JSONObject) msg.obj;
                                try {
                                    int msgid = jobj.getInt("msgid");
                                    long ts = jobj.getLong("ts");
                                    myDB.setMMFlag(msgid, 2, ts);
                                    updateAdapter();
                                    etMsgContent.setText("");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                String msgStr = etMsgContent.getText().toString();
                                etMsgContent.setText(msgStr + " (消息发送失败)");
                            }

                            break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Re-queries the database for the current level. INFO_MSG_LEVEL has no case here, so a refresh
     * leaves the notice list unchanged.
     */
    private void updateAdapter() {
        switch (mLevel) {
            case PARENT_LEVEL:
                messageListAdapter.setM_List(myDB.getMsgList(2));
                messageListAdapter.update();
                break;
            case SYSTEM_MSG_LEVEL:
                messageListAdapter.setM_List(myDB.getMsgList(1));
                messageListAdapter.update();
                break;
            case DETAIL_MSG_LEVEL:
                detailMsgAdapter.setM_List(myDB.getMsgListByCid(comId));
                detailMsgAdapter.update();
                break;
        }
    }

    //已连接的服务
    private ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Sending what 4 with replyTo set to myMsg gives the service a way to reply to
            // mHandler.
            myMsg = new Messenger(mHandler);
            sendMsg = new Messenger(service);
            Message msg = Message.obtain(null, 4);
            msg.replyTo = myMsg;
            try {
                sendMsg.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    };
}
