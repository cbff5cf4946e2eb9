/*
 * Habitat monitoring record usable as both GraphQL input and output type, holding only a long id;
 * getName appends "." and the id to the fully qualified class name.
 */
package it.eng.eremita.graphql;

import graphql.schema.GraphQLInputType;
import graphql.schema.GraphQLOutputType;

public class MonitoraggioHabitat implements GraphQLCompatible, GraphQLOutputType,GraphQLInputType {
	
	long id;

	@Override
	public void setId(long id) {
		this.id = id;
		
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		
		return this.getClass().getName()+"."+getId();
	}


}
