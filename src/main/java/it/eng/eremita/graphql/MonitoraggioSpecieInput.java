/*
 * Input form of MonitoraggioSpecie taken by the mutations; its getName returns null.
 */
package it.eng.eremita.graphql;

import graphql.schema.GraphQLInputType;

public class MonitoraggioSpecieInput extends MonitoraggioSpecie implements GraphQLInputType{

	@Override
	public String getName() {
		return null;
	}

}
