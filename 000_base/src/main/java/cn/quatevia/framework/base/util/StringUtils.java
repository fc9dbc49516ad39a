package cn.quatevia.framework.base.util;

import java.util.function.Function;

/**
 * commons-lang3's StringUtils, with the conversions the framework needs.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/**
	 * How often sub occurs in str, without overlaps: ("a=? and b=?", "?") gives 2.
	 */
	public static int countAppearNums(String str, String sub) {
		return countMatches(str, sub);
	}

	public static Integer[] strArr2IntArr(String[] values) {
		return values == null ? null : convert(values, new Integer[values.length], Integer::valueOf);
	}

	public static Short[] strArr2ShortArr(String[] values) {
		return values == null ? null : convert(values, new Short[values.length], Short::valueOf);
	}

	public static Float[] strArr2FloatArr(String[] values) {
		return values == null ? null : convert(values, new Float[values.length], Float::valueOf);
	}

	public static Long[] strArr2LongArr(String[] values) {
		return values == null ? null : convert(values, new Long[values.length], Long::valueOf);
	}

	public static Double[] strArr2DoubleArr(String[] values) {
		return values == null ? null : convert(values, new Double[values.length], Double::valueOf);
	}

	// an empty entry stays null; any other entry that is not a number throws NumberFormatException
	private static <T> T[] convert(String[] values, T[] result, Function<String, T> parser) {
		for (int i = 0; i < values.length; i++) {
			result[i] = isEmpty(values[i]) ? null : parser.apply(values[i].trim());
		}
		return result;
	}
}
