/*
 * Contract for objects with a long id, which Mutation assigns before storing.
 */
package it.eng.eremita.graphql;

public interface GraphQLCompatible {
	
	public void setId(long id);
	public long getId();

}
