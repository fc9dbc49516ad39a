/*
 * Categories whose names prefix the logger names that LogFactory builds.
 */
package cn.quatevia.framework.log;

/**
 * 日志类别
 */
public enum LogType {
	QuateVia
}
