/*
 * Starts the ScheduleExecuter singleton with two jobs taken from a Cache, one in delay mode and
 * one on a cron that fires every second, and checks that both run. Task records its runs in a
 * CopyOnWriteArrayList and an AtomicInteger, so the test thread can read them while the jobs write
 * them.
 */
package cn.quatevia.framework.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.quatevia.framework.base.cache.Cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ScheduleExecuterTest {

	public static class Task {
		final List<Long> delayed = new CopyOnWriteArrayList<Long>();
		final AtomicInteger everySecond = new AtomicInteger();

		public void delayed() {
			delayed.add(System.currentTimeMillis());
		}

		public void everySecond() {
			everySecond.incrementAndGet();
		}
	}

	@Test
	public void runsDelayAndCronJobsUntilStopped() throws Exception {
		Task task = new Task();
		Cache cache = new Cache("jobs");
		// Delay mode: empty cron, first run after 10, three runs 100 apart. The test expects the
		// third run at least 200 milliseconds after the first.
		cache.put("delayed", new ScheduledJob(task, Task.class.getMethod("delayed"), "", 10, 3, 100));
		cache.put("cron", new ScheduledJob(task, Task.class.getMethod("everySecond"), "* * * * * *", 0, 0, 0));
		ScheduleExecuter.me().initService(cache).start();
		try {
			long deadline = System.currentTimeMillis() + 4000;
			// Polls every 20 ms, for up to four seconds, until the every-second job has run twice.
			while (task.everySecond.get() < 2 && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertTrue(task.everySecond.get() >= 2);
			assertEquals(3, task.delayed.size());
			assertTrue(task.delayed.get(2) - task.delayed.get(0) >= 200);
		} finally {
			// Stopping in finally shuts the singleton down even when an assertion fails.
			ScheduleExecuter.me().stop();
		}
	}
}
