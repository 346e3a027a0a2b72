/*
 * Binds a Comments collection to the rows of the comment list. getView inflates a row or reuses
 * one, fills it from the Comment at that position, shows the elapsed time as server time minus
 * creation time, and wires the reply button to the CommentListener. The adapter works on the
 * Comments object it was given, so clear and the List overload of addItemLast change the caller's
 * collection, while the single-Comment overload swaps in a new one. None of these methods notify
 * the list view, so callers must call notifyDataSetChanged afterwards.
 */
package com.sylera.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sylera.music.R;
import com.sylera.music.bean.Comment;
import com.sylera.music.bean.Comments;
import com.sylera.music.ui.fragment.CommentFragment;
import com.sylera.music.utils.CommonUtils;

import java.util.List;

/**
 * 评论界面列表数据适配器
 * 
 */
public class CommentAdapter extends BaseAdapter {

	private CommentFragment.CommentListener commentListener;
	private LayoutInflater layoutInflater;
	/**
	 * Shared with the constructor's caller until addItemLast(Comment) replaces it with a new
	 * object.
	 */
	private Comments comments;

	// 评论界面列表数据适配器构造方法
	// 参数 (布局元素, 评论界面对象comments, 监听器)
	public CommentAdapter(LayoutInflater layoutInflater, Comments comments,
			CommentFragment.CommentListener commentListener) {
		this.layoutInflater = layoutInflater; // 布局元素
		this.comments = comments; // 评论界面对象comments
		this.commentListener = commentListener; // 监听器
	}

	public void clear() {
		// 清空评论
		comments.clear();
	}

	@Override
	public int getCount() {
		// 返回评论个数
		return comments.size();
	}

	@Override
	public Comment getItem(int position) {
		// 获取指定位置的评论
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when an item is put at the front.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			// Inflated without a parent, so the root layout parameters from the XML are not
			// applied against the list.
			convertView = layoutInflater.inflate(R.layout.comment_item, null); // 加载布局

			// 装填内容
			viewHolder = new ViewHolder();
			viewHolder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
			viewHolder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
			viewHolder.platform_tv = (TextView) convertView.findViewById(R.id.platform_tv);
			viewHolder.review_btn = (Button) convertView.findViewById(R.id.review_btn);
			viewHolder.comment_tv = (TextView) convertView.findViewById(R.id.comment_tv);
			viewHolder.book_btn = (Button) convertView.findViewById(R.id.book_btn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 获取评论项
		Comment comment = getItem(position);
		// 获取评论数据
		String comm = comment.getContent();
		// 含点歌标记时去掉标记并显示点歌按钮
		if (comm.contains("#点歌#")) {
			comm = comm.replace("#点歌#", "");
			viewHolder.book_btn.setVisibility(View.VISIBLE);
		} else {
			// Hiding must be explicit because a recycled row may still show the button from an
			// earlier comment that had the tag.
			viewHolder.book_btn.setVisibility(View.GONE);
		}

		viewHolder.comment_tv.setText(comm);
		// 获取用户名
		String name = comment.getNickname();
		// Only an empty nickname falls back to the default name; a null nickname would throw a
		// NullPointerException here.
		if (name.equals("")) {
			name = "网友";
		}

		// 设置昵称
		viewHolder.name_tv.setText(name);
		// 设置时间
		viewHolder.time_tv.setText(CommonUtils.getDescriptionTimeFromTimeInterval(comment.getServer_time()
				- comment.getCreate_time()));
		// 设置来源平台
		viewHolder.platform_tv.setText(CommonUtils.getPlatfrom(comment.getType(), comment.getOrigin()));
		// A new listener is set on every bind, so a recycled row's button replies to the comment
		// now at this position and not the one the row first showed.
		viewHolder.review_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commentListener.reply(comment);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		public TextView name_tv; // 用户名
		public TextView time_tv; // 时间
		public TextView platform_tv; // 来源平台
		public Button review_btn; // 回复
		public TextView comment_tv; // 评论内容
		public Button book_btn; // 点歌按钮
	}

	// 添加数据项
	public void addItemLast(List<Comment> datas) {
		comments.addAll(datas);
	}

	// 添加数据项（插入到列表最前面）
	public void addItemLast(Comment comment) {
		// Puts the comment first by copying: the new comment goes in, then each existing one in
		// order, so [a, b] plus c gives [c, a, b].
		Comments mComments = new Comments();
		mComments.add(comment);
		for (Comment comment2 : comments) {
			mComments.add(comment2);
		}
		comments = mComments;
	}
}
