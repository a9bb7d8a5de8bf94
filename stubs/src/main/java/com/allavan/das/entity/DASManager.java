/* Stand-in for the platform's DAS manager: criteria and sessions over plain JDBC. */
package com.allavan.das.entity;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class DASManager {

	/** entityName is the qualified name of an SDO type (ExtendedTypeHelper). */
	public static IDASCriteria createCriteria(String entityName) {
		return new Criteria(entityName);
	}

	public static IDASSession createDasSession(Connection connection) {
		return new DASSession(connection);
	}

	static class Criteria implements IDASCriteria {
		private final String entityName;
		private final List<Expression> expressions = new ArrayList<Expression>();
		private final List<String[]> orders = new ArrayList<String[]>();

		Criteria(String entityName) {
			this.entityName = entityName;
		}

		public IDASCriteria add(Expression expression) {
			expressions.add(expression);
			return this;
		}

		public IDASCriteria asc(String property) {
			orders.add(new String[] { property, "ASC" });
			return this;
		}

		public IDASCriteria desc(String property) {
			orders.add(new String[] { property, "DESC" });
			return this;
		}

		public String getEntityName() {
			return entityName;
		}

		public List<Expression> getExpressions() {
			return expressions;
		}

		public List<String[]> getOrders() {
			return orders;
		}
	}
}
