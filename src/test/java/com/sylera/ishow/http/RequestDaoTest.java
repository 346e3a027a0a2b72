/*
 * Runs RequestDao and WebUtil against a JDK HttpServer started on a free loopback port before each
 * test and stopped after it. The server echoes what it received, so each assertion checks both
 * what the client sent and how it read the reply, and the paths it records show which requests
 * reached it. Most tests go through call, which hands RequestDao the application context and a
 * collecting callback and waits for its single result.
 */
package com.sylera.ishow.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sylera.music.AppTestRunner;
import com.sylera.music.Ui;
import com.sylera.music.bean.MultipartForm;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The HTTP helpers against a server of the test's own. */
@RunWith(AppTestRunner.class)
public class RequestDaoTest {
	/**
	 * Static so SongActivity, which Robolectric builds with no link to the test instance, can read
	 * it; each test's server has a new port.
	 */
	static String host;
	private HttpServer server;
	/**
	 * Filled on the server's threads and read by the test, hence the lock in the handler.
	 */
	private final List<String> paths = new ArrayList<>();

	/**
	 * Replies "METHOD path:" + the decoded form (in the charset the request names), the raw body,
	 * or the query and User-Agent of a GET. /json wraps it in {"got":...}, /gbk sends it in GBK,
	 * /lines pads it over two lines, /fail answers 500.
	 */
	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			// ISO-8859-1 maps every byte to one char, so the raw bytes survive until a branch
			// below decodes them.
			String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
			if (type.startsWith("application/x-www-form-urlencoded")) {
				body = URLDecoder.decode(body, type.substring(type.indexOf("charset=") + 8));
			} else if (ex.getRequestMethod().equals("GET")) {
				// A GET has no body, so its query and User-Agent show what the client sent.
				body = ex.getRequestURI().getQuery() + " " + ex.getRequestHeaders().getFirst("User-Agent");
			} else {
				// Any other body, such as a file or a multipart upload, is read back as UTF-8 from
				// its raw bytes.
				body = new String(body.getBytes("ISO-8859-1"), "UTF-8");
			}
			String text = ex.getRequestMethod() + " " + path + ":" + body;
			String charset = path.equals("/gbk") ? "GBK" : "UTF-8";
			if (path.equals("/json")) {
				text = "{\"got\":\n" + JSONObject.quote(text) + "}";
			} else if (path.equals("/lines")) {
				text = "  " + text + " \n  end  ";
			}
			synchronized (paths) {
				paths.add(path);
			}
			byte[] out = text.getBytes(charset);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset);
			// /fail still sends its echo with the 500, so an empty or null result shows the client
			// went by the status, not the body.
			ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** The README's example caller. */
	public static class SongActivity extends Activity implements UICallBackDao {
		TextView title;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			title = new TextView(this);
			setContentView(title);
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("id", "7"));
			RequestDao dao = new RequestDao(this, this);
			dao.requestPostData(host + "/json", null, form, true, "请稍等...");
			dao.requestGetData(host + "/gbk?id=7", null, false, null);
		}

		@Override
		public void callBack(Object result) {
			if (result instanceof JSONObject) {
				title.setText(((JSONObject) result).optString("got"));
			} else if (result != null) {
				title.append("\n" + result);
			}
		}
	}

	@Test
	public void readmeCallerPostsThenGetsAndShowsBothReplies() {
		SongActivity activity = Robolectric.buildActivity(SongActivity.class).setup().get();
		// A newline appears only once the second reply has been appended.
		Ui.waitFor(() -> activity.title.getText().toString().contains("\n"));
		// The GET passed no params, so the client's default User-Agent is echoed.
		assertTrue(activity.title.getText().toString().startsWith("POST /json:id=7\nGET /gbk:id=7 Apache-HttpClient/"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The POST's progress dialog exists but has been dismissed by the end.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static Object call(Consumer<RequestDao> request) {
		List<Object> results = new ArrayList<>();
		request.accept(new RequestDao(RuntimeEnvironment.getApplication(), results::add));
		// Waits for exactly one callback; each request ends in one result, null included.
		Ui.waitFor(() -> results.size() == 1);
		return results.get(0);
	}

	private static List<NameValuePair> form(String name, String value) {
		return Arrays.asList(new BasicNameValuePair(name, value));
	}

	private static File file(String name, String text) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void postSendsFormOrFileAndGetSendsParamsAndReadsGbk() throws Exception {
		JSONObject json = (JSONObject) call(d -> d.requestPostData(host + "/json", null, form("歌手", "周杰伦"), false, null));
		assertEquals("POST /json:歌手=周杰伦", json.getString("got"));
		FileEntity entity = new FileEntity(file("a.txt", "夜曲"), ContentType.TEXT_PLAIN);
		// With an entity given, the file's bytes are sent and the form pairs are not.
		json = (JSONObject) call(d -> d.requestPostData(host + "/json", entity, form("x", "y"), false, null));
		assertEquals("POST /json:夜曲", json.getString("got"));
		json = (JSONObject) call(d -> d.requestDefault(host + "/json", form("x", "y"), false, null));
		assertEquals("POST /json:x=y", json.getString("got"));

		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, "SongApp");
		// The params' User-Agent replaces the default, and the reply, sent in GBK, is read in that
		// charset.
		assertEquals("GET /gbk:name=夜曲 SongApp", call(d -> d.requestGetData(host + "/gbk?name=%E5%A4%9C%E6%9B%B2", params, false, null)));
	}

	@Test
	public void multipartPostsFieldsAndFilesToTheFormsAction() throws Exception {
		MultipartForm form = new MultipartForm();
		form.setAction(host + "/upload");
		form.getNormalField().put("title", "夜曲");
		form.getFileField().put("lyric", file("lyric.txt", "一群嗜血的蚂蚁"));
		// The request goes to the form's action, not the URL argument: the reply names /upload,
		// where /fail would have answered 500.
		String reply = (String) call(d -> d.requestMultipart(host + "/fail", form, false, null));
		assertTrue(reply, reply.startsWith("POST /upload:--"));
		assertTrue(reply, reply.contains("name=\"title\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"));
		assertTrue(reply, reply.contains("\r\n\r\n夜曲\r\n"));
		assertTrue(reply, reply.contains("name=\"lyric\"; filename=\"lyric.txt\""));
		assertTrue(reply, reply.contains("\r\n\r\n一群嗜血的蚂蚁\r\n"));
	}

	@Test
	public void webUtilPostsGbkFormAndGivesTrimmedBody() {
		// Each reply line is trimmed and the lines are joined with no separator, giving the text
		// ending in end.
		assertEquals("POST /lines:歌手=周杰伦end", WebUtil.doPost(host + "/lines", form("歌手", "周杰伦"), 5000, 5000));
		// Nothing listens on port 1, so the failed connection gives null.
		assertNull(WebUtil.doPost("http://127.0.0.1:1/", form("a", "b"), 5000, 5000));
	}

	@Test
	public void emptyUrlNonJsonBodyAndNon200GiveNothing() {
		// An empty URL never reaches the server, as the path list at the end shows.
		assertNull(call(d -> d.requestPostData("", null, form("a", "b"), false, null)));
		assertNull(call(d -> d.requestGetData("", null, false, null)));
		// /plain answers 200 with text that is not JSON, and requestPostData gives null for it.
		assertNull(call(d -> d.requestPostData(host + "/plain", null, form("a", "b"), false, null)));
		MultipartForm form = new MultipartForm();
		form.setAction(host + "/fail");
		form.getNormalField().put("a", "b");
		// The form's action /fail answers 500, and requestMultipart gives an empty string rather
		// than null.
		assertEquals("", call(d -> d.requestMultipart(host + "/json", form, false, null)));
		// Only the two requests with real URLs hit the server; the multipart went to its action,
		// not /json.
		assertEquals(Arrays.asList("/plain", "/fail"), paths);
	}
}
