package com.galrovel.android.sdk.zplayad.util.net;

import android.content.Context;
import android.os.Handler;

import com.galrovel.android.sdk.zplayad.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 类名称：AdRequest<br>
 * 类描述：向广告服务器提交参数（JSON格式POST），设置回调后在后台线程发起请求，结果在主线程回调
 */
public class AdRequest {

	private final String url;
	private final Handler mainHandler;
	private final JSONObject params = new JSONObject();

	public AdRequest(String url, Context context) {
		this.url = url;
		// Bound to the main looper, so callbacks run on the main thread whichever thread created
		// the request.
		this.mainHandler = new Handler(context.getMainLooper());
	}

	/**
	 * 添加请求参数（字符串、数字、列表）
	 */
	public void put(String key, Object value) {
		try {
			// wrap turns collections and arrays into JSON arrays and maps into objects. A null
			// value is sent as JSON null.
			params.put(key, JSONObject.wrap(value));
		} catch (JSONException e) {
			// Thrown for NaN or infinite numbers. The key is left out and the request still goes
			// ahead.
			Logger.log("AdRequest", "参数无效：" + key, e);
		}
	}

	/**
	 * 设置回调并发起请求
	 */
	public void setCallback(final RequestCallback callback) {
		// Every call starts a new thread and a new POST. params is read when the thread runs, so
		// puts made after this call may or may not be sent.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = null;
				String stat;
				try {
					response = post();
					stat = "success";
				} catch (IOException e) {
					Logger.log("AdRequest", "请求失败：" + url, e);
					// On failure stat is the exception text, e.g. "java.io.IOException: HTTP 500 "
					// followed by the URL.
					stat = e.toString();
				}
				final String body = response;
				final String status = stat;
				// body is null exactly when the request failed, which is what RequestCallback
				// relies on.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResponse(body, status);
					}
				});
			}
		}).start();
	}

	/**
	 * 同步提交参数，返回服务器的应答
	 */
	public String post() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(params.toString().getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			// Only 200 counts as success. 204 or any other code is a failure.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Stops at end of stream, when read returns -1.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// Always decoded as UTF-8, whatever charset the server names.
			return body.toString("UTF-8");
		} finally {
			// Disconnects on every path, including the non-200 throw.
			connection.disconnect();
		}
	}
}
