/*
 * The default fill does nothing, so an implementor that doesn't override it stays unchanged.
 */
package it.eng.eremita.graphql.types;

/**
 * interface to define entities that can be filled with some other entity
 */
public interface Fillable {

	default void fill(Object withThis) {

	}
}
