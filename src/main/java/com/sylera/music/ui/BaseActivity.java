/*
 * Base screen that hides the window title. Subclasses call super.onCreate before setContentView,
 * because the feature must be requested first.
 */
package com.sylera.music.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	protected void initViews() {

	}

}
