/*
 * Checks CronAnalyzer's next fire time against times built with GregorianCalendar, allowing 200 ms
 * of drift. Also checks that malformed or unmatchable expressions raise ScheduleCronException with
 * the expression in its message. Fixed dates use next year so that they always lie in the future.
 */
package cn.quatevia.framework.schedule.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.quatevia.framework.schedule.ScheduleCronException;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CronAnalyzerTest {

	private final int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;

	// the time the expression fires at, in milliseconds
	private static long fireTime(String cron) {
		long before = System.currentTimeMillis();
		// getExecuteTime returns a delay from its own clock reading, so adding it to a time read
		// just before gives the fire time within a few milliseconds.
		return before + new CronAnalyzer(cron, "test").getExecuteTime();
	}

	private static void assertFiresAt(long expected, String cron) {
		long fireTime = fireTime(cron);
		assertTrue(cron + " fires at " + fireTime + ", not " + expected, Math.abs(fireTime - expected) < 200);
	}

	private long nextYearAt(int month, int day, int hour, int minute, int second) {
		return new GregorianCalendar(nextYear, month - 1, day, hour, minute, second).getTimeInMillis();
	}

	// the start of the current second, waiting first when the next one is about to begin
	private static long currentSecond() throws InterruptedException {
		// Near the end of a second the expected time could roll over before the analyzer reads the
		// clock: at x.800 it sleeps until x+1.150 and returns x+1.000.
		if (System.currentTimeMillis() % 1000 > 700) {
			Thread.sleep(350);
		}
		return System.currentTimeMillis() / 1000 * 1000;
	}

	@Test
	public void findsTheNextMatchingSecond() throws Exception {
		assertFiresAt(nextYearAt(1, 2, 3, 4, 5), "5 4 3 2 1 " + nextYear);
		// Day 10 is the first day of the range 10-12.
		assertFiresAt(nextYearAt(3, 10, 0, 0, 0), "0 0 0 10-12 3 " + nextYear);
		// 31 February and 31 April don't exist
		assertFiresAt(nextYearAt(5, 31, 12, 0, 0), "0 0 12 31 2,4-6 " + nextYear);

		long second = currentSecond();
		assertFiresAt(second + 1000, "* * * * * *");
		int s = (int) (second / 1000 % 60);
		// Of seconds s+2 and s+5, the nearer one fires first, two seconds from now.
		assertFiresAt(second + 2000, ((s + 2) % 60) + "," + ((s + 5) % 60) + " * * * * *");
		// an earlier second wraps into the next minute
		assertFiresAt(second + 59000, ((s + 59) % 60) + " * * * * *");
	}

	@Test
	public void rejectsExpressionsThatMatchNothing() {
		// Five fields only, a year already past, and 30 February, which no year has.
		String[] crons = { "* * * * *", "0 0 0 1 1 " + (nextYear - 2), "0 0 0 30 2 *" };
		for (String cron : crons) {
			try {
				new CronAnalyzer(cron, "test").getExecuteTime();
				fail(cron);
			} catch (ScheduleCronException e) {
				assertEquals("CRON表达式解析错误: [ " + cron + " ]", e.getMessage());
			}
		}
	}
}
