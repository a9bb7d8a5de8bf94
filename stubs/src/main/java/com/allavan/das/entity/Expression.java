/* Stand-in for the platform's DAS expression: a property compared with a value. */
package com.allavan.das.entity;

public class Expression {

	private final String property;
	private final String operator;
	private final Object value;

	Expression(String property, String operator, Object value) {
		this.property = property;
		this.operator = operator;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	/** The SQL comparison, e.g. "=". */
	public String getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}
}
