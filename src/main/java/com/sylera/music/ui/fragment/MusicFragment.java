/*
 * Shows one of three child list fragments in a shared container and switches among them with three
 * tab buttons. onCreateView inflates the layout and wires the buttons to onClick.
 * onActivityCreated then adds all three children hidden in one transaction and simulates a
 * left-button click, so the recommend list is shown first. Each click highlights its button, hides
 * the fragment recorded in baseFragment, shows the chosen one and records it. initFragments must
 * run before any click, since onClick shows fragments that stay null until then.
 */
package com.sylera.music.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sylera.music.R;

public class MusicFragment extends BaseFragment implements View.OnClickListener {
	private Button left_btn, center_btn, right_btn;
	private MusicRecommendFragment musicRecommendFragment;
	private MusicFavoritorFragment musicFavoritorFragment;
	private MusicStyleFragment musicStyleFragment;
	/**
	 * Child fragment shown at present; null until the first click, so that click has nothing to
	 * hide.
	 */
	private BaseFragment baseFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.music, null);
		initViews();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initFragments();
		// performClick runs onClick with the left button's id, showing and highlighting the
		// recommend tab.
		left_btn.performClick();
	}

	@Override
	protected void initViews() {
		left_btn = (Button) mView.findViewById(R.id.left_btn);
		center_btn = (Button) mView.findViewById(R.id.center_btn);
		right_btn = (Button) mView.findViewById(R.id.right_btn);

		left_btn.setOnClickListener(this);
		center_btn.setOnClickListener(this);
		right_btn.setOnClickListener(this);
	}

	private void initFragments() {
		musicRecommendFragment = new MusicRecommendFragment();
		musicFavoritorFragment = new MusicFavoritorFragment();
		musicStyleFragment = new MusicStyleFragment();

		// The children go into the activity's fragment manager, inside the music_content
		// container, under the tags given here.
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.music_content, musicRecommendFragment, "musicRecommend");
		fragmentTransaction.add(R.id.music_content, musicFavoritorFragment, "musicFavoritor");
		fragmentTransaction.add(R.id.music_content, musicStyleFragment, "musicStyle");
		// All three start hidden, so only onClick decides which one is visible.
		fragmentTransaction.hide(musicRecommendFragment);
		fragmentTransaction.hide(musicFavoritorFragment);
		fragmentTransaction.hide(musicStyleFragment);
		// commitAllowingStateLoss commits even after the activity's state was saved, though that
		// change may then be lost on restore.
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		changeButtonBackground(v.getId());
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		// Clicking the active tab again hides and re-shows the same fragment in one transaction,
		// so it stays visible.
		if (baseFragment != null) {
			fragmentTransaction.hide(baseFragment);
		}
		switch (v.getId()) {
		case R.id.left_btn:
			fragmentTransaction.show(musicRecommendFragment);
			baseFragment = musicRecommendFragment;
			break;
		case R.id.center_btn:
			fragmentTransaction.show(musicFavoritorFragment);
			baseFragment = musicFavoritorFragment;
			break;
		case R.id.right_btn:
			fragmentTransaction.show(musicStyleFragment);
			baseFragment = musicStyleFragment;
			break;
		default:
			break;
		}
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Gives the clicked button its active drawable for its position (left, center or right) and
	 * resets the other two to the default background; an unknown id changes nothing.
	 */
	private void changeButtonBackground(int id) {
		switch (id) {
		case R.id.left_btn:
			left_btn.setBackgroundResource(R.drawable.music_table_header_title_actived_left);
			center_btn.setBackgroundResource(R.drawable.home_list_item_default_bg);
			right_btn.setBackgroundResource(R.drawable.home_list_item_default_bg);
			break;
		case R.id.center_btn:
			left_btn.setBackgroundResource(R.drawable.home_list_item_default_bg);
			center_btn.setBackgroundResource(R.drawable.music_table_header_title_actived_center);
			right_btn.setBackgroundResource(R.drawable.home_list_item_default_bg);
			break;
		case R.id.right_btn:
			left_btn.setBackgroundResource(R.drawable.home_list_item_default_bg);
			center_btn.setBackgroundResource(R.drawable.home_list_item_default_bg);
			right_btn.setBackgroundResource(R.drawable.music_table_header_title_actived_right);
			break;
		default:
			break;
		}
	}
}
