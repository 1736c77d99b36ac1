package com.elravik.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form-encoded params on a background thread. A 200 reply goes to onResponse with its body;
 * any failure goes to onError.
 */
public class SdkHttp {
	/**
	 * Each call starts its own thread, and the listener is called on it, not on the UI thread.
	 */
	public static void post(final String url, final Map<String, String> params,
			final SdkHttpListener listener) {
		new Thread() {
			@Override
			public void run() {
				String body;
				try {
					StringBuilder form = new StringBuilder();
					// Pairs follow the map's iteration order, UTF-8 encoded: {a: "x y"} gives
					// "a=x+y". A null key or value throws and goes to onError.
					for (Map.Entry<String, String> e : params.entrySet()) {
						if (form.length() > 0) {
							form.append('&');
						}
						form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(e.getValue(), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					// Any status but 200, other 2xx codes included, goes to onError.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					int n;
					while ((n = in.read(b)) != -1) {
						buf.write(b, 0, n);
					}
					in.close();
					// The body is decoded as UTF-8 whatever charset the reply names.
					body = buf.toString("UTF-8");
				} catch (Exception e) {
					listener.onError();
					return;
				}
				// Outside the try, so an exception in the listener is not taken for a request error.
				listener.onResponse(body);
			}
		}.start();
	}
}
