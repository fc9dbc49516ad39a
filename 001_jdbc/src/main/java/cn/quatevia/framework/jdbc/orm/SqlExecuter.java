/*
 * Carries one DAO call from its arguments to its result. The constructor records the method, its
 * generic parameter and return types, and each parameter's @SqlParam name. execute takes the
 * thread's connection and opens a transaction when asked; executeSql then calls wrapParam and
 * parseSql before binding sqlFields to a prepared statement. Select methods map rows through
 * mapRows, mapRow and convert, and other statements return their update count. DaoFactory makes a
 * new instance per call, so the statement and bound values held here belong to that call alone.
 */
package cn.quatevia.framework.jdbc.orm;

import cn.quatevia.framework.base.util.ClassUtils;
import cn.quatevia.framework.base.util.ReflectionUtils;
import cn.quatevia.framework.jdbc.annotation.Delete;
import cn.quatevia.framework.jdbc.annotation.Insert;
import cn.quatevia.framework.jdbc.annotation.Select;
import cn.quatevia.framework.jdbc.annotation.SqlParam;
import cn.quatevia.framework.jdbc.annotation.Transaction;
import cn.quatevia.framework.jdbc.annotation.Update;
import cn.quatevia.framework.jdbc.db.ConnectionFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one call of a DAO method: binds its arguments into the method's sql and maps the result.
 */
public class SqlExecuter extends Parser {

	public SqlExecuter(Method method, Object[] args) {
		this.method = method;
		// A proxy passes null for a method without parameters; an empty array spares later loops a
		// null check.
		this.args = args == null ? new Object[0] : args;
		this.paramTypes = method.getGenericParameterTypes();
		this.returnType = method.getGenericReturnType();
		Annotation[][] annotations = method.getParameterAnnotations();
		this.paramNames = new String[annotations.length];
		for (int i = 0; i < annotations.length; i++) {
			// an object parameter needs no name: Wrapper flattens its fields
			paramNames[i] = "";
			for (Annotation annotation : annotations[i]) {
				if (annotation instanceof SqlParam) {
					paramNames[i] = ((SqlParam) annotation).name();
				}
			}
		}
	}

	@Override
	public String getSql() {
		// The first annotation present in the order Select, Insert, Update, Delete decides, so a
		// method carrying both @Select and @Update runs the select sql.
		if (method.isAnnotationPresent(Select.class)) {
			return method.getAnnotation(Select.class).sql();
		} else if (method.isAnnotationPresent(Insert.class)) {
			return method.getAnnotation(Insert.class).sql();
		} else if (method.isAnnotationPresent(Update.class)) {
			return method.getAnnotation(Update.class).sql();
		} else if (method.isAnnotationPresent(Delete.class)) {
			return method.getAnnotation(Delete.class).sql();
		}
		throw new IllegalStateException("DAO方法缺少SQL注解: " + method);
	}

	/**
	 * A method marked @Transaction runs with auto-commit off and commits, or rolls back when it
	 * fails; inside a transaction already open on the thread's connection it joins that one.
	 */
	public Object execute() throws Exception {
		conn = ConnectionFactory.getThreadLocalConnection();
		// With auto-commit already off, an outer transaction owns the connection, so this call
		// neither commits, rolls back nor restores auto-commit.
		boolean transaction = method.isAnnotationPresent(Transaction.class) && conn.getAutoCommit();
		if (transaction) {
			conn.setAutoCommit(false);
		}
		try {
			Object result = executeSql();
			if (transaction) {
				conn.commit();
			}
			return result;
		} catch (Exception e) {
			if (transaction) {
				// Rolling back before the rethrow undoes the statements that did succeed;
				// DaoTest's insertTwice expects no row to remain.
				conn.rollback();
			}
			throw e;
		} finally {
			if (transaction) {
				// Restoring auto-commit in finally returns the thread's connection to auto-commit
				// mode whether the call committed or failed.
				conn.setAutoCommit(true);
			}
		}
	}

	private Object executeSql() throws Exception {
		wrapParam();
		String sql = parseSql();
		ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < sqlFields.size(); i++) {
				// JDBC parameters are numbered from 1, so sqlFields element 0 fills the first
				// placeholder.
				ps.setObject(i + 1, sqlFields.get(i));
			}
			if (method.isAnnotationPresent(Select.class)) {
				// try-with-resources closes the result set before the finally block closes the
				// statement.
				try (ResultSet rs = ps.executeQuery()) {
					return mapRows(rs);
				}
			}
			int count = ps.executeUpdate();
			Class<?> type = method.getReturnType();
			// The boxed value must match the declared return type: the proxy unboxes a Long for a
			// long method, and an Integer there would throw ClassCastException.
			if (type == int.class || type == Integer.class) {
				return count;
			} else if (type == long.class || type == Long.class) {
				return (long) count;
			}
			// Other return types, such as void, get null.
			return null;
		} finally {
			ps.close();
		}
	}

	// a List of rows, or else the first row (null when there is none)
	private Object mapRows(ResultSet rs) throws Exception {
		// Only a declared List return collects every row. The element type comes from the generic
		// argument: List<User> gives User, List<Map<String, Object>> gives Map through its raw
		// type, and a raw List gives Map.
		if (method.getReturnType() == List.class) {
			Type elementType = returnType instanceof ParameterizedType
					? ((ParameterizedType) returnType).getActualTypeArguments()[0] : Map.class;
			Class<?> rowType = elementType instanceof ParameterizedType
					? (Class<?>) ((ParameterizedType) elementType).getRawType() : (Class<?>) elementType;
			List<Object> rows = new ArrayList<Object>();
			while (rs.next()) {
				rows.add(mapRow(rs, rowType));
			}
			return rows;
		}
		// Any other return type takes the first row and ignores the rest; an empty result gives
		// null.
		return rs.next() ? mapRow(rs, method.getReturnType()) : null;
	}

	// a Map of column to value, a common type from the first column, or a bean whose fields
	// take the columns of the same name, case ignored
	private Object mapRow(ResultSet rs, Class<?> rowType) throws Exception {
		ResultSetMetaData meta = rs.getMetaData();
		// LinkedHashMap keeps the select's column order, and its keys are the labels exactly as
		// the driver reports them.
		if (Map.class.isAssignableFrom(rowType)) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				row.put(meta.getColumnLabel(i), rs.getObject(i));
			}
			return row;
		} else if (ClassUtils.isCommonTypeOrWrapper(rowType) || rowType == Object.class) {
			return convert(rs.getObject(1), rowType);
		}
		// newInstance needs an accessible no-argument constructor on the row type.
		Object bean = rowType.newInstance();
		for (Field field : ReflectionUtils.getFields(rowType)) {
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				// Field names match column labels ignoring case, so column NAME fills field name;
				// a column that matches no field is dropped.
				if (field.getName().equalsIgnoreCase(meta.getColumnLabel(i))) {
					Object value = convert(rs.getObject(i), field.getType());
					// A null column leaves the field at its default: 0 for an int, null for an
					// Integer.
					if (value != null) {
						field.setAccessible(true);
						field.set(bean, value);
					}
				}
			}
		}
		return bean;
	}

	// numbers are converted to the width of the target type
	private static Object convert(Object value, Class<?> type) {
		// Null and non-numeric values, such as strings and dates, pass through unchanged and must
		// already fit the target type.
		if (!(value instanceof Number)) {
			return value;
		}
		Number number = (Number) value;
		if (type == int.class || type == Integer.class) {
			return number.intValue();
		} else if (type == long.class || type == Long.class) {
			return number.longValue();
		} else if (type == short.class || type == Short.class) {
			return number.shortValue();
		} else if (type == byte.class || type == Byte.class) {
			// Narrowing keeps only the low-order bits, as Number's conversions do: a Long 300
			// becomes byte 44.
			return number.byteValue();
		} else if (type == float.class || type == Float.class) {
			return number.floatValue();
		} else if (type == double.class || type == Double.class) {
			return number.doubleValue();
		} else if (type == BigDecimal.class) {
			// Going through toString keeps the decimal digits, so a Double 0.1 gives BigDecimal
			// 0.1 rather than its binary expansion.
			return new BigDecimal(number.toString());
		} else if (type == BigInteger.class) {
			// The fraction is truncated: 2.7 gives 2.
			return new BigDecimal(number.toString()).toBigInteger();
		} else if (type == String.class) {
			return number.toString();
		}
		return value;
	}
}
