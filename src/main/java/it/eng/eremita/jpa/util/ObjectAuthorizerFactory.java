/*
 * Static entry points that build a new ObjectAuthorizer on every call and pass the user, object
 * and table alias to it unchanged.
 */
package it.eng.eremita.jpa.util;

import it.eng.eremita.jpa.entity.Utente;

/**
 * Hands the permission checks on to an ObjectAuthorizer.
 */
public class ObjectAuthorizerFactory {

	public static boolean isAuthorized(Utente u, Object x) {
		return new ObjectAuthorizer<Object>().isAuthorized(u, x);
	}

	public static String getQueryCondition(Utente u, Object x, String aliasTabella) {
		return new ObjectAuthorizer<Object>().getQueryCondition(u, x, aliasTabella);
	}
}
