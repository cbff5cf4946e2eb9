/*
 * Species monitoring record stored through Query.monitoraggioSpecie and returned by the query and
 * mutation resolvers; it holds a long id, a form identifier and a Specie, and getName joins the
 * fully qualified class name and the id, so an unsaved record with id 0 gives a name ending ".0".
 */
package it.eng.eremita.graphql;

import graphql.schema.GraphQLOutputType;

public class MonitoraggioSpecie implements GraphQLCompatible, GraphQLOutputType {

	long id;
	String idScheda;
	Specie specie;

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

		return this.getClass().getName() + "." + getId();
	}

	public String getIdScheda() {
		return idScheda;
	}

	public void setIdScheda(String idScheda) {
		this.idScheda = idScheda;
	}

	public Specie getSpecie() {
		return specie;
	}

	public void setSpecie(Specie specie) {
		this.specie = specie;
	}

}
