package com.hp.eos.animtion;

import android.animation.TimeInterpolator;

import java.util.ArrayList;

/**
 * Base of the widget animators. Each subclass drives one android.animation animator, and the
 * listeners added here hear its start, end, cancel and repeat with this object as the sender.
 */
public abstract class Animator {

	/**
	 * Receives the life-cycle notifications of an animation.
	 */
	public interface AnimatorListener {
		void onAnimationStart(Animator animation);

		void onAnimationEnd(Animator animation);

		void onAnimationCancel(Animator animation);

		void onAnimationRepeat(Animator animation);
	}

	private final ArrayList<AnimatorListener> listeners = new ArrayList<AnimatorListener>();

	/**
	 * The platform animator that does the work.
	 */
	abstract android.animation.Animator getTarget();

	/**
	 * Hooks the listener list to the platform animator; subclasses call it once they have built it.
	 */
	void bindListeners() {
		getTarget().addListener(new android.animation.Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(android.animation.Animator animation) {
				for (AnimatorListener l : new ArrayList<AnimatorListener>(listeners)) {
					l.onAnimationStart(Animator.this);
				}
			}

			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				for (AnimatorListener l : new ArrayList<AnimatorListener>(listeners)) {
					l.onAnimationEnd(Animator.this);
				}
			}

			@Override
			public void onAnimationCancel(android.animation.Animator animation) {
				for (AnimatorListener l : new ArrayList<AnimatorListener>(listeners)) {
					l.onAnimationCancel(Animator.this);
				}
			}

			@Override
			public void onAnimationRepeat(android.animation.Animator animation) {
				for (AnimatorListener l : new ArrayList<AnimatorListener>(listeners)) {
					l.onAnimationRepeat(Animator.this);
				}
			}
		});
	}

	public void addListener(AnimatorListener listener) {
		listeners.add(listener);
	}

	public Animator setDuration(long duration) {
		getTarget().setDuration(duration);
		return this;
	}

	public void setInterpolator(TimeInterpolator interpolator) {
		getTarget().setInterpolator(interpolator);
	}

	public void start() {
		getTarget().start();
	}

	public boolean isRunning() {
		return getTarget().isRunning();
	}
}
