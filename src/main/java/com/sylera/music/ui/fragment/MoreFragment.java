/*
 * Shows the more tab's account and binding state and routes its buttons. userBean is a cached copy
 * of the application's user: login() re-reads it, logout() clears it together with the saved id,
 * and refreshViews() redraws the labels from it and from the saved tokens. Results from binding
 * and from the version request come back as messages on mHandler, which either redraws or offers
 * the update.
 */
package com.sylera.music.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sylera.music.R;
import com.sylera.music.bean.Constants;
import com.sylera.music.bean.UserBean;
import com.sylera.music.bean.Version;
import com.sylera.music.service.ApiService;
import com.sylera.music.service.UpdateService;
import com.sylera.music.ui.AboutActivity;
import com.sylera.music.ui.LoginActivity;
import com.sylera.music.ui.WoleApplication;
import com.sylera.music.utils.Preference;
import com.sylera.music.utils.ShareToOther;
import com.sylera.music.utils.ShareUtil;
import com.sylera.music.utils.ToastOf56;

/**
 * The more tab: who is logged in, login and logout, Sina/QQ binding for sharing, the update check
 * and the about page. MainActivity calls login/logout and refreshViews with LoginActivity's result.
 */
public class MoreFragment extends BaseFragment implements View.OnClickListener {
	private WoleApplication woleApplication;
	private AQuery aQuery;
	private Handler mHandler;
	private ShareToOther shareToOther;
	private UserBean userBean;
	private TextView login_tv;
	private View logout_rl;
	private TextView sina_bind_tv;
	private TextView qzone_bind_tv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.more, null);
		initViews();
		// Must run here, before onActivityCreated passes mHandler to ShareToOther; a later call
		// would hand it null.
		initHandler();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		woleApplication = (WoleApplication) mActivity.getApplication();
		aQuery = new AQuery(mActivity);
		// Built on the activity, which forwards the Sina sign-in result (32973) to it.
		shareToOther = new ShareToOther(mActivity, mHandler);
		// Reads the user before refreshViews so that the first draw shows the right name.
		login();
		refreshViews();
	}

	/** A login or logout made on another screen shows when the tab comes back. */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			login();
			refreshViews();
		}
	}

	public ShareToOther getShareToOther() {
		return shareToOther;
	}

	/** Takes the user the application holds (LogoActivity restored it or LoginActivity set it). */
	public void login() {
		userBean = woleApplication.getLoginedUser();
	}

	/** Clears the user in the application and the saved id, as LoginActivity's logout does. */
	public void logout() {
		woleApplication.setLoginedUser(null);
		// The empty string is what getLoginUserId returns when nobody is logged in.
		ShareUtil.getInstance(mActivity).saveLoginUserId("");
		userBean = null;
	}

	public void refreshViews() {
		// A null user means logged out: the name label becomes the login prompt and the logout row
		// is hidden.
		if (userBean != null) {
			login_tv.setText(userBean.getNickname());
			logout_rl.setVisibility(View.VISIBLE);
		} else {
			login_tv.setText("登录");
			logout_rl.setVisibility(View.GONE);
		}
		// Each label reads its saved token afresh, so a bind made on another screen shows on the
		// next call.
		sina_bind_tv.setText(isBound(Constants.SINA_TOKEN_BIND) ? "新浪微博 已绑定" : "新浪微博 未绑定");
		qzone_bind_tv.setText(isBound(Constants.QZONE_TOKEN_BIND) ? "QQ 已绑定" : "QQ 未绑定");
	}

	private boolean isBound(String key) {
		// Any non-empty token counts as bound; getPreferenceInfo gives "" for a key that was never
		// saved.
		return !Preference.getPreferenceInfo("sdk", mActivity, key).equals("");
	}

	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// a bind finished: its token is saved
				case 32973:
				case 5657:
					refreshViews();
					break;
				// the newest version
				case 15:
					Version version = (Version) msg.obj;
					// For example, an offer of 6 against an installed 5 opens the dialog, while 5
					// against 5 shows the up-to-date toast.
					if (version.getVersionCode() > getVersionCode()) {
						showUpdateDialog(version);
					} else {
						ToastOf56.showToast(mActivity, "已经是最新版本");
					}
					break;
				}
			}
		};
	}

	private int getVersionCode() {
		// Stays 0 if the package lookup fails, so any offer with a positive code then looks newer.
		int versionCode = 0;
		try {
			versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	private void showUpdateDialog(final Version version) {
		new AlertDialog.Builder(mActivity).setTitle("发现新版本").setMessage(version.getDescriptions())
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// UpdateService downloads from the saved address.
						ShareUtil.getInstance(mActivity).saveDownloadAddress(version.getDownloadAddress());
						mActivity.startService(new Intent(mActivity, UpdateService.class));
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	protected void initViews() {
		login_tv = (TextView) mView.findViewById(R.id.login_tv);
		logout_rl = mView.findViewById(R.id.logout_rl);
		sina_bind_tv = (TextView) mView.findViewById(R.id.sina_bind_tv);
		qzone_bind_tv = (TextView) mView.findViewById(R.id.qzone_bind_tv);
		login_tv.setOnClickListener(this);
		logout_rl.setOnClickListener(this);
		mView.findViewById(R.id.sina_bind_btn).setOnClickListener(this);
		mView.findViewById(R.id.qzone_bind_btn).setOnClickListener(this);
		mView.findViewById(R.id.update_version_rl).setOnClickListener(this);
		mView.findViewById(R.id.about_rl).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_tv:
			// Started on the activity so that MainActivity.onActivityResult gets request 0.
			if (userBean == null) {
				mActivity.startActivityForResult(new Intent(mActivity, LoginActivity.class), 0);
			}
			break;
		case R.id.logout_rl:
			new AlertDialog.Builder(mActivity).setTitle("提示").setMessage("确定要登出吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the state first, because refreshViews redraws from it.
							logout();
							refreshViews();
						}
					}).setNegativeButton("取消", null).show();
			break;
		case R.id.sina_bind_btn:
			shareToOther.bindSina();
			break;
		case R.id.qzone_bind_btn:
			shareToOther.bindQq();
			break;
		case R.id.update_version_rl:
			// The reply arrives on mHandler as message 15.
			ApiService.getVersion(aQuery, mHandler);
			break;
		case R.id.about_rl:
			startActivity(new Intent(mActivity, AboutActivity.class));
			break;
		}
	}
}
