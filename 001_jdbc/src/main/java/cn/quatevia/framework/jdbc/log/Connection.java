/*
 * A dynamic-proxy handler in front of a JDBC connection. getConnection returns a proxy whose calls
 * go to invoke, which logs the SQL text, forwards the call to the real object and returns its
 * result. Statements from createStatement get a second handler of this class, so their execute and
 * addBatch calls are logged too. Prepared statements are returned unwrapped, so their SQL is
 * logged once, when prepared.
 */
package cn.quatevia.framework.jdbc.log;

import cn.quatevia.framework.log.LogFactory;
import cn.quatevia.framework.log.LogType;
import cn.quatevia.framework.log.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;

/**
 * Wraps a connection so that every SQL statement it prepares or executes is logged.
 */
public class Connection implements InvocationHandler {

	private static final Logger log = LogFactory.getLogger(LogType.QuateVia, Connection.class);

	private final Object target;

	private Connection(Object target) {
		this.target = target;
	}

	public static java.sql.Connection getConnection(java.sql.Connection conn) {
		return (java.sql.Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { java.sql.Connection.class }, new Connection(conn));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		// A call counts only when its first argument is a String and its name matches:
		// prepareStatement(sql), executeQuery(sql) or addBatch(sql) qualify, while setString(1, s)
		// is skipped.
		if (args != null && args.length > 0 && args[0] instanceof String
				&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
			log.info("SQL: %s", args[0]);
		}
		Object result;
		try {
			result = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwrapping lets callers see the driver's own SQLException instead of the reflection
			// wrapper.
			throw e.getTargetException();
		}
		// a plain statement's own executions are logged too
		if (name.equals("createStatement")) {
			return Proxy.newProxyInstance(Connection.class.getClassLoader(),
					new Class<?>[] { Statement.class }, new Connection(result));
		}
		return result;
	}
}
