/*
 * Tests the two sides of ObjectAuthorizer: the SQL condition it adds to read queries for a user,
 * and the write checks reached through ObjectAuthorizerFactory. Users are built in memory by
 * utente with a single role holding the named permissions, so no database is involved.
 * MonitoraggioSpecie serves throughout as the entity whose creator and validation are tracked.
 */
package it.eng.eremita.jpa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.eng.eremita.jpa.entity.Intervento;
import it.eng.eremita.jpa.entity.MetadatoHabitat;
import it.eng.eremita.jpa.entity.MonitoraggioSpecie;
import it.eng.eremita.jpa.entity.Permesso;
import it.eng.eremita.jpa.entity.Ruolo;
import it.eng.eremita.jpa.entity.Utente;

import org.junit.jupiter.api.Test;

class ObjectAuthorizerTest {

	/**
	 * With no permission ids the role is empty; such users serve only as creators or as users
	 * holding no rights.
	 */
	static Utente utente(String id, String... permessi) {
		Ruolo r = new Ruolo();
		for (String p : permessi) {
			Permesso pp = new Permesso();
			pp.setId(p);
			r.getPermessi().add(pp);
		}
		Utente u = new Utente();
		u.setId(id);
		u.setRuolo(r);
		return u;
	}

	@Test
	void condizioniDiLetturaPerOgniPermesso() {
		ObjectAuthorizer<Object> oa = new ObjectAuthorizer<>();
		MonitoraggioSpecie ms = new MonitoraggioSpecie();
		// An empty string means no restriction; the prefix argument is put before each column
		// name, as the 'ms.' case shows.
		assertEquals("", oa.getQueryCondition(utente("A", "PERMESSO_TUTTO"), ms, "ms."));
		assertEquals("", oa.getQueryCondition(utente("A", "PERMESSO_READ_MONITORAGGIOSPECIE"), ms, "ms."));
		// The user id is written as a SQL literal with its apostrophe doubled, so the quote stays
		// inside the literal.
		assertEquals("ms.utente_creazione = 'O''BRIEN'",
				oa.getQueryCondition(utente("O'BRIEN", "PERMESSO_READ_OWN_MONITORAGGIOSPECIE"), ms, "ms."));
		assertEquals("validato = 'true'", oa.getQueryCondition(utente("A", "PERMESSO_READVALIDATI_MONITORAGGIOSPECIE"), ms, ""));
		// Two read grants are joined with or, each wrapped in parentheses.
		assertEquals("((utente_creazione = 'A') or (validato = 'true'))", oa.getQueryCondition(
				utente("A", "PERMESSO_READ_OWN_MONITORAGGIOSPECIE", "PERMESSO_READVALIDATI_MONITORAGGIOSPECIE"), ms, ""));
		// A permission for another entity, or a null user, gives '1=0', a condition that no row
		// satisfies.
		assertEquals("1=0", oa.getQueryCondition(utente("A", "PERMESSO_READ_OWN_DOCUMENTO"), ms, ""));
		// Intervento is not Validable: READVALIDATI gives nothing
		assertEquals("1=0", oa.getQueryCondition(utente("A", "PERMESSO_READVALIDATI_INTERVENTO"), new Intervento(), ""));
		assertEquals("1=0", oa.getQueryCondition(null, ms, ""));
	}

	@Test
	void permessiDiScrittura() {
		Utente proprietario = utente("A", "PERMESSO_WRITE_OWN_MONITORAGGIOSPECIE");
		MonitoraggioSpecie nuovo = new MonitoraggioSpecie();
		MonitoraggioSpecie suo = new MonitoraggioSpecie();
		suo.setUtenteCreazione(utente("A"));
		MonitoraggioSpecie altrui = new MonitoraggioSpecie();
		altrui.setUtenteCreazione(utente("B"));

		// A new object with no creator passes the WRITE_OWN check; one created by another user
		// does not.
		assertTrue(ObjectAuthorizerFactory.isAuthorized(proprietario, nuovo));
		assertTrue(ObjectAuthorizerFactory.isAuthorized(proprietario, suo));
		assertFalse(ObjectAuthorizerFactory.isAuthorized(proprietario, altrui));
		assertTrue(ObjectAuthorizerFactory.isAuthorized(utente("C", "PERMESSO_WRITE_MONITORAGGIOSPECIE"), altrui));
		assertTrue(ObjectAuthorizerFactory.isAuthorized(utente("C", "PERMESSO_TUTTO"), altrui));
		// A READ permission grants no writing, even on the user's own record.
		assertFalse(ObjectAuthorizerFactory.isAuthorized(utente("A", "PERMESSO_READ_OWN_MONITORAGGIOSPECIE"), suo));
		// canInsert looks only at the INSERT permission, not at who created the object.
		assertTrue(new ObjectAuthorizer<Object>().canInsert(utente("C", "PERMESSO_INSERT_MONITORAGGIOSPECIE"), altrui));
		// objects that are not tracked are always allowed
		assertTrue(ObjectAuthorizerFactory.isAuthorized(utente("C"), new MetadatoHabitat()));
	}
}
