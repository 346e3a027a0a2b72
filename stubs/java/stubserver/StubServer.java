/*
 * Stands in for the video site's servers, which cannot be had here: the API host
 * (qa.m.videosite.example, also m.videosite.example), vxml.videosite.example, user.videosite.example,
 * the login bind on app.videosite.example:82, the statistics hosts (the config's active and stat URLs
 * on stat.videosite.example, and stat2.corp.videostats.example), the web pages on
 * www.videosite.example and the video, image and APK files on v., img. and dl.videosite.example.
 * It listens on 127.0.0.1 ports 80, 82 and 443 (https with the key in stubs/keystore.p12) and routes
 * by the Host header and the path; stubs/hosts maps the names to 127.0.0.1 for the client JVM.
 * The data comes from stubs/catalogue.txt (the directory can be set with -Dstubs.dir).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

	/** When true the statistics URLs answer 503, so the app keeps its play stats offline. */
	public static volatile boolean failStats;
	/** Each statistics request answered with 200, as host + path + "?" + query, oldest first. */
	public static final List<String> stats = Collections.synchronizedList(new ArrayList<String>());
	/** Hosts that answer 503 to every request, as a server that is down. */
	public static final Set<String> down = Collections.synchronizedSet(new HashSet<String>());
	/** Hosts whose answers wait until the host is taken out of this set, so a test can order replies. */
	public static final Set<String> held = Collections.synchronizedSet(new HashSet<String>());
	/** The code drawn on the last captcha image served. */
	public static volatile String lastCaptcha;

	static final File DIR = new File(System.getProperty("stubs.dir", "stubs"));
	private static boolean started;

	/** Starts the three listeners once per JVM, on daemon threads. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		reset();
		final Exception[] failure = new Exception[1];
		// The listeners' own threads take the daemon flag of the thread that starts them.
		Thread starter = new Thread() {
			public void run() {
				try {
					listen();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failure[0] != null) {
			throw new RuntimeException("stub server did not start", failure[0]);
		}
		started = true;
	}

	private static void listen() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(new File(DIR, "keystore.p12"));
		keys.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Sets up the JDK's TLS tables (named groups) now, before Robolectric installs Conscrypt.
		ssl.createSSLEngine();
		ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}
		});
		InetAddress local = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer[] servers = { HttpServer.create(new InetSocketAddress(local, 80), 50),
				HttpServer.create(new InetSocketAddress(local, 82), 50), https };
		for (HttpServer s : servers) {
			s.createContext("/", new StubServer());
			s.setExecutor(pool);
			s.start();
		}
	}

	/** Back to the data file: catalogue, comments, accounts, captchas; no failing, no stats. */
	public static synchronized void reset() {
		failStats = false;
		stats.clear();
		down.clear();
		held.clear();
		lastCaptcha = null;
		Site.load(new File(DIR, "catalogue.txt"));
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server on 127.0.0.1 ports 80, 82 and 443");
		Thread.sleep(Long.MAX_VALUE);
	}

	public void handle(HttpExchange x) {
		try {
			Req r = new Req(x);
			String h = r.host;
			while (held.contains(h)) {
				Thread.sleep(10);
			}
			if (down.contains(h)) {
				r.text(503, "text/plain", "service unavailable");
				return;
			}
			if (h.equals("stat.videosite.example") || h.equals("stat2.corp.videostats.example")) {
				if (failStats) {
					r.text(503, "text/plain", "statistics unavailable");
					return;
				}
				stats.add(h + r.path + "?" + x.getRequestURI().getRawQuery());
				r.json(Req.obj("result", 1, "count", stats.size()));
			} else if (h.equals("qa.m.videosite.example") || h.equals("m.videosite.example")) {
				if (r.path.equals("/tea/api/config.phtml")) {
					r.json(Site.config());
				} else if (r.path.equals("/api/api.feedback.php")) {
					r.json(Site.feedback(r));
				} else if (r.path.matches("/(tea/)?api/api\\.(app|opera|client_public)\\.php")) {
					r.json(Site.api(r));
				} else {
					r.text(404, "text/plain", "not found");
				}
			} else if (h.equals("vxml.videosite.example") && r.path.startsWith("/mobile/")) {
				r.json(Site.vxml(r.path));
			} else if (h.equals("user.videosite.example")) {
				Accounts.handle(r);
			} else if (h.equals("app.videosite.example") && r.path.equals("/cooperate/api/outerLoginBind.php")) {
				r.json(Accounts.bind(r));
			} else if (h.equals("www.videosite.example") && Site.page(r.path) != null) {
				r.text(200, "text/html", Site.page(r.path));
			} else if (h.equals("img.videosite.example") && r.path.endsWith(".png")) {
				// A picture in a colour of its own for each path.
				r.send(200, "image/png", png(160, 90, r.path.hashCode() & 0x7f7f7f | 0x404040, ""));
			} else {
				file(r, "http://" + h + r.path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			x.close();
		}
	}

	/** A video or APK file the catalogue names, its bytes made from the URL; honours "Range: bytes=a-b". */
	static void file(Req r, String url) throws IOException {
		long length = Site.size(url);
		if (length < 0) {
			r.text(404, "text/plain", "not found");
			return;
		}
		long from = 0;
		long to = length - 1;
		int code = 200;
		String range = r.header("Range");
		if (range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-", -1);
			from = Long.parseLong(ends[0].trim());
			if (ends.length > 1 && !ends[1].trim().isEmpty()) {
				to = Math.min(to, Long.parseLong(ends[1].trim()));
			}
			if (from > to) {
				r.x.getResponseHeaders().set("Content-Range", "bytes */" + length);
				r.text(416, "text/plain", "bad range");
				return;
			}
			r.x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			code = 206;
		}
		r.x.getResponseHeaders().set("Accept-Ranges", "bytes");
		r.x.getResponseHeaders().set("Content-Type", url.endsWith(".apk") ? "application/vnd.android.package-archive"
				: "video/mp4");
		r.x.sendResponseHeaders(code, to - from + 1);
		int seed = url.hashCode();
		byte[] buffer = new byte[8192];
		OutputStream out = r.x.getResponseBody();
		try {
			for (long i = from; i <= to;) {
				int n = (int) Math.min(buffer.length, to - i + 1);
				for (int j = 0; j < n; j++) {
					buffer[j] = (byte) (seed + (i + j) * 31);
				}
				out.write(buffer, 0, n);
				i += n;
			}
		} catch (IOException e) {
			// The client stopped reading (a size probe, or a paused download).
		}
	}

	static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
			"111101111001111" };

	/** A PNG of one colour with the given digits drawn in dark 3x5 blocks, 4 pixels a block. */
	static byte[] png(int width, int height, int rgb, String digits) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		for (int d = 0; d < digits.length(); d++) {
			String glyph = DIGITS[digits.charAt(d) - '0'];
			for (int k = 0; k < 15; k++) {
				for (int p = 0; glyph.charAt(k) == '1' && p < 16; p++) {
					image.setRGB(6 + d * 16 + (k % 3) * 4 + p % 4, 4 + (k / 3) * 4 + p / 4, 0x203060);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
