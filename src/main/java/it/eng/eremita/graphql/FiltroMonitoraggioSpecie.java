/*
 * Filter input for species monitoring queries, holding a species code, a date string and a form
 * identifier; getName appends the species to the fully qualified class name, so species 5 gives a
 * name ending ".5".
 */
package it.eng.eremita.graphql;

import graphql.schema.GraphQLInputType;

public class FiltroMonitoraggioSpecie implements GraphQLInputType {

	long specie;
	String data;
	String idScheda;

	public long getSpecie() {
		return specie;
	}

	public void setSpecie(long specie) {
		this.specie = specie;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String getName() {
		return this.getClass().getName() + "." + specie;
	}

	public String getIdScheda() {
		return idScheda;
	}

	public void setIdScheda(String idScheda) {
		this.idScheda = idScheda;
	}

}
