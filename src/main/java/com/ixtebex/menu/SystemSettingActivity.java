/*
 * Runs a settings screen with a voice on/off switch, an exit button and a back button. The switch
 * state lives in the SPerferenceModel singleton. It is read once in onCCreate, then flipped on
 * each tap and read back. The new value is pushed to the PlanyMsgSound player, so the stored
 * preference, the player and the button image stay in step.
 */
package com.ixtebex.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.base.activity.CActivity;
import com.base.application.CApplication;
import com.base.entity.CMessage;
import com.ixtebex.R;
import com.ixtebex.media.PlanyMsgSound;
import com.ixtebex.module.SPerferenceModel;

public class SystemSettingActivity extends CActivity implements View.OnClickListener {

	private Button btnBack;
	private Button btnExit;
	private TextView title;
	private ImageButton btnVoice;
	// 保存设置的值
	private SPerferenceModel sp = SPerferenceModel.getInstance();
	private boolean voiceFlag;

	@Override
	public void onHandlerMessage(CMessage gmessage) {
	}

	@Override
	protected void onCCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_set_info);
		btnVoice = (ImageButton) findViewById(R.id.ibtn_voice_setting);
		btnExit = (Button) findViewById(R.id.btn_exit);
		btnBack = (Button) findViewById(R.id.btn_show);
		title = (TextView) findViewById(R.id.tv_title);
		title.setText("设置");
		btnVoice.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		// 初始化开关
		voiceFlag = sp.getVoiceSetting();
		initVoiceButton();
	}

	/**
	 * The left-hand drawable means voice on and the right-hand one means off. Call this after
	 * every change to voiceFlag so the image matches it.
	 */
	private void initVoiceButton() {
		if (voiceFlag) {
			btnVoice.setBackgroundResource(R.drawable.icon_information_volume_left);
		} else {
			btnVoice.setBackgroundResource(R.drawable.icon_information_volume_right);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_voice_setting:
			// The flag is read back from the store rather than just negated, so the field always
			// equals what the preference store holds.
			sp.setVoiceSetting(!voiceFlag);
			// 每点击一次刷新一次
			voiceFlag = sp.getVoiceSetting();
			PlanyMsgSound.getInstance(this).setPlayFlag(voiceFlag);
			initVoiceButton();
			break;
		case R.id.btn_exit:
			// The destroy flag is set before exitApp is called, so the exit routine sees it.
			CApplication.getInstance().setDestroyActivitys(true);
			CApplication.getInstance().exitApp();
			break;
		case R.id.btn_show:
			finish();
			break;
		}
	}
}
