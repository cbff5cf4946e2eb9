/*
 * Carries a limit and an offset as primitive ints, each readable as a GraphQL field of the same
 * name.
 */
package it.eng.eremita.graphql.types.other;

import io.leangen.graphql.annotations.GraphQLQuery;

public class Pagination {

	/**
	 * Being primitives, both are 0 when never set and can never be null.
	 */
	int limit;
	int offset;

	@GraphQLQuery(name="limit")
	public int getLimit() {
		return limit;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}

	@GraphQLQuery(name="offset")
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
}
