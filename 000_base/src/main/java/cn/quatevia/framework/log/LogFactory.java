/*
 * Builds each logger's name from the type and class, such as
 * QuateVia.cn.quatevia.framework.jdbc.log.Connection.
 */
package cn.quatevia.framework.log;

public class LogFactory {

	public static Logger getLogger(LogType type, Class<?> clazz) {
		return new Logger(java.util.logging.Logger.getLogger(type.name() + "." + clazz.getName()));
	}
}
