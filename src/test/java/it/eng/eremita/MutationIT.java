/*
 * Exercises the GraphQL mutations end to end. Each test makes fresh users with a given role
 * through ItSupport, sends mutations as one user, and then checks both the GraphQL reply and the
 * stored rows read back with SQL. A second user then repeats writes on the first user's records.
 * That user must get exactly one error carrying NEGATO, and the rows are then checked as
 * unchanged. Each test builds its own records under a scheda id from unico, so tests don't share
 * data. Within a test, later steps reuse ids returned by earlier ones, so the steps must run in
 * the order written.
 */
package it.eng.eremita;

import static it.eng.eremita.ItSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The write side of /graphql (graphql/types/Mutation) on the deployed WAR: rows stored in PostgreSQL, tracking
 * fields set from the user that the request names, and the write checks of ObjectAuthorizer.
 */
class MutationIT {

	/**
	 * The exact message that every denied write must carry; errore results are compared against
	 * it, so changing the server-side wording breaks every denial assertion at once.
	 */
	static final String NEGATO = "Non hai i privilegi necessari ad eseguire questa operazione.";

	/** The message of the one error that the operation must give. */
	static String errore(String cf, String query) throws Exception {
		JsonNode n = graphql(cf, query);
		// Requiring exactly one error rejects both a success and a denial that reports extra
		// problems; the whole reply is the failure message, so either case shows what the server
		// actually sent.
		assertEquals(1, n.path("errors").size(), n.toString());
		// The size check above guarantees that the first error exists, so this pointer always
		// finds a message node.
		return n.at("/errors/0/message").asText();
	}

	/**
	 * Jackson's asLong also parses textual numbers, so this works whether the server sends the id
	 * as a JSON number or as a GraphQL ID string.
	 */
	static long id(JsonNode n) {
		return n.get("id").asLong();
	}

	/**
	 * Collects the id of each element and sorts them, so list fields can be compared with List.of
	 * whatever order the server returns: a reply of ids 7 and 3 becomes [3, 7]. An empty list
	 * gives an empty result. The expected lists are written in creation order, which matches only
	 * because later creations get larger ids.
	 */
	static List<Long> ids(JsonNode lista) {
		Long[] l = new Long[lista.size()];
		for (int k = 0; k < l.length; k++) {
			l[k] = lista.get(k).get("id").asLong();
		}
		// Arrays.asList returns a fixed-size list, but List equality is element by element, so it
		// equals a List.of with the same Long values in the same order.
		Arrays.sort(l);
		return Arrays.asList(l);
	}

	/**
	 * Takes one species monitoring through its whole life: creation, update, linking segnalazioni,
	 * other-species segnalazioni and a document, denied writes by a second rilevatore, unlinking,
	 * and finally deletion in dependency order.
	 */
	@Test
	void monitoraggioSpecieConSegnalazioniEDocumenti() throws Exception {
		String rilevatore = nuovoUtente("RUOLO_RILEVATORE");
		String altro = nuovoUtente("RUOLO_RILEVATORE");
		String t = unico("MS");
		// No id is sent, so this call inserts; no tracking fields are sent either, yet
		// utenteCreazione must come back as the user who made the request.
		JsonNode m = data(rilevatore, "mutation { updateMonitoraggioSpecie(monitoraggioSpecie: {idScheda: \"" + t + "\", "
				+ "rilevatori: \"Rossi\", specie: {id: 1874}, sitoNatura2000: {id: \"IT4040004\"}, meteoInizio: {id: \"SERENO\"}, "
				+ "temperaturaAria: 21.5}) { id idScheda dataCreazione utenteCreazione { id } specie { denominazioneTaxon } } }")
				.get("updateMonitoraggioSpecie");
		long ms = id(m);
		assertEquals(rilevatore, m.at("/utenteCreazione/id").asText());
		assertEquals("Osmoderma eremita", m.at("/specie/denominazioneTaxon").asText());
		// The first six columns are compared as a list; the temperature is expected as BigDecimal
		// 21.5, and BigDecimal equality also compares scale, so a value read back as 21.50 would
		// not match.
		Object[] riga = righe("select id_scheda, rilevatori, id_sito, id_meteo_inizio, temperatura_aria, utente_creazione, data_creazione "
				+ "from eremita_monitoraggio_specie where id = ?", ms).get(0);
		assertEquals(Arrays.asList(t, "Rossi", "IT4040004", "SERENO", new java.math.BigDecimal("21.5"), rilevatore),
				Arrays.asList(riga).subList(0, 6));
		// Only the presence of data_creazione is checked, since its value is set when the row is
		// written.
		assertNotNull(riga[6]);

		// a change sent back with its creation fields
		String creazione = "utenteCreazione: {id: \"" + rilevatore + "\"}, dataCreazione: \"" + m.get("dataCreazione").asText() + "\"";
		m = data(rilevatore, "mutation { updateMonitoraggioSpecie(monitoraggioSpecie: {id: " + ms + ", idScheda: \"" + t + "\", "
				+ "rilevatori: \"Bianchi\", specie: {id: 1874}, " + creazione + "}) { rilevatori utenteModifica { id } dataModifica } }")
				.get("updateMonitoraggioSpecie");
		assertEquals("Bianchi", m.get("rilevatori").asText());
		assertEquals(rilevatore, m.at("/utenteModifica/id").asText());
		assertEquals(rilevatore, valore("select utente_modifica from eremita_monitoraggio_specie where id = ?", ms));

		// segnalazioni, segnalazioni of other species and documents, read back in later requests
		long s1 = id(data(rilevatore, "mutation { updateSegnalazione(segnalazione: {esemplariM: 2, esemplariF: 1, note: \"s1\"}) { id } }")
				.get("updateSegnalazione"));
		long s2 = id(data(rilevatore, "mutation { updateSegnalazione(segnalazione: {esemplariM: 0, note: \"s2\"}) { id } }")
				.get("updateSegnalazione"));
		long doc = id(nuovoDocumento(rilevatore, t));
		// The aliases only rename the reply field; each request still carries a single mutation.
		data(rilevatore, "mutation { a: addMonitoraggioSpecieSegnalazione(monitoraggioSpecie: {id: " + ms + "}, segnalazione: {id: " + s1 + "}) { id } }");
		data(rilevatore, "mutation { b: addMonitoraggioSpecieSegnalazione(monitoraggioSpecie: {id: " + ms + "}, segnalazione: {id: " + s2 + "}) { id } }");
		data(rilevatore, "mutation { addMonitoraggioSpecieDocumento(monitoraggioSpecie: {id: " + ms + "}, documento: {id: " + doc + "}) { id } }");
		// Unlike segnalazioni, the other-species records name ms at creation and need no separate
		// link; a2 is created without a species.
		long a1 = id(data(rilevatore, "mutation { updateSegnalazioneAltreSpecie(segnalazioneAltreSpecie: {monitoraggioSpecie: {id: " + ms
				+ "}, specie: {id: 1834}, note: \"altra\"}) { id } }").get("updateSegnalazioneAltreSpecie"));
		long a2 = id(data(rilevatore, "mutation { updateSegnalazioneAltreSpecie(segnalazioneAltreSpecie: {monitoraggioSpecie: {id: " + ms
				+ "}, note: \"altra 2\"}) { id } }").get("updateSegnalazioneAltreSpecie"));
		// The same read is repeated after each phase, so the three lists show exactly what every
		// step changed.
		String lettura = "{ monitoraggioSpecie(id: " + ms + ") { segnalazioni { id } segnalazioniAltreSpecie { id } documenti { id entita idEntita } } }";
		JsonNode l = data(rilevatore, lettura).get("monitoraggioSpecie");
		assertEquals(List.of(s1, s2), ids(l.get("segnalazioni")));
		assertEquals(List.of(a1, a2), ids(l.get("segnalazioniAltreSpecie")));
		assertEquals(List.of(doc), ids(l.get("documenti")));
		// Linking sets the document's entita and idEntita to point at ms.
		assertEquals("monitoraggio_specie", l.at("/documenti/0/entita").asText());
		assertEquals(ms, l.at("/documenti/0/idEntita").asLong());

		// someone else's monitoring: denied, nothing changes
		long altroDoc = id(nuovoDocumento(altro, t));
		// Every write on a record of rilevatore must be refused with NEGATO, whether it adds,
		// removes, updates or deletes.
		assertEquals(NEGATO, errore(altro, "mutation { addMonitoraggioSpecieDocumento(monitoraggioSpecie: {id: " + ms + "}, documento: {id: "
				+ altroDoc + "}) { id } }"));
		assertEquals(NEGATO, errore(altro, "mutation { deleteMonitoraggioSpecie(id: " + ms + ") }"));
		assertEquals(NEGATO, errore(altro, "mutation { updateMonitoraggioSpecie(monitoraggioSpecie: {id: " + ms + ", rilevatori: \"Verdi\"}) { id } }"));
		assertEquals(NEGATO, errore(altro, "mutation { removeMonitoraggioSpecieSegnalazione(monitoraggioSpecie: {id: " + ms + "}, segnalazione: {id: " + s1 + "}) { id } }"));
		assertEquals(NEGATO, errore(altro, "mutation { removeMonitoraggioSpecieSegnalazioneAltreSpecie(monitoraggioSpecie: {id: " + ms
				+ "}, segnalazioneAltreSpecie: {id: " + a1 + "}) { id } }"));
		assertEquals(NEGATO, errore(altro, "mutation { deleteSegnalazione(id: " + s2 + ") }"));
		assertEquals(NEGATO, errore(altro, "mutation { deleteSegnalazioneAltreSpecie(id: " + a2 + ") }"));
		assertEquals(NEGATO, errore(altro, "mutation { updateSegnalazione(segnalazione: {id: " + s2 + ", note: \"altro\"}) { id } }"));
		// After the denials, the link count, the stored rilevatori and the note of s2 prove that
		// no refused call wrote anything before failing.
		assertEquals(1L, valore("select count(*) from eremita_monit_specie_doc where monitoraggio_specie = ?", ms));
		assertEquals("Bianchi", valore("select rilevatori from eremita_monitoraggio_specie where id = ?", ms));
		assertEquals("s2", valore("select note from eremita_segnalazione where id = ?", s2));
		l = data(rilevatore, lettura).get("monitoraggioSpecie");
		assertEquals(List.of(s1, s2), ids(l.get("segnalazioni")));
		assertEquals(List.of(a1, a2), ids(l.get("segnalazioniAltreSpecie")));
		// a document of another record is neither unlinked nor deleted
		assertTrue(data(rilevatore, "mutation { removeMonitoraggioSpecieDocumento(monitoraggioSpecie: {id: " + ms + "}, documento: {id: "
				+ altroDoc + "}) { id } }").get("removeMonitoraggioSpecieDocumento").isNull());
		assertEquals(1L, valore("select count(*) from eremita_documento where id = ?", altroDoc));

		data(rilevatore, "mutation { removeMonitoraggioSpecieSegnalazione(monitoraggioSpecie: {id: " + ms + "}, segnalazione: {id: " + s1 + "}) { id } }");
		data(rilevatore, "mutation { removeMonitoraggioSpecieSegnalazioneAltreSpecie(monitoraggioSpecie: {id: " + ms
				+ "}, segnalazioneAltreSpecie: {id: " + a1 + "}) { id } }");
		// Unlinking an own document also deletes its row, as the zero count below shows.
		data(rilevatore, "mutation { removeMonitoraggioSpecieDocumento(monitoraggioSpecie: {id: " + ms + "}, documento: {id: " + doc + "}) { id } }");
		l = data(rilevatore, lettura).get("monitoraggioSpecie");
		assertEquals(List.of(s2), ids(l.get("segnalazioni")));
		assertEquals(List.of(a2), ids(l.get("segnalazioniAltreSpecie")));
		assertEquals(0, l.get("documenti").size());
		assertEquals(0L, valore("select count(*) from eremita_documento where id = ?", doc));

		assertTrue(data(rilevatore, "mutation { deleteSegnalazione(id: " + s2 + ") }").get("deleteSegnalazione").asBoolean());
		assertTrue(data(rilevatore, "mutation { deleteSegnalazioneAltreSpecie(id: " + a2 + ") }").get("deleteSegnalazioneAltreSpecie").asBoolean());
		// s1 was only unlinked, not deleted, so this zero count also shows that unlinking cleared
		// its reference to ms.
		assertEquals(0L, valore("select count(*) from eremita_segnalazione where id_monitoraggio_specie = ?", ms));
		// The monitoring is deleted last, after everything that pointed at it is gone.
		assertTrue(data(rilevatore, "mutation { deleteMonitoraggioSpecie(id: " + ms + ") }").get("deleteMonitoraggioSpecie").asBoolean());
		assertEquals(0L, valore("select count(*) from eremita_monitoraggio_specie where id = ?", ms));
	}

	/**
	 * Covers a habitat monitoring with nested metadati: creation, matching existing metadati on
	 * update, unlinking and relinking a metadato row, a linked document, denials for an ospite,
	 * and a delete that takes its metadati with it.
	 */
	@Test
	void monitoraggioHabitatConMetadati() throws Exception {
		String rilevatore = nuovoUtente("RUOLO_RILEVATORE");
		String ospite = nuovoUtente("RUOLO_OSPITE");
		String t = unico("MH");
		String metadato = "MH_" + t;
		// Two metadato rows are inserted directly, with ids derived from t so that repeated runs
		// never collide.
		sql("insert into main_metadato(id, descrizione) values (?, 'Prova'), (?, 'Prova 2')", metadato, metadato + "B");
		// Metadati are sent nested in the create call, so the monitoring and its first metadato
		// row are written together.
		JsonNode m = data(rilevatore, "mutation { updateMonitoraggioHabitat(monitoraggioHabitat: {idScheda: \"" + t + "\", specie: {id: 1971}, "
				+ "metadati: [{metadato: {id: \"" + metadato + "\"}, valore: \"faggeta\"}]}) "
				+ "{ id dataCreazione metadati { id valore metadato { id } } } }").get("updateMonitoraggioHabitat");
		long mh = id(m);
		long primo = m.at("/metadati/0/id").asLong();
		assertEquals("faggeta", m.at("/metadati/0/valore").asText());
		assertEquals(rilevatore, valore("select utente_creazione from eremita_monitoraggio_habitat where id = ?", mh));

		// an existing monitoring: its metadato row is matched by id_metadato, a new one is added
		data(rilevatore, "mutation { updateMonitoraggioHabitat(monitoraggioHabitat: {id: " + mh + ", idScheda: \"" + t + "\", specie: {id: 1971}, "
				+ "utenteCreazione: {id: \"" + rilevatore + "\"}, dataCreazione: \"" + m.get("dataCreazione").asText() + "\", "
				+ "metadati: [{metadato: {id: \"" + metadato + "\"}, valore: \"castagneto\"}, {metadato: {id: \"" + metadato + "B\"}, valore: \"10\"}]}) { id } }");
		// Ordering by id puts the kept row first, so the exact triple with primo can be asserted.
		List<Object[]> righe = righe("select id, id_metadato, valore from eremita_metadato_habitat where id_habitat = ? order by id", mh);
		assertEquals(2, righe.size());
		assertEquals(Arrays.asList(primo, metadato, "castagneto"), Arrays.asList(righe.get(0)));
		assertEquals("10", righe.get(1)[2]);
		assertEquals(rilevatore, valore("select utente_modifica from eremita_monitoraggio_habitat where id = ?", mh));
		JsonNode usati = data(rilevatore, "{ metadatiHabitatSpecie(id: 1971) { id } }").get("metadatiHabitatSpecie");
		// The trailing quote forces a whole-id match: without it the id metadato would also be
		// found inside metadato followed by B.
		assertTrue(usati.toString().contains(metadato + "\"") && usati.toString().contains(metadato + "B\""), usati.toString());

		// The cast assumes that the id column comes back as a Long, as the comparison with primo
		// above already requires.
		long secondo = (Long) righe.get(1)[0];
		String lettura = "{ monitoraggioHabitat(id: " + mh + ") { metadati { id valore } documenti { id } } }";
		data(rilevatore, "mutation { updateMetadatoHabitat(metadatoHabitat: {id: " + secondo + ", monitoraggioHabitat: {id: " + mh
				+ "}, metadato: {id: \"" + metadato + "B\"}, valore: \"12\"}) { id } }");
		// Remove followed by add reuses the same row secondo, and the value 12 read afterwards
		// shows that the unlink kept the row and its value.
		data(rilevatore, "mutation { removeMonitoraggioHabitatMetadato(monitoraggioHabitat: {id: " + mh + "}, metadatoHabitat: {id: " + secondo + "}) { id } }");
		assertEquals(List.of(primo), ids(data(rilevatore, lettura).at("/monitoraggioHabitat/metadati")));
		data(rilevatore, "mutation { addMonitoraggioHabitatMetadato(monitoraggioHabitat: {id: " + mh + "}, metadatoHabitat: {id: " + secondo + "}) { id } }");
		assertEquals(List.of(primo, secondo), ids(data(rilevatore, lettura).at("/monitoraggioHabitat/metadati")));
		assertEquals("12", valore("select valore from eremita_metadato_habitat where id = ?", secondo));
		assertTrue(data(rilevatore, "mutation { deleteMetadatoHabitat(id: " + secondo + ") }").get("deleteMetadatoHabitat").asBoolean());

		long doc = id(nuovoDocumento(rilevatore, t));
		data(rilevatore, "mutation { addMonitoraggioHabitatDocumento(monitoraggioHabitat: {id: " + mh + "}, documento: {id: " + doc + "}) { id } }");
		assertEquals(List.of(doc), ids(data(rilevatore, lettura).at("/monitoraggioHabitat/documenti")));
		// Documents of a habitat are marked with entita monitoraggio_habitat.
		assertEquals("monitoraggio_habitat", valore("select entita from eremita_documento where id = ?", doc));
		data(rilevatore, "mutation { removeMonitoraggioHabitatDocumento(monitoraggioHabitat: {id: " + mh + "}, documento: {id: " + doc + "}) { id } }");
		assertEquals(0, data(rilevatore, lettura).at("/monitoraggioHabitat/documenti").size());
		// As with species, unlinking the document deletes its row.
		assertEquals(0L, valore("select count(*) from eremita_documento where id = ?", doc));

		// An ospite is refused both deleting an existing monitoring and creating a new one.
		assertEquals(NEGATO, errore(ospite, "mutation { deleteMonitoraggioHabitat(id: " + mh + ") }"));
		assertEquals(NEGATO, errore(ospite, "mutation { updateMonitoraggioHabitat(monitoraggioHabitat: {idScheda: \"x\"}) { id } }"));
		assertTrue(data(rilevatore, "mutation { deleteMonitoraggioHabitat(id: " + mh + ") }").get("deleteMonitoraggioHabitat").asBoolean());
		// primo was still linked, so this zero count shows that deleting the monitoring also
		// removes its metadato rows.
		assertEquals(0L, valore("select count(*) from eremita_metadato_habitat where id_habitat = ?", mh));
	}

	/**
	 * Runs an intervention through creation, linking a document, denied writes by another
	 * rilevatore, unlinking and deletion.
	 */
	@Test
	void interventiConDocumenti() throws Exception {
		String rilevatore = nuovoUtente("RUOLO_RILEVATORE");
		String altro = nuovoUtente("RUOLO_RILEVATORE");
		String t = unico("IN");
		JsonNode in = data(rilevatore, "mutation { updateIntervento(intervento: {idScheda: \"" + t + "\", info: \"taglio\", "
				+ "specie: {id: 1834}, sitoNatura2000: {id: \"IT4080003\"}}) { id info utenteCreazione { id } } }").get("updateIntervento");
		long id = id(in);
		assertEquals(rilevatore, in.at("/utenteCreazione/id").asText());
		assertEquals(Arrays.asList(t, "taglio", "IT4080003"),
				Arrays.asList(righe("select id_scheda, info, id_sito from eremita_intervento where id = ?", id).get(0)));
		long doc = id(nuovoDocumento(rilevatore, t));
		data(rilevatore, "mutation { addInterventoDocumento(intervento: {id: " + id + "}, documento: {id: " + doc + "}) { id } }");
		String lettura = "{ intervento(id: " + id + ") { documenti { id entita idEntita } } }";
		JsonNode d = data(rilevatore, lettura).at("/intervento/documenti");
		assertEquals(List.of(doc), ids(d));
		// Here the stored entita is eremita_intervento, whereas monitoring documents carry names
		// without the prefix; the two forms are asserted as they are.
		assertEquals("eremita_intervento", d.at("/0/entita").asText());

		// someone else's intervention: denied, nothing changes
		assertEquals(NEGATO, errore(altro, "mutation { updateIntervento(intervento: {id: " + id + ", info: \"altro\"}) { id } }"));
		// altro's own new document still cannot be attached, because the intervention belongs to
		// rilevatore.
		assertEquals(NEGATO, errore(altro, "mutation { addInterventoDocumento(intervento: {id: " + id + "}, documento: {id: "
				+ id(nuovoDocumento(altro, t)) + "}) { id } }"));
		assertEquals(NEGATO, errore(altro, "mutation { removeInterventoDocumento(intervento: {id: " + id + "}, documento: {id: " + doc + "}) { id } }"));
		assertEquals(NEGATO, errore(altro, "mutation { deleteIntervento(id: " + id + ") }"));
		// The stored info and the document list prove that the four denials changed nothing.
		assertEquals("taglio", valore("select info from eremita_intervento where id = ?", id));
		assertEquals(List.of(doc), ids(data(rilevatore, lettura).at("/intervento/documenti")));
		data(rilevatore, "mutation { removeInterventoDocumento(intervento: {id: " + id + "}, documento: {id: " + doc + "}) { id } }");
		assertEquals(0, data(rilevatore, lettura).at("/intervento/documenti").size());
		assertTrue(data(rilevatore, "mutation { deleteIntervento(id: " + id + ") }").get("deleteIntervento").asBoolean());
		assertEquals(0L, valore("select count(*) from eremita_intervento where id = ?", id));
	}

	@Test
	void documentiEMetadati() throws Exception {
		String rilevatore = nuovoUtente("RUOLO_RILEVATORE");
		String altro = nuovoUtente("RUOLO_RILEVATORE");
		String ospite = nuovoUtente("RUOLO_OSPITE");
		// A new document gets a uuid from the server; 36 characters is the length of a UUID in its
		// standard hyphenated text form.
		JsonNode d = data(rilevatore, "mutation { updateDocumento(documento: {descrizione: \"relazione\"}) { id uuid utenteCreazione { id } } }")
				.get("updateDocumento");
		long doc = id(d);
		String uuid = d.get("uuid").asText();
		assertEquals(36, uuid.length());
		assertEquals(Arrays.asList(uuid, "relazione", rilevatore),
				Arrays.asList(righe("select uuid, descrizione, utente_creazione from eremita_documento where id = ?", doc).get(0)));

		JsonNode supportati = data(rilevatore, "{ metadatiSupportatiDocumento { id } }").get("metadatiSupportatiDocumento");
		// Only the first two supported metadati are read, so this depends on the reply listing
		// them in this order.
		assertEquals(List.of("DOC_AUTORE", "DOC_DATA"), List.of(supportati.get(0).get("id").asText(), supportati.get(1).get("id").asText()));
		JsonNode v = data(rilevatore, "mutation { updateMetadatoDocumento(documento: {id: " + doc + "}, metadato: \"DOC_AUTORE\", valore: \"Rossi\") "
				+ "{ id tipoEntita idEntita valore } }").get("updateMetadatoDocumento");
		assertEquals("documento", v.get("tipoEntita").asText());
		assertEquals(doc, v.get("idEntita").asLong());
		// Writing the same metadato again updates the existing value instead of adding one: same
		// id, and only one value is read back.
		JsonNode v2 = data(rilevatore, "mutation { updateMetadatoDocumento(documento: {id: " + doc + "}, metadato: \"DOC_AUTORE\", valore: \"Bianchi\") "
				+ "{ id valore } }").get("updateMetadatoDocumento");
		assertEquals(id(v), id(v2));
		JsonNode letti = data(rilevatore, "{ metadatiDocumento(documento: {id: " + doc + "}) { metadato { id } valore } }").get("metadatiDocumento");
		assertEquals(1, letti.size());
		assertEquals("Bianchi", letti.at("/0/valore").asText());
		// someone else's document: denied, nothing changes
		assertEquals(NEGATO, errore(altro, "mutation { updateMetadatoDocumento(documento: {id: " + doc + "}, metadato: \"DOC_AUTORE\", valore: \"Verdi\") { id } }"));
		assertEquals(NEGATO, errore(altro, "mutation { updateDocumento(documento: {id: " + doc + ", descrizione: \"altro\"}) { id } }"));
		// The stored value and the description show that the denied calls by altro wrote nothing.
		assertEquals("Bianchi", valore("select valore from main_valore_metadato where id = ?", id(v)));
		assertEquals("relazione", valore("select descrizione from eremita_documento where id = ?", doc));

		// the permission check of deleteDocumento holds: nothing is deleted
		sql("insert into main_dati_binari(id, dati) values (?, ?)", uuid, new byte[] { 1, 2, 3 });
		// The ospite's refused delete must leave both the document and its binary-data row in
		// place.
		assertEquals(NEGATO, errore(ospite, "mutation { deleteDocumento(id: " + doc + ") }"));
		assertEquals(1L, valore("select count(*) from eremita_documento where id = ?", doc));
		assertEquals(1L, valore("select count(*) from main_dati_binari where id = ?", uuid));
		// The owner's delete removes both rows.
		assertTrue(data(rilevatore, "mutation { deleteDocumento(id: " + doc + ") }").get("deleteDocumento").asBoolean());
		assertEquals(0L, valore("select count(*) from eremita_documento where id = ?", doc));
		assertEquals(0L, valore("select count(*) from main_dati_binari where id = ?", uuid));
	}

	/**
	 * Updates the session user's own record and reads versione in the same request, then checks
	 * the stored columns.
	 */
	@Test
	void utenteEVersione() throws Exception {
		String cf = nuovoUtente("RUOLO_OSPITE");
		// The argument of updateUtente is named monitoraggioSpecie, even though it carries user
		// fields.
		JsonNode u = data(cf, "mutation { updateUtente(monitoraggioSpecie: {id: \"" + cf + "\", nome: \"Anna\", cognome: \"Verdi\", "
				+ "email: \"anna@example.org\", ruolo: {id: \"RUOLO_OSPITE\"}}) { id nome } versione(versione: \"\") }");
		assertEquals("Anna", u.at("/updateUtente/nome").asText());
		assertEquals("0.1", u.get("versione").asText());
		assertEquals(Arrays.asList("Anna", "Verdi", "anna@example.org", "RUOLO_OSPITE"),
				Arrays.asList(righe("select nome, cognome, email, ruolo from main_utente where id = ?", cf).get(0)));
		// The update does not set scadenza_account, so it stays null.
		assertNull(valore("select scadenza_account from main_utente where id = ?", cf));
	}
}
