// Stand-in for the SDK's simulation server (sign-in, order, billing; not rebuilt here): a small
// HTTP server on 127.0.0.1 that answers from the form params it gets. Accounts come only from
// addUser; billing answers unpaid unless setPaid(true) was called.
//
// Paths (the last segment decides, so /user/login and /pay/order both work):
//   login         username, password         -> {"errMsg":"success","data":{"user_id","session_id"}}
//   access_token  user_id, session_id         -> {"status":"ok","ext":<user name>}
//   logout        user_id, session_id         -> {"errMsg":"success"}, the session closed
//   ad_tracking                               -> {"status":"0","idSDK":<id>} once setAdTrackingId
//   domain                                    -> {"status":"0","domain":<the request's Host>}
//   order         any                         -> {"status":"ok","data":{"order_id"}}
//   payment       order_id                    -> {"errMsg":"success"} when paid and the order exists
// Anything refused gets another errMsg or status.
package com.elravik.sim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SdkSimServer {
	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<>(); // name -> password
	private final Map<String, String> userIds = new HashMap<>(); // name -> user id
	private final Map<String, String> sessions = new HashMap<>(); // session id -> name
	private final Set<String> orders = new HashSet<>();
	private String adTrackingId;
	private boolean paid;
	private int nextId = 1;

	public SdkSimServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addUser(String name, String password) {
		passwords.put(name, password);
		userIds.put(name, String.valueOf(nextId++));
	}

	public synchronized void setAdTrackingId(String id) {
		adTrackingId = id;
	}

	public synchronized void setPaid(boolean paid) {
		this.paid = paid;
	}

	private synchronized String answer(String op, Map<String, String> params, String host) {
		switch (op) {
		case "login": {
			String name = params.get("username");
			String pwd = passwords.get(name);
			if (pwd == null || !pwd.equals(params.get("password"))) {
				return "{\"errMsg\":\"wrong username or password\"}";
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, name);
			return "{\"errMsg\":\"success\",\"data\":{\"user_id\":" + quote(userIds.get(name))
					+ ",\"session_id\":" + quote(session) + "}}";
		}
		case "access_token": {
			String name = sessionUser(params);
			return name == null ? "{\"status\":\"invalid session\"}"
					: "{\"status\":\"ok\",\"ext\":" + quote(name) + "}";
		}
		case "logout":
			if (sessionUser(params) == null) {
				return "{\"errMsg\":\"invalid session\"}";
			}
			sessions.remove(params.get("session_id"));
			return "{\"errMsg\":\"success\"}";
		case "ad_tracking":
			return adTrackingId == null ? "{\"status\":\"1\"}"
					: "{\"status\":\"0\",\"idSDK\":" + quote(adTrackingId) + "}";
		case "domain":
			return "{\"status\":\"0\",\"domain\":" + quote(host) + "}";
		case "order": {
			String orderId = "order" + nextId++;
			orders.add(orderId);
			return "{\"status\":\"ok\",\"data\":{\"order_id\":" + quote(orderId) + "}}";
		}
		case "payment":
			if (!orders.contains(params.get("order_id"))) {
				return "{\"errMsg\":\"no such order\"}";
			}
			return paid ? "{\"errMsg\":\"success\"}" : "{\"errMsg\":\"unpaid\"}";
		default:
			return null;
		}
	}

	// The name owning the session, when the session is open and belongs to user_id.
	private String sessionUser(Map<String, String> params) {
		String name = sessions.get(params.get("session_id"));
		if (name == null || !userIds.get(name).equals(params.get("user_id"))) {
			return null;
		}
		return name;
	}

	private void handle(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		Map<String, String> params = new HashMap<>();
		for (String pair : buf.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = ex.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1);
		String body = answer(op, params, ex.getRequestHeaders().getFirst("Host"));
		byte[] out = (body == null ? "not found" : body).getBytes("UTF-8");
		ex.sendResponseHeaders(body == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
