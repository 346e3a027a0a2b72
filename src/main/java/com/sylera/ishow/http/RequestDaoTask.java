/*
 * Performs one HTTP exchange off the UI thread and returns the result to a UICallBackDao on the UI
 * thread. The constructor used decides which input is filled: a form, name-value pairs, a file
 * entity or HttpParams. setHttpMethod must be called before execute, because doInBackground
 * chooses getData, postData or submitForm from it. onPreExecute can show a progress dialog, which
 * onPostExecute dismisses before invoking the callback. The result's type depends on the branch: a
 * String for GET and multipart, a JSONObject for POST, or null.
 */
package com.sylera.ishow.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sylera.music.bean.MultipartForm;
import com.sylera.music.utils.LoggerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 异步处理类
 */
public class RequestDaoTask extends AsyncTask {

	private Context context;
	private String tag = "RequestDataTask-->";

	// 请求数据接口
	private String requestURL;
	// 提示框
	private ProgressDialog progressDlg;
	/**
	 * Every constructor overwrites this default with the caller's tips.
	 */
	private String tips = "请稍等...";
	// 请求是否成功
	private boolean isok = false;
	// 结果回调
	private UICallBackDao uicallback;
    //是否有加载提示框
	private boolean isTips = true;
    //Http参数
	private HttpParams params;
    //普通表单提交参数
	private List<NameValuePair> nameValueparams;
	private FileEntity mpEntity;
	//请求方式
	private String httpMethod;
	private MultipartForm form;

	public RequestDaoTask(Context context, String requestURL,
			MultipartForm form, boolean isTips,String tips,
			UICallBackDao uicallback) {
		this.context = context;
		this.uicallback = uicallback;
		this.form = form;
		this.isTips = isTips;
		this.requestURL = requestURL;
		this.tips = tips;
	}
	public RequestDaoTask(Context context, String requestURL,
			List<NameValuePair> nameValueparams, boolean isTips,String tips,
			UICallBackDao uicallback) {
		this.context = context;
		this.uicallback = uicallback;
		this.nameValueparams = nameValueparams;
		this.isTips = isTips;
		this.requestURL = requestURL;
		this.tips = tips;
	}

	public RequestDaoTask(Context context, String requestURL,
			FileEntity mpEntity, List<NameValuePair> nameValueparams,
			boolean isTips,String tips, UICallBackDao uicallback) {
		this.context = context;
		this.uicallback = uicallback;
		this.nameValueparams = nameValueparams;
		this.mpEntity = mpEntity;
		this.isTips = isTips;
		this.requestURL = requestURL;
		this.tips = tips;
	}

	public RequestDaoTask(Context context, String requestURL,
			HttpParams params, boolean isTips, String tips,
			UICallBackDao uicallback) {
		this.context = context;
		this.uicallback = uicallback;
		this.params = params;
		this.isTips = isTips;
		this.requestURL = requestURL;
		this.tips = tips;
	}
	
	
	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	@Override
	protected Object doInBackground(Object... arg) {
		// Returns a String (getData or submitForm) or a JSONObject (postData). Any method string
		// other than "GET" or "POST" selects submitForm.
		return httpMethod.equals(RequestDao.GET) ? getData() : httpMethod.equals(RequestDao.POST)?postData():submitForm(form);
	}

	/** 请求初始化 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isTips) {
			progressDlg = new ProgressDialog(context);
			progressDlg.setMessage(tips);
			// Back can dismiss the dialog, but the task keeps running and the callback still
			// fires.
			progressDlg.setCancelable(true);
			progressDlg.show();
		}
	}

	/**
	 * POST直接提交FORM 数据
	 * */
	public JSONObject postData() {
		// With an empty URL no request is made, and the callback receives null.
		if (requestURL == null || "".equals(requestURL)) {
			return null;
		}
		JSONObject jsonObj = null;
		BufferedReader br = null;
		StringBuffer sb = null;
		int reqCount = 0;
		// Allows up to 4 attempts. For example, if attempts 1 and 2 throw and attempt 3 reads the
		// body, reqCount becomes 3, isok becomes true and the loop stops.
		while (!isok && reqCount < 4) {
			// Each attempt uses a new client, which the finally block shuts down.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost httppost = new HttpPost(this.requestURL);
				Log.i(tag, "URL==" + this.requestURL);
				if (mpEntity != null) {
					httppost.setEntity(mpEntity);
				} else {
					httppost.setEntity(new UrlEncodedFormEntity(
							nameValueparams, "UTF-8"));
				}
				HttpResponse resp = httpclient.execute(httppost);
				HttpEntity entity = resp.getEntity();
				br = new BufferedReader(new InputStreamReader(
						entity.getContent(), "UTF-8"));
				sb = new StringBuffer();
				// The body is read whatever the status code. Lines are joined without separators.
				String input = br.readLine();
				while (input != null) {
					Log.i(tag, "服务器的结果 "+ input);
					sb.append(input);
					input = br.readLine();
				}
				br.close();
				isok = true;
			} catch (Exception e) {
				Log.e(tag, "请求接口类出异常" + e);
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
						br = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// 关闭httpClient与相关连接
				httpclient.getConnectionManager().shutdown();
			}
			reqCount++;
		}
		// 如果有异常重新请求最大请求4次
		if (isok && !"".equals(sb) && sb != null) {
			try {
				// If the body is not a JSON object, the parse exception is logged and null is
				// returned.
				jsonObj = new JSONObject(sb.toString());
				Log.i(tag, "返回的Json为-->" + jsonObj.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(tag, "转换StringBuffer成Json出异常" + e);
			}
		}
		return jsonObj;
	}
	/**提交FORM表单请求**/
	public String submitForm(MultipartForm form) {
		String responseStr = "";
		HttpClient client = new DefaultHttpClient();
		try {
			// The form supplies its own target URL. There is a single attempt with no retries.
			HttpPost post = new HttpPost(form.getAction());
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			Map<String, String> normalFieldMap = form.getNormalField();
			Iterator<Map.Entry<String, String>> i1 = normalFieldMap.entrySet()
					.iterator();
			while (i1.hasNext()) {
				Map.Entry<String, String> entry = i1.next();
				// Text fields are encoded as UTF-8. File fields are added after them as file
				// parts.
				StringBody sb = new StringBody(entry.getValue(),
						Charset.forName("utf-8"));
				builder.addPart(entry.getKey(), sb);
			}

			Map<String, File> fileFieldMap = form.getFileField();
			Iterator<Map.Entry<String, File>> i2 = fileFieldMap.entrySet()
					.iterator();
			while (i2.hasNext()) {
				Map.Entry<String, File> entry = i2.next();
				FileBody fb = new FileBody(entry.getValue());
				builder.addPart(entry.getKey(), fb);
			}

			HttpEntity entity = builder.build();
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			int respStatus = response.getStatusLine().getStatusCode();
			HttpEntity resEntity = response.getEntity();
			// Only a 200 status with a body yields text. Any other status returns the empty string,
			// and any exception above null.
			if (200 == respStatus && resEntity != null) {
				responseStr = EntityUtils.toString(resEntity);
				LoggerUtil.error("responseStr=" + responseStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseStr = null;
		} finally {
			client.getConnectionManager().shutdown();
			client = null;
		}
		return responseStr;

	}

	/**
	 * GET 请求访问
	 * */
	public String getData() {
		if (requestURL == null || "".equals(requestURL)) {
			return null;
		}
		String jsonString = null;
		BufferedReader br = null;
		StringBuffer sb = null;
		int reqCount = 0;
		while (!isok && reqCount < 4) {
			// params is set only by the HttpParams constructor. The other constructors leave it
			// null.
			DefaultHttpClient httpclient = new DefaultHttpClient(params);
			try {
				HttpGet httpGet = new HttpGet(this.requestURL);
				Log.i(tag, "URL==" + this.requestURL);
				HttpResponse resp = httpclient.execute(httpGet);
				HttpEntity entity = resp.getEntity();
				br = new BufferedReader(new InputStreamReader(
						entity.getContent(), "gbk"));
				sb = new StringBuffer();
				String input = br.readLine();
				while (input != null) {
					Log.i(tag, "服务器的结果 "+ input);
					sb.append(input);
					input = br.readLine();
				}
				br.close();
				// 中止请求并释放连接
				httpGet.abort();
				isok = true;
			} catch (Exception e) {
				Log.e(tag, "请求接口类出异常" + e);
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
						br = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				httpclient.getConnectionManager().shutdown();
			}
			reqCount++;
		}
		// 如果有异常重新请求最大请求4次
		if (isok && !"".equals(sb) && sb != null) {
			// The raw text is returned unparsed, so the caller does any JSON handling.
			jsonString = sb.toString();
		}
		return jsonString;
	}
	
	/**
	 * 结果返回
	 */
	@Override
	protected void onPostExecute(Object result) {
		Log.i(tag, "this.requestURL==" + this.requestURL);
		if (isTips && progressDlg != null) {
			progressDlg.dismiss();
		}
		// The callback receives the result as Object, so callers must cast it according to the
		// request method they used.
		uicallback.callBack(result);
	}

}
