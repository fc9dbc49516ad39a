/*
 * Holds one scheduled call: the target object, the method to invoke on it, and either a cron
 * expression or, when cron is empty, a delay, a repeat count and an interval between repeats. All
 * values are fixed at construction.
 */
package cn.quatevia.framework.schedule;

import java.lang.reflect.Method;

/**
 * 定时任务: one scheduled method of an object. An empty cron selects delay mode.
 */
public class ScheduledJob {
	private final Object schedule;
	private final Method method;
	private final String cron;
	private final long delay;
	private final int repeat;
	private final long repeatInterval;

	public ScheduledJob(Object schedule, Method method, String cron, long delay, int repeat,
			long repeatInterval) {
		this.schedule = schedule;
		this.method = method;
		this.cron = cron;
		this.delay = delay;
		this.repeat = repeat;
		this.repeatInterval = repeatInterval;
	}

	public Object getSchedule() {
		return schedule;
	}

	public Method getMethod() {
		return method;
	}

	public String getCron() {
		return cron;
	}

	public long getDelay() {
		return delay;
	}

	public int getRepeat() {
		return repeat;
	}

	public long getRepeatInterval() {
		return repeatInterval;
	}
}
