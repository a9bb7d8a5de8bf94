/* Stand-in for the platform's DAS expression helper: builds criteria conditions. */
package com.allavan.das.entity;

public class ExpressionHelper {

	/** property = value; a null value matches rows where the property is null. */
	public static Expression eq(String property, Object value) {
		return new Expression(property, value == null ? "IS NULL" : "=", value);
	}
}
