/*
 * Runs HTTP requests in the background through RequestDaoTask. Each call builds a new task from
 * the shared Context and UICallBackDao, tags it with a method string and executes it. A new task
 * is needed each time because an AsyncTask can only be executed once. The task's doInBackground
 * picks GET, POST or multipart handling from that string, and the result reaches the UI through
 * the callback.
 */
package com.sylera.ishow.http;

import android.content.Context;

import com.sylera.music.bean.MultipartForm;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.FileEntity;
import org.apache.http.params.HttpParams;

public class RequestDao {

	private Context context;
	private UICallBackDao uicallback;
	/**
	 * doInBackground compares the method against POST and GET. Any other string falls through to
	 * the multipart branch.
	 */
	public static final String POST = "POST";
	public static final String GET = "GET";
	public static final String DEFAULT = "DEFAULT";
	public RequestDao(Context context, UICallBackDao uicallback) {
		this.context = context;
		this.uicallback = uicallback;
	}

	/** POST请求 **/
	public void requestPostData(String requestURL, FileEntity mpEntity,
			List<NameValuePair> nameValueparams, boolean isTips,String tips) {
		// If mpEntity is non-null, postData sends it and ignores nameValueparams. Otherwise the
		// parameters go as a URL-encoded form.
		RequestDaoTask requestData = new RequestDaoTask(context, requestURL,
				mpEntity, nameValueparams, isTips,tips, uicallback);
		requestData.setHttpMethod(POST);
		requestData.execute();
	}
	/** GET请求 **/
	public void requestGetData(String requestURL, HttpParams httpParams,
			boolean isTips,String tips) {
		RequestDaoTask requestData = new RequestDaoTask(context, requestURL,
				httpParams, isTips,tips, uicallback);
		requestData.setHttpMethod(GET);
		requestData.execute();
	}
	/**请求multipart请求**/
    public void requestMultipart(String requestURL,MultipartForm mForm,
    		boolean isTips,String tips){
    	RequestDaoTask requestData = new RequestDaoTask(context, requestURL,
    			mForm,isTips,tips, uicallback);
		// "multipart" matches neither GET nor POST, so the task calls submitForm, which posts to
		// form.getAction() and ignores requestURL.
		requestData.setHttpMethod("multipart");
		requestData.execute();
	}
    
	public void requestDefault(String requestURL, List<NameValuePair> httpParams, boolean isTips,
			String tips) {
		RequestDaoTask requestData = new RequestDaoTask(context, requestURL,
				httpParams, isTips,tips, uicallback);
		// The parameters go as a form post, as in requestPostData without a file entity: the
		// task's submitForm branch would post a form it does not have.
		requestData.setHttpMethod(POST);
		requestData.execute();
	}
}
