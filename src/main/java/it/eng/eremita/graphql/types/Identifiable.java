/*
 * Generic id accessors, extended by Trackable with audit fields.
 */
package it.eng.eremita.graphql.types;

/**
 * 
 * Interface to define entities identified by a primary key.
 * 
 * @param <X> the type of the id key
 */
public interface Identifiable<X> {

	X getId();

	void setId(X id);

}
