/*
 * A Runnable whose schedule() posts it once to its Handler after delay; scheduleAfter lets a
 * subclass post itself again. Task itself only returns interval and never posts with it.
 */
package app.task;

import android.os.Handler;

/**
 * @功能:调度任务基类
 */

public abstract class Task implements Runnable {
	
	public Handler handler;
	public final long delay;
	public final long interval;
	
	public Task(Handler handler, long delay, long interval) {
		this.handler = handler;
		this.delay = delay;
		this.interval = interval;
	}
	
	public long getDelay() {
		return delay;
	}

	public long getInterval() {
		return interval;
	}
	
	public void schedule() {
		// A delay of zero or less posts the task at once.
		if(getDelay() > 0) {
			handler.postDelayed(this, getDelay());
		} else {
			handler.post(this);
		}
	}

	public void scheduleAfter(long afterMS) {
		if(afterMS > 0L)
			handler.postDelayed(this, afterMS);
		else
			handler.post(this);
	}
}
