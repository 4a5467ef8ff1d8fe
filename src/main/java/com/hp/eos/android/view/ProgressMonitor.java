/*
 * Callbacks reporting a task's progress in steps toward a total.
 */
package com.hp.eos.android.view;

/**
 * 进度监听
 */
public interface ProgressMonitor
{

	void init(long total);

	void init(long step, long total);

	long perform(long step);

	void done();

	void cancel();
}
