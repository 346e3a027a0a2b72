package com.sylera.music.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sylera.music.R;
import com.sylera.music.adapter.CommentAdapter;
import com.sylera.music.bean.Comment;
import com.sylera.music.bean.Comments;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.bean.UserBean;
import com.sylera.music.service.ApiService;
import com.sylera.music.ui.WoleApplication;
import com.sylera.music.utils.ToastOf56;

/**
 * Shows the comments for one video, one page per request; page is the next page to ask for.
 */
public class CommentFragment extends BaseFragment {
	private AQuery aQuery;
	private CommentListener commentListener;

	private PullToRefreshListView pullToRefreshListView;
	private Comments comments;
	private CommentAdapter commentAdapter;
	private TextView no_comment_tv;

	private Handler handler;

	private int page = 1;
	private WoleApplication woleApplication;

	private MusicVideo musicVideo;

	public interface CommentListener {
		public void reply(Comment comment);
	}

	public CommentFragment() {
	}

	/**
	 * The video also goes into the arguments, from which a fragment that the system restores
	 * through the empty constructor takes it back.
	 */
	public CommentFragment(MusicVideo musicVideo) {
		this.musicVideo = musicVideo;
		Bundle arguments = new Bundle();
		arguments.putSerializable("musicVideo", musicVideo);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.listview, null);
		mLayoutInflater = inflater;
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (musicVideo == null) {
			musicVideo = (MusicVideo) getArguments().getSerializable("musicVideo");
		}
		aQuery = new AQuery(mActivity);
		woleApplication = (WoleApplication) mActivity.getApplication();
		initHandler();

		no_comment_tv = (TextView) mView.findViewById(R.id.no_comment_tv);
		pullToRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.pull_to_refresh_lv);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Restores BOTH because the end-of-data cases leave only PULL_FROM_START.
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				commentAdapter.clear();
				page = 1;
				ApiService.getComments(aQuery, handler, musicVideo.getFlvid(), page);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				ApiService.getComments(aQuery, handler, musicVideo.getFlvid(), page);
			}
		});
		comments = new Comments();
		commentAdapter = new CommentAdapter(mLayoutInflater, comments, commentListener);
		pullToRefreshListView.setAdapter(commentAdapter);
		
		ApiService.getComments(aQuery, handler, musicVideo.getFlvid(), page);
	}

	private void initHandler() {

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// What 0 carries is a page of comments; 1 and -1 both mean no more data, but 1
				// shows the empty hint when nothing is loaded yet.
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:
					pullToRefreshListView.onRefreshComplete();
					// page advances only when a page arrives, so a failed or empty answer makes
					// the next pull-up ask for the same page again.
					page++;
					Comments currentComments = (Comments) msg.obj;
					commentAdapter.addItemLast(currentComments);
					commentAdapter.notifyDataSetChanged();
					break;

				case 1:
					// No comments at all: replace the list with the empty hint
					if (commentAdapter.getCount() == 0) {
						pullToRefreshListView.setVisibility(View.GONE);
						no_comment_tv.setVisibility(View.VISIBLE);
					} else {
						pullToRefreshListView.onRefreshComplete();
						ToastOf56.showToast(mActivity, "没有更多的数据");
						// Pull-up stays off once the end is reached; a pull-down or another video
						// turns BOTH back on.
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					break;

				case ApiService.REQUEST_ERROR:
					pullToRefreshListView.onRefreshComplete();
					ToastOf56.showToast(mActivity, "没有更多的数据");
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					break;

				default:
					break;
				}
			}
		};
	}

	public void refreshUi(MusicVideo musicVideo) {
		// The video already listed keeps its list: its first page is already asked for, and a
		// second ask would add that page twice.
		if (musicVideo == this.musicVideo) {
			return;
		}
		// Paging restarts at page 1 so the first page of the new video is fetched into a cleared
		// list, shown again in case the last video had none, with pull-up back on in case the last
		// video's end turned it off.
		page = 1;
		commentAdapter.clear();
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		pullToRefreshListView.setVisibility(View.VISIBLE);
		no_comment_tv.setVisibility(View.GONE);
		this.musicVideo = musicVideo;
		ApiService.getComments(aQuery, handler, musicVideo.getFlvid(), page);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// An activity that does not implement CommentListener leaves the listener null, and
			// the adapter then gets null.
			commentListener = (CommentListener) activity;
		} catch (ClassCastException e) {
			commentListener = null;
		}
	}

	public void addComment(String content) {
		// Used when no user is logged in; a logged-in user shows as the nickname, or as the user
		// id when the nickname is null.
		String userName = "网友";
		UserBean userBean = woleApplication.getLoginedUser();
		if (userBean != null) {
			if (userBean.getNickname() == null) {
				userName = userBean.getUserid();
			} else {
				userName = userBean.getNickname();
			}
		}
		Comment comment = new Comment(userName, content);
		commentAdapter.addItemLast(comment);
		commentAdapter.notifyDataSetChanged();
		// The first local comment brings the list back after case 1 replaced it with the empty
		// hint.
		if (!pullToRefreshListView.isShown()) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			no_comment_tv.setVisibility(View.GONE);
		}
	}
}
