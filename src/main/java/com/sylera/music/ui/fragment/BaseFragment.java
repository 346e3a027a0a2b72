/*
 * Base for the app's fragments: keeps the host activity, set once it is created, plus the root
 * view and inflater that subclasses store in onCreateView.
 */
package com.sylera.music.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

public class BaseFragment extends Fragment {
	protected FragmentActivity mActivity;
	protected View mView;
	protected LayoutInflater mLayoutInflater;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mActivity = getActivity();
	}
	
	protected void initViews(){
		
	}
}
