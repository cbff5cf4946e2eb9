/*
 * Query resolvers reading species monitoring records from DAOs held in static fields shared with
 * Mutation. The constructor creates each DAO only while its field is still null, so later Query
 * instances reuse them. A failure there is printed and leaves the field null.
 */
package it.eng.eremita.graphql;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

import java.util.ArrayList;
import java.util.List;

public class Query implements GraphQLQueryResolver {

	public static GenericDAO<MonitoraggioSpecie> monitoraggioSpecie = null;
	public static GenericDAO<MonitoraggioHabitat> monitoraggioHabitat = null;

	public Query() {
		try {	
			if(monitoraggioSpecie==null) {
				monitoraggioSpecie = new GenericDAO<>(MonitoraggioSpecie.class);
			}
			if(monitoraggioHabitat==null) {
				monitoraggioHabitat = new GenericDAO<>(MonitoraggioHabitat.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public MonitoraggioSpecie monitoraggioSpecie(long id) {
		return monitoraggioSpecie.get(id);
	}


	public List<MonitoraggioSpecie> monitoraggioSpecies(FiltroMonitoraggioSpecie f, Paginazione p) {


		// The result is every record from getAll, copied into a new list, whatever f and p hold.
		List<MonitoraggioSpecie> test = new ArrayList<>(monitoraggioSpecie.getAll());


		return test;

	}


}
