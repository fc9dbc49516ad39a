/*
 * Runs each ScheduledJob in the given cache by reflectively calling its no-argument method on its
 * schedule object, all on one shared scheduled pool. initService must come before start, which
 * asserts it. Each run schedules the job's next run itself through iteratorJob. Jobs with an empty
 * cron use delay, repeatInterval and a repeat count, while cron jobs ask a new CronAnalyzer for
 * each wait in milliseconds.
 */
package cn.quatevia.framework.schedule;

import cn.quatevia.framework.base.cache.Cache;
import cn.quatevia.framework.base.util.Assert;
import cn.quatevia.framework.log.LogFactory;
import cn.quatevia.framework.log.LogType;
import cn.quatevia.framework.log.Logger;
import cn.quatevia.framework.schedule.analyzer.CronAnalyzer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScheduleExecuter {
	
	private Logger log = LogFactory.getLogger(LogType.QuateVia, ScheduleExecuter.class);
	
	/**
	 * Static, so the one pool is shared and is replaced by each initService call.
	 */
	private static ScheduledExecutorService service;
	private static ScheduleExecuter me;
	private Cache jobs;
	private boolean isInit = false;
	
	private ScheduleExecuter() {
	}
	
	public static ScheduleExecuter me() {
		if(me == null) {
			me = new ScheduleExecuter();
		}
		return me;
	}
	
	public ScheduleExecuter initService(Cache jobs) {
		this.jobs = jobs;
		// One core thread per cached job, since each run reschedules onto this same pool.
		service = Executors.newScheduledThreadPool(jobs.size());
		isInit = true;
		return this;
	}

	public void start() {
		Assert.isTrue(isInit, "定时任务未初始化");
		
		for(Object obj : jobs.getNativeCache().values()) {
			
			final ScheduledJob job = (ScheduledJob) obj;
			// Class-qualified method label, used only as the task name handed to CronAnalyzer.
			final String jobName = new StringBuilder().append(job.getSchedule().getClass().getName()).append(".").append(job.getMethod().getName()).append("()").toString();
			final String cron = job.getCron();
			final long delay = job.getDelay();
			final long repeatInterval = job.getRepeatInterval();
			final int repeat = job.getRepeat();
			if(cron.equals("")) {
				// Trace: repeat 2 runs at delay and then once more after repeatInterval; repeat 0
				// or 1 runs once and a negative repeat never runs, because iteratorJob needs
				// repeat > 0.
				if(repeat >= 0) {
					service.schedule(new Runnable() {
						@Override
						public void run() {
							try {
								// A failure is only logged, so the next run below is still
								// scheduled.
								job.getMethod().invoke(job.getSchedule());
							} catch (Exception e) {
								log.error("", e);
							}
							iteratorJob(job, cron, delay, repeat - 1, repeatInterval);
						}
					}, delay, TimeUnit.MILLISECONDS);
				}
			} else {
				service.schedule(new Runnable() {
					@Override
					public void run() {
						try {
							job.getMethod().invoke(job.getSchedule());
						} catch (Exception e) {
							log.error("", e);
						}
						// The repeat count drops but is never read on the cron path, so cron jobs
						// recur until stop.
						iteratorJob(job, cron, delay, repeat - 1, repeatInterval);
					}
				} , new CronAnalyzer(cron, jobName).getExecuteTime(), TimeUnit.MILLISECONDS);
			}
		}
	}
	
	/**
	 * Schedules the run that follows a finished one: without a cron it waits repeatInterval, not
	 * delay, and only while repeat is positive.
	 */
	private void iteratorJob(final ScheduledJob job, final String cron, final long delay, final int repeat, final long repeatInterval) {
		final String jobName = new StringBuilder().append(job.getSchedule().getClass().getName()).append(".").append(job.getMethod().getName()).append("()").toString();
		if(cron.equals("")) {
			if(repeat > 0) {
				service.schedule(new Runnable() {
					@Override
					public void run() {
						try {
							job.getMethod().invoke(job.getSchedule());
						} catch (Exception e) {
							log.error("", e);
						}
						iteratorJob(job, cron, delay, repeat - 1, repeatInterval);
					}
				}, repeatInterval, TimeUnit.MILLISECONDS);
			}
		} else {
			service.schedule(new Runnable() {
				@Override
				public void run() {
					try {
						job.getMethod().invoke(job.getSchedule());
					} catch (Exception e) {
						log.error("", e);
					}
					iteratorJob(job, cron, delay, repeat - 1, repeatInterval);
				}
			} , new CronAnalyzer(cron, jobName).getExecuteTime(), TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * shutdownNow drops queued runs and interrupts running ones.
	 */
	public void stop() {
		service.shutdownNow();
	}
}
