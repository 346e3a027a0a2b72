/*
 * Provides static helpers for a blocking form POST with explicit timeouts. getHttpClient builds a
 * client with connect and read timeouts, a 2 KB socket buffer, redirects turned off and a fixed
 * user agent. doPost sends the parameters GBK URL-encoded and joins the trimmed response lines
 * using the caller's encoding. The client is shut down after every call.
 */
package com.sylera.ishow.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class WebUtil {
	private static final String Tag = "WebUtil"; 

	/**
	 * Only the response decoding defaults to "utf8". The request body is still GBK.
	 */
	public static String doPost(String _url, List<NameValuePair> params,
			int conTimeOut, int soTimeOut) {
		return doPost(_url, params, conTimeOut, soTimeOut, "utf8");
	}

	@SuppressWarnings("deprecation")
	public static String doPost(String _url, List<NameValuePair> params,
			int conTimeOut, int soTimeOut, String encoding) {
		HttpPost httpRequest = new HttpPost(_url);
		HttpClient httpClient = getHttpClient(conTimeOut, soTimeOut);
		try {

			// The charset in the header matches the GBK encoding of the entity below.
			httpRequest.setHeader("Content-Type",
					"application/x-www-form-urlencoded;charset=gbk");
			// 设置参数给Post请求的实体
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "gbk");
			// 设置请求的参数
			httpRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (null != httpResponse) {
				// 获得返回的结果
				InputStream in = httpResponse.getEntity().getContent();
				InputStreamReader inReader = new InputStreamReader(in, encoding);
				BufferedReader br = new BufferedReader(inReader, 8 * 1024);
				String s = "";
				// Each line is trimmed and then concatenated, so " a \n b " becomes "ab".
				for (String temp; (temp = br.readLine()) != null; s += temp
						.trim())
					;
				br.close();
				Log.e(Tag, s);
				return s;
			}
			// A null response yields the empty string, while any exception yields null.
			return "";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	
	/**
	 * Both timeouts are in milliseconds, and 0 means no timeout.
	 */
	public static HttpClient getHttpClient(int conTimeOut, int soTimeOut) {
		BasicHttpParams httpParams = new BasicHttpParams();
		// 设置连接超时和Socket超时
		HttpConnectionParams.setConnectionTimeout(httpParams, conTimeOut);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeOut);
		HttpConnectionParams.setSocketBufferSize(httpParams, 1024 * 2);

		// Redirects are not followed, so doPost returns the body of a 3xx response as is.
		HttpClientParams.setRedirecting(httpParams, false);

		// 设置用户代理
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv;1.9.2) Gecko/20100115 Firefox/3.6";
		HttpProtocolParams.setUserAgent(httpParams, userAgent);

		HttpClient httpClient = new DefaultHttpClient(httpParams);
		return httpClient;
	}

	

}
