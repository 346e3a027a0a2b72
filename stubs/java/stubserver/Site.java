/*
 * Part of the stand-in for the video site's servers (see StubServer): the API host
 * (qa.m.videosite.example: config.phtml, api.app.php, api.opera.php, api.client_public.php,
 * api.feedback.php) and vxml.videosite.example (video info with rfiles). It serves the catalogue of
 * stubs/catalogue.txt, checks the json= signature and keeps the comments in memory.
 */
package stubserver;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class Site {

	static class Video {
		String id, day, month, style, flags, title, intro;
		long time;
		int secs, plays;
	}

	static class Cmt {
		long id, created;
		String nickname, content, type, origin;
	}

	static final int COMMENT_PAGE = 10;
	static List<String> topics, styles;
	static List<Video> videos;
	static Map<String, LinkedList<Cmt>> comments;
	static String[] files, stat, version;
	static int[] rate;
	static long nextComment;
	static int feedbacks;

	static synchronized void load(File file) {
		topics = new ArrayList<String>();
		styles = new ArrayList<String>();
		videos = new ArrayList<Video>();
		comments = new HashMap<String, LinkedList<Cmt>>();
		List<String[]> users = new ArrayList<String[]>();
		long now = System.currentTimeMillis() / 1000;
		nextComment = 1;
		feedbacks = 0;
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				if (f[0].equals("topic")) {
					topics.add(f[1]);
				} else if (f[0].equals("style")) {
					styles.add(f[1]);
				} else if (f[0].equals("files")) {
					files = f;
				} else if (f[0].equals("rate")) {
					rate = new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]) };
				} else if (f[0].equals("stat")) {
					stat = f;
				} else if (f[0].equals("version")) {
					version = f;
				} else if (f[0].equals("user")) {
					users.add(f);
				} else if (f[0].equals("video")) {
					Video v = new Video();
					v.id = f[1];
					v.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(f[2]).getTime() / 1000;
					v.day = f[2].substring(0, 10).replace("-", "");
					v.month = v.day.substring(0, 6);
					v.style = f[3];
					v.flags = f[4];
					v.secs = Integer.parseInt(f[5]);
					v.plays = Integer.parseInt(f[6]);
					v.title = f[7];
					v.intro = f[8];
					videos.add(v);
					comments.put(v.id, new LinkedList<Cmt>());
				} else if (f[0].equals("comment")) {
					Cmt c = new Cmt();
					c.id = nextComment++;
					c.created = now - Long.parseLong(f[2]) * 60;
					c.type = f[3];
					c.origin = f[4];
					c.nickname = f[5];
					c.content = f[6];
					comments.get(f[1]).add(c);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("bad catalogue " + file, e);
		}
		Collections.sort(videos, new Comparator<Video>() {
			public int compare(Video a, Video b) {
				return Long.compare(b.time, a.time);
			}
		});
		for (LinkedList<Cmt> l : comments.values()) {
			Collections.sort(l, new Comparator<Cmt>() {
				public int compare(Cmt a, Cmt b) {
					return Long.compare(b.created, a.created);
				}
			});
		}
		Accounts.reset(users);
	}

	static String url(int kind, Video v, String quality) {
		return files[kind].replace("{id}", v.id).replace("{q}", quality);
	}

	/** Length of the video or APK file at this URL, or -1 when the catalogue names no such file. */
	static synchronized long size(String url) {
		if (url.equals(version[2])) {
			return Long.parseLong(version[3]);
		}
		for (Video v : videos) {
			if (url.equals(url(1, v, "vga"))) {
				return (long) v.secs * rate[0];
			} else if (url.equals(url(1, v, "qvga"))) {
				return (long) v.secs * rate[1];
			}
		}
		return -1;
	}

	static synchronized Video video(String id) {
		for (Video v : videos) {
			if (v.id.equals(id)) {
				return v;
			}
		}
		return null;
	}

	/** The first home topic the title holds, or null. */
	static String topic(Video v) {
		for (String t : topics) {
			if (v.title.contains(t)) {
				return t;
			}
		}
		return null;
	}

	static String config() {
		return Req.obj("data", Req.obj("active", stat[1], "stat", stat[2])).toString();
	}

	static String vxml(String path) {
		Video v = video(path.replaceAll("^/mobile/([^/]+).*$", "$1"));
		if (v == null) {
			return Req.obj("status", 404, "msg", "no such video").toString();
		}
		List<StringBuilder> rfiles = new ArrayList<StringBuilder>();
		rfiles.add(Req.obj("type", "vga", "url", url(1, v, "vga"), "filesize", String.valueOf(size(url(1, v, "vga")))));
		rfiles.add(Req.obj("type", "qvga", "url", url(1, v, "qvga"), "filesize", String.valueOf(size(url(1, v, "qvga")))));
		return Req.obj("status", 200, "info", Req.obj("vid", v.id.replaceAll("\\D", ""), "textid", v.id, "cid",
				String.valueOf(styles.indexOf(v.style) + 1), "subject", v.title, "duration", String.valueOf(v.secs),
				"rfiles", Req.arr(rfiles))).toString();
	}

	/** The web page that a video's web_url names. */
	static String page(String path) {
		Video v = video(path.replaceAll("^/v_(.*)\\.html$", "$1"));
		return v == null ? null : "<html><head><title>" + v.title + "</title></head><body><h1>" + v.title
				+ "</h1><p>" + v.intro + "</p></body></html>";
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int num(Map<String, String> a, String key, int otherwise) {
		try {
			return Integer.parseInt(a.get(key));
		} catch (Exception e) {
			return otherwise;
		}
	}

	static StringBuilder error(int code, String msg) {
		return Req.obj("code", code, "msg", msg);
	}

	static StringBuilder item(Video v) {
		String image = url(2, v, "");
		return Req.obj("flvid", v.id, "title", v.title, "web_url", url(3, v, ""), "mimg", image, "mpic", image,
				"totaltime", String.valueOf(v.secs * 1000), "comment", String.valueOf(comments.get(v.id).size()), "times",
				String.valueOf(v.plays), "subindex", v.day, "save_time", String.valueOf(v.time), "style", v.style);
	}

	/** Rows start .. start+num-1 of the list, with the list's length as num. */
	static String list(List<Video> l, int start, int num, String api) {
		List<StringBuilder> rows = new ArrayList<StringBuilder>();
		for (int i = Math.max(start, 0); i < l.size() && i < start + num; i++) {
			rows.add(item(l.get(i)));
		}
		return Req.obj("error", error(0, ""), "data", Req.arr(rows), "num", l.size(), "api", api).toString();
	}

	/** One call of api.app.php, api.opera.php or api.client_public.php: the json= parameter, signed. */
	static synchronized String api(Req r) {
		Map<String, String> a = Req.parse(r.get("json"));
		String type = a.containsKey("type") ? a.get("type") : "";
		String api = r.path.replaceAll("^.*/api\\.(.*)\\.php$", "$1") + "/" + type;
		List<String> keys = new ArrayList<String>(a.keySet());
		keys.remove("signature");
		Collections.sort(keys);
		StringBuilder values = new StringBuilder();
		for (String k : keys) {
			values.append(a.get(k));
		}
		if (!md5(values + "YOUR_API_SALT").equals(a.get("signature"))) {
			return Req.obj("error", error(-2, "bad signature"), "api", api).toString();
		}
		int start = num(a, "start", 0);
		int num = num(a, "num", 10);
		String keyword = a.containsKey("keyword") ? a.get("keyword") : "";
		List<Video> l = new ArrayList<Video>();
		if (type.equals("get_opera_list_app")) {
			// Past programmes (titles holding a home topic), newest first; date_month is yyyyMM.
			String month = a.containsKey("date_month") ? a.get("date_month") : "";
			for (Video v : videos) {
				if (topic(v) != null && (month.isEmpty() || v.month.equals(month))) {
					l.add(v);
				}
			}
			return list(l, start, num, api);
		} else if (type.equals("get_key_type_list")) {
			// The videos whose title holds the keyword; "其它" gives those holding no home topic.
			for (Video v : videos) {
				if (keyword.equals("其它") ? topic(v) == null : v.title.contains(keyword)) {
					l.add(v);
				}
			}
			return list(l, start, num, api);
		} else if (type.equals("get_lily_recommend_videos") || type.equals("get_music_favour")) {
			String flag = type.equals("get_music_favour") ? "f" : "r";
			for (Video v : videos) {
				if (v.flags.contains(flag)) {
					l.add(v);
				}
			}
			return list(l, start, num, api);
		} else if (type.equals("get_mv_type_data")) {
			// The app counts "page" in rows (0, 10, 20, ...), so it is the first row here.
			for (Video v : videos) {
				if (v.style.equals(a.get("vstyle"))) {
					l.add(v);
				}
			}
			return list(l, num(a, "page", 0), num, api);
		} else if (type.equals("get_search_data")) {
			for (Video v : videos) {
				if (!keyword.isEmpty() && v.title.toLowerCase().contains(keyword.toLowerCase())) {
					l.add(v);
				}
			}
			return list(l, 0, num, api);
		} else if (type.equals("get_key_type_detail")) {
			// Each home topic with the months (yyyyMM, newest first) in which it has programmes.
			List<StringBuilder> rows = new ArrayList<StringBuilder>();
			for (String t : topics) {
				List<String> months = new ArrayList<String>();
				for (Video v : videos) {
					if (t.equals(topic(v)) && !months.contains(Req.q(v.month))) {
						months.add(Req.q(v.month));
					}
				}
				rows.add(Req.obj("name", t, "data", Req.arr(months)));
			}
			return Req.obj("error", error(0, ""), "data", Req.arr(rows), "api", api).toString();
		} else if (type.equals("get_mv_type")) {
			List<String> names = new ArrayList<String>();
			for (String s : styles) {
				names.add(Req.q(s));
			}
			return Req.obj("error", error(0, ""), "data", Req.obj("name", Req.arr(names)), "api", api).toString();
		} else if (type.equals("get_video_info")) {
			Video v = video(a.get("vid"));
			StringBuilder data = v == null ? Req.obj() : Req.obj(v.id, Req.obj("title", v.title, "content", v.intro,
					"style", v.style));
			return Req.obj("error", error(0, ""), "data", data, "api", api).toString();
		} else if (type.equals("get_comment")) {
			return comments(a, api);
		} else if (type.equals("add_comment")) {
			return addComment(a, api);
		} else if (type.equals("get_version") && "tea_android".equals(a.get("app_type"))) {
			return Req.obj("error", error(0, ""), "data", Req.obj("version_code", version[1], "download_address",
					version[2], "descriptions", version[4]), "api", api).toString();
		}
		return Req.obj("error", error(-1, "unknown type " + type), "api", api).toString();
	}

	/** A page (from 1) of a video's comments, newest first, with the total as num. */
	static String comments(Map<String, String> a, String api) {
		LinkedList<Cmt> l = comments.get(a.get("flvid"));
		if (l == null) {
			return Req.obj("error", error(-1, "no such video"), "api", api).toString();
		}
		long now = System.currentTimeMillis() / 1000;
		int page = Math.max(num(a, "page", 1), 1);
		List<StringBuilder> rows = new ArrayList<StringBuilder>();
		for (int i = (page - 1) * COMMENT_PAGE; i < l.size() && i < page * COMMENT_PAGE; i++) {
			Cmt c = l.get(i);
			rows.add(Req.obj("id", String.valueOf(c.id), "nickname", c.nickname, "content", c.content, "type", c.type,
					"origin", c.origin, "server_time", now, "create_time", c.created));
		}
		return Req.obj("error", error(0, ""), "data", Req.arr(rows), "num", l.size(), "api", api).toString();
	}

	/** a=insert adds a comment, a=reply one answering cmt_id; both go to the top of the video's list. */
	static String addComment(Map<String, String> a, String api) {
		LinkedList<Cmt> l = comments.get(a.get("flvid"));
		String content = a.containsKey("content") ? a.get("content").trim() : "";
		boolean reply = "reply".equals(a.get("a"));
		boolean found = false;
		for (Cmt c : l == null ? new LinkedList<Cmt>() : l) {
			found |= String.valueOf(c.id).equals(a.get("cmt_id"));
		}
		if (l == null || content.isEmpty() || (reply && !found) || !(reply || "insert".equals(a.get("a")))) {
			return Req.obj("error", error(-1, "comment refused"), "api", api).toString();
		}
		Cmt c = new Cmt();
		c.id = nextComment++;
		c.created = System.currentTimeMillis() / 1000;
		String nickname = Accounts.nickname(a.get("c_userid"));
		c.nickname = nickname == null ? "网友" : nickname;
		c.content = content;
		c.type = a.get("app_type");
		c.origin = a.get("origin");
		l.addFirst(c);
		return Req.obj("error", error(0, ""), "data", Req.obj("id", String.valueOf(c.id)), "api", api).toString();
	}

	/** api.feedback.php: keeps a count of the feedback sent with the right key and echoes its fields. */
	static synchronized String feedback(Req r) {
		if (!r.get("type").equals("add_feedback") || !r.get("key").equals("YOUR_API_KEY")) {
			return Req.obj("code", -1, "message", "bad type or key").toString();
		}
		List<String> kv = new ArrayList<String>();
		for (Map.Entry<String, String> e : r.p.entrySet()) {
			if (!e.getKey().equals("type") && !e.getKey().equals("key")) {
				kv.add(e.getKey());
				kv.add(e.getValue());
			}
		}
		return Req.obj("code", 1, "id", ++feedbacks, "fields", Req.obj(kv.toArray())).toString();
	}
}
