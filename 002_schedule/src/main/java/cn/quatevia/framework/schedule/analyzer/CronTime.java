package cn.quatevia.framework.schedule.analyzer;

public enum CronTime {
	/**
	 * Mixed fields are split by the COMMA and HYPHEN separators; NUMBER has none.
	 */
	ASTERISK("*"), HYPHEN("-"), COMMA(","), HYPHEN_AND_COMMA("-&,"), NUMBER("");
	
	String paramType;

	CronTime(String paramType) {
		this.paramType = paramType;
	}
	
	public String getSeparate() {
		return paramType;
	}
	
}
