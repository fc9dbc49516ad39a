/*
 * Error codes for DAO parameter binding, each carrying the message that SqlException adopts.
 */
package cn.quatevia.framework.base.util;

/**
 * 错误码
 */
public enum ErrorCode {
	REPEAT_PARAM("参数名重复"),
	ERROR_PARAM_TYPE("参数类型错误");

	private final String message;

	ErrorCode(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
