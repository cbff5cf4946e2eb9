package it.eng.eremita.graphql.types;

/**
 * marker interface
 */
public interface Ownable {

}
