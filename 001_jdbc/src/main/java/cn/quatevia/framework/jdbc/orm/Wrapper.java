/*
 * Builds paramMaps, the lower-cased name-to-value map Parser reads, from one DAO call; wrapParam
 * pairs paramNames with args by index, so both must be set first and args must be at least as
 * long. Simple values and arrays are stored under the parameter name and collections as arrays,
 * while other objects are flattened into their declared fields, recursing into nested objects. A
 * name that already holds a non-null value raises REPEAT_PARAM.
 */
package cn.quatevia.framework.jdbc.orm;

import cn.quatevia.framework.base.util.ClassUtils;
import cn.quatevia.framework.base.util.ErrorCode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * parameter wrapper
 * 
 */
public abstract class Wrapper {
	protected Type[] paramTypes;
	protected String[] paramNames;
	protected Object[] args;
	/**
	 * Keys are lower-cased, so userName and username share one entry.
	 */
	protected Map<String, Object> paramMaps = new HashMap<String, Object>();
	protected Type returnType;
	protected Connection conn;
	protected PreparedStatement ps;
	/**
	 * Values kept in the order of the ? placeholders Parser writes; Parser inserts CDATA values at
	 * given indexes.
	 */
	protected List<Object> sqlFields = new LinkedList<Object>();
	protected Method method;

	public Map<String, Object> wrapParam() throws IllegalAccessException,
			SqlException {
		for (int i = 0; i < paramNames.length; i++) {
			String paramName = paramNames[i];
			Object paramValue = args[i];
			wrapPrimitiveValue(paramName, paramValue);
		}
		return paramMaps;
	}

	// wrap a single method parameter by its name
	private void wrapPrimitiveValue(String paramName, Object paramValue)
			throws IllegalAccessException, SqlException {
		if (paramValue == null) {
			paramMaps.put(paramName.toLowerCase(), null);
		} else if (ClassUtils.isCommonTypeOrWrapper(paramValue.getClass())
				|| paramValue instanceof Collection || paramValue.getClass().isArray()) {
			// The duplicate check only trips on a stored non-null value, so a name first bound to
			// null can be set again.
			if (paramMaps.get(paramName.toLowerCase()) != null) {
				throw new SqlException(ErrorCode.REPEAT_PARAM);
			}
			// A Map that passes the type check above is spread into its entries, each under its
			// own lower-cased key and without the duplicate check; an entry whose value fails
			// isCommonTypeOrWrapper raises ERROR_PARAM_TYPE.
			if (paramValue instanceof Map) {
				Iterator<? extends Entry<?, ?>> ite = ((Map<?, ?>) paramValue)
						.entrySet().iterator();
				while (ite.hasNext()) {
					Entry<?, ?> entry = ite.next();
					if (!ClassUtils.isCommonTypeOrWrapper(entry.getValue()
							.getClass())) {
						throw new SqlException(ErrorCode.ERROR_PARAM_TYPE);
					}
					paramMaps.put(String.valueOf(entry.getKey()).toLowerCase(),
							entry.getValue());
				}
			} else if (paramValue instanceof Collection) {
				paramMaps.put(paramName.toLowerCase(),
						((Collection<?>) paramValue).toArray());
			} else {
				paramMaps.put(paramName.toLowerCase(), paramValue);
			}
		} else { // object param: wrap its fields
			// The parameter's own name is not stored, only its fields; e.g. a User with id=5 and
			// name "a" gives {id=5, name=a}.
			wrapMultiValue(paramValue);
		}
	}

	// wrap the declared fields of an object parameter by their names
	private void wrapMultiValue(Object paramValue)
			throws IllegalAccessException, SqlException {
		// getDeclaredFields covers only the runtime class's own fields, so inherited fields are
		// not bound.
		Field[] fields = paramValue.getClass().getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			Object obj = field.get(paramValue);
			if (obj == null) {
				paramMaps.put(field.getName().toLowerCase(), null);
			} else if (ClassUtils.isCommonTypeOrWrapper(obj.getClass())
					|| obj instanceof Collection
					|| obj.getClass().isArray()) {
				if (paramMaps.get(field.getName().toLowerCase()) != null) {
					throw new SqlException(ErrorCode.REPEAT_PARAM);
				}
				if (obj instanceof Map) {
					Iterator<? extends Entry<?, ?>> ite = ((Map<?, ?>) obj).entrySet()
							.iterator();
					while (ite.hasNext()) {
						Entry<?, ?> entry = ite.next();
						if (!ClassUtils.isCommonTypeOrWrapper(entry.getValue()
								.getClass())) {
							throw new SqlException(ErrorCode.ERROR_PARAM_TYPE);
						}
						paramMaps.put(String.valueOf(entry.getKey()).toLowerCase(),
								entry.getValue());
					}
				} else if (obj instanceof Collection) {
					paramMaps.put(field.getName().toLowerCase(),
							((Collection<?>) obj).toArray());
				} else {
					paramMaps.put(field.getName().toLowerCase(), obj);
				}
			} else {
				// Nested objects share the same flat map, so an inner field named like an outer
				// non-null one raises REPEAT_PARAM.
				this.wrapMultiValue(obj);
			}
		}
	}
}
