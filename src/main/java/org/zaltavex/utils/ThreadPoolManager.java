/*
 * Keeps one process-wide scheduler with a single thread, built on the first getInstance call
 * through a holder class. Every scheduled task runs on that one thread, so a slow task delays all
 * the others.
 */
package org.zaltavex.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler for the guard's periodic checks. Its threads are daemons, so they don't keep the JVM
 * alive once the game server's main has returned.
 */
public class ThreadPoolManager
{
	private final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1, runnable ->
	{
		Thread thread = new Thread(runnable, "Strix-Guard-Scheduler");
		thread.setDaemon(true);
		return thread;
	});
	
	public static ThreadPoolManager getInstance()
	{
		return LazyHolder.INSTANCE;
	}
	
	private ThreadPoolManager()
	{
		
	}
	
	/**
	 * @param task					Task to run.
	 * @param initialDelay		Delay before the first run, in milliseconds.
	 * @param period				Period between runs, in milliseconds.
	 * @return							Future of the scheduled task.
	 */
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period)
	{
		// At a fixed rate, a run that overruns its period is followed at once by the next run.
		// Runs of the same task never overlap.
		return scheduledExecutor.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * The JVM initializes LazyHolder on its first access, so INSTANCE is built exactly once,
	 * thread-safely and without explicit locking.
	 */
	private static class LazyHolder
	{
		private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
	}
}
