/*
 * Registration screen: it checks the account, nickname, both password fields and a verification
 * code, then sends them through ApiService.register. It uses one HttpClient for that call and for
 * fetching the code image, so both requests share its cookie store. Results arrive as messages on
 * mHandler. Success saves the user to the database, preferences and WoleApplication and finishes
 * with result 0; an error shows the message and fetches a new code. When the account field loses
 * focus with text in it, a name check runs, and loadComplete shows or hides the "name exists"
 * label.
 */
package com.sylera.music.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sylera.music.R;
import com.sylera.music.bean.Result;
import com.sylera.music.bean.UserBean;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.interfaces.RequestListener;
import com.sylera.music.service.ApiService;
import com.sylera.music.utils.ShareUtil;
import com.sylera.music.utils.ToastOf56;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RegisterActivity extends BaseActivity implements OnClickListener,
		RequestListener {
	private ImageView left_iv;
	private TextView center_iv;
	private EditText account_et, nick_et, password_et, password_et2, code_et;
	private Button register_btn;
	private Handler mHandler, mCheckHandler;
	private AQuery aQuery;
	/**
	 * Every ApiService call here that takes a client gets this one, so all of them share one
	 * connection pool and cookie store; it is shut down in onDestroy.
	 */
	private HttpClient httpClient;

	private ImageView ivRegisterValidCode;
	private ImageButton btnRegisterChangeValidCode;

	private TextView mUserNameEist;// yes 存在

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		aQuery = new AQuery(this);
		// Both initHttpClient and initViews must run before getRegisterCode below, because it
		// needs the client and the ivRegisterValidCode view they set up.
		initHttpClient();
		initViews();
		initHandler();
		ApiService.getRegisterCode(httpClient, ivRegisterValidCode);
	}

	private void initHttpClient() {
		httpClient = new DefaultHttpClient();
		HttpParams hparams = httpClient.getParams();
		// Both limits are 15000 ms, that is 15 seconds, one for connecting and one for waiting on
		// data; redirects are followed and cookies use BEST_MATCH.
		HttpConnectionParams.setConnectionTimeout(hparams, 15000);
		HttpConnectionParams.setSoTimeout(hparams, 15000);
		HttpClientParams.setRedirecting(hparams, true);
		HttpClientParams.setCookiePolicy(hparams, CookiePolicy.BEST_MATCH);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		httpClient.getConnectionManager().shutdown();
	}

	private void initHandler() {
		mCheckHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// On success msg.obj carries the UserBean. It is stored locally, its id is saved
				// as the logged-in id, and it is set on the application so isLogin reports a
				// logged-in user. The screen then closes with result 0.
				case ApiService.REQUEST_SUCCESS:
					ToastOf56.showToast(RegisterActivity.this, "注册成功,并登录成功.");
					UserBean user = (UserBean) msg.obj;
					DatabaseHandler db = DatabaseHandler
							.getInstance(RegisterActivity.this);
					db.insertUserIfNotExisted(user);
					ShareUtil.getInstance(RegisterActivity.this)
							.saveLoginUserId(user.getUserid());
					WoleApplication app = (WoleApplication) RegisterActivity.this
							.getApplication();
					app.setLoginedUser(user);
					setResult(0);
					finish();
					break;
				case ApiService.REQUEST_ERROR:
					String info = (String) msg.obj;
					if (info == null) {
						info = "注册失败";
					}
					// 验证码错误等.
					ToastOf56.showToast(RegisterActivity.this, info);
					// A fresh code is fetched after any failure, so the next attempt uses a new
					// image.
					ApiService.getRegisterCode(httpClient, ivRegisterValidCode);
					break;
				}
			}

		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back and the left arrow both finish with result -2, which is distinct from the 0 set
			// after a successful registration.
			setResult(-2);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void initViews() {
		mUserNameEist = (TextView) findViewById(R.id.userName_exist);

		left_iv = (ImageView) findViewById(R.id.left_iv);
		center_iv = (TextView) findViewById(R.id.center_iv);
		account_et = (EditText) findViewById(R.id.account_et);
		nick_et = (EditText) findViewById(R.id.nick_et);
		password_et = (EditText) findViewById(R.id.password_et);
		password_et2 = (EditText) findViewById(R.id.password_et2);
		code_et = (EditText) findViewById(R.id.code_et);
		left_iv.setOnClickListener(this);
		register_btn = (Button) findViewById(R.id.register_btn);
		register_btn.setOnClickListener(this);
		left_iv.setImageResource(R.drawable.leftward_btn);
		center_iv.setText("注册");
		ivRegisterValidCode = (ImageView) findViewById(R.id.ivRegisterValidCode);
		btnRegisterChangeValidCode = (ImageButton) findViewById(R.id.btnRegisterChangeValidCode);
		btnRegisterChangeValidCode.setOnClickListener(this);

		// The check runs only when the field loses focus and is non-empty. Its answer arrives in
		// loadComplete, because this activity is passed as the RequestListener.
		account_et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && !account_et.getText().toString().equals("")) {
					// check username if is exist.
					ApiService.checkUserName(aQuery, account_et.getText()
							.toString(), RegisterActivity.this);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_iv:
			setResult(-2);
			finish();
			break;
		case R.id.btnRegisterChangeValidCode:
			ApiService.getRegisterCode(httpClient, ivRegisterValidCode);
			break;
		case R.id.register_btn:
			// The checks run in order and stop at the first failure with a single toast; the
			// account and code are trimmed, but the nickname and passwords are not. For example,
			// password "abc" with confirmation "abd" passes the empty checks and stops at the
			// mismatch toast, and no request is sent.
			String account = account_et.getText().toString().trim();
			if (account.equals("")) {
				ToastOf56.showToast(this, "用户名不能为空");
			} else {
				String nick = nick_et.getText().toString();
				if (nick.equals("")) {
					ToastOf56.showToast(this, "昵称不能为空");
				} else {
					String password = password_et.getText().toString();
					if (password.equals("")) {
						ToastOf56.showToast(this, "密码不能为空");
					} else {
						String password2 = password_et2.getText().toString();
						if (password2.equals("")) {
							ToastOf56.showToast(this, "确认密码不能为空");
						} else if (!password.equals(password2)) {
							ToastOf56.showToast(this, "密码不一致");
						} else {
							String code = code_et.getText().toString().trim();
							if (code.equals("")) {
								ToastOf56.showToast(this, "验证码不能为空");
							} else {
								ApiService.register(aQuery, httpClient,
										mHandler, account, password, code, nick);
							}
						}
					}
				}
			}
			break;
		}
	}

	@Override
	public void loadComplete(Result result) {
		// A null result shows the network toast and leaves the label as it was. Otherwise
		// getObject must hold a Boolean: false shows the label and true hides it.
		if (result == null) {
			ToastOf56.showBadNetToast(this);
		} else {
			// true is not exist, so can use.
			boolean canUsed = (Boolean) result.getObject();
			if (!canUsed) {
				mUserNameEist.setVisibility(View.VISIBLE);
			} else {
				mUserNameEist.setVisibility(View.GONE);
			}
		}
	}

}
