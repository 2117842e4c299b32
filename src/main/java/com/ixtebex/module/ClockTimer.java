/*
 * Counts down in mm:ss inside an inflated layout and sends a Handler message when it reaches zero.
 * The two-argument constructor builds the first CountDownTimer for three minutes, ticking every
 * 100 ms. onTick records the remaining milliseconds, and change uses them to restart the count
 * five seconds longer. setHandlerAndMessageId must be called before the count ends, or no message
 * is sent.
 */
package com.ixtebex.module;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtebex.R;

public class ClockTimer extends LinearLayout {

	private TextView mClockText_head;
	private MyCount mMyCount;
	private Handler mHandler;
	private int mMessageId;

	long totaltime = 0;
	long times;

	/**
	 * This constructor leaves the text view and the timer null, so start, cancel and change do
	 * nothing on an instance built this way.
	 */
	public ClockTimer(Context context) {
		super(context);
	}

	public ClockTimer(Context context, AttributeSet attrs) {
		super(context, attrs);
		totaltime = 3 * 60 * 1000;
		LayoutInflater.from(context).inflate(R.layout.clock_item, this);
		mClockText_head = (TextView) findViewById(R.id.clock_head);
		mMyCount = new MyCount(totaltime, 100);
	}

	public void setHandlerAndMessageId(Handler handler, int messageId) {
		mHandler = handler;
		mMessageId = messageId;
	}

	/**
	 * Only the timer that change builds next uses this value; a timer that is already running
	 * keeps its original length.
	 */
	public void setTotaltime(long tTime) {
		this.totaltime = tTime;
	}

	public long getTimes() {
		return times;
	}

	public void cancel() {
		if (mMyCount != null) {
			mMyCount.cancel();
			mClockText_head.setText("00");
		}
	}

	public void start() {
		if (mMyCount != null) {
			mMyCount.start();
		}
	}
	/**
	 * 开始倒计时之前停止切换时间并做累加
	 */
	public void change(){
		if (mMyCount == null) {
			return;
		}
		// Rebuilds the timer from the last remaining time plus 5000 ms. With 42,300 ms left it
		// restarts at 47,300 ms; before the first tick times is 0, so the new count is only 5
		// seconds.
		mMyCount.cancel();
		setTotaltime(getTimes()+5*1000);
		mMyCount = new MyCount(totaltime, 100);
		mMyCount.start();

	}
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mClockText_head.setText("");
			Message msg = new Message();
			msg.what = mMessageId;
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// For 125,000 ms, minute is 2 and second is 5, shown as "02:05". For 605,000 ms,
			// minute is 10 and second is 5, which reaches the last branch and shows "10:05".
			int minute = (int) (millisUntilFinished / 60000);
			int second = (int) (millisUntilFinished / 1000) % 60;
		
			if (second < 10 && minute < 10) {
				mClockText_head.setText("0" + minute + ":0" + second);
			} else if (second >= 10 && minute < 10) {
				mClockText_head.setText("0" + minute + ":" + second);
			} else if (second >= 10 && minute >= 10) {
				mClockText_head.setText(minute + ":" + second);
			} else {
				mClockText_head.setText(minute + ":0" + second);
			}
			times = millisUntilFinished;
		}
	}

}
