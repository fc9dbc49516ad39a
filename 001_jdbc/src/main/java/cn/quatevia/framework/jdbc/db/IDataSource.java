/*
 * Contract for any source that can hand out a javax.sql.DataSource.
 */
package cn.quatevia.framework.jdbc.db;

import javax.sql.DataSource;

/**
 * dataSource's interface
 * 
 */
public interface IDataSource {
	DataSource getDataSource();
}
