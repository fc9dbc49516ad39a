package cn.quatevia.framework.base.util;

public class ObjectUtils {

	/**
	 * True for a null array or one without elements.
	 */
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNotNull(Object object) {
		return object != null;
	}
}
