/*
 * Shrinks a view to nothing about its centre while fading it out over the given duration, and
 * holds that last frame.
 */
package com.sylera.music.view.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * The menu buttons that were not chosen shrink and fade away.
 */
public class NotClickAnimationSet extends AnimationSet {

	public NotClickAnimationSet(long duration) {
		super(true);
		addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(1.0f, 0.0f));
		setDuration(duration);
		// An InOutImageButton running this set hides itself when it ends, since it is not an
		// in-or-out set.
		setFillAfter(true);
	}

}
