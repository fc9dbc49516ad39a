/*
 * The six calendar units a cron field can address, seconds through years.
 */
package cn.quatevia.framework.schedule.analyzer;

public enum TimeType {
	SECOND, MINUTE, HOUR, DAY, MONTH, YEAR;
}
