/*
 * Checked exception tied to an ErrorCode whose message becomes its own; callers compare
 * getErrorCode instead of parsing text.
 */
package cn.quatevia.framework.jdbc.orm;

import cn.quatevia.framework.base.util.ErrorCode;

/**
 * A DAO call whose parameters can't be bound.
 */
public class SqlException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public SqlException(ErrorCode errorCode) {
		super(errorCode.getMessage());
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
