/*
 * Part of the stand-in for the video site's servers (see StubServer): the user host
 * (user.videosite.example: captcha images, check_auth, checkUser, loginSubmit, signUp) and the
 * third-party login bind (app.videosite.example:82/cooperate/api/outerLoginBind.php). Accounts,
 * captcha codes (by the "authsid" cookie) and the accounts that must give a code live in memory.
 */
package stubserver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

class Accounts {

	static class User {
		String account, password, nickname, userid;
		long last;
	}

	static final Map<String, User> users = new HashMap<String, User>();
	static final Map<String, String> captchas = new HashMap<String, String>();
	static final Set<String> needCode = new HashSet<String>();
	static final Random random = new Random();
	static int next;

	static synchronized void reset(List<String[]> seed) {
		users.clear();
		captchas.clear();
		needCode.clear();
		next = 10001;
		for (String[] f : seed) {
			add(f[1], f[2], f[3]);
		}
	}

	static synchronized User add(String account, String password, String nickname) {
		User u = new User();
		u.account = account;
		u.password = password;
		u.nickname = nickname;
		u.userid = String.valueOf(next++);
		users.put(account, u);
		return u;
	}

	static synchronized String nickname(String userid) {
		for (User u : users.values()) {
			if (u.userid.equals(userid)) {
				return u.nickname;
			}
		}
		return null;
	}

	/** The reply fields of an account, after the given leading pairs. */
	static StringBuilder user(User u, Object... head) {
		Object[] kv = new Object[head.length + 14];
		System.arraycopy(head, 0, kv, 0, head.length);
		Object[] tail = { "userid", u.userid, "nickname", u.nickname, "user_hex", Site.md5(u.userid + u.account),
				"pass_hex", u.password == null ? "" : Site.md5(u.password), "memberId", "m" + u.userid, "ufaceurl",
				"http://img.videosite.example/face/" + u.userid + ".png", "lastlogintime", null };
		if (u.last > 0) {
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			tail[13] = iso.format(new Date(u.last));
		}
		System.arraycopy(tail, 0, kv, head.length, 14);
		return Req.obj(kv);
	}

	/** Whether the code held for this cookie matches; a code is used once. */
	static boolean codeOk(Req r, String code) {
		String held = captchas.remove(String.valueOf(r.cookie("authsid")));
		return held != null && held.equalsIgnoreCase(code);
	}

	static void handle(Req r) throws IOException {
		String d = r.get("do");
		if (r.path.equals("/api/get_auth.php")) {
			String sid = r.cookie("authsid");
			if (sid == null) {
				sid = Long.toHexString(random.nextLong());
				r.x.getResponseHeaders().add("Set-Cookie", "authsid=" + sid + "; Path=/");
			}
			String code = String.format("%04d", random.nextInt(10000));
			synchronized (Accounts.class) {
				captchas.put(sid, code);
			}
			StubServer.lastCaptcha = code;
			r.send(200, "image/png", StubServer.png(72, 28, 0xf0f0e0, code));
		} else if (r.path.equals("/api/check_auth.php")) {
			boolean need;
			synchronized (Accounts.class) {
				need = needCode.contains(r.get("user"));
			}
			if (r.p.containsKey("callback")) {
				// true: this account is safe and may log in without a code.
				r.text(200, "text/javascript", r.get("callback") + "(" + !need + ");\n");
			} else {
				r.json(Req.obj("errorcode", 0, "data", Req.obj("code", need ? "1" : "0")));
			}
		} else if (r.path.startsWith("/reg") && d.equals("checkUser")) {
			boolean free;
			synchronized (Accounts.class) {
				free = !r.get("account").isEmpty() && !users.containsKey(r.get("account"));
			}
			r.json(Req.obj("errorcode", 0, "result", free, "message", free ? "用户名可以使用" : "用户名已被注册"));
		} else if (r.path.startsWith("/reg") && d.equals("signUp")) {
			r.json(signUp(r));
		} else if (r.path.startsWith("/login") && d.equals("loginSubmit")) {
			r.json(login(r));
		} else {
			r.text(404, "text/plain", "not found");
		}
	}

	static synchronized StringBuilder login(Req r) {
		String e = r.get("e");
		if (needCode.contains(e) && !codeOk(r, r.get("icode"))) {
			return Req.obj("code", "5401", "message", "验证码错误");
		}
		User u = users.get(e);
		if (u == null || u.password == null || !u.password.equals(r.get("p"))) {
			// From now on this account has to give a captcha code.
			needCode.add(e);
			return Req.obj("code", "-1", "message", "用户名或密码错误");
		}
		needCode.remove(e);
		StringBuilder reply = user(u, "code", "1", "message", "登录成功");
		u.last = System.currentTimeMillis();
		return reply;
	}

	static synchronized StringBuilder signUp(Req r) {
		String account = r.get("account").trim();
		if (!codeOk(r, r.get("icode").trim())) {
			return Req.obj("code", 5401, "message", "验证码错误");
		} else if (account.isEmpty() || users.containsKey(account)) {
			return Req.obj("code", -2, "message", "用户名已被注册");
		} else if (r.get("pwd").isEmpty() || r.get("nickname").trim().isEmpty()) {
			return Req.obj("code", -3, "message", "密码和昵称不能为空");
		}
		User u = add(account, r.get("pwd"), r.get("nickname").trim());
		u.last = System.currentTimeMillis();
		return Req.obj("code", 1, "message", "注册成功", "userid", u.userid, "user_hex", Site.md5(u.userid + account),
				"nickname", u.nickname, "ufaceurl", "http://img.videosite.example/face/" + u.userid + ".png");
	}

	/**
	 * outerLoginBind.php?name=&tag=sina|qzone&uid=: the site account bound to that sign-in
	 * (made on first use, named after the sign-in's name), or result 0.
	 */
	static synchronized StringBuilder bind(Req r) {
		String tag = r.get("tag");
		if (r.get("uid").isEmpty() || !(tag.equals("sina") || tag.equals("qzone"))) {
			return Req.obj("code", 0, "message", "绑定失败");
		}
		User u = users.get(tag + "_" + r.get("uid"));
		if (u == null) {
			u = add(tag + "_" + r.get("uid"), null, r.get("name"));
		}
		StringBuilder reply = user(u, "code", 1, "message", "绑定成功");
		u.last = System.currentTimeMillis();
		return reply;
	}
}
