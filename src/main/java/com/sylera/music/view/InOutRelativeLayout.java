package com.sylera.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The path menu's wrapper. Its InOutImageButton children are placed by margins from the corner
 * where the control button sits; AnimationControlUtils flies them out of and back into that
 * corner.
 */
public class InOutRelativeLayout extends RelativeLayout {

	public InOutRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
