/* Stand-in for the platform's DAS session: an SDO type is a table, its data properties are the columns. */
package com.allavan.das.entity;

import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.ext.data.sdo.helper.ExtendedTypeHelper;

import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Type;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Table and column names are the type and property names, quoted; the primary key is read from
 * the database's metadata. Values always go in as statement parameters.
 */
class DASSession implements IDASSession {

	private final Connection connection;
	private boolean closed;

	DASSession(Connection connection) {
		this.connection = connection;
	}

	public List<DataObject> query(IDASCriteria criteria) {
		check();
		Type type = entityType(criteria.getEntityName());
		List<Property> columns = columns(type);
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(quote(columns.get(i).getName()));
		}
		sql.append(" FROM ").append(quote(type.getName()));
		List<Object> params = new ArrayList<Object>();
		String joint = " WHERE ";
		for (Expression e : criteria.getExpressions()) {
			sql.append(joint).append(column(type, e.getProperty())).append(' ').append(e.getOperator());
			if (e.getValue() != null) {
				sql.append(" ?");
				params.add(e.getValue());
			}
			joint = " AND ";
		}
		joint = " ORDER BY ";
		for (String[] order : criteria.getOrders()) {
			sql.append(joint).append(column(type, order[0])).append(' ').append(order[1]);
			joint = ", ";
		}
		try {
			PreparedStatement st = prepare(sql.toString(), params);
			try {
				ResultSet rs = st.executeQuery();
				List<DataObject> rows = new ArrayList<DataObject>();
				while (rs.next()) {
					DataObject row = ExtendedTypeHelper.eINSTANCE.getHelperContext().getDataFactory().create(type);
					for (int i = 0; i < columns.size(); i++) {
						Property p = columns.get(i);
						Object v = p.getType().getInstanceClass() == String.class ? rs.getString(i + 1) : rs.getObject(i + 1);
						if (v != null) {
							row.set(p, v);
						}
					}
					rows.add(row);
				}
				return rows;
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new EOSRuntimeException("query failed: " + sql, e);
		}
	}

	public DataObject queryEntity(IDASCriteria criteria) {
		List<DataObject> rows = query(criteria);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public void saveEntity(DataObject entity) {
		check();
		Type type = entity.getType();
		List<Property> columns = columns(type);
		List<Property> keys = primaryKey(type);
		String table = quote(type.getName());
		boolean keyed = !keys.isEmpty();
		for (Property k : keys) {
			keyed &= entity.get(k) != null;
		}
		try {
			if (keyed) {
				StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
				List<Object> params = new ArrayList<Object>();
				for (Property p : columns) {
					sql.append(params.isEmpty() ? "" : ", ").append(quote(p.getName())).append(" = ?");
					params.add(entity.get(p));
				}
				if (execute(sql.append(where(keys, entity, params)).toString(), params) > 0) {
					return;
				}
			}
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
			StringBuilder marks = new StringBuilder();
			List<Object> params = new ArrayList<Object>();
			for (Property p : columns) {
				sql.append(params.isEmpty() ? "" : ", ").append(quote(p.getName()));
				marks.append(params.isEmpty() ? "?" : ", ?");
				params.add(entity.get(p));
			}
			execute(sql.append(") VALUES (").append(marks).append(')').toString(), params);
		} catch (SQLException e) {
			throw new EOSRuntimeException("saving " + type.getName() + " failed", e);
		}
	}

	public void deleteEntity(DataObject entity) {
		check();
		if (entity == null) {
			return;
		}
		Type type = entity.getType();
		List<Property> keys = primaryKey(type);
		if (keys.isEmpty()) {
			throw new EOSRuntimeException("table " + type.getName() + " has no primary key");
		}
		List<Object> params = new ArrayList<Object>();
		String sql = "DELETE FROM " + quote(type.getName()) + where(keys, entity, params);
		try {
			execute(sql, params);
		} catch (SQLException e) {
			throw new EOSRuntimeException("deleting " + type.getName() + " failed", e);
		}
	}

	public void close() {
		closed = true;
	}

	private void check() {
		if (closed) {
			throw new IllegalStateException("the DAS session is closed");
		}
	}

	private static Type entityType(String entityName) {
		Type type = ExtendedTypeHelper.eINSTANCE.getType(entityName);
		if (type == null) {
			throw new EOSRuntimeException("unknown entity " + entityName);
		}
		return type;
	}

	// single-valued data properties
	private static List<Property> columns(Type type) {
		List<Property> columns = new ArrayList<Property>();
		for (Object o : type.getProperties()) {
			Property p = (Property) o;
			if (!p.isMany() && p.getType().isDataType()) {
				columns.add(p);
			}
		}
		return columns;
	}

	// a name from a caller must be a property of the type; that also keeps it out of SQL
	private static String column(Type type, String property) {
		if (type.getProperty(property) == null) {
			throw new EOSRuntimeException(type.getName() + " has no property " + property);
		}
		return quote(property);
	}

	private List<Property> primaryKey(Type type) {
		List<Property> keys = new ArrayList<Property>();
		try {
			ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, type.getName());
			while (rs.next()) {
				Property p = type.getProperty(rs.getString("COLUMN_NAME"));
				if (p != null) {
					keys.add(p);
				}
			}
			rs.close();
		} catch (SQLException e) {
			throw new EOSRuntimeException("no metadata for table " + type.getName(), e);
		}
		return keys;
	}

	private static String where(List<Property> keys, DataObject entity, List<Object> params) {
		StringBuilder sql = new StringBuilder();
		for (Property k : keys) {
			sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(quote(k.getName())).append(" = ?");
			params.add(entity.get(k));
		}
		return sql.toString();
	}

	private int execute(String sql, List<Object> params) throws SQLException {
		PreparedStatement st = prepare(sql, params);
		try {
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
		PreparedStatement st = connection.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			st.setObject(i + 1, params.get(i));
		}
		return st;
	}

	static String quote(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}
}
