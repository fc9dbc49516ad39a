/*
 * Reflection helpers for filling beans. getFields gathers instance fields up the superclass chain
 * and stops before Object. makeAccessible turns off access checks on a method only when they are
 * still on.
 */
package cn.quatevia.framework.base.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtils {

	/**
	 * The non-static fields of the class and of its superclasses, the class's own first.
	 */
	public static List<Field> getFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		// A null class, or Object itself, yields an empty list. Private fields are included
		// because getDeclaredFields returns every access level.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	public static void makeAccessible(Method method) {
		if (!method.isAccessible()) {
			method.setAccessible(true);
		}
	}
}
