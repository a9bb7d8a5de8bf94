/* Stand-in for the platform's DAS criteria: entity, AND-ed conditions and sort order of a query. */
package com.allavan.das.entity;

import java.util.List;

public interface IDASCriteria {

	IDASCriteria add(Expression expression);

	IDASCriteria asc(String property);

	IDASCriteria desc(String property);

	String getEntityName();

	List<Expression> getExpressions();

	/** {property, "ASC" or "DESC"} pairs, in the order given. */
	List<String[]> getOrders();
}
