/*
 * Checked application exception carrying only a message text.
 */
package it.eng.eremita.graphql.types.other;

public class EremitaException extends Exception {

	public EremitaException(String causa) {
		super(causa);
	}
}
