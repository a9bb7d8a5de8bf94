/* Stand-in for the platform's data source helper: the names of the configured data sources. */
package com.allavan.common.connection;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;

import java.util.Map;
import java.util.TreeMap;

public class DataSourceHelper {

	/** The group names of settings module "DataSource", sorted. */
	public static String[] dataSourceNames() {
		Configuration conf = ConfigurationFactory.getUserConfiguration();
		Configuration.Module module = conf == null ? null : conf.getModule("DataSource");
		Map<String, Configuration.Group> groups = module == null ? null : module.getGroups();
		if (groups == null) {
			return new String[0];
		}
		return new TreeMap<String, Configuration.Group>(groups).keySet().toArray(new String[0]);
	}
}
