package com.sylera.music.view.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.sylera.music.view.InOutImageButton;

public class AnimationControlUtils {
	private static final long DURATION = 300;

	/**
	 * Starts the in or out animation on every InOutImageButton of the wrapper. Each button flies
	 * between its place and the corner its margins are measured from, where the control button
	 * sits.
	 */
	public static void startAnimations(ViewGroup wrapper, AbstractInOutAnimationSet.Direction direction) {
		int count = wrapper.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = wrapper.getChildAt(i);
			if (view instanceof InOutImageButton) {
				ButtonAnimationSet animation = new ButtonAnimationSet(direction, view);
				// Buttons further along the arc start a little later
				animation.setStartOffset(i * 20);
				if (direction == AbstractInOutAnimationSet.Direction.IN) {
					view.setVisibility(View.VISIBLE);
				}
				view.startAnimation(animation);
			}
		}
	}

	private static class ButtonAnimationSet extends AbstractInOutAnimationSet {

		public ButtonAnimationSet(Direction direction, View view) {
			super(direction);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			float anchorX = params.rightMargin - params.leftMargin;
			float anchorY = params.bottomMargin - params.topMargin;
			if (direction == Direction.IN) {
				addAnimation(new TranslateAnimation(anchorX, 0, anchorY, 0));
				addAnimation(new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f));
				setInterpolator(new OvershootInterpolator(2F));
			} else {
				addAnimation(new TranslateAnimation(0, anchorX, 0, anchorY));
				setInterpolator(new AnticipateInterpolator(2F));
				setFillAfter(true);
			}
			setDuration(DURATION);
		}
	}

}
