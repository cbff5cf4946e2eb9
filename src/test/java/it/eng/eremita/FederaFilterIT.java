/*
 * Tests the sign-in filter by sending requests to the deployed application with or without the
 * codicefiscale header (and the name and email headers), then checking the status, the CORS
 * headers and, where it matters, the body. Users, expiry dates and settings are arranged directly
 * in the shared database through ItSupport's JDBC helpers. Tests that change main_config put the
 * old value back in a finally block, because later tests run against the same database and
 * deployment. The environment test redeploys the WAR twice, since the environment setting is read
 * once at start-up.
 */
package it.eng.eremita;

import static it.eng.eremita.ItSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The sign-in filter on every path of the deployed WAR; the settings it reads are changed in the database.
 */
class FederaFilterIT {

	/**
	 * A GET on the GraphQL endpoint with the query in the URL; the asserted bodies show it answers
	 * with the session user's id, so it tells which user the filter let through.
	 */
	static final String UTENTE_SESSIONE = "/graphql?query=%7ButenteSessione%7Bid%7D%7D";

	/**
	 * Every response must carry these CORS headers, including 403 refusals; orElse(null) makes a
	 * missing header fail the equality instead of throwing.
	 */
	static void assertCors(HttpResponse<String> r) {
		assertEquals("http://localhost:3000", r.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals("true", r.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
	}

	/**
	 * The CORS headers are checked before the status is returned, so no status assertion passes
	 * without them.
	 */
	static int stato(HttpResponse<String> r) {
		assertCors(r);
		return r.statusCode();
	}

	/**
	 * Unlike ItSupport.get, this always sends all four headers that the filter reads to register
	 * an unknown user.
	 */
	static HttpResponse<String> conIntestazioni(String cf, String nome, String cognome, String email) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create(BASE + UTENTE_SESSIONE)).header("codicefiscale", cf).header("nome", nome)
				.header("cognome", cognome).header("emailaddress", email).GET().build();
		return HTTP.send(r, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void senzaCodiceFiscaleNessunPasso() throws Exception {
		// With no header at all, GraphQL, the CSV export, the upload and an unknown path all give
		// 403, so the filter stands in front of every path.
		assertEquals(403, stato(get(UTENTE_SESSIONE, null)));
		assertEquals(403, stato(get("/csv/utenti/*/utenti.csv", null)));
		assertEquals(403, stato(post("/upload", null, "text/plain", HttpRequest.BodyPublishers.ofString("x"))));
		assertEquals(403, stato(get("/qualsiasi", null)));
	}

	@Test
	void utentiEsistentiEScaduti() throws Exception {
		String valido = nuovoUtente("RUOLO_OSPITE");
		// The expiry date is set 30 days ahead, so this guest passes, and the answered id is the
		// tax code that was sent.
		sql("update main_utente set scadenza_account = ? where id = ?", Date.valueOf(LocalDate.now().plusDays(30)), valido);
		HttpResponse<String> r = get(UTENTE_SESSIONE, valido);
		assertEquals(200, stato(r));
		assertEquals("{\"data\":{\"utenteSessione\":{\"id\":\"" + valido + "\"}}}", r.body());
		assertEquals(200, stato(get("/csv/utenti/*/utenti.csv", valido)));

		String scaduto = nuovoUtente("RUOLO_AMMINISTRATORE");
		// The expiry date is set to yesterday, so access is refused even to an administrator; the
		// last check shows that the refusal leaves the stored role as it was.
		sql("update main_utente set scadenza_account = ? where id = ?", Date.valueOf(LocalDate.now().minusDays(1)), scaduto);
		assertEquals(403, stato(get(UTENTE_SESSIONE, scaduto)));
		assertEquals(403, stato(get("/csv/utenti/*/utenti.csv", scaduto)));
		assertEquals("RUOLO_AMMINISTRATORE", valore("select ruolo from main_utente where id = ?", scaduto));
	}

	@Test
	void utentiSconosciutiRegistratiComeOspiti() throws Exception {
		String cf = unico("OSP");
		HttpResponse<String> r = conIntestazioni(cf, "Lucia", "Neri", "lucia@example.org");
		// The first request from an unknown tax code stores a guest built from the headers but is
		// still refused; only the second identical request gets 200.
		assertEquals(403, stato(r));
		assertEquals(Arrays.asList("Lucia", "Neri", "lucia@example.org", "RUOLO_OSPITE"),
				Arrays.asList(righe("select nome, cognome, email, ruolo from main_utente where id = ?", cf).get(0)));
		r = conIntestazioni(cf, "Lucia", "Neri", "lucia@example.org");
		assertEquals(200, stato(r));
		assertEquals("{\"data\":{\"utenteSessione\":{\"id\":\"" + cf + "\"}}}", r.body());

		String altro = unico("OSP");
		// With UTENTI_OSPITI set to false, an unknown user is refused and no row is written, so
		// the count stays 0; finally restores true even when an assert fails.
		sql("update main_config set valore = 'false' where id = 'UTENTI_OSPITI'");
		try {
			assertEquals(403, stato(conIntestazioni(altro, "Piero", "Blu", "piero@example.org")));
			assertEquals(403, stato(get(UTENTE_SESSIONE, altro)));
			assertEquals(0L, valore("select count(*) from main_utente where id = ?", altro));
		} finally {
			sql("update main_config set valore = 'true' where id = 'UTENTI_OSPITI'");
		}
	}

	/** The filter reads the environment once: the WAR is deployed again, and the answer waited for. */
	static void ridistribuisciFinche(int stato) throws Exception {
		Path war = Paths.get(System.getProperty("eremita.serverWorkDir", "."), "standalone", "deployments", "LifeEremita.war");
		// Touching the WAR's modification time makes the server deploy it again; the path is built
		// under the server's working directory.
		Files.setLastModifiedTime(war, FileTime.fromMillis(System.currentTimeMillis()));
		// Polls once a second, for up to 120 tries, with no header until the wanted status comes
		// back; otherwise the test fails.
		for (int k = 0; k < 120; k++) {
			Thread.sleep(1000);
			if (get(UTENTE_SESSIONE, null).statusCode() == stato) {
				return;
			}
		}
		throw new AssertionError("the deployment did not answer " + stato);
	}

	@Test
	void ambienteDiSviluppoSenzaFiltro() throws Exception {
		// In the SVILUPPO environment there is no filter: a request without a header gets 200 and
		// a fixed id. finally restores PRODUZIONE and waits for 403, so the following tests see
		// the filter again.
		sql("update main_config set valore = 'SVILUPPO' where id = 'AMBIENTE'");
		try {
			ridistribuisciFinche(200);
			HttpResponse<String> r = get(UTENTE_SESSIONE, null);
			assertCors(r);
			assertEquals("{\"data\":{\"utenteSessione\":{\"id\":\"ABCDEF00A00A000A\"}}}", r.body());
			assertEquals(200, stato(get("/csv/utenti/*/utenti.csv", null)));
		} finally {
			sql("update main_config set valore = 'PRODUZIONE' where id = 'AMBIENTE'");
			ridistribuisciFinche(403);
		}
		assertTrue(get(UTENTE_SESSIONE, null).statusCode() == 403);
	}
}
