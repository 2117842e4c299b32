package com.ixtebex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the backend stand-in (stubs/server.py) once per JVM on the address of the stub.addr
 * property and sends it control requests (/stub/...). Plain java.net, so it may run on any thread.
 */
public final class StubServer {

	public static final String ADDR = System.getProperty("stub.addr", "127.0.0.1");

	private StubServer() {
	}

	/** Reuses a stub that already answers on ADDR, else starts one and stops it when the JVM exits. */
	public static synchronized void start() {
		if (answers()) {
			return;
		}
		try {
			final Process p = new ProcessBuilder("python3", new File("stubs/server.py").getAbsolutePath(), "--addr", ADDR)
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				p.destroy();
				try {
					p.waitFor(5, TimeUnit.SECONDS); // the next test JVM must not find this one still answering
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}));
			for (int i = 0; i < 100 && p.isAlive() && !answers(); i++) {
				Thread.sleep(100);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!answers()) {
			throw new IllegalStateException("backend stand-in does not answer on " + ADDR);
		}
	}

	/** Back to the seed of stubs/data.json. */
	public static void reset() {
		post("/stub/reset");
	}

	/** The stub's whole state (GET /stub/state). */
	public static JSONObject state() {
		try {
			return new JSONObject(get("/stub/state"));
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The form fields of each call of api (e.g. "User/saveUsrerInfo") the stub received, oldest first. */
	public static List<JSONObject> calls(String api) {
		List<JSONObject> calls = new ArrayList<JSONObject>();
		JSONArray log = state().optJSONArray("log");
		for (int i = 0; i < log.length(); i++) {
			if (api.equals(log.optJSONObject(i).optString("api"))) {
				calls.add(log.optJSONObject(i).optJSONObject("params"));
			}
		}
		return calls;
	}

	public static String get(String path) {
		return request(path, null);
	}

	/** Form POST of name/value pairs, e.g. post("/stub/accept", "orderid", id). */
	public static String post(String path, String... nameValues) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i + 1 < nameValues.length; i += 2) {
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return request(path, sb.toString());
	}

	private static boolean answers() {
		try {
			get("/stub/state");
			return true;
		} catch (UncheckedIOException e) {
			return false;
		}
	}

	private static String request(String path, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + ADDR + path).openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(10000);
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			if (c.getResponseCode() != 200) {
				throw new IOException(path + " answered " + c.getResponseCode());
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;) {
					buf.write(b, 0, n);
				}
			}
			return new String(buf.toByteArray(), "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
