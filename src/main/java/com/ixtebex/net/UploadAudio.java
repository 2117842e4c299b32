/*
 * Uploads a file as multipart/form-data, with optional text fields before it, on a new thread, and
 * hands the server's reply text to the callback on the main thread. upload builds the whole body
 * in memory, posts it with a fixed length and reads the reply as UTF-8. Any failure, including an
 * HTTP error status, is turned into the JSON text with code 6001 described in the callback's
 * comment. UploadPicture reuses this through asyncUpload.
 */
package com.ixtebex.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.base.util.CLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * 以multipart/form-data上传文件（表单字段file），在工作线程中发送，结果在主线程交给回调。
 */
public class UploadAudio {
	private static final String TAG = UploadAudio.class.getSimpleName();
	/**
	 * Separates the parts of the body; the same text must appear in the Content-Type header and in
	 * every part.
	 */
	private static final String BOUNDARY = "----ixtebexUploadBoundary7d93";

	public interface UploadCallBack {
		/** @param response 服务器返回的文字，连接失败时为 {"code":6001,"data":"错误信息"} */
		void execute(String response);
	}

	public UploadAudio(Context context) {
	}

	public void asyncUploadFile(File file, String url, UploadCallBack callBack) {
		asyncUpload(file, url, null, callBack);
	}

	protected void asyncUpload(final File file, final String url,
			final Map<String, String> params, final UploadCallBack callBack) {
		// Bound to the main looper, so the callback runs on the main thread whichever thread
		// called this.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String res;
				try {
					res = upload(file, url, params);
				} catch (Exception e) {
					CLog.e(TAG, "upload failed: " + e);
					// JSONObject.quote escapes the error text, so the result is valid JSON even
					// when the message holds quotes.
					res = "{\"code\":6001,\"data\":" + JSONObject.quote(String.valueOf(e)) + "}";
				}
				final String response = res;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callBack != null) callBack.execute(response);
					}
				});
			}
		}).start();
	}

	private static String upload(File file, String url, Map<String, String> params) throws Exception {
		// The body is buffered so its exact length is known for fixed-length streaming below; the
		// whole file is held in memory.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> p : params.entrySet()) {
				// Each text field is its own part; values are written as UTF-8 bytes without
				// further encoding.
				write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
						+ p.getKey() + "\"\r\n\r\n" + p.getValue() + "\r\n");
			}
		}
		// The type is guessed from the file name's extension, and an unknown extension falls back
		// to generic binary.
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null) type = "application/octet-stream";
		write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n");
		copy(new FileInputStream(file), body);
		// The closing boundary ends with two dashes, which marks the last part.
		write(body, "\r\n--" + BOUNDARY + "--\r\n");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// Fixed-length streaming sends the body without chunking, and the length must match
			// what is written.
			conn.setFixedLengthStreamingMode(body.size());
			OutputStream os = conn.getOutputStream();
			body.writeTo(os);
			os.close();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			// getInputStream throws for an error status such as 404, which the caller turns into
			// the 6001 reply.
			copy(conn.getInputStream(), reply);
			return new String(reply.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		try {
			byte[] buf = new byte[8192];
			// Reads until the stream returns -1; the input is closed in all cases, the output is
			// left open.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
