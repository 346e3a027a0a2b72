/*
 * Wraps the app's HTTP calls to a content API, a per-video file lookup, a view-statistics endpoint
 * and an account server, and reports each outcome to the caller's Handler or RequestListener. Most
 * content calls put their parameters in a map, sign and encode them with buildApiUrl, start an
 * AQuery ajax request, and turn the JSON reply into beans. They do this with jsonToMusicForFavou,
 * jsonToMusicForHome or Gson, then post a Handler message whose what is REQUEST_SUCCESS,
 * REQUEST_ERROR or a raw code. After parsing, most callbacks pass the reply's api field to
 * sendClientInfo, which sends only once the application's Config exists, the object getConfig
 * fetches. Captcha, login and register run on AsyncTask through one caller-supplied HttpClient.
 * Failed view reports from sendVV are queued in ShareUtil and replayed by sendOfflineVV.
 */
package com.sylera.music.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.sylera.music.bean.Comment;
import com.sylera.music.bean.Comments;
import com.sylera.music.bean.Config;
import com.sylera.music.bean.HomeKey;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.bean.MusicVideos;
import com.sylera.music.bean.Result;
import com.sylera.music.bean.RfileBean;
import com.sylera.music.bean.SearchResult;
import com.sylera.music.bean.UserBean;
import com.sylera.music.bean.Version;
import com.sylera.music.interfaces.RequestListener;
import com.sylera.music.thridlogin.CommonData;
import com.sylera.music.ui.WoleApplication;
import com.sylera.music.utils.Bind56Util;
import com.sylera.music.utils.ClientInfoUtils;
import com.sylera.music.utils.DebugLog;
import com.sylera.music.utils.LoggerUtil;
import com.sylera.music.utils.ShareUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything here is static and the class keeps no fields besides constants, so all shared state
 * lives in the passed AQuery, Handler and HttpClient, the WoleApplication Config and the ShareUtil
 * queue.
 */
public class ApiService {

	/**
	 * Handler message codes; several methods post other raw codes instead (15, 10, -11 and 1), so
	 * receivers must match on those numbers too.
	 */
	public static final int REQUEST_ERROR = -1;
	public static final int REQUEST_SUCCESS = 0;
	/**
	 * Posted by login when the account server answers code 5401, with the server's message text as
	 * obj.
	 */
	public static final int VAILD_CODE_WRONG_LOGIN = 12;

	/**
	 * Host for every request built through buildApiUrl and for getConfig; other hosts are written
	 * inline in their methods.
	 */
	private static final String OPEN_HOST = "qa.m.videosite.example";

	/**
	 * Loads one page of up to 10 favourite videos starting at offset start. A reply with a
	 * non-empty data array posts REQUEST_SUCCESS with a LinkedList of MusicVideo; a null reply or
	 * an empty array posts REQUEST_ERROR.
	 */
	public static void getMusicFavour(final AQuery aq, final Handler handler, final int start) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "get_music_favour");
		params.put("num", "10");
		params.put("start", Integer.toString(start));
		params.put("product", "cz_tea");

		String baseUrl = "http://" + OPEN_HOST + "/tea/api/api.app.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		// buildApiUrl yields an empty string when encoding fails, and then no request is started.
		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					DebugLog.i("aquery", "url = " + url);

					// AQuery passes a null object when the request or JSON parsing fails;
					// returning here also skips the client-info report.
					if (object == null) {
						handler.sendEmptyMessage(REQUEST_ERROR);
						return;
					}

					final JSONArray jsonArray = object.optJSONArray("data");
					if (jsonArray != null) {
						int length = jsonArray.length();
						if (length > 0) {
							LinkedList<MusicVideo> musicVideo = new LinkedList<MusicVideo>();

							for (int i = 0; i < length; i++) {
								JSONObject jsonObject = jsonArray.optJSONObject(i);
								if (jsonObject != null) {
									// Elements that are not JSON objects are skipped, so the list
									// can be shorter than the array length.
									musicVideo.add(jsonToMusicForFavou(jsonObject));
								}
							}
							handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, musicVideo));
						} else {
							handler.sendEmptyMessage(REQUEST_ERROR);
						}
					}

					// The endpoint name from the reply is reported whether the data branch above
					// posted success or error.
					String api = object.optString("api");
					if (api != null) {
						sendClientInfo(aq, api);
					}
				}
			});
		}
	}

	/**
	 * Fetches the remote Config and posts it as REQUEST_SUCCESS via Gson, or REQUEST_ERROR when
	 * the reply or its data object is missing. This method does not store the Config in
	 * WoleApplication itself, and activeClient and sendClientInfo send nothing until it is stored
	 * there.
	 */
	public static void getConfig(final AQuery aq, final Handler handler) {

		String url = "http://" + OPEN_HOST + "/tea/api/config.phtml";

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(final String url, JSONObject object, AjaxStatus status) {

				if (object == null) {
					handler.sendEmptyMessage(REQUEST_ERROR);
					return;
				}

				JSONObject jsonObject = object.optJSONObject("data");

				if (jsonObject != null) {
					Config config = new Gson().fromJson(jsonObject.toString(), Config.class);

					handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, config));
				} else {
					handler.sendEmptyMessage(REQUEST_ERROR);
				}

			}
		});

	}

	/**
	 * Builds a HomeKey from an array of entries: topics are the entries' non-empty names, and
	 * mouths are the strings from every entry's data array, in first-seen order. For example,
	 * [{name A, data [1,2]}, {name "", data [2,3]}] gives topics [A] and mouths [1,2,3].
	 */
	public static void getHomeKey(final AQuery aq, final Handler handler) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "get_key_type_detail");
		params.put("product", "cz_tea");

		String baseUrl = "http://" + OPEN_HOST + "/tea/api/api.app.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					DebugLog.i("aquery", "url = " + url);

					if (object == null) {
						handler.sendEmptyMessage(REQUEST_ERROR);
						return;
					}

					final JSONArray jsonArray = object.optJSONArray("data");
					if (jsonArray != null) {
						int length = jsonArray.length();
						if (length > 0) {
							HomeKey homeKey = new HomeKey();

							ArrayList<String> topics = new ArrayList<String>();
							ArrayList<String> mouths = new ArrayList<String>();
							for (int i = 0; i < length; i++) {
								// Each element is read as an object with a name and a data array;
								// the loop relies on both being present.
								JSONObject jsonObject = jsonArray.optJSONObject(i);
								String name = jsonObject.optString("name");
								// Entries with an empty or missing name add no topic, but their
								// data values are still merged below.
								if (!name.equals("")) {
									topics.add(name);
								}

								JSONArray mouthsJson = jsonObject.optJSONArray("data");

								// While mouths is still empty, the entry's values are copied as
								// they are, keeping any repeats within that entry; after that,
								// only values not yet present are appended.
								if (mouths.isEmpty()) {
									for (int j = 0; j < mouthsJson.length(); j++) {

										String s = mouthsJson.optString(j);
										mouths.add(s);
									}
								} else {
									for (int j = 0; j < mouthsJson.length(); j++) {

										String s = mouthsJson.optString(j);
										if (!mouths.contains(s)) {
											mouths.add(s);
										}
									}
								}
							}

							// The lists are stored only when the array had at least one entry; an
							// empty array posts REQUEST_ERROR instead.
							homeKey.setMouths(mouths);

							homeKey.setTopics(topics);

							handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, homeKey));

						} else {
							handler.sendEmptyMessage(REQUEST_ERROR);
						}
					}

					String api = object.optString("api");
					if (api != null) {
						sendClientInfo(aq, api);
					}

				}
			});
		}
	}

	/**
	 * 激活用户
	 * 
	 * @param aq
	 */
	public static void activeClient(final AQuery aq) {
		// The AQuery context must be an Activity whose Application is WoleApplication, or this
		// cast throws ClassCastException.
		WoleApplication application = (WoleApplication) ((Activity) aq.getContext()).getApplication();
		Config config = application.getConfig();
		// Without a loaded Config the activation is silently skipped; when sent, the reply is
		// ignored.
		if (config != null) {
			String url = config.getActive() + "?client_info="
					+ ClientInfoUtils.getClientInfo(aq.getContext(), "app/active_client");

			DebugLog.i("clientInfo", url);
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
				}
			});
		}
	}

	/**
	 * 发送客户端信息
	 * 
	 * @param aq
	 * @param api
	 */
	private static void sendClientInfo(final AQuery aq, String api) {
		// Same context requirement as activeClient: an Activity whose application is
		// WoleApplication.
		WoleApplication application = (WoleApplication) ((Activity) aq.getContext()).getApplication();
		Config config = application.getConfig();
		if (config != null) {
			// The stat base URL from Config gets the client info for the given api name appended;
			// the request is fire-and-forget.
			String url = config.getStat() + "?client_info=" + ClientInfoUtils.getClientInfo(aq.getContext(), api);
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
				}
			});
		}
	}

	/**
	 * Same request and parsing as getMusicFavour, with a different type. Here a missing data array
	 * also posts REQUEST_ERROR, so a non-null reply always produces exactly one message.
	 */
	public static void getLilyRecommend(final AQuery aq, final Handler handler, final int start) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "get_lily_recommend_videos");
		params.put("num", "10");
		params.put("start", Integer.toString(start));
		params.put("product", "cz_tea");

		String baseUrl = "http://" + OPEN_HOST + "/tea/api/api.app.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					DebugLog.i("aquery", "url = " + url);

					if (object == null) {
						handler.sendEmptyMessage(REQUEST_ERROR);
						return;
					}

					final JSONArray jsonArray = object.optJSONArray("data");
					if (jsonArray != null) {

						int length = jsonArray.length();
						if (length > 0) {
							LinkedList<MusicVideo> musicVideo = new LinkedList<MusicVideo>();
							for (int i = 0; i < length; i++) {
								JSONObject jsonObject = jsonArray.optJSONObject(i);
								if (jsonObject != null) {
									musicVideo.add(jsonToMusicForFavou(jsonObject));
								}
							}
							handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, musicVideo));
						} else {
							handler.sendEmptyMessage(REQUEST_ERROR);
						}
					} else {
						handler.sendEmptyMessage(REQUEST_ERROR);
					}

					String api = object.optString("api");
					if (api != null) {
						sendClientInfo(aq, api);
					}

				}
			});
		}
	}

	/**
	 * Checks for an app update; success posts what 15 (not REQUEST_SUCCESS) with a Version holding
	 * code, descriptions and download address.
	 */
	public static void getVersion(final AQuery aq, final Handler handler) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "get_version");
		params.put("app_type", "tea_android");
		params.put("phone_type", "android");
		params.put("product_type", "tea_aphone");

		String baseUrl = "http://" + OPEN_HOST + "/api/api.client_public.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					DebugLog.i("aquery", "url = " + url);

					if (object == null) {
						handler.sendEmptyMessage(REQUEST_ERROR);
						return;
					}

					final JSONObject jsonObject = object.optJSONObject("data");
					// A missing data object or version_code falls back to -1, which takes the
					// error path; any code of 0 or more is treated as valid.
					int versionCode = jsonObject == null ? -1 : jsonObject.optInt("version_code", -1);
					if (versionCode >= 0) {
						Version version = new Version();
						version.setVersionCode(versionCode);
						version.setDescriptions(jsonObject.optString("descriptions"));
						version.setDownloadAddress(jsonObject.optString("download_address"));

						handler.sendMessage(handler.obtainMessage(15, version));
					} else {
						handler.sendEmptyMessage(REQUEST_ERROR);
					}

					String api = object.optString("api");
					if (api != null) {
						sendClientInfo(aq, api);
					}

				}
			});
		}
	}

	/**
	 * Pages by page number rather than offset, 10 per page, filtered by vStyle. Success posts what
	 * 10 with a MusicVideos; a null reply or an empty data array posts -11.
	 */
	public static void getStyleVideos(final AQuery aq, final Handler handler, final int page, String vStyle) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "get_mv_type_data");
		params.put("num", "10");
		params.put("vstyle", vStyle);
		params.put("page", Integer.toString(page));
		params.put("product", "cz_tea");

		String baseUrl = "http://" + OPEN_HOST + "/tea/api/api.app.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					DebugLog.i("aquery", "url = " + url);

					if (object == null) {
						handler.sendEmptyMessage(-11);
						return;
					}

					final JSONArray jsonArray = object.optJSONArray("data");
					if (jsonArray != null) {
						int length = jsonArray.length();
						if (length > 0) {
							MusicVideos musicVideos = new MusicVideos();

							for (int i = 0; i < length; i++) {
								JSONObject jsonObject = jsonArray.optJSONObject(i);
								if (jsonObject != null) {
									musicVideos.add(jsonToMusicForFavou(jsonObject));
								}
							}

							// total is the reply's top-level num (0 when absent), independent of
							// how many items this page parsed.
							musicVideos.setTotal(object.optInt("num"));

							handler.sendMessage(handler.obtainMessage(10, musicVideos));
						} else {
							handler.sendEmptyMessage(-11);
						}
					}

					String api = object.optString("api");
					if (api != null) {
						sendClientInfo(aq, api);
					}

				}
			});
		}
	}

	/**
	 * Posts REQUEST_SUCCESS with the list of style names from data.name, or REQUEST_ERROR when
	 * data is missing.
	 */
	public static void getMusicStyleList(final AQuery aq, final Handler handler) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "get_mv_type");
		params.put("product", "cz_tea");

		String baseUrl = "http://" + OPEN_HOST + "/tea/api/api.app.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					DebugLog.i("aquery", "url = " + url);

					if (object == null) {
						handler.sendEmptyMessage(REQUEST_ERROR);
						return;
					}

					final JSONObject jsonObject = object.optJSONObject("data");
					ArrayList<String> musicStyles = new ArrayList<String>();
					if (jsonObject != null) {
						// The data object is expected to hold a name array.
						JSONArray jsonArray = jsonObject.optJSONArray("name");
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							// optString turns non-string elements into their text form and missing
							// ones into empty text.
							String s = jsonArray.optString(i);
							if (s != null) {
								musicStyles.add(s);
							}
						}

						handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, musicStyles));

					} else {
						handler.sendEmptyMessage(REQUEST_ERROR);
					}

					String api = object.optString("api");
					if (api != null) {
						sendClientInfo(aq, api);
					}

				}
			});
		}
	}

	/**
	 * Unlike the other list calls, this uses the opera endpoint, product cz_musictea_phone and a
	 * date_month filter, and maps items with jsonToMusicForHome.
	 */
	public static void getVideoList(final AQuery aq, final Handler handler, final int start, String data) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "get_opera_list_app");
		params.put("num", "10");
		params.put("start", Integer.toString(start));
		params.put("date_month", data);
		params.put("product", "cz_musictea_phone");

		String baseUrl = "http://" + OPEN_HOST + "/tea/api/api.opera.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {
					DebugLog.i("aquery", "url = " + url);
					if (object == null) {
						handler.sendEmptyMessage(REQUEST_ERROR);
						return;
					}
					final JSONArray jsonArray = object.optJSONArray("data");
					if (jsonArray != null) {

						int length = jsonArray.length();
						if (length > 0) {
							LinkedList<MusicVideo> musicVideo = new LinkedList<MusicVideo>();

							for (int i = 0; i < length; i++) {
								JSONObject jsonObject = jsonArray.optJSONObject(i);
								if (jsonObject != null) {
									musicVideo.add(jsonToMusicForHome(jsonObject));
								}

							}
							handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, musicVideo));
						} else {
							handler.sendEmptyMessage(REQUEST_ERROR);
						}
					}

					String api = object.optString("api");
					if (api != null) {

						sendClientInfo(aq, api);

					}
				}
			});

		}
	}

	/**
	 * Enriches the passed MusicVideo in place with intro and title2, then posts that same instance
	 * with REQUEST_SUCCESS. A missing data object, or no entry for its flvid, posts REQUEST_ERROR.
	 */
	public static void getVideoDetails(final AQuery aq, final Handler handler, final MusicVideo musicVideo) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "get_video_info");
		params.put("vid", musicVideo.getFlvid());
		params.put("product", "cz_tea");

		String baseUrl = "http://" + OPEN_HOST + "/tea/api/api.app.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					DebugLog.i("aquery", "url = " + url);

					if (object == null) {
						handler.sendEmptyMessage(REQUEST_ERROR);
						return;
					}

					final JSONObject dataObject = object.optJSONObject("data");
					if (dataObject != null) {
						// The data object is keyed by the video's flvid, so only the entry for the
						// requested video is read.
						JSONObject contentJson = dataObject.optJSONObject(musicVideo.getFlvid());

						if (contentJson != null) {
							musicVideo.setIntro(contentJson.optString("content"));
							musicVideo.setTitle2(contentJson.optString("title"));

							handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, musicVideo));
						} else {
							handler.sendEmptyMessage(REQUEST_ERROR);
						}
					} else {
						handler.sendEmptyMessage(REQUEST_ERROR);
					}

					String api = object.optString("api");
					if (api != null) {
						sendClientInfo(aq, api);
					}

				}

			});
		}
	}

	/**
	 * Searches by keyword and posts a SearchResult. Success is decided by the reply's num count,
	 * not by the size of the data array.
	 */
	public static void searchVideo(final AQuery aq, final Handler handler, final String key) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "get_search_data");
		params.put("num", "10");
		params.put("keyword", key);
		params.put("product", "cz_tea");

		String baseUrl = "http://" + OPEN_HOST + "/tea/api/api.app.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					DebugLog.i("aquery", "url = " + url);

					if (object == null) {
						handler.sendEmptyMessage(REQUEST_ERROR);
						return;
					}

					final JSONArray jsonArray = object.optJSONArray("data");
					int count = object.optInt("num");
					// With count above 0 the data array is expected to be present, since its
					// length is read directly.
					if (count > 0) {
						SearchResult searchResult = new SearchResult();
						int length = jsonArray.length();
						ArrayList<MusicVideo> arrayList = new ArrayList<MusicVideo>();
						for (int i = 0; i < length; i++) {
							JSONObject jsonObject = jsonArray.optJSONObject(i);
							if (jsonObject != null) {
								arrayList.add(jsonToMusicForFavou(jsonObject));
							}
						}
						searchResult.setMusicVideos(arrayList);
						// count is the server-side total and can exceed the 10 items parsed from
						// this reply.
						searchResult.setCount(count);

						handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, searchResult));
					} else {
						handler.sendEmptyMessage(REQUEST_ERROR);
					}

					String api = object.optString("api");
					if (api != null) {
						sendClientInfo(aq, api);
					}

				}

			});
		}

	}

	/**
	 * Lists videos for one home keyword from offset start, 10 per call; a missing or empty data
	 * array posts REQUEST_ERROR.
	 */
	public static void getVideoListByKey(final AQuery aq, final Handler handler, final int start, String key) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "get_key_type_list");
		params.put("num", "10");
		params.put("start", Integer.toString(start));
		params.put("keyword", key);
		params.put("product", "cz_tea");

		String baseUrl = "http://" + OPEN_HOST + "/tea/api/api.app.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					DebugLog.i("aquery", "url = " + url);

					if (object == null) {
						handler.sendEmptyMessage(REQUEST_ERROR);
						return;
					}

					final JSONArray jsonArray = object.optJSONArray("data");

					if (jsonArray != null) {
						int length = jsonArray.length();
						if (length > 0) {
							LinkedList<MusicVideo> musicVideo = new LinkedList<MusicVideo>();
							for (int i = 0; i < length; i++) {
								JSONObject jsonObject = jsonArray.optJSONObject(i);
								if (jsonObject != null) {
									musicVideo.add(jsonToMusicForFavou(jsonObject));
								}

							}
							handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, musicVideo));
						} else {
							handler.sendEmptyMessage(REQUEST_ERROR);
						}
					} else {
						handler.sendEmptyMessage(REQUEST_ERROR);
					}

					String api = object.optString("api");
					if (api != null) {
						sendClientInfo(aq, api);
					}

				}
			});
		}
	}

	/**
	 * Maps a list item for getVideoList: the image comes from mimg, and the publish time is copied
	 * as-is from subindex, with no date conversion.
	 */
	private static MusicVideo jsonToMusicForHome(JSONObject jsonObject) {
		MusicVideo musicVideo = new MusicVideo();
		musicVideo.setFlvid(jsonObject.optString("flvid"));
		musicVideo.setTitle(jsonObject.optString("title"));
		musicVideo.setWebUrl(jsonObject.optString("web_url"));

		musicVideo.setImageUrl(jsonObject.optString("mimg"));
		musicVideo.setTime(jsonObject.optString("totaltime"));
		musicVideo.setComentCount(jsonObject.optString("comment"));
		musicVideo.setPlayCount(jsonObject.optString("times"));
		musicVideo.setPublicTime(jsonObject.optString("subindex"));

		return musicVideo;
	}

	/**
	 * Maps a list item for the favourite, recommend, style, search and keyword calls: the image
	 * comes from mpic, and the publish time is built from save_time.
	 */
	private static MusicVideo jsonToMusicForFavou(JSONObject jsonObject) {

		MusicVideo musicVideo = new MusicVideo();
		musicVideo.setFlvid(jsonObject.optString("flvid"));
		musicVideo.setWebUrl(jsonObject.optString("web_url"));
		musicVideo.setTitle(jsonObject.optString("title"));

		musicVideo.setImageUrl(jsonObject.optString("mpic"));
		musicVideo.setTime(jsonObject.optString("totaltime"));
		musicVideo.setComentCount(jsonObject.optString("comment"));
		musicVideo.setPlayCount(jsonObject.optString("times"));

		// save_time is epoch seconds, multiplied by 1000 for Date. A missing or non-numeric value
		// throws NumberFormatException from inside the ajax callback.
		Date date = new Date(Long.parseLong(jsonObject.optString("save_time")) * 1000);

		// The Calendar uses the device's default time zone, so the day can differ from the
		// server's day near midnight.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		// Calendar.MONTH counts from 0, hence the +1.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// yyyyMMdd with zero-padded month and day
		String time = String.valueOf(calendar.get(Calendar.YEAR)) + (month > 9 ? "" : 0) + month
				+ (day > 9 ? "" : 0) + day;

		// Example: month 3 and day 5 give the year followed by 0305, while month 11 and day 20
		// give the year followed by 1120.
		musicVideo.setPublicTime(time);

		return musicVideo;

	}

	/**
	 * Resolves a playable URL of the given type. With no cached rfiles it fetches the file list,
	 * stores textid, cid, vid and every file on the video, picks the url, posts REQUEST_SUCCESS
	 * and reports a view. With cached rfiles it sets fileUrl from the first bean of that type and
	 * posts REQUEST_ERROR; if no bean matches, nothing is posted.
	 */
	public static void getMusicVideoRfileBean(final AQuery aq, final MusicVideo musicVideo, final Handler handler,
			final String type) {
		ArrayList<RfileBean> rfileBeans = musicVideo.getRfileBeans();
		if (rfileBeans == null || rfileBeans.isEmpty()) {

			String url = "http://vxml.videosite.example/mobile/" + musicVideo.getFlvid() + "/?src=3gapi";

			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					// A video that already has fileUrl gets REQUEST_ERROR and stays unchanged,
					// which is the same message the cached branch sends after setting fileUrl.
					if (musicVideo.getFileUrl() != null) {
						handler.sendEmptyMessage(REQUEST_ERROR);
					} else if (object != null) {
						JSONObject infoJson = object.optJSONObject("info");

						if (infoJson != null) {
							musicVideo.setTextid(infoJson.optString("textid"));
							musicVideo.setCid(infoJson.optString("cid"));
							musicVideo.setVid(infoJson.optString("vid"));

							JSONArray rfilesJson = infoJson.optJSONArray("rfiles");

							if (rfilesJson != null && rfilesJson.length() > 0) {

								ArrayList<RfileBean> rfileBeans = new ArrayList<RfileBean>();

								for (int i = 0; i < rfilesJson.length(); i++) {
									JSONObject jsonObject = rfilesJson.optJSONObject(i);
									// Every rfiles element is expected to be an object; each is
									// mapped with Gson into a RfileBean.
									RfileBean rfileBean = new Gson().fromJson(jsonObject.toString(), RfileBean.class);
									// Each matching type overwrites url, so with several matches
									// the last one wins. If url was already set before this call
									// and nothing matches, that earlier url stays.
									if (jsonObject.optString("type").equals(type)) {
										musicVideo.setUrl(rfileBean.getUrl());
									}
									rfileBeans.add(rfileBean);
								}

								musicVideo.setRfileBeans(rfileBeans);

								// When no file matched, the first file is used; the list is
								// non-empty here because the array length was checked above.
								if (musicVideo.getUrl() == null) {
									musicVideo.setUrl(musicVideo.getRfileBeans().get(0).getUrl());
								}

								handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, musicVideo));

								// The view is reported after the handler message is queued, and
								// only on this fetched path, never when the rfiles were already
								// cached.
								sendVV(aq, musicVideo);
							} else {
								handler.sendEmptyMessage(REQUEST_ERROR);
							}
						} else {
							handler.sendEmptyMessage(REQUEST_ERROR);
						}

					} else {
						handler.sendEmptyMessage(REQUEST_ERROR);
					}
				}
			});
		} else {
			// The first bean whose type equals the requested type wins; bean types are expected to
			// be non-null.
			for (RfileBean bean : rfileBeans) {
				if (bean.getType().equals(type)) {
					musicVideo.setFileUrl(bean.getUrl());
					handler.sendEmptyMessage(REQUEST_ERROR);
					return;
				}
			}
		}

	}

	/**
	 * Requests the URL from Bind56Util.getGetUrl and lets Bind56Util.handler56BindJson fill a
	 * UserBean from the reply. The nickname is then replaced with the passed name, and success
	 * requires a non-null userid; otherwise LOGIN_56_FAUIL is posted.
	 */
	public static void bind56Login(final AQuery aq, final String name, String tag, String uid, final Handler handler) {

		String url = Bind56Util.getGetUrl(name, tag, uid);

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(final String url, JSONObject json, AjaxStatus status) {
				if (json == null) {
					handler.sendEmptyMessage(CommonData.LOGIN_56_FAUIL);
					return;
				}

				final UserBean userBean = new UserBean();
				LoggerUtil.error("JSONObject=" + json.toString());
				Bind56Util.handler56BindJson(json, userBean);

				userBean.setNickname(name);

				if (userBean.getUserid() != null) {

					handler.sendMessage(handler.obtainMessage(CommonData.LOGIN_56_SUCCESS, userBean));
				} else {

					handler.sendEmptyMessage(CommonData.LOGIN_56_FAUIL);
				}
			}
		});

	}

	/**
	 * Reports one view to the stat endpoint, sending the video's cid, the URL-encoded page from
	 * getGoUrl and the client info string.
	 */
	public static void sendVV(final AQuery aq, MusicVideo musicVideo) {

		try {
			String url = String
					.format("http://stat2.corp.videostats.example/stat.gif?statid=androidphone_app&site_ind_user=&all_ind_user=&isunion=&unionid=&siteid=&alexa=&cp=&channelid=&cid=%s&pid=&r=&l=%s&%s",
							musicVideo.getCid(),
							URLEncoder.encode(getGoUrl(musicVideo), "utf-8"),
							ClientInfoUtils.getClientInfoVV(aq.getContext()));

			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					// Any status other than 200 queues the exact URL in ShareUtil, so
					// sendOfflineVV can replay it unchanged.
					if (status.getCode() != 200) {
						ShareUtil.getInstance(aq.getContext()).addOfflineVVItem(url);
					}

				}
			});
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Replays every queued view URL. Requests are only started here; their results arrive later on
	 * the callbacks.
	 */
	public static void sendOfflineVV(final AQuery aq) {

		final ShareUtil shareUtil = ShareUtil.getInstance(aq.getContext());

		JSONArray jsonArray = shareUtil.getOfflineVVItems();

		final JSONArray failedToUploadVVItems = new JSONArray();

		if (jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {

				final String offlineVVItem = jsonArray.optString(i);
				aq.ajax(offlineVVItem, JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(final String url, JSONObject object, AjaxStatus status) {

						if (status.getCode() != 200) {
							// A replay that fails again is queued anew from its callback.
							shareUtil.addOfflineVVItem(offlineVVItem);
						}

					}
				});
			}

		}

		// The empty array is saved right after all replays are started and before any callback
		// runs. Failed replays reach the queue later through addOfflineVVItem.
		shareUtil.saveOfflineVVItems(failedToUploadVVItems);

	}

	/**
	 * Builds the video page address from vid and textid, returning null when vid does not parse as
	 * an integer.
	 */
	private static String getGoUrl(MusicVideo musicVideo) {
		String url = null;
		try {
			int vid = Integer.valueOf(musicVideo.getVid());
			// For a non-negative vid the result lies between 11 and 98. For example, vid 1000
			// gives 1000 % 88 = 32, then 43, so the path starts with u43.
			vid = vid % 88 + 11;
			url = String.format("http://www.videosite.example/u%s/v_%s.html", String.valueOf(vid),
					musicVideo.getTextid());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Downloads a registration captcha on a background thread and shows it in imageView. Any
	 * failure is only printed, and the view stays as it was.
	 */
	public static void getRegisterCode(final HttpClient httpClient, final ImageView imageView) {

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// The Math.random value gives every request a distinct URL.
				String url = String.format("http://user.videosite.example/api/get_auth.php?t=56_reg&rnd=%s",
						String.valueOf(Math.random()));
				try {
					HttpGet fetchcaptchaHttpGet = new HttpGet(url);

					HttpResponse captchaResponse = httpClient.execute(fetchcaptchaHttpGet);

					// BufferedHttpEntity reads the whole body into memory before BitmapFactory
					// decodes it; an undecodable body yields a null bitmap.
					return BitmapFactory.decodeStream(new BufferedHttpEntity(captchaResponse.getEntity()).getContent());

				} catch (Exception e) {

					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Bitmap result) {

				if (null != result) {
					imageView.setImageBitmap(result);
				}
			};
		}.execute();

	}

	/**
	 * First asks check_auth whether this user needs a captcha, and only in that case downloads one
	 * and shows it. REQUEST_SUCCESS follows a shown image; everything else posts REQUEST_ERROR,
	 * including the case where no captcha is needed.
	 */
	public static void getLoginCode(final HttpClient httpClient, final String userName, final ImageView imageView,
			final Handler handler) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					String url = String
							.format("http://user.videosite.example/api/check_auth.php?callback=checkUserSafeStatusResult&t=56_reg&user=%s&rand=%s",
									URLEncoder.encode(userName, "utf-8"),
									String.valueOf(Math.random()));

					HttpGet httpGet = new HttpGet(url);
					// The check request carries a referer header pointing at the main site.
					httpGet.addHeader("referer", "http://www.videosite.example/");
					HttpResponse httpResponse = httpClient.execute(httpGet);

					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(httpResponse.getEntity());
						LoggerUtil.error("getLoginCode返回的数据=" + result);

						// Only a body exactly equal to the false callback text, newline included
						// and case aside, triggers the captcha fetch; any other body returns null.
						if ("checkUserSafeStatusResult(false);\n".equalsIgnoreCase(result)) {
							String urls = String.format("http://user.videosite.example/api/get_auth.php?t=56_login&rnd=%s",
									String.valueOf(Math.random()));

							HttpGet fetchcaptchaHttpGet = new HttpGet(urls);

							HttpResponse captchaResponse = httpClient.execute(fetchcaptchaHttpGet);

							return BitmapFactory.decodeStream(new BufferedHttpEntity(captchaResponse.getEntity()).getContent());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			protected void onPostExecute(Bitmap result) {
				if (null != result) {
					imageView.setImageBitmap(result);
					handler.sendEmptyMessage(REQUEST_SUCCESS);
				} else {
					handler.sendEmptyMessage(REQUEST_ERROR);
				}

			};
		}.execute();

	}

	/**
	 * Posts the credentials as a UTF-8 form over HTTPS through the shared HttpClient. Reply code 1
	 * posts LOGIN_56_SUCCESS with a Gson-mapped UserBean, 5401 posts VAILD_CODE_WRONG_LOGIN, and
	 * other codes post REQUEST_ERROR with the server message; a failed request or non-JSON body
	 * posts REQUEST_ERROR with a fixed text.
	 */
	public static void login(final AQuery aq, final HttpClient httpClient, final String userName,
			final String password, final String code, final Handler handler) {

		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				Map<String, String> httpParams = new HashMap<String, String>();
				httpParams.put("e", userName);
				httpParams.put("p", password);
				httpParams.put("d", "videosite.example");
				httpParams.put("u", "");
				// icode carries the captcha text the user typed, and captcha_type names the same
				// 56_login kind that getLoginCode downloads.
				httpParams.put("icode", code);
				httpParams.put("client", "1");
				httpParams.put("captcha_type", "56_login");

				try {
					HttpPost httpPost = new HttpPost("https://user.videosite.example/login/?do=loginSubmit");
					httpPost.setHeader("Referer", "http://music.videosite.example/");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (Map.Entry<String, String> stringStringEntry : httpParams.entrySet()) {
						nameValuePairs.add(new BasicNameValuePair(stringStringEntry.getKey(), stringStringEntry
								.getValue()));
					}
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse httpResponse = httpClient.execute(httpPost);
					String result = EntityUtils.toString(httpResponse.getEntity());
					// A body that is not JSON throws JSONException, which the catch below turns
					// into a null result.
					return new JSONObject(result);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			protected void onPostExecute(JSONObject result) {
				if (null != result) {
					// code is compared as text; a numeric 1 in the JSON also reads as "1" through
					// optString.
					String code = result.optString("code");
					if (code.equals("1")) {
						UserBean userBean = new Gson().fromJson(result.toString(), UserBean.class);

						handler.sendMessage(handler.obtainMessage(CommonData.LOGIN_56_SUCCESS, userBean));
					} else if (code.equals("5401")) {

						handler.sendMessage(handler.obtainMessage(VAILD_CODE_WRONG_LOGIN, result.optString("message")));
					} else {
						handler.sendMessage(handler.obtainMessage(REQUEST_ERROR, result.optString("message")));
					}
				} else {
					handler.sendMessage(handler.obtainMessage(REQUEST_ERROR, "请检查登录信息"));
				}

			};

		}.execute();
	}

	/**
	 * Asks the account server about an account name and calls the listener with null on failure.
	 * Otherwise it passes a Result<Boolean> holding errorcode, the result flag and message, which
	 * default to 0, false and empty text when absent.
	 */
	public static void checkUserName(final AQuery aq, final String userName, final RequestListener listener) {

		// Uri.encode percent-encodes the account so characters such as & or spaces stay inside the
		// parameter.
		String url = String.format("http://user.videosite.example/reg/?do=checkUser&client=1&account=%s", Uri.encode(userName));
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(final String url, JSONObject json, AjaxStatus status) {

				if (json == null) {
					listener.loadComplete(null);
				} else {
					Result<Boolean> result = new Result<Boolean>();
					int errorCode = json.optInt("errorcode");
					result.setCode(errorCode);

					boolean bresult = json.optBoolean("result");
					result.setObject(bresult);

					result.setMsg(json.optString("message"));
					listener.loadComplete(result);
				}
			}
		});

	}

	/**
	 * Submits a registration form through the shared HttpClient. Reply code 1 posts
	 * REQUEST_SUCCESS with a new UserBean; any other code posts REQUEST_ERROR with the server
	 * message, and a failed request posts REQUEST_ERROR with a fixed text.
	 */
	public static void register(final AQuery aq, final HttpClient httpClient, final Handler handler,
			final String account, final String pwd, final String icode, final String nickname) {

		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				Map<String, String> httpParams = new HashMap<String, String>();

				httpParams.put("account", account);
				httpParams.put("pwd", pwd);
				httpParams.put("icode", icode);
				// The nickname is trimmed, while account, password and icode are sent exactly as
				// given.
				httpParams.put("nickname", nickname.trim());
				// attach is URL-encoded here and form-encoded again by UrlEncodedFormEntity, so
				// after form decoding the server receives it still in its once-encoded form.
				String attach = URLEncoder.encode("page=clientReg&otherFor=music&errurl=&ourl=");

				httpParams.put("attach", attach);

				try {
					HttpPost httpPost = new HttpPost("https://user.videosite.example/reg/?do=signUp");
					httpPost.setHeader("Referer", "http://music.videosite.example/");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (Map.Entry<String, String> stringStringEntry : httpParams.entrySet()) {
						nameValuePairs.add(new BasicNameValuePair(stringStringEntry.getKey(), stringStringEntry
								.getValue()));
					}
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse httpResponse = httpClient.execute(httpPost);
					return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			protected void onPostExecute(JSONObject jsonObject) {
				if (null != jsonObject) {
					LoggerUtil.error("jsonObject=" + jsonObject.toString());
					// Success needs the numeric code 1; the UserBean is filled only with userid,
					// user_hex, nickname and ufaceurl.
					if (jsonObject.optInt("code") == 1) {

						UserBean newUser = new UserBean();
						newUser.setUserid(jsonObject.optString("userid"));
						newUser.setUser_hex(jsonObject.optString("user_hex"));
						newUser.setNickname(jsonObject.optString("nickname"));
						newUser.setUfaceurl(jsonObject.optString("ufaceurl"));

						handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, newUser));
					} else {
						handler.sendMessage(handler.obtainMessage(REQUEST_ERROR, jsonObject.optString("message")));
					}
				} else {
					handler.sendMessage(handler.obtainMessage(REQUEST_ERROR, "注册失败,请检查注册信息"));
				}

			};

		}.execute();
	}

	/**
	 * Sends a reply to comment cmt_id (a=reply, app_type apad) and hands the result to
	 * commentCallback.
	 */
	public static void replyComment(AQuery aq, final Handler handler, String flvid, String c_userid, String cmt_id,
			final String content) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "add_comment");
		params.put("app_type", "apad");
		params.put("flvid", flvid);
		params.put("c_userid", c_userid);
		params.put("content", content);
		params.put("pct", "1");
		params.put("a", "reply");
		params.put("origin", "yyxwc_3g");
		params.put("cmt_id", cmt_id);
		// mobile_user combines a random long with the current milliseconds, so each call sends a
		// new value.
		params.put("mobile_user", new Random().nextLong() + "@" + System.currentTimeMillis());

		String baseUrl = "http://" + OPEN_HOST + "/api/api.app.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, commentCallback(aq, handler, content));
		}

	}

	/**
	 * Same request as replyComment but with a=insert, app_type aphone and no cmt_id.
	 */
	public static void addComment(AQuery aq, final Handler handler, String flvid, String c_userid, final String content) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "add_comment");
		params.put("app_type", "aphone");
		params.put("flvid", flvid);
		params.put("c_userid", c_userid);
		params.put("content", content);
		params.put("pct", "1");
		params.put("a", "insert");
		params.put("origin", "yyxwc_3g");
		params.put("mobile_user", new Random().nextLong() + "@" + System.currentTimeMillis());

		String baseUrl = "http://" + OPEN_HOST + "/api/api.app.php?json=%s";

		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, commentCallback(aq, handler, content));
		}

	}

	/**
	 * The reply to an added comment or a reply, both posted through add_comment: 10 carries the sent
	 * text, -11 means it failed.
	 */
	private static AjaxCallback<JSONObject> commentCallback(final AQuery aq, final Handler handler, final String content) {
		return new AjaxCallback<JSONObject>() {

			@Override
			public void callback(final String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					handler.sendEmptyMessage(-11);
					return;
				}

				JSONObject error = object.optJSONObject("error");
				// A missing error object or code counts as -1; only an exact 0 is success.
				int code = error == null ? -1 : error.optInt("code", -1);

				if (code == 0) {

					// The text that was sent, not server data, goes back as obj.
					handler.sendMessage(handler.obtainMessage(10, content));
				} else {

					handler.sendEmptyMessage(-11);
				}

				String api = object.optString("api");
				if (api != null) {
					sendClientInfo(aq, api);
				}

			}

		};
	}

	/**
	 * Loads one page of comments for flvid; start is sent as the page number. Non-empty data posts
	 * REQUEST_SUCCESS with a Comments whose total is num (0 if absent), empty data posts what 1,
	 * and a non-zero error code posts REQUEST_ERROR.
	 */
	public static void getComments(final AQuery aq, final Handler handler, final String flvid, final int start) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "get_comment");
		params.put("app_type", "apad");
		params.put("flvid", flvid);
		params.put("page", Integer.toString(start));

		String baseUrl = "http://" + OPEN_HOST + "/api/api.app.php?json=%s";
		String url = buildApiUrl(baseUrl, params);

		if (url != null && !url.equals("")) {
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(final String url, JSONObject object, AjaxStatus status) {

					DebugLog.i("aquery", "url = " + url);

					if (object == null) {
						handler.sendEmptyMessage(REQUEST_ERROR);
						return;
					}

					JSONObject error = object.optJSONObject("error");
					int code = error == null ? -1 : error.optInt("code", -1);
					if (code == 0) {
						Comments comments = new Comments();

						JSONArray jsonArray = object.optJSONArray("data");
						// With code 0, data is expected to be an array.
						if (jsonArray.length() > 0) {

							for (int i = 0; i < jsonArray.length(); i++) {
								// Each element is mapped by Gson into a Comment.
								Comment comment = new Gson().fromJson(jsonArray.optJSONObject(i).toString(),
										Comment.class);
								comments.add(comment);
							}
							comments.setTotal(object.optInt("num", 0));

							handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, comments));
						} else {
							handler.sendEmptyMessage(1);
						}
					} else {
						handler.sendEmptyMessage(REQUEST_ERROR);
					}

					String api = object.optString("api");
					if (api != null) {
						sendClientInfo(aq, api);

					}
				}
			});
		}

	}

	/**
	 * Signs the parameters (values in sorted key order plus a salt, MD5) and
	 * puts them as URL-encoded JSON into the given URL pattern.
	 */
	private static String buildApiUrl(String url, Map<String, String> params) {

		// Sorting the keys makes the signature independent of HashMap iteration order. Example:
		// type get_mv_type and product cz_tea sort to product, type, so the signed string is
		// cz_tea, then get_mv_type, then the salt.
		List<String> keys = new ArrayList<String>();
		keys.addAll(params.keySet());
		Collections.sort(keys);

		StringBuilder values = new StringBuilder();
		for (String key : keys) {
			// Only the values are concatenated, with no keys or separators.
			values.append(params.get(key));
		}
		values.append("YOUR_API_SALT");

		String signature = DigestUtils.md5Hex(values.toString());

		JSONObject httpParamJSON = new JSONObject();
		try {
			for (String key : keys) {
				httpParamJSON.put(key, params.get(key));
			}

			// The signature is added to the JSON next to the parameters but is not part of the
			// string it was computed from.
			httpParamJSON.put("signature", signature);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String sURL = "";
		try {
			// The pattern's single %s receives the UTF-8 URL-encoded JSON. If encoding fails, the
			// empty string is returned, and every caller checks for that before requesting.
			sURL = String.format(url, URLEncoder.encode(httpParamJSON.toString(), "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sURL;

	}

	/**
	 * Asks check_auth about userName and calls the listener with null on failure. Otherwise it
	 * passes a Result<String> whose code is errorcode and whose msg is data.code.
	 */
	public static void isNeedValidateCode(final AQuery aq, final String userName, final RequestListener listener) {

		String url = String.format("http://user.videosite.example/api/check_auth.php?user=%s", Uri.encode(userName));

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(final String url, JSONObject json, AjaxStatus status) {

				if (json == null) {
					listener.loadComplete(null);
				} else {
					Result<String> result = new Result<String>();

					int errorCode = json.optInt("errorcode");
					// A non-null reply is expected to contain a data object, since its code is
					// read without a check.
					JSONObject jsonObject = json.optJSONObject("data");
					String code = jsonObject.optString("code");
					result.setMsg(code);
					result.setCode(errorCode);

					listener.loadComplete(result);
				}
			}
		});

	}
}
