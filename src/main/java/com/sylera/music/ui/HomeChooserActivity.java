/*
 * Lets the user pick a home filter, either a topic or a month, from two horizontal lists and
 * returns the choice to the caller. The lists come from a HomeKey cached on the application. When
 * none is cached it is requested through ApiService; a cached one is posted to the same handler,
 * so both paths build the adapters in one place. Each pick, and the default entry, finishes with
 * an Intent holding isDate and data, while the close button finishes with RESULT_OK and no data.
 */
package com.sylera.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sylera.music.R;
import com.sylera.music.bean.HomeKey;
import com.sylera.music.service.ApiService;
import com.sylera.music.view.HorizontalListView;

import java.util.ArrayList;

public class HomeChooserActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageButton close_btn;
	private TextView default_tv;
	private HorizontalListView listview1;
	private HorizontalListView listview2;
	private LinearLayout selectLinearLayout;
	private ChooserAdapter chooserAdapter1;
	private HomeKey homeKey;
	private ChooserAdapter chooserAdapter2;
	private AQuery aQuery;
	private Handler handler;
	private WoleApplication woleApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_chooser);
		aQuery = new AQuery(this);
		woleApplication = (WoleApplication) getApplication();
		initViews();
		initHandler();
		// Needs initViews and initHandler to have run first, because both branches hand their
		// result to handler, which fills listview1 and listview2.
		if (woleApplication.getHomeKey() == null) {
			ApiService.getHomeKey(aQuery, handler);
		}else {
			handler.sendMessage(handler.obtainMessage(ApiService.REQUEST_SUCCESS, woleApplication.getHomeKey()));
		}
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:
					// Caches the fetched key on the application so later openings skip the
					// request. Topics go to the first list as plain text, and months go to the
					// second with date formatting.
					homeKey = (HomeKey) msg.obj;
					woleApplication.setHomeKey(homeKey);
					chooserAdapter1 = new ChooserAdapter(homeKey.getTopics(),
							false);
					listview1.setAdapter(chooserAdapter1);
					chooserAdapter2 = new ChooserAdapter(homeKey.getMouths(),
							true);
					listview2.setAdapter(chooserAdapter2);
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	protected void initViews() {
		super.initViews();
		close_btn = (ImageButton) findViewById(R.id.close_btn);
		close_btn.setOnClickListener(this);
		default_tv = (TextView) findViewById(R.id.default_tv);
		default_tv.setOnClickListener(this);
		listview1 = (HorizontalListView) findViewById(R.id.listview1);
		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// Only one row across both lists is highlighted: the previously selected row, from
				// either list, loses its background before this one gains it.
				if (selectLinearLayout != null) {
					selectLinearLayout.setBackgroundResource(0);
				}
				LinearLayout linearLayout = (LinearLayout) view;
				linearLayout.setBackgroundResource(R.drawable.pop_up_select);
				selectLinearLayout = linearLayout;
				Intent intent = new Intent();
				intent.putExtra("isDate", false);
				intent.putExtra("data", homeKey.getTopics().get(i));
				// Picks are returned with RESULT_CANCELED and the chosen topic under data with
				// isDate false. The second list does the same with the month string and isDate
				// true.
				HomeChooserActivity.this.setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		listview2 = (HorizontalListView) findViewById(R.id.listview2);
		listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				if (selectLinearLayout != null) {
					selectLinearLayout.setBackgroundResource(0);
				}
				LinearLayout linearLayout = (LinearLayout) view;
				linearLayout.setBackgroundResource(R.drawable.pop_up_select);
				selectLinearLayout = linearLayout;
				Intent intent = new Intent();
				intent.putExtra("isDate", true);
				intent.putExtra("data", homeKey.getMouths().get(i));
				HomeChooserActivity.this.setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.default_tv:
			Intent intent = new Intent();
			intent.putExtra("isDate", false);
			// The default entry returns an empty topic rather than no data, with isDate false.
			intent.putExtra("data", "");
			HomeChooserActivity.this.setResult(RESULT_CANCELED, intent);
			finish();
			break;
		case R.id.close_btn:
			this.setResult(RESULT_OK);
			finish();
			break;
		}
	}

	private class ChooserAdapter extends BaseAdapter {

		private ArrayList<String> list;
		private boolean isDate;

		public ChooserAdapter(ArrayList<String> list, boolean isDate) {
			this.list = list;
			this.isDate = isDate;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call without reusing convertView.
			View retval = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.viewitem, null);
			TextView title = (TextView) retval.findViewById(R.id.title);
			// Month entries must hold at least four characters, a four-digit year followed by the
			// month: e.g. "201403" is shown as 2014年03月.
			if (isDate) {
				String s = list.get(position);
				String mouth = new StringBuilder(s.substring(0, 4)).append("年")
						.append(s.substring(4)).append("月").toString();
				title.setText(mouth);
			} else {
				title.setText(list.get(position));
			}
			return retval;
		}
	}

}
