/* Stand-in for the platform's data source cache: H2 data sources from the settings, schema run on first use. */
package com.peldelia.ext.common.connection.datasource;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;
import com.allavan.system.exception.EOSRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public class DataSourceCache {

	// schema scripts (class path) run once when the data source of that name is first made
	private static final Map<String, String> SCHEMAS = new HashMap<String, String>();
	static {
		SCHEMAS.put("UddiServiceDS", "sql/uddi-schema.sql");
	}

	// by name and settings, so a changed setting makes a new data source
	private static final Map<String, DataSource> CACHE = new HashMap<String, DataSource>();

	/** Settings module "DataSource", group name, keys Url, User, Password; null when there is no Url. */
	public static synchronized DataSource getDataSource(String name) {
		Configuration conf = ConfigurationFactory.getUserConfiguration();
		String url = conf == null ? null : conf.getConfigValue("DataSource", name, "Url");
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		String user = conf.getConfigValue("DataSource", name, "User");
		String password = conf.getConfigValue("DataSource", name, "Password");
		String key = name + "\n" + url + "\n" + user + "\n" + password;
		DataSource cached = CACHE.get(key);
		if (cached != null) {
			return cached;
		}
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(url.trim());
		ds.setUser(user == null ? "" : user);
		ds.setPassword(password == null ? "" : password);
		String schema = SCHEMAS.get(name);
		if (schema != null) {
			runScript(ds, schema);
		}
		CACHE.put(key, ds);
		return ds;
	}

	// statements end with ";" at a line end; lines starting with "--" are comments
	private static void runScript(DataSource ds, String resource) {
		ClassLoader loader = DataSourceCache.class.getClassLoader();
		InputStream in = loader.getResourceAsStream(resource);
		if (in == null) {
			throw new EOSRuntimeException("schema script " + resource + " is not on the class path");
		}
		StringBuilder sql = new StringBuilder();
		Connection conn = null;
		try {
			conn = ds.getConnection();
			Statement st = conn.createStatement();
			Scanner lines = new Scanner(in, StandardCharsets.UTF_8.name());
			while (lines.hasNextLine()) {
				String line = lines.nextLine().trim();
				if (line.startsWith("--")) {
					continue;
				}
				sql.append(line).append('\n');
				if (line.endsWith(";")) {
					st.execute(sql.substring(0, sql.lastIndexOf(";")));
					sql.setLength(0);
				}
			}
			st.close();
		} catch (SQLException e) {
			throw new EOSRuntimeException("schema script " + resource + " failed at: " + sql, e);
		} finally {
			try {
				in.close();
				if (conn != null) {
					conn.close();
				}
			} catch (IOException | SQLException ignored) {
			}
		}
	}
}
