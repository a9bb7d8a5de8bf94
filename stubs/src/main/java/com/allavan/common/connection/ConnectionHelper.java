/* Stand-in for the platform's connection helper: JDBC connections of the configured data sources. */
package com.allavan.common.connection;

import com.peldelia.ext.common.connection.datasource.DataSourceCache;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class ConnectionHelper {

	/** A new connection (auto-commit) of the data source dsName; the caller closes it. */
	public static Connection getConnection(String dsName) throws SQLException {
		DataSource ds = DataSourceCache.getDataSource(dsName);
		if (ds == null) {
			throw new SQLException("data source '" + dsName + "' is not configured");
		}
		return ds.getConnection();
	}
}
