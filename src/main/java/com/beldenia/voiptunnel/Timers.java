package com.beldenia.voiptunnel;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs TimerNotifiables after a delay, on one timer thread. A one-shot timer fires once,
 * whatever onTimer returns. A repeating timer fires every duration ms until it is stopped or
 * onTimer returns true.
 */
public class Timers {
	static Logger log = Logger.getLogger(Timers.class);

	private final ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "Timers");
					thread.setDaemon(true);
					return thread;
				}
			});

	public class Timer {
		final TimerNotifiable notifiable;
		final boolean oneShot;
		final Object data;
		final Executor executor;
		long duration;
		boolean stopped;
		int generation; // the countdown armed last; an older one neither fires nor re-arms
		ScheduledFuture<?> future;

		Timer(TimerNotifiable notifiable, long duration, boolean oneShot, Object data,
				Executor executor) {
			this.notifiable = notifiable;
			this.duration = duration;
			this.oneShot = oneShot;
			this.data = data;
			this.executor = executor;
		}

		/**
		 * Sets the period and, while the timer is live, restarts its countdown from now.
		 */
		public synchronized void setDuration(long duration) {
			this.duration = duration;
			if (!stopped) {
				future.cancel(false);
				arm();
			}
		}

		synchronized void arm() {
			final int g = ++generation;
			future = scheduler.schedule(new Runnable() {
				public void run() {
					fire(g);
				}
			}, duration, TimeUnit.MILLISECONDS);
		}

		synchronized void stop() {
			stopped = true;
			if (future != null) {
				future.cancel(false);
			}
		}

		void fire(final int g) {
			synchronized (this) {
				if (stopped || g != generation) {
					return;
				}
				stopped = oneShot;
			}
			if (executor == null) {
				call(g);
			} else {
				executor.execute(new Runnable() {
					public void run() {
						call(g);
					}
				});
			}
		}

		void call(int g) {
			boolean done = false;
			try {
				done = notifiable.onTimer(data);
			} catch (RuntimeException e) {
				log.error(e.getMessage(), e);
			}
			synchronized (this) {
				// not re-armed when stopped or set to a new duration during onTimer
				if (!done && !stopped && g == generation) {
					arm();
				}
			}
		}
	}

	private static class SingletonHolder {
		private static Timers instance = new Timers();
	}

	private Timers() {
	}

	public static Timers getInstance() {
		return SingletonHolder.instance;
	}

	public Timer startTimer(TimerNotifiable notifiable, long milliseconds, boolean oneShot,
			Object data) {
		return startTimer(notifiable, milliseconds, oneShot, data, null);
	}

	/**
	 * As the four-argument form; onTimer runs on executor, or on the timer thread when it is null.
	 */
	public Timer startTimer(TimerNotifiable notifiable, long milliseconds, boolean oneShot,
			Object data, Executor executor) {
		Timer timer = new Timer(notifiable, milliseconds, oneShot, data, executor);
		timer.arm();
		return timer;
	}

	public void stopTimer(Timer timer) {
		if (timer != null) {
			timer.stop();
		}
	}
}
