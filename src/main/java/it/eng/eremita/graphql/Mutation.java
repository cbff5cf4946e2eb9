/*
 * Mutation resolvers that create, update and delete species monitoring records through the static
 * DAO in Query.monitoraggioSpecie, so a Query must be constructed first or that field is null.
 */
package it.eng.eremita.graphql;

import com.coxautodev.graphql.tools.GraphQLMutationResolver;

public class Mutation implements GraphQLMutationResolver {

	public MonitoraggioSpecie creaMonitoraggioSpecie(MonitoraggioSpecieInput m) {
		m.setId(Query.monitoraggioSpecie.getNextId());
		Query.monitoraggioSpecie.insert(m);
		return m;
	}


	public MonitoraggioSpecie aggiornaMonitoraggioSpecie(long id, MonitoraggioSpecieInput data) {
		// The id argument overrides any id sent in the payload.
		data.setId(id);
		Query.monitoraggioSpecie.update(data);
		return data;
	}

	public boolean eliminaMonitoraggioSpecie(long id) {
		// Reports true whatever deleteById did, unless it throws.
		Query.monitoraggioSpecie.deleteById(id);
		return true;
	}
}
