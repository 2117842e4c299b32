/*
 * Records microphone audio to a new AMR file and plays back the last finished recording.
 * StartMedia stops any running recording, starts a new one and polls its amplitude through the
 * given Handler every 200 ms, switching volumeView among seven images. StopMedia ends the poll,
 * stops the recorder and publishes the file path only when stop succeeds. StartPlay plays that
 * path and releases the player when playback completes. The recorder, player and path fields are
 * shared state, so the handler's thread and the callers are expected to be the same.
 */
package com.ixtebex.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.widget.ImageView;

import com.base.util.CLog;
import com.ixtebex.R;

import java.io.File;

/**
 * 录音与播放：StartMedia开始录音，StopMedia结束，录音时音量图随声音大小变化，StartPlay播放录音。
 */
public class CMediaUtil {
	private static final String TAG = CMediaUtil.class.getSimpleName();
	private static final int[] AMP_IMAGES = { R.drawable.amp1, R.drawable.amp2, R.drawable.amp3,
			R.drawable.amp4, R.drawable.amp5, R.drawable.amp6, R.drawable.amp7 };
	private static final long POLL_INTERVAL = 200;

	private final Context context;
	private final Handler handler;
	private final ImageView volumeView;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private File recordingFile;
	private String path = "";

	/**
	 * Reposts itself until StopMedia removes it; the null check ends the loop if the recorder was
	 * cleared first.
	 */
	private final Runnable pollVolume = new Runnable() {
		@Override
		public void run() {
			if (recorder == null) return;
			// getMaxAmplitude reports the peak since the last call, 0 to 32767, so this maps to
			// 0..6; for example 16384 * 7 / 32768 = 3, and the min below keeps the index in range.
			int level = recorder.getMaxAmplitude() * AMP_IMAGES.length / 32768;
			volumeView.setImageResource(AMP_IMAGES[Math.min(level, AMP_IMAGES.length - 1)]);
			handler.postDelayed(this, POLL_INTERVAL);
		}
	};

	public CMediaUtil(Context context, Handler handler, ImageView volumeView) {
		this.context = context;
		this.handler = handler;
		this.volumeView = volumeView;
	}

	/** 录音文件路径，没有完成的录音时为"" */
	public String getPath() {
		return path;
	}

	public void StartMedia() {
		// Ends any recording still running, so two recorders never hold the microphone at once.
		StopMedia();
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, so internal
		// storage is used then.
		if (dir == null) dir = context.getFilesDir();
		dir.mkdirs();
		recordingFile = new File(dir, "voice_" + System.currentTimeMillis() + ".amr");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recordingFile.getAbsolutePath());
			recordingFile.createNewFile(); // as MediaRecorder.prepare does on a device
			recorder.prepare();
			recorder.start();
			handler.post(pollVolume);
		} catch (Exception e) {
			CLog.e(TAG, "record failed: " + e);
			// On a failed setup the recorder is released and cleared, the polling is never
			// started, and the path still points at the previous recording.
			recorder.release();
			recorder = null;
		}
	}

	/** 结束录音；成功时getPath返回新录音的文件 */
	public void StopMedia() {
		if (recorder == null) return;
		// The poll is removed before release so it never reads a released recorder.
		handler.removeCallbacks(pollVolume);
		volumeView.setImageResource(AMP_IMAGES[0]);
		try {
			recorder.stop();
			// The path changes only on a successful stop, so getPath keeps returning the previous
			// recording after a failed one.
			path = recordingFile.getAbsolutePath();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded (a too short press); the file is useless.
			CLog.e(TAG, "stop failed: " + e);
			recordingFile.delete();
		} finally {
			recorder.release();
			recorder = null;
		}
	}

	public void StartPlay() {
		// The empty path means no recording has been finished yet.
		if ("".equals(path)) return;
		// A player still running from an earlier call is released so only one plays.
		if (player != null) player.release();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					// The field is cleared only if it still holds this player, so a newer player
					// started meanwhile is not lost.
					if (player == mp) player = null;
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			CLog.e(TAG, "play failed: " + e);
			player.release();
			player = null;
		}
	}
}
