/* Stand-in for the platform's sequence generator: database sequences in the registry's data source. */
package com.allavan.das.entity;

import com.allavan.common.connection.ConnectionHelper;
import com.allavan.system.exception.EOSRuntimeException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SequenceGenerator {

	/** The data source the module's entities live in. */
	public static final String DATA_SOURCE = "UddiServiceDS";

	/** The next value of sequence "SEQ_<name>", made on first use. */
	public static long getNextSequence(String name) {
		if (name == null || !name.matches("[A-Za-z0-9_]+")) {
			throw new IllegalArgumentException("bad sequence name: " + name);
		}
		String sequence = DASSession.quote("SEQ_" + name);
		Connection conn = null;
		try {
			conn = ConnectionHelper.getConnection(DATA_SOURCE);
			Statement st = conn.createStatement();
			st.execute("CREATE SEQUENCE IF NOT EXISTS " + sequence);
			ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + sequence);
			rs.next();
			long next = rs.getLong(1);
			st.close();
			return next;
		} catch (SQLException e) {
			throw new EOSRuntimeException("sequence " + name + " failed", e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ignored) {
			}
		}
	}
}
