/*
 * Part of the stand-in for the video site's servers (see StubServer): one HTTP request with its
 * parameters (query string, url-encoded or multipart form body) and its reply, and the small JSON
 * text helpers the replies are built with (JDK only, no JSON library).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class Req {

	final HttpExchange x;
	final String host;
	final String path;
	final Map<String, String> p = new HashMap<String, String>();

	Req(HttpExchange x) throws IOException {
		this.x = x;
		String h = x.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
		path = x.getRequestURI().getPath();
		form(x.getRequestURI().getRawQuery());
		String type = header("Content-Type");
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (type.startsWith("application/x-www-form-urlencoded")) {
			form(body);
		} else if (type.startsWith("multipart/form-data")) {
			// Text parts become parameters; a file part becomes "filename (N bytes)".
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			for (String part : body.split(boundary)) {
				int end = part.indexOf("\r\n\r\n");
				int n = part.indexOf("name=\"");
				if (end < 0 || n < 0) {
					continue;
				}
				String name = part.substring(n + 6, part.indexOf('"', n + 6));
				String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
				int f = part.indexOf("filename=\"");
				if (f >= 0 && f < end) {
					value = part.substring(f + 10, part.indexOf('"', f + 10)) + " (" + value.length() + " bytes)";
				}
				p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private void form(String s) {
		if (s == null) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** The parameter, or "" when it was not sent. */
	String get(String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	String header(String name) {
		String v = x.getRequestHeaders().getFirst(name);
		return v == null ? "" : v;
	}

	String cookie(String name) {
		for (String c : header("Cookie").split(";\\s*")) {
			if (c.startsWith(name + "=")) {
				return c.substring(name.length() + 1);
			}
		}
		return null;
	}

	void send(int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
	}

	void text(int code, String type, String body) throws IOException {
		send(code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	void json(CharSequence body) throws IOException {
		text(200, "application/json", body.toString());
	}

	/** A JSON string; everything outside printable ASCII is written as \\uXXXX. */
	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	/** A JSON object from key, value pairs: a String value is quoted, any other is written as it is. */
	static StringBuilder obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : ",").append(q((String) kv[i])).append(':');
			b.append(kv[i + 1] instanceof String ? q((String) kv[i + 1]) : String.valueOf(kv[i + 1]));
		}
		return b.append('}');
	}

	/** A JSON array of JSON texts. */
	static StringBuilder arr(Iterable<? extends CharSequence> items) {
		StringBuilder b = new StringBuilder("[");
		for (CharSequence s : items) {
			b.append(b.length() == 1 ? "" : ",").append(s);
		}
		return b.append(']');
	}

	/** Reads a flat JSON object (the app's json= parameter): keys to values as text. */
	static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<String, String>();
		String key = null;
		for (int i = s.indexOf('{') + 1; i > 0 && i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char d = s.charAt(i);
					if (d == '\\') {
						d = s.charAt(++i);
						if (d == 'u') {
							d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if ("bfnrt".indexOf(d) >= 0) {
							d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
						}
					}
					b.append(d);
				}
				if (key == null) {
					key = b.toString();
				} else {
					m.put(key, b.toString());
					key = null;
				}
			} else if (key != null && ":, \t\r\n}".indexOf(c) < 0) {
				int e = i;
				while (e < s.length() && ",}".indexOf(s.charAt(e)) < 0) {
					e++;
				}
				m.put(key, s.substring(i, e).trim());
				key = null;
				i = e - 1;
			}
		}
		return m;
	}
}
