package cn.quatevia.framework.base.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;

public class ClassUtils {

	/**
	 * Primitives and their wrappers, String, Date and its subclasses, BigDecimal, BigInteger and
	 * Map types count as common types.
	 */
	public static boolean isCommonTypeOrWrapper(Class<?> clazz) {
		return clazz.isPrimitive() || clazz == Integer.class || clazz == Long.class
				|| clazz == Short.class || clazz == Byte.class || clazz == Float.class
				|| clazz == Double.class || clazz == Character.class || clazz == Boolean.class
				|| clazz == String.class || clazz == BigDecimal.class || clazz == BigInteger.class
				|| Date.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz);
	}

	/**
	 * The parameter names from the method's local variable table, in order; null when the class
	 * was compiled without one.
	 */
	public static String[] getMethodParamNames(CtMethod method) throws NotFoundException {
		CodeAttribute code = method.getMethodInfo().getCodeAttribute();
		LocalVariableAttribute table = code == null ? null
				: (LocalVariableAttribute) code.getAttribute(LocalVariableAttribute.tag);
		if (table == null) {
			return null;
		}
		String[] names = new String[method.getParameterTypes().length];
		// slot 0 holds this for an instance method; long and double take two slots
		int slot = Modifier.isStatic(method.getModifiers()) ? 0 : 1;
		for (int i = 0; i < names.length; i++) {
			for (int j = 0; j < table.tableLength(); j++) {
				if (table.index(j) == slot && table.startPc(j) == 0) {
					names[i] = table.variableName(j);
				}
			}
			String type = method.getParameterTypes()[i].getName();
			slot += type.equals("long") || type.equals("double") ? 2 : 1;
		}
		return names;
	}
}
