/*
 * Holds one filter condition as three plain strings, a key, an operator and a value. Each getter
 * exposes its value as a GraphQL field of the same name.
 */
package it.eng.eremita.graphql.types.other;

import io.leangen.graphql.annotations.GraphQLQuery;

public class Filter {

	/**
	 * All three start as null until set, and nothing here checks or interprets the operator.
	 */
	String key;
	String operator;
	String value;

	@GraphQLQuery(name="key")
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}

	@GraphQLQuery(name="operator")
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}

	@GraphQLQuery(name="value")
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
