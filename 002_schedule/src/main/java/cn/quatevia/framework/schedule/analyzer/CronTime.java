/*
 * Syntax kinds of one cron field; TimeWrapper splits fields on the comma and hyphen separators.
 */
package cn.quatevia.framework.schedule.analyzer;

public enum CronTime {
	ASTERISK("*"), HYPHEN("-"), COMMA(","), HYPHEN_AND_COMMA("-&,"), NUMBER("");
	
	String separator;

	CronTime(String separator) {
		this.separator = separator;
	}
	
	public String getSeparate() {
		return separator;
	}
	
}
