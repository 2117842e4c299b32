package com.ixtebex.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixtebex.R;
import com.ixtebex.module.SPerferenceModel;

import java.util.HashMap;

/*
 * 优先级(priority):SoundPool.play()方法中第四个参数priority表示声音的优先级，0为最低。
 * 
 * 循环次数(loop):SoundPool.play()方法中倒数第二个参数loop表示声音的循环模式， 该值为0时则只播放一次；为-1时则无限循环；若为
 * 其它正数n(n>0)，则表示播放n+1次。
 * 
 * 播放速率(rate):SoundPool.play()方法中最后一个参数rate表示声音的播放速率， 该值介于0.5到2.0之间。其值为0.5时，速率减半，
 * 1为正常；取值为2时，表示声音最大流速；
 */
public class PlanyMsgSound {

	private Context context;

	private static PlanyMsgSound instance;

	private SoundPool sp;

	private HashMap<Integer, Integer> spMap;

	private boolean playFlag;

	private int streamId;
	
	/**
	 * 构造段
	 * @param context
	 */
	private PlanyMsgSound(Context context) {
		this.context = context;
		initSound();
	}
	
	/**
	 * 获取实例
	 * @param context
	 * @return
	 */
	public synchronized static PlanyMsgSound getInstance(Context context) {
		// Synchronized, so only one instance and one SoundPool are created; it keeps the first
		// context passed.
		if (instance == null) {
			instance = new PlanyMsgSound(context);
		}
		return instance;
	}
	
	/**
	 * 初始化声音池
	 */
	private void initSound() {
		sp = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		// 第一个参数为最大允许同时播放的声音数目，超过该数目时，播放其它声音时，必须先调用
		// SoundPool.stop方法停止已有的声音再播放其它声音；第二个参数为声音来源；第三个参数暂未用到。
		spMap = new HashMap<Integer, Integer>();
		// Only key 1 is loaded; any other key makes spMap.get return null, and unboxing it in play
		// throws.
		spMap.put(1, sp.load(context, R.raw.msgsound1, 1));
		// The preference is read once here; later changes take effect only through setPlayFlag.
		playFlag = SPerferenceModel.getInstance().getVoiceSetting();
	}
	
	/**
	 * 播放声音
	 */
	public void playSound(int sound) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);// 实例化AudioManager对象
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 返回当前AudioManager对象的最大音量值
		float volumnCurrent = am
				.getStreamVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的音量值
		// Scales to the current music volume, e.g. 7 of a maximum of 15 gives about 0.47 per
		// channel.
		float volumnRatio = volumnCurrent / audioMaxVolumn;
		if (playFlag) {
			streamId = sp.play(spMap.get(sound), // 播放的音乐id
					volumnRatio, // 左声道音量
					volumnRatio, // 右声道音量
					1, // 优先级，0为最低
					1, // 重复次数，-1为无限循环
					1); // 播放速度，1为正常，范围0.5~2.0
			
		}
	}
	
	
	/**
	 * 停止播放
	 */
	public void stopSound(int sound) {
		sp.stop(streamId);
	}
	
	/**
	 * 设置是否播放
	 */
	public void setPlayFlag(boolean playFlag) {
		this.playFlag = playFlag;
	}
}
