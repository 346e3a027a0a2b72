/*
 * Full-screen WebView that loads the intent's "url" with JavaScript enabled and shows a spinner
 * dialog while pages load. Every load, including links tapped in the page, goes through loadurl,
 * which sends message 0 to show the dialog. Reaching 100 percent progress sends message 1 to hide
 * it.
 */
package com.sylera.music.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends BaseActivity {
	private WebView webView;
	private ProgressDialog progressDialog;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("数据载入中，请稍候！");
		setContentView(webView);
		String url = getIntent().getStringExtra("url");
		init();
		// The handler must exist before loadurl runs, because its thread and the progress callback
		// both send through it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						progressDialog.show();
						break;
					case 1:
						progressDialog.hide();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
		loadurl(webView, url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
	}

	public void init() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadurl(view, url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	public void loadurl(final WebView view, final String url) {
		new Thread() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
				// The WebView takes calls only on the thread that made it.
				view.post(new Runnable() {
					@Override
					public void run() {
						view.loadUrl(url);
					}
				});
			}
		}.start();
	}
}
