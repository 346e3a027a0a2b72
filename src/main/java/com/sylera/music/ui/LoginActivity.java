/*
 * Lets a user sign in with account and password, or through the sina and qzone rows, and reports
 * the outcome with setResult. Inputs are checked locally, then ApiService.login runs with the same
 * HttpClient that getLoginCode uses for the code image, and its outcome is handled by mHandler.
 * mHandler2 only receives code-image replies and toggles the code row; mHandler also resizes the
 * layout, shows errors, binds accounts and handles success. Success stores the user in ShareUtil,
 * the application and the database, then finishes with result 0; the back key and top-left button
 * give -2.
 */
package com.sylera.music.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sylera.music.R;
import com.sylera.music.bean.UserBean;
import com.sylera.music.bean.WeiBoUserBean;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.service.ApiService;
import com.sylera.music.thridlogin.CommonData;
import com.sylera.music.utils.LoggerUtil;
import com.sylera.music.utils.ShareToOther;
import com.sylera.music.utils.ShareUtil;
import com.sylera.music.utils.ToastOf56;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private AQuery aQuery;
	private WoleApplication woleApplication;

	// top
	private ImageView left_iv;
	private TextView center_iv;
	private Button register_btn;
	private Button login_btn;

	// login
	private Handler mHandler;
	/**
	 * Every getLoginCode call in this class is handed this handler rather than mHandler.
	 */
	private Handler mHandler2;
	private EditText userName_et;
	private EditText password_et;
	private EditText etRegisterValidCode;
	private ImageButton btnRegisterChangeValidCode;
	private ImageView ivRegisterValidCode;

	/**
	 * Wherever its visibility changes, isNeedCode is set to match (VISIBLE with true, GONE with
	 * false), and the login click reads that flag.
	 */
	private RelativeLayout code_rl;
	private ShareToOther shareToOther;
	private RelativeLayout qzone_login_rl;
	private RelativeLayout sina_login_rl;

	private LinearLayout login_ll;
	private DatabaseHandler databaseHandler;

	// 标记是否需要验证码
	private boolean isNeedCode = false;

	/**
	 * Built in onCreate and shut down in onDestroy; the one instance goes to both getLoginCode and
	 * login, with 15000 ms connect and read timeouts.
	 */
	private HttpClient httpClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		woleApplication = (WoleApplication) getApplication();
		aQuery = new AQuery(this);
		databaseHandler = DatabaseHandler.getInstance(this);
		initHttpClient();
		initViews();
		initHandler();
		// ShareToOther receives mHandler here, so initHandler must already have run or it would
		// get null.
		shareToOther = new ShareToOther(this, mHandler);
	}

	private void initHttpClient() {
		httpClient = new DefaultHttpClient();
		HttpParams hparams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(hparams, 15000);
		HttpConnectionParams.setSoTimeout(hparams, 15000);
		HttpClientParams.setRedirecting(hparams, true);
		HttpClientParams.setCookiePolicy(hparams,
				CookiePolicy.BEST_MATCH);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		httpClient.getConnectionManager().shutdown();
	}

	private void initHandler() {
		// Only shows or hides the code row (0 shows, -1 hides) and keeps isNeedCode in step.
		// Unlike NEED_VAILD_CODE/NOT_NEED_VAILD_CODE on mHandler, it leaves login_ll's size alone.
		mHandler2 = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:
					code_rl.setVisibility(View.VISIBLE);
					isNeedCode = true;
					break;
				case ApiService.REQUEST_ERROR:
					code_rl.setVisibility(View.GONE);
					isNeedCode = false;
					break;
				}
			};
		};
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Both codes expect a WeiBoUserBean in obj; the inner switch maps 32973 to "sina"
				// and 5657 to "qzone" before bind56Login gets the bean's name and uid. mHandler is
				// passed again, so that call's outcome is handled by this same switch.
				case 32973:
				case 5657:
					WeiBoUserBean weiBoUserBean = (WeiBoUserBean) msg.obj;
					String client = null;
					switch (msg.what) {
					case 32973:
						client = "sina";
						break;
					case 5657:
						client = "qzone";
						LoggerUtil.error("weiBoUserBean2=="
								+ weiBoUserBean.getName());
						break;
					}
					ApiService.bind56Login(aQuery, weiBoUserBean.getName(),
							client, weiBoUserBean.getUid(), mHandler);
					break;
				case CommonData.NEED_VAILD_CODE:
					// Resizes login_ll to the more_bind_height2 height at its current width, with
					// left, top and right margins of more_bind_header_tv_padding_left, no bottom
					// margin, below header_ll.
					RelativeLayout.LayoutParams codeLayoutParams = new RelativeLayout.LayoutParams(
							login_ll.getWidth(), getResources()
									.getDimensionPixelSize(
											R.dimen.more_bind_height2));
					int marginPx = getResources().getDimensionPixelOffset(
							R.dimen.more_bind_header_tv_padding_left);
					codeLayoutParams.setMargins(marginPx, marginPx, marginPx, 0);
					codeLayoutParams.addRule(RelativeLayout.BELOW,
							R.id.header_ll);
					login_ll.setLayoutParams(codeLayoutParams);
					code_rl.setVisibility(View.VISIBLE);
					isNeedCode = true;
					break;
				case CommonData.NOT_NEED_VAILD_CODE:
					RelativeLayout.LayoutParams noCodeLayoutParams = new RelativeLayout.LayoutParams(
							login_ll.getWidth(), getResources()
									.getDimensionPixelSize(
											R.dimen.more_bind_height));
					// Same layout as NEED_VAILD_CODE but at more_bind_height, with the code row hidden.
					int marginPx1 = getResources().getDimensionPixelOffset(
							R.dimen.more_bind_header_tv_padding_left);
					noCodeLayoutParams.setMargins(marginPx1, marginPx1,
							marginPx1, 0);
					noCodeLayoutParams.addRule(RelativeLayout.BELOW,
							R.id.header_ll);
					login_ll.setLayoutParams(noCodeLayoutParams);
					code_rl.setVisibility(View.GONE);
					isNeedCode = false;
					break;
				// Both cases expect a String in obj; a null obj falls back to the built-in failure
				// text.
				case ApiService.REQUEST_ERROR:
				case CommonData.LOGIN_56_FAUIL:
					String message = (String) msg.obj;
					if (message == null) {
						message = "登录失败";
					}
					ToastOf56.showToast(LoginActivity.this, message);
					break;
				// Shows the obj text and, if the account field is filled, fetches a fresh code
				// image through mHandler2 for the retry.
				case ApiService.VAILD_CODE_WRONG_LOGIN:
					String username1 = userName_et.getText().toString();
					if (!TextUtils.isEmpty(username1)) {
						ApiService.getLoginCode(httpClient, username1,
								ivRegisterValidCode, mHandler2);
					}
					String vMessage = (String) msg.obj;
					ToastOf56.showToast(LoginActivity.this, vMessage);
					break;
				// Saving the user id in ShareUtil and the user row in the database together let
				// LogoActivity.readLoginUser restore this user on the next start. MainActivity
				// reads result 0 for request 0 as a login.
				case CommonData.LOGIN_56_SUCCESS:
					UserBean userBean = (UserBean) msg.obj;
					String userId = userBean.getUserid();
					ShareUtil.getInstance(LoginActivity.this).saveLoginUserId(
							userId);
					woleApplication.setLoginedUser(userBean);
					databaseHandler.insertUserIfNotExisted(userBean);
					ToastOf56.showToast(LoginActivity.this, "登录成功");
					setResult(0);
					finish();
					break;
				}
			}
		};
	}

	@Override
	protected void initViews() {
		super.initViews();
		login_ll = (LinearLayout) findViewById(R.id.login_ll);

		left_iv = (ImageView) findViewById(R.id.left_iv);
		center_iv = (TextView) findViewById(R.id.center_iv);
		left_iv.setOnClickListener(this);
		left_iv.setImageResource(R.drawable.leftward_btn);
		center_iv.setText("登录");

		register_btn = (Button) findViewById(R.id.register_btn);
		register_btn.setOnClickListener(this);
		login_btn = (Button) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(this);

		qzone_login_rl = (RelativeLayout) findViewById(R.id.qzone_login_rl);
		sina_login_rl = (RelativeLayout) findViewById(R.id.sina_login_rl);
		qzone_login_rl.setOnClickListener(this);
		sina_login_rl.setOnClickListener(this);

		userName_et = (EditText) findViewById(R.id.userName_et);
		password_et = (EditText) findViewById(R.id.password_et);
		etRegisterValidCode = (EditText) findViewById(R.id.etRegisterValidCode);

		ivRegisterValidCode = (ImageView) findViewById(R.id.ivRegisterValidCode);

		btnRegisterChangeValidCode = (ImageButton) findViewById(R.id.btnRegisterChangeValidCode);
		btnRegisterChangeValidCode.setOnClickListener(this);
		code_rl = (RelativeLayout) findViewById(R.id.code_rl);

		// Leaving the account field with text in it fetches a code image for that account, so the
		// code row is settled before the login button is pressed.
		userName_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String username = userName_et.getText().toString();
				if (!hasFocus && !TextUtils.isEmpty(username)) {
					ApiService.getLoginCode(httpClient, username,
							ivRegisterValidCode, mHandler2);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_iv:
			this.setResult(-2);
			finish();
			break;
		case R.id.btnRegisterChangeValidCode:
			String username = userName_et.getText().toString();
			if (!TextUtils.isEmpty(username)) {
				ApiService.getLoginCode(httpClient, username,
						ivRegisterValidCode, mHandler2);
			}
			break;
		case R.id.register_btn:
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.login_btn:
			// Trimming makes spaces-only input count as empty; checks stop at the first gap, in
			// the order account, password, code.
			String userName = userName_et.getText().toString().trim();
			String password = password_et.getText().toString().trim();

			if (userName.equals("")) {
				ToastOf56.showToast(this, "账号不能为空");
				break;
			} else if (password.equals("")) {
				ToastOf56.showToast(this, "密码不能为空");
				break;
			}
			String code = etRegisterValidCode.getText().toString().trim();
			// Only the handlers set isNeedCode, so a code is demanded only once a handler has
			// shown the code row.
			if (isNeedCode) {
				if (code.equals("")) {
					ToastOf56.showToast(this, "验证码不能为空");
					break;
				}
			} else {
				// 不需要验证码，传递空
				code = "";
			}
			ApiService.login(aQuery, httpClient, userName, password, code,
					mHandler);

			break;
		case R.id.qzone_login_rl:
			// While the application holds a user, both the sina and qzone rows offer logout
			// instead of starting a bind.
			if (woleApplication.getLoginedUser() != null) {
				showLoginDialog();
			} else {
				shareToOther.bindQq();
			}
			break;
		case R.id.sina_login_rl:
			if (woleApplication.getLoginedUser() != null) {
				showLoginDialog();
			} else {
				shareToOther.bindSina();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 is RegisterActivity: result 0 closes this screen with result 0 as well, other
		// results keep it open. Request 32973 reaches shareToOther only with RESULT_OK and a
		// non-null Intent; other request codes are ignored.
		if (requestCode == 0) {
			if (resultCode == 0) {
				setResult(0);
				finish();
			}
		} else {
			switch (requestCode) {
			case 32973:
				switch (resultCode) {
				case RESULT_OK:
					if (data != null) {
						shareToOther.handleSsoSina(requestCode, resultCode,
								data);
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Confirming clears the application user and saves an empty user id, so
	 * LogoActivity.readLoginUser starts the next run logged out; this screen stays open.
	 */
	private void showLoginDialog() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("已经处于登录状态，是否登出？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								woleApplication.setLoginedUser(null);
								ShareUtil.getInstance(LoginActivity.this)
										.saveLoginUserId("");
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back gives -2 like the top-left button and consumes the event; other keys go to the
		// superclass.
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.setResult(-2);
			finish();
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

}
