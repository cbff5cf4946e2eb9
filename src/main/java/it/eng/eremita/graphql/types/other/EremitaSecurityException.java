/*
 * EremitaException for a missing privilege, with a fixed Italian message.
 */
package it.eng.eremita.graphql.types.other;

public class EremitaSecurityException extends EremitaException {

	public EremitaSecurityException() {
		super("Non hai i privilegi necessari ad eseguire questa operazione.");
	}

}
