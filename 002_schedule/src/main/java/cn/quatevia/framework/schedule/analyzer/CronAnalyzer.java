package cn.quatevia.framework.schedule.analyzer;

import cn.quatevia.framework.schedule.ScheduleCronException;

import java.time.YearMonth;
import java.util.Calendar;

/**
 * CRON表达式解析: six fields separated by spaces, in TimeType's order: second, minute, hour,
 * day of month, month, year.
 */
public class CronAnalyzer {
	// a year field that matches nothing within this many years matches nothing at all
	private static final int YEARS_SEARCHED = 400;

	private final String cronExpression;
	private final String task;
	private final TimeWrapper[] wrappers = new TimeWrapper[TimeType.values().length];
	private final int[] now = new int[wrappers.length];
	private final int[] values = new int[wrappers.length];

	public CronAnalyzer(String cron, String task) {
		this.cronExpression = cron;
		this.task = task;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public String getTask() {
		return task;
	}

	/**
	 * The milliseconds from now until the next second, after the current one, that the expression
	 * matches.
	 */
	public long getExecuteTime() {
		String[] fields = cronExpression.trim().split("\\s+");
		if (fields.length != wrappers.length) {
			throw parseError();
		}
		Calendar calendar = Calendar.getInstance();
		now[0] = calendar.get(Calendar.SECOND);
		now[1] = calendar.get(Calendar.MINUTE);
		now[2] = calendar.get(Calendar.HOUR_OF_DAY);
		now[3] = calendar.get(Calendar.DAY_OF_MONTH);
		now[4] = calendar.get(Calendar.MONTH) + 1;
		now[5] = calendar.get(Calendar.YEAR);
		for (int i = 0; i < fields.length; i++) {
			wrappers[i] = new TimeWrapper(fields[i], cronTime(fields[i]), TimeType.values()[i], this);
		}
		if (!search(wrappers.length - 1, true)) {
			throw parseError();
		}
		calendar.set(values[5], values[4] - 1, values[3], values[2], values[1], values[0]);
		calendar.set(Calendar.MILLISECOND, 0);
		return Math.max(0, calendar.getTimeInMillis() - System.currentTimeMillis());
	}

	private static CronTime cronTime(String field) {
		if (field.equals(CronTime.ASTERISK.getSeparate())) {
			return CronTime.ASTERISK;
		} else if (field.contains(CronTime.HYPHEN.getSeparate()) && field.contains(CronTime.COMMA.getSeparate())) {
			return CronTime.HYPHEN_AND_COMMA;
		} else if (field.contains(CronTime.HYPHEN.getSeparate())) {
			return CronTime.HYPHEN;
		} else if (field.contains(CronTime.COMMA.getSeparate())) {
			return CronTime.COMMA;
		}
		return CronTime.NUMBER;
	}

	/**
	 * Fills values[level] down to values[0] with the first match, the larger fields being fixed
	 * already. While every larger field equals now, a field starts from its current value;
	 * otherwise from its lowest. A field that wraps has no match left: the next larger unit moves
	 * on.
	 */
	private boolean search(int level, boolean atNow) {
		if (level < 0) {
			// the current second itself does not count
			return !atNow;
		}
		TimeWrapper wrapper = wrappers[level];
		int value;
		if (atNow) {
			value = wrapper.getExecuteTime();
			if (value < now[level]) {
				return false;
			}
		} else {
			wrapper.isFirst = false;
			value = wrapper.getDefaultTime();
		}
		while (value >= 0 && (level != 5 || value <= now[5] + YEARS_SEARCHED)) {
			values[level] = value;
			// days that the month lacks, such as 31 April, are skipped
			boolean dayExists = level != 3 || value <= YearMonth.of(values[5], values[4]).lengthOfMonth();
			if (dayExists && search(level - 1, atNow && value == now[level])) {
				return true;
			}
			int previous = value;
			value = wrapper.getExecuteTime();
			if (value <= previous) {
				return false;
			}
		}
		return false;
	}

	private ScheduleCronException parseError() {
		return new ScheduleCronException(new StringBuilder().append("CRON表达式解析错误: [ ")
				.append(cronExpression).append(" ]").toString());
	}
}
