/*
 * Gives each thread one reused JDBC connection, opening a new one from the database configuration,
 * wrapped by the logging Connection, when the thread has none or its connection is closed.
 */
package cn.quatevia.framework.jdbc.db;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionFactory {
	// 确保每个线程拿到同一个Connection
	private static final ThreadLocal<Connection> threadLocal = new ThreadLocal<Connection>();

	public synchronized static Connection getThreadLocalConnection()
			throws ClassNotFoundException, SQLException {
		Connection conn = threadLocal.get();
		if (conn == null || conn.isClosed()) {
			conn = cn.quatevia.framework.jdbc.log.Connection.getConnection(openConnection());
		}
		threadLocal.set(conn);
		return conn;
	}

	/**
	 * Clears only this thread's slot and does not close the connection; the next get on this
	 * thread opens another.
	 */
	public static void removeThreadLocalConnection() {
		threadLocal.remove();
	}
	
	// open a new connection from the database configuration
	private static Connection openConnection() throws SQLException, ClassNotFoundException {
		return DatabaseConfiguration.configure();
	}
}
