/*
 * Guards for method arguments. The one-argument notNull passes a fixed default message to the
 * two-argument form. notEmpty fails on null as well as on a zero-length string, while a string of
 * spaces passes.
 */
package cn.quatevia.framework.base.util;

/**
 * 断言工具: each check throws IllegalArgumentException with the given message.
 */
public class Assert {

	public static void notNull(Object object) {
		notNull(object, "[Assertion failed] - the argument is required; it must not be null");
	}

	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void notEmpty(String text, String message) {
		if (text == null || text.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void isTrue(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}
}
