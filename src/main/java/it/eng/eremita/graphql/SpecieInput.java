/*
 * Specie exposed as a GraphQL input type, with no added members.
 */
package it.eng.eremita.graphql;

import graphql.schema.GraphQLInputType;

public class SpecieInput extends Specie implements GraphQLInputType {
		
}
