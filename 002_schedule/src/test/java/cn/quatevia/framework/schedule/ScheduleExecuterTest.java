package cn.quatevia.framework.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.quatevia.framework.base.cache.Cache;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ScheduleExecuterTest {

	public static class Task {
		final AtomicInteger delayed = new AtomicInteger();
		final AtomicInteger everySecond = new AtomicInteger();

		public void delayed() {
			delayed.incrementAndGet();
		}

		public void everySecond() {
			everySecond.incrementAndGet();
		}
	}

	@Test
	public void runsDelayAndCronJobsUntilStopped() throws Exception {
		Task task = new Task();
		Cache cache = new Cache("jobs");
		cache.put("delayed", new ScheduledJob(task, Task.class.getMethod("delayed"), "", 10, 3, 20));
		cache.put("cron", new ScheduledJob(task, Task.class.getMethod("everySecond"), "* * * * * *", 0, 0, 0));
		ScheduleExecuter.me().initService(cache).start();
		try {
			long deadline = System.currentTimeMillis() + 4000;
			while (task.everySecond.get() < 2 && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertTrue(task.everySecond.get() >= 2);
			assertEquals(3, task.delayed.get());
		} finally {
			ScheduleExecuter.me().stop();
		}
	}
}
