package it.eng.eremita.graphql.types.other;

import io.leangen.graphql.annotations.GraphQLQuery;

/**
 * Sort specification: getCampo appears in the schema as "chiave" and getAsc as "asc", the
 * direction being a string.
 */
public class OrderBy {
	
	String campo;
	String asc;
		
	@GraphQLQuery(name="chiave")
	public String getCampo() {
		return campo;
	}
	public void setCampo(String campo) {
		this.campo = campo;
	}
	
	@GraphQLQuery(name="asc")
	public String getAsc() {
		return asc;
	}
	public void setAsc(String asc) {
		this.asc = asc;
	}

	

}
