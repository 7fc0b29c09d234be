// Replacement for the app's travel API server: a small local HTTP server reached as the HTTP proxy.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every request arrives in proxy form ("GET http://host/path?query"); com.sun.net.httpserver routes it by path, so
 * one context "/" serves all hosts: /Mobile/* answers JSON from {@link Api}, other paths serve stored files.
 */
public class ApiServer {
	private static HttpServer server;
	private static ExecutorService executor;
	private static Api api;

	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("ApiServer listening on 127.0.0.1:" + getPort());
	}

	/** Starts the server on port (0 = a free one) with empty data and answers the port taken. */
	public static synchronized int start(int port) throws IOException {
		if (server != null) {
			stop();
		}
		api = new Api();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
				} finally {
					exchange.close();
				}
			}
		});
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.start();
		return getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			api = null;
		}
	}

	public static synchronized int getPort() {
		return server == null ? -1 : server.getAddress().getPort();
	}

	private static void serve(HttpExchange exchange) throws IOException {
		if (SnsApi.handle(exchange))
			return;
		String path = exchange.getRequestURI().getPath();
		Api current = api;
		if (path.startsWith("/Mobile/")) {
			Api.Req req = new Api.Req();
			parseForm(exchange.getRequestURI().getRawQuery(), req);
			byte[] body = readAll(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/")) {
				parseMultipart(body, type, req);
			} else if (body.length > 0) {
				parseForm(new String(body, "UTF-8"), req);
			}
			JSONObject answer = current.call(path.substring("/Mobile/".length()), req);
			if (answer == null) {
				send(exchange, 404, "application/json; charset=UTF-8",
						"{\"ret\":0,\"msg\":\"no such call\"}".getBytes("UTF-8"));
			} else {
				send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
			}
			return;
		}
		byte[] data;
		if (path.startsWith("/Public/Thumb")) {
			Api.Req req = new Api.Req();
			parseForm(exchange.getRequestURI().getRawQuery(), req);
			data = current.thumb(req.get("url"), req.getInt("w", 0), req.getInt("h", 0), req.get("t"));
		} else {
			data = current.file(path);
		}
		if (data == null) {
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		} else {
			send(exchange, 200, contentType(path), data);
		}
	}

	private static String contentType(String path) {
		String p = path.toLowerCase();
		if (p.startsWith("/public/thumb") || p.endsWith(".jpg") || p.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (p.endsWith(".png")) {
			return "image/png";
		}
		if (p.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		if (p.endsWith(".txt")) {
			return "text/plain; charset=UTF-8";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, head ? -1 : data.length);
		if (!head) {
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** name=value&... pairs, URL-decoded as UTF-8; a later value replaces an earlier one. */
	private static void parseForm(String raw, Api.Req req) {
		if (raw == null || raw.length() == 0) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			req.params.put(decode(name), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/** multipart/form-data: text parts become params, parts with a filename become uploads. */
	private static void parseMultipart(byte[] body, String contentType, Api.Req req) throws IOException {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!bm.find()) {
			return;
		}
		byte[] delimiter = ("--" + bm.group(1)).getBytes("ISO-8859-1");
		byte[] blank = "\r\n\r\n".getBytes("ISO-8859-1");
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delimiter, start);
			int headerEnd = indexOf(body, blank, start);
			if (next < 0 || headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, "UTF-8");
			byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
			Matcher nm = NAME.matcher(headers);
			if (nm.find()) {
				Matcher fm = FILENAME.matcher(headers);
				if (fm.find()) {
					Api.Upload upload = new Api.Upload();
					upload.filename = fm.group(1);
					upload.data = data;
					req.files.put(nm.group(1), upload);
				} else {
					Matcher cm = CHARSET.matcher(headers);
					String charset = cm.find() ? cm.group(1) : "UTF-8";
					req.params.put(nm.group(1), new String(data, charset));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
