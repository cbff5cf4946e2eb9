package it.eng.eremita.graphql.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at run time and allowed only on types, so a class's prefixes and entity name can be
 * read by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
/**
 * internal annotation to define metadata in the configuration in multiple prefixes
 */
public @interface Metadata {

	String [] prefixes();
	String nomeEntita();
	
}
