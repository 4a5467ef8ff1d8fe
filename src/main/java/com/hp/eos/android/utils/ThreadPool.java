/*
 * Holds one cached thread pool for the whole process and a single method that submits work to it.
 */
package com.hp.eos.android.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared background executor: work that must not run on the UI thread (event dispatch, Lua
 * reference release, downloads).
 */
public class ThreadPool {

	/**
	 * A cached pool creates threads on demand and reuses idle ones, with no upper bound on their
	 * number. Threads are named eos-back-1, eos-back-2 and so on, and are daemon threads so they
	 * do not keep the process alive.
	 */
	private static final ExecutorService BACK = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "eos-back-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	});

	public static void executeBack(Runnable runnable) {
		// No result or Future comes back, so an exception thrown by the runnable never reaches the
		// caller.
		BACK.execute(runnable);
	}
}
