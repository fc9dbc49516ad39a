/*
 * Turns one cron field into a sorted array of allowed values and then hands out that field's
 * matching values one call at a time. The constructor expands hyphen ranges and comma lists, sorts
 * the values and checks the smallest and largest against the field's bounds. getExecuteTime keeps
 * returnTime between calls: the first call starts from the calendar value read at construction,
 * and later calls step one past the previous result. Each value is then wrapped at the field's
 * upper bound and raised to the next allowed point. getDefaultTime writes the field's earliest
 * value into that same state.
 */
package cn.quatevia.framework.schedule.analyzer;

import cn.quatevia.framework.base.util.Assert;
import cn.quatevia.framework.base.util.ObjectUtils;
import cn.quatevia.framework.schedule.ScheduleCronException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeWrapper {
	private final String time;
	private final CronTime cronType;
	private final TimeType timeType;
	/**
	 * Also the start value of returnTime and the result that marks no usable time.
	 */
	private int ERROR_TIME = -1;
	private CronAnalyzer analyzer;

	private int returnTime = ERROR_TIME;
	/**
	 * Set false by the first getExecuteTime call on a non-NUMBER field, after which calls advance
	 * from the last result.
	 */
	boolean isFirst = true;
	
	Integer[] timePoints = null;
	/**
	 * Read only at construction, so "current" values reflect when this wrapper was built, not when
	 * it is called.
	 */
	private Calendar currCalendar = Calendar.getInstance();

	TimeWrapper(String time, CronTime cronType, TimeType timeType, CronAnalyzer analyzer) {
		this.time = time;
		this.cronType = cronType;
		this.timeType = timeType;
		this.analyzer = analyzer;
		currCalendar.setTime(new Date());
		List<String> timeList = new ArrayList<String>();
		if (cronType == CronTime.HYPHEN_AND_COMMA) {
			// Trace: "1-3,7" gives 1, 2, 3, 7, and "3-" splits to a single item and adds just 3.
			String[] times = time.split(CronTime.COMMA.getSeparate());
			for (String itime : times) {
				Assert.notEmpty(itime, new StringBuilder().append("CRON表达式解析错误: [ ").append(analyzer.getCronExpression())
						.append(" ]").toString());
				String[] items = itime.split(CronTime.HYPHEN.getSeparate());
				if (items.length == 1) {
					timeList.add(items[0]);
				} else {
					// Catches a leading hyphen such as "-3"; only items[0] and items[1] are read.
					if (items[0].equals("") || items[1].equals("")) {
						throw new ScheduleCronException(new StringBuilder().append("CRON表达式解析错误: [ ").append(analyzer.getCronExpression())
								.append(" ]").toString());
					} else {
						if (Integer.parseInt(items[0]) < Integer.parseInt(items[1])) {
							for (int i = Integer.parseInt(items[0]); i <= Integer.parseInt(items[1]); i++) {
								timeList.add(new StringBuilder().append(i).toString());
							}
						} else {
							// Reverse or equal bounds count down, so "5-3" gives 5, 4, 3 and "4-4"
							// gives 4; the sort below restores order.
							for (int i = Integer.parseInt(items[0]); i >= Integer.parseInt(items[1]); i--) {
								timeList.add(new StringBuilder().append(i).toString());
							}
						}
					}
				}
			}
		} else if (cronType == CronTime.COMMA) {
			// Entries are not checked here, so "1,,3" fails in Integer.parseInt below with
			// NumberFormatException.
			timeList = Arrays.asList(time.split(CronTime.COMMA.getSeparate()));
		} else if (cronType == CronTime.HYPHEN) {
			String[] times = time.split(CronTime.HYPHEN.getSeparate());
			// Unlike the mixed case, "3-" splits to one part here and throws.
			if (times.length < 2 || times[0].equals("") || times[1].equals("")) {
				throw new ScheduleCronException(new StringBuilder().append("CRON表达式解析错误: [ ").append(analyzer.getCronExpression())
						.append(" ]").toString());
			} else {
				if (Integer.parseInt(times[0]) < Integer.parseInt(times[1])) {
					for (int i = Integer.parseInt(times[0]); i <= Integer.parseInt(times[1]); i++) {
						timeList.add(new StringBuilder().append(i).toString());
					}
				} else {
					for (int i = Integer.parseInt(times[0]); i >= Integer.parseInt(times[1]); i--) {
						timeList.add(new StringBuilder().append(i).toString());
					}
				}
			}
		}

		// ASTERISK and NUMBER fields leave the list empty, so timePoints is empty for them.
		timePoints = new Integer[timeList.size()];
		for (int i = 0; i < timePoints.length; i++) {
			timePoints[i] = Integer.parseInt(timeList.get(i));
		}
		
		if(!ObjectUtils.isEmpty(timePoints)) {
			// After sorting, checking only both ends covers every value between them.
			Arrays.sort(timePoints);
			verifyTime(timePoints[0]);
			verifyTime(timePoints[timePoints.length - 1]);
		}
	}

	public CronTime getCronType() {
		return cronType;
	}

	public String getTime() {
		return this.time;
	}

	public int getExecuteTime() {
		// NUMBER returns its literal on every call and leaves the stepping state untouched.
		if (cronType == CronTime.NUMBER) {
			returnTime = Integer.parseInt(time);
		} else {
			if(!isFirst) {
				returnTime++;
			} else {
				isFirst = false;
				if(timeType == TimeType.YEAR) {
					returnTime = currCalendar.get(Calendar.YEAR);
				} else if(timeType == TimeType.MONTH) {
					// Calendar.MONTH counts from 0, so one is added to match months 1 to 12.
					returnTime = currCalendar.get(Calendar.MONTH) + 1;
				} else if(timeType == TimeType.DAY) {
					returnTime = currCalendar.get(Calendar.DAY_OF_MONTH);
				} else if(timeType == TimeType.HOUR) {
					returnTime = currCalendar.get(Calendar.HOUR_OF_DAY);
				} else if(timeType == TimeType.MINUTE) {
					returnTime = currCalendar.get(Calendar.MINUTE);
				} else if(timeType == TimeType.SECOND) {
					returnTime = currCalendar.get(Calendar.SECOND);
				}
			}
			
			// Wraps before snapping, e.g. minute 60 becomes 0.
			timeBoundConvert();
			
			if(cronType != CronTime.ASTERISK) {
				// Trace with points {0,15,30,45}: 16 snaps to 30, and the next call steps 31 up to
				// 45; 46 has insertion point 4 and wraps to 0.
				returnTime = binarySearchTimePoint(timePoints, returnTime);
			}
		}
		// Turns the MIN_VALUE sentinel from a past-the-end year into -1.
		return (returnTime == Integer.MAX_VALUE || returnTime == Integer.MIN_VALUE) ? ERROR_TIME : returnTime ;
	}

	public int getDefaultTime() {
		if (cronType == CronTime.NUMBER) {
			returnTime = Integer.parseInt(time);
		} else if (cronType != CronTime.ASTERISK) {
			// Searching -1 gives insertion point 0, so this returns the smallest allowed point.
			returnTime = binarySearchTimePoint(timePoints, -1);
		} else {
			// A YEAR asterisk leaves returnTime unchanged, which is -1 before any getExecuteTime
			// call.
			if(timeType == TimeType.MONTH || timeType == TimeType.DAY) {
				returnTime = 1;
			} else if (timeType == TimeType.HOUR || timeType == TimeType.MINUTE || timeType == TimeType.SECOND) {
				returnTime = 0;
			}
		}
		// Overwrites returnTime, so a later getExecuteTime steps from this value.
		return returnTime;
	}
	
	/**
	 * Only the upper bound is handled; years are never wrapped.
	 */
	private void timeBoundConvert() {
		if(timeType == TimeType.MONTH) {
			returnTime = returnTime > 12  ? 1 : returnTime;
		} else if(timeType == TimeType.DAY) {
			 returnTime = returnTime > 31  ? 1 : returnTime;
		} else if(timeType == TimeType.HOUR) {
			returnTime = returnTime > 23  ? 0 : returnTime;
		} else if(timeType == TimeType.MINUTE || timeType == TimeType.SECOND) {
			returnTime = returnTime > 59  ? 0 : returnTime;
		}
	}

	private void verifyTime(int time) {
		if(time != ERROR_TIME) {
			// Years only need to be the current year or later.
			if(timeType == TimeType.YEAR && time < currCalendar.get(Calendar.YEAR)) {
				throw new ScheduleCronException("CRON 年份超出范围:%s, 目标任务:%s", time, analyzer.getTask());
			}
			
			if(timeType == TimeType.MONTH && (time < 1 || time > 12)) {
				throw new ScheduleCronException("CRON 月份超出范围:%s, 目标任务:%s", time, analyzer.getTask());
			}
			
			// Calendar.DATE bounds are the limits over all months, typically 1 to 31.
			if(timeType == TimeType.DAY && (time > currCalendar.getMaximum(Calendar.DATE) || time < currCalendar.getMinimum(Calendar.DATE))) {
				throw new ScheduleCronException("CRON 日期超出范围:%s, 目标任务:%s", time, analyzer.getTask());
			}
			
			if(timeType == TimeType.HOUR && (time < 0 || time > 23) ) {
				throw new ScheduleCronException("CRON 小时超出范围:%s, 目标任务:%s", time, analyzer.getTask());
			} else if(timeType == TimeType.MINUTE && (time < 0 || time > 59)) {
				throw new ScheduleCronException("CRON 分钟超出范围:%s, 目标任务:%s", time, analyzer.getTask());
			} else if(timeType == TimeType.SECOND && (time < 0 || time > 59)) {
				throw new ScheduleCronException("CRON 秒钟超出范围:%s, 目标任务:%s", time, analyzer.getTask());
			}
		}
	}

	// Returns the smallest configured time point not below min, wrapping to the first one past the
	// end; years never wrap, so past the last year it returns Integer.MIN_VALUE.
	private int binarySearchTimePoint(Integer[] nums, int min) {
		int index = Arrays.binarySearch(nums, min);
		if (index >= 0) {
			return nums[index];
		} else {
			// A negative index encodes the insertion point as -index - 1; an in-range point is the
			// next larger allowed value.
			if (-index <= nums.length) {
				return nums[-index - 1];
			} else if(timeType != TimeType.YEAR && (-index == nums.length + 1 || index == -1)) {
			    return nums[0];
			} else {
				return Integer.MIN_VALUE;
			}
		}
	}
}
