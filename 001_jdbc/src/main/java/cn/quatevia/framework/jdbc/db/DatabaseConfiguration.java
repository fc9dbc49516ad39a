/*
 * Builds a JDBC connection from a properties resource. The resource is read with the thread's
 * context class loader, or with this class's loader when that is null; then the driver class is
 * loaded and DriverManager opens the connection. Each call reads the file again and returns a new
 * connection.
 */
package cn.quatevia.framework.jdbc.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens connections as jdbc.properties on the class path says: jdbc.driver, jdbc.url,
 * jdbc.username and jdbc.password.
 */
public class DatabaseConfiguration {

	public static Connection configure() throws ClassNotFoundException, SQLException {
		Properties props = new Properties();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try (InputStream in = (loader == null ? DatabaseConfiguration.class.getClassLoader() : loader)
				.getResourceAsStream("jdbc.properties")) {
			// getResourceAsStream gives null for a missing resource, which would otherwise fail
			// later inside load.
			if (in == null) {
				throw new SQLException("jdbc.properties is not on the class path");
			}
			props.load(in);
		} catch (IOException e) {
			throw new SQLException("jdbc.properties can't be read", e);
		}
		// Loading the driver class lets older drivers register themselves with DriverManager
		// before the lookup by URL.
		Class.forName(props.getProperty("jdbc.driver"));
		return DriverManager.getConnection(props.getProperty("jdbc.url"),
				props.getProperty("jdbc.username"), props.getProperty("jdbc.password"));
	}
}
