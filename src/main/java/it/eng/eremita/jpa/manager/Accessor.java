/*
 * Static helpers that other code calls without injection: each call looks EremitaManager up again
 * through JNDI, then reads Config or Utente rows through it. getUtenteAttuale combines the request
 * header with the AMBIENTE setting, and haPermesso checks a user's role.
 */
package it.eng.eremita.jpa.manager;

import it.eng.eremita.graphql.types.SessionProvider;
import it.eng.eremita.jpa.entity.Config;
import it.eng.eremita.jpa.entity.Permesso;
import it.eng.eremita.jpa.entity.Utente;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

/**
 * Static access to the EremitaManager bean, to the user that the request names and to the program's settings.
 */
public class Accessor {

	// header set by the sign-in proxy, read by FederaFilter too
	public static final String HEADER_CF = "codicefiscale";
	// the user that FederaFilter lets in when the environment is SVILUPPO
	public static final String UTENTE_SVILUPPO = "ABCDEF00A00A000A";

	public static EremitaManager getEremitaManager() {
		try {
			return (EremitaManager) new InitialContext().lookup("java:app/LifeEremitaEJB/EremitaManager");
		} catch (NamingException e) {
			// as in the servlets' lookup, a missing bean gives null
			e.printStackTrace();
			return null;
		}
	}

	public static Utente getUtenteAttuale(HttpServletRequest request) {
		String cf = request == null ? null : request.getHeader(HEADER_CF);
		// With no header and AMBIENTE equal to SVILUPPO the fixed user is used; any other
		// environment, or a missing AMBIENTE row, gives no user.
		if (cf == null && "SVILUPPO".equals(getAmbiente())) {
			cf = UTENTE_SVILUPPO;
		}
		return cf == null ? null : getEremitaManager().getById(Utente.class, cf);
	}

	public static Utente getUtenteAttuale(SessionProvider provider) {
		return getUtenteAttuale(provider.getRequest());
	}

	public static boolean haPermesso(Utente u, String permesso) {
		if (u == null || u.getRuolo() == null) {
			return false;
		}
		// Linear search over the role's permissions, comparing ids exactly, case included.
		for (Permesso p : u.getRuolo().getPermessi()) {
			if (p.getId().equals(permesso)) {
				return true;
			}
		}
		return false;
	}

	public static String getAmbiente() {
		return valoreConfig("AMBIENTE");
	}

	public static boolean utentiOspiti() {
		// Case-insensitive, so TRUE and true both enable it; a missing UTENTI_OSPITI row gives
		// false.
		return "true".equalsIgnoreCase(valoreConfig("UTENTI_OSPITI"));
	}

	private static String valoreConfig(String id) {
		Config c = getEremitaManager().getById(Config.class, id);
		return c == null ? null : c.getValore();
	}
}
