package com.hp.eos.animtion;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs several animators together; its duration and interpolator apply to each of them.
 */
public class AnimatorSet extends Animator {

	private final android.animation.AnimatorSet target = new android.animation.AnimatorSet();

	public AnimatorSet() {
		bindListeners();
	}

	@Override
	android.animation.Animator getTarget() {
		return target;
	}

	@Override
	public AnimatorSet setDuration(long duration) {
		target.setDuration(duration);
		return this;
	}

	public void playTogether(Collection<? extends Animator> items) {
		ArrayList<android.animation.Animator> list = new ArrayList<android.animation.Animator>(items.size());
		for (Animator item : items) {
			list.add(item.getTarget());
		}
		target.playTogether(list);
	}
}
