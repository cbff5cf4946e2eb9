/*
 * Tests the read side of /graphql. Fixtures are inserted straight into PostgreSQL through SQL
 * helpers, bypassing the mutations and their write checks. Queries are then run as a chosen user,
 * and the answers are compared with fixed reference values or with lists and counts taken from the
 * same tables. Covers lookups by id, full value lists, filtered, paged and ordered lists with
 * counts, and text searches whose results depend on the caller's permissions. It also covers the
 * session user and its permissions, over both POST and GET.
 */
package it.eng.eremita;

import static it.eng.eremita.ItSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The read side of /graphql (graphql/types/Query) on the deployed WAR, for users named by the header.
 */
class QueryIT {

	/** Stores a species monitoring and returns its id. */
	static long monitoraggio(String tabella, String sequenza, String idScheda, String utente, String validato) throws Exception {
		// The table and sequence names are spliced into the SQL text, while the other values are
		// bound; species, site and rilevatori are fixed for every fixture. The returned id goes
		// through Number so that any integer type the driver returns works. A null validato leaves
		// the column null, and the permission tests treat that as not validated.
		return ((Number) valore("insert into " + tabella + "(id, id_scheda, rilevatori, id_specie, id_sito, utente_creazione, validato) "
				+ "values (nextval('" + sequenza + "'), ?, 'Rilevatore', 1874, 'IT4040004', ?, ?) returning id", idScheda, utente,
				validato)).longValue();
	}

	/**
	 * Picks the species table and its sequence; it must be kept in step with the habitat pair
	 * below.
	 */
	static long specie(String idScheda, String utente, String validato) throws Exception {
		return monitoraggio("eremita_monitoraggio_specie", "seq_monitoraggio_specie", idScheda, utente, validato);
	}

	static long habitat(String idScheda, String utente, String validato) throws Exception {
		return monitoraggio("eremita_monitoraggio_habitat", "seq_monitoraggio_habitat", idScheda, utente, validato);
	}

	static long documento(String nomeFile, String utente) throws Exception {
		// unico makes the uuid distinct per document; description and format are fixed.
		return ((Number) valore("insert into eremita_documento(id, uuid, nome_file, descrizione, formato, utente_creazione) "
				+ "values (nextval('seq_documento'), ?, ?, 'descrizione', 'PDF', ?) returning id", unico("uuid"), nomeFile, utente))
						.longValue();
	}

	/**
	 * Keeps the reply order, unlike ids in MutationIT, so ordering assertions can use it directly;
	 * an element lacking the field throws a NullPointerException.
	 */
	static List<String> valori(JsonNode lista, String campo) {
		List<String> l = new ArrayList<>();
		lista.forEach(n -> l.add(n.get(campo).asText()));
		return l;
	}

	/**
	 * Asks for one record of every by-id query in a single request, using fixtures written just
	 * before and fixed reference rows.
	 */
	@Test
	void unRecordPerId() throws Exception {
		String admin = nuovoUtente("RUOLO_AMMINISTRATORE");
		String scheda = unico("ID");
		long ms = specie(scheda + "A", admin, "true");
		specie(scheda + "B", admin, "true");
		long mh = habitat(scheda + "H", admin, null);
		long in = ((Number) valore("insert into eremita_intervento(id, id_scheda, info, utente_creazione) values "
				+ "(nextval('seq_intervento'), ?, 'taglio', ?) returning id", scheda + "I", admin)).longValue();
		long se = ((Number) valore("insert into eremita_segnalazione(id, id_monitoraggio_specie, esemplari_m, id_stadio_sviluppo) "
				+ "values (nextval('seq_segnalazione'), ?, 3, 'LARVA') returning id", ms)).longValue();
		long sa = ((Number) valore("insert into eremita_segnal_altre_specie(id, id_monitoraggio_specie, id_specie, note) "
				+ "values (nextval('seq_segnal_altre_specie'), ?, 1834, 'rosalia') returning id", ms)).longValue();
		long md = ((Number) valore("insert into eremita_metadato_habitat(id, id_habitat, id_metadato, valore) "
				+ "values (nextval('seq_metadato_habitat'), ?, 'DOC_AUTORE', 'Rossi') returning id", mh)).longValue();
		long doc = documento(scheda + ".pdf", admin);
		// The marcatura row reuses the monitoring's id as its own, and the lookup below expects
		// that id back.
		sql("insert into eremita_marcatura(id) values (?)", ms);

		JsonNode d = data(admin, "{ monitoraggioSpecie(id: " + ms + ") { idScheda validato specie { denominazioneTaxon } "
				+ "sitoNatura2000 { nome } segnalazioni { id esemplariM stadioSviluppo { etichetta } } "
				+ "segnalazioniAltreSpecie { note specie { denominazioneTaxon } } utenteCreazione { id } } "
				+ "monitoraggioHabitat(id: " + mh + ") { idScheda metadati { valore metadato { descrizione } } } "
				+ "intervento(id: " + in + ") { idScheda info } specie(id: 1834) { denominazioneTaxon } "
				+ "sitoNatura2000(id: \"IT4080003\") { nome } condizioniMeteo(id: \"SERENO\") { etichetta } "
				+ "config(id: \"AMBIENTE\") { valore } habitatSpecie(id: \"9210\") { id } limpidezza(id: \"TORBIDA\") { etichetta } "
				+ "marcatura(id: " + ms + ") { id } permesso(id: \"PERMESSO_TUTTO\") { id } "
				+ "ruolo(id: \"RUOLO_OSPITE\") { nomeEsteso permessi { id } } segnalazione(id: " + se + ") { esemplariM } "
				+ "metadatiHabitat(id: " + md + ") { valore } segnalazioneAltreSpecie(id: " + sa + ") { note } "
				+ "stadioSviluppo(id: \"ADULTO\") { etichetta } tipologiaMonitoraggio(id: \"VES\") { id } "
				+ "tipoMarcatura(id: \"PUNTI\") { id } tipoReperto(id: \"MORTO\") { etichetta } "
				+ "utente(id: \"" + admin + "\") { nome ruolo { id } } documento(id: " + doc + ") { nomeFile formato } }");

		JsonNode m = d.get("monitoraggioSpecie");
		assertEquals(scheda + "A", m.get("idScheda").asText());
		assertTrue(m.get("validato").asBoolean());
		assertEquals("Osmoderma eremita", m.at("/specie/denominazioneTaxon").asText());
		assertEquals("Sassoguidano, Gaiato", m.at("/sitoNatura2000/nome").asText());
		assertEquals(3, m.at("/segnalazioni/0/esemplariM").asInt());
		assertEquals("larva", m.at("/segnalazioni/0/stadioSviluppo/etichetta").asText());
		assertEquals("Rosalia alpina", m.at("/segnalazioniAltreSpecie/0/specie/denominazioneTaxon").asText());
		assertEquals(admin, m.at("/utenteCreazione/id").asText());
		assertEquals("Rossi", d.at("/monitoraggioHabitat/metadati/0/valore").asText());
		assertEquals("Autore", d.at("/monitoraggioHabitat/metadati/0/metadato/descrizione").asText());
		assertEquals("taglio", d.at("/intervento/info").asText());
		assertEquals("Rosalia alpina", d.at("/specie/denominazioneTaxon").asText());
		assertEquals("Monte Gemelli, Monte Guffone", d.at("/sitoNatura2000/nome").asText());
		assertEquals("sereno", d.at("/condizioniMeteo/etichetta").asText());
		assertEquals("PRODUZIONE", d.at("/config/valore").asText());
		assertEquals("9210", d.at("/habitatSpecie/id").asText());
		assertEquals("torbida", d.at("/limpidezza/etichetta").asText());
		assertEquals(ms, d.at("/marcatura/id").asLong());
		assertEquals("PERMESSO_TUTTO", d.at("/permesso/id").asText());
		assertEquals("Ospite", d.at("/ruolo/nomeEsteso").asText());
		assertEquals(2, d.at("/ruolo/permessi").size());
		assertEquals(3, d.at("/segnalazione/esemplariM").asInt());
		assertEquals("Rossi", d.at("/metadatiHabitat/valore").asText());
		assertEquals("rosalia", d.at("/segnalazioneAltreSpecie/note").asText());
		assertEquals("adulto", d.at("/stadioSviluppo/etichetta").asText());
		assertEquals("VES", d.at("/tipologiaMonitoraggio/id").asText());
		assertEquals("PUNTI", d.at("/tipoMarcatura/id").asText());
		assertEquals("esemplare morto", d.at("/tipoReperto/etichetta").asText());
		// The expected name is Nome followed by the user id, which is how nuovoUtente's users are
		// named according to this assertion.
		assertEquals("Nome" + admin, d.at("/utente/nome").asText());
		assertEquals("RUOLO_AMMINISTRATORE", d.at("/utente/ruolo/id").asText());
		assertEquals(scheda + ".pdf", d.at("/documento/nomeFile").asText());
		// An unknown id gives a null field, not an error.
		assertTrue(data(admin, "{ monitoraggioSpecie(id: -1) { id } }").get("monitoraggioSpecie").isNull());
	}

	/**
	 * Each list query must return every id of its table, no more and no fewer.
	 */
	@Test
	void listeDeiValori() throws Exception {
		String cf = nuovoUtente("RUOLO_OSPITE");
		JsonNode d = data(cf, "{ condizioniMeteos { id } habitatSpecies { id } limpidezzas { id } tipologiaMonitoraggios { id } "
				+ "ruolos { id } permessos { id } configs { id valore } stadioSviluppos { id } tipoMarcaturas { id } "
				+ "tipoRepertos { id } specieProgettos { id specie { denominazioneTaxon } } }");
		String[][] tabelle = { { "condizioniMeteos", "eremita_condizioni_meteo" }, { "habitatSpecies", "eremita_habitat_specie" },
				{ "limpidezzas", "eremita_limpidezza" }, { "tipologiaMonitoraggios", "eremita_tipologia_monitoraggio" },
				{ "ruolos", "main_ruolo" }, { "permessos", "main_permesso" }, { "configs", "main_config" },
				{ "stadioSviluppos", "eremita_stadio_sviluppo" }, { "tipoMarcaturas", "eremita_tipo_marcatura" },
				{ "tipoRepertos", "eremita_tipo_reperto" }, { "specieProgettos", "eremita_specie_progetto" } };
		for (String[] t : tabelle) {
			List<String> attesi = new ArrayList<>();
			for (Object[] r : righe("select id from " + t[1] + " order by id")) {
				// Ids are compared as strings, so numeric and text keys are handled alike.
				attesi.add(r[0].toString());
			}
			List<String> letti = valori(d.get(t[0]), "id");
			// Both sides are sorted in natural order because the order of list queries is not
			// tested here.
			letti.sort(null);
			attesi.sort(null);
			// The field name is the failure message, so a mismatch names the list at fault.
			assertEquals(attesi, letti, t[0]);
		}
		assertTrue(valori(d.get("ruolos"), "id").contains("RUOLO_OSPITE"));
		assertTrue(d.get("specieProgettos").toString().contains("Coenagrion mercuriale"));
	}

	@Test
	void listeFiltratePaginateEOrdinate() throws Exception {
		String admin = nuovoUtente("RUOLO_AMMINISTRATORE");
		String t = unico("F");
		// The insert order B, A, C differs from both sort orders, so the ordering below can only
		// come from orderBy.
		for (String s : new String[] { "B", "A", "C" }) {
			specie(t + s, admin, null);
			documento(t + s + ".pdf", admin);
		}
		// The second filter uses a key that matches no column; the count of 3 below shows it is
		// ignored instead of emptying the result. The bare value t must match tA, tB and tC, so
		// like matches on substrings.
		String filtro = "[{key: \"id_scheda\", operator: \"like\", value: \"" + t + "\"}, {key: \"nonEsiste\", operator: \"=\", value: \"x\"}]";
		// pagina sorts ascending to A, B, C, skips one and takes one, so it returns only B.
		JsonNode d = data(admin, "{ monitoraggioSpecies(filtri: " + filtro + ", orderBy: {chiave: \"id_scheda\", asc: \"desc\"}) { idScheda } "
				+ "pagina: monitoraggioSpecies(filtri: " + filtro + ", pagination: {limit: 1, offset: 1}, orderBy: {chiave: \"id_scheda\", asc: \"asc\"}) { idScheda } "
				+ "countMonitoraggioSpecies(filtri: " + filtro + ") "
				+ "documentos(filtri: [{key: \"nome_file\", operator: \"ilike\", value: \"" + t.toLowerCase() + "\"}], orderBy: {chiave: \"nome_file\", asc: \"asc\"}) { nomeFile } "
				+ "countDocumentos(filtri: [{key: \"nome_file\", operator: \"ilike\", value: \"" + t.toLowerCase() + "\"}]) "
				+ "species(filtri: [{key: \"ordine\", operator: \"=\", value: \"Coleoptera\"}], orderBy: {chiave: \"denominazione_taxon\", asc: \"asc\"}) { denominazioneTaxon } "
				+ "countSpecies(filtri: [{key: \"ordine\", operator: \"=\", value: \"Coleoptera\"}]) "
				+ "utentes(filtri: [{key: \"id\", operator: \"=\", value: \"" + admin + "\"}]) { id } "
				+ "countUtentes(filtri: [{key: \"ruolo\", operator: \"=\", value: \"RUOLO_AMMINISTRATORE\"}]) "
				+ "sitoNatura2000s(filtri: [{key: \"nome\", operator: \"ilike\", value: \"gemelli\"}]) { id } "
				+ "countSitoNatura2000s(filtri: []) "
				+ "filtriMonitoraggioSpecie { key value } filtriSpecie { key value } filtriSitoNatura2000 { key value } }");
		assertEquals(List.of(t + "C", t + "B", t + "A"), valori(d.get("monitoraggioSpecies"), "idScheda"));
		assertEquals(List.of(t + "B"), valori(d.get("pagina"), "idScheda"));
		assertEquals(3, d.get("countMonitoraggioSpecies").asLong());
		assertEquals(List.of(t + "A.pdf", t + "B.pdf", t + "C.pdf"), valori(d.get("documentos"), "nomeFile"));
		assertEquals(3, d.get("countDocumentos").asLong());
		assertEquals(List.of("Graphoderus bilineatus", "Osmoderma eremita", "Rosalia alpina"), valori(d.get("species"), "denominazioneTaxon"));
		assertEquals(3, d.get("countSpecies").asLong());
		assertEquals(List.of(admin), valori(d.get("utentes"), "id"));
		// valore must return a Long for this to be equal, because asLong is boxed to Long before
		// comparison.
		assertEquals(valore("select count(*) from main_utente where ruolo = 'RUOLO_AMMINISTRATORE'"), d.get("countUtentes").asLong());
		assertEquals(List.of("IT4080003"), valori(d.get("sitoNatura2000s"), "id"));
		assertEquals(valore("select count(*) from eremita_siti_n2000"), d.get("countSitoNatura2000s").asLong());
		assertTrue(d.get("filtriMonitoraggioSpecie").toString().contains("{\"key\":\"id_scheda\",\"value\":\"string\"}"));
		assertTrue(d.get("filtriSpecie").toString().contains("{\"key\":\"referenza_tassomica\",\"value\":\"int\"}"));
		// Only the number of filter keys for sites is fixed, not their names.
		assertEquals(3, d.get("filtriSitoNatura2000").size());
	}

	@Test
	void filtriPerSitoEPerRecord() throws Exception {
		String admin = nuovoUtente("RUOLO_AMMINISTRATORE");
		String t = unico("S");
		long ms = specie(t + "A", admin, null);
		specie(t + "B", admin, null);
		// Moving one fixture to another site makes the id_sito filter keep it and drop its twin.
		sql("update eremita_monitoraggio_specie set id_sito = 'IT4080002' where id = ?", ms);
		long doc = nuovoDocumento(admin, t).get("id").asLong();
		data(admin, "mutation { addMonitoraggioSpecieDocumento(monitoraggioSpecie: {id: " + ms + "}, documento: {id: " + doc + "}) { id } }");
		// These filters select documents by the entita and id_entita that the link mutation wrote.
		String perRecord = "[{key: \"entita\", operator: \"=\", value: \"monitoraggio_specie\"}, {key: \"id_entita\", operator: \"=\", value: \"" + ms + "\"}]";
		JsonNode d = data(admin, "{ monitoraggioSpecies(filtri: [{key: \"id_scheda\", operator: \"like\", value: \"" + t + "\"}, "
				+ "{key: \"id_sito\", operator: \"=\", value: \"IT4080002\"}]) { idScheda } documentos(filtri: " + perRecord + ") { id } "
				+ "countDocumentos(filtri: " + perRecord + ") filtriMonitoraggioSpecie { key value } }");
		assertEquals(List.of(t + "A"), valori(d.get("monitoraggioSpecies"), "idScheda"));
		assertEquals(List.of(String.valueOf(doc)), valori(d.get("documentos"), "id"));
		assertEquals(1, d.get("countDocumentos").asLong());
		assertTrue(d.get("filtriMonitoraggioSpecie").toString().contains("{\"key\":\"id_sito\",\"value\":\"string\"}"));
	}

	/**
	 * Runs the same text searches as four users and checks that each sees only what its
	 * permissions allow. Fixture 1 is owned by rilevatore, fixture 2 is validated and fixture 3 is
	 * neither.
	 */
	@Test
	void ricercheTestualiSecondoIPermessi() throws Exception {
		String admin = nuovoUtente("RUOLO_AMMINISTRATORE");
		String rilevatore = nuovoUtente("RUOLO_RILEVATORE");
		String ospite = nuovoUtente("RUOLO_OSPITE");
		// A role with no permission rows, so nessuno can see nothing.
		String ruoloVuoto = unico("RUOLO_");
		sql("insert into main_ruolo(id, nome_esteso) values (?, 'Nessun permesso')", ruoloVuoto);
		String nessuno = nuovoUtente(ruoloVuoto);
		String t = unico("T");
		specie(t + "1", rilevatore, null); // own, not validated
		specie(t + "2", admin, "true"); // validated
		specie(t + "3", admin, "false"); // someone else's, not validated
		habitat(t + "1", rilevatore, null);
		habitat(t + "2", admin, "true");
		habitat(t + "3", admin, null);
		documento(t + "1.pdf", rilevatore);
		documento(t + "2.pdf", admin);
		for (String s : new String[] { "1", "2" }) {
			sql("insert into eremita_intervento(id, id_scheda, utente_creazione) values (nextval('seq_intervento'), ?, ?)", t + s,
					s.equals("1") ? rilevatore : admin);
		}
		// The species search uses the lowercased text and still finds the uppercase scheda ids, so
		// that search ignores case. The habitat order key carries a table prefix.
		String q = "{ monitoraggioSpecies2(filtro: \"" + t.toLowerCase() + "\") { idScheda } countMonitoraggioSpecies2(filtro: \"" + t + "\") "
				+ "monitoraggioHabitat2(filtro: \"" + t + "\", orderBy: {chiave: \"ms.id_scheda\", asc: \"desc\"}) { idScheda } countMonitoraggioHabitat2(filtro: \"" + t + "\") "
				+ "documentos2(filtro: \"" + t + "\", orderBy: {chiave: \"nome_file\", asc: \"asc\"}) { nomeFile } countDocumentos2(filtro: \"" + t + "\") "
				+ "documentos(filtri: [{key: \"nome_file\", operator: \"like\", value: \"" + t + "\"}]) { nomeFile } "
				+ "countDocumentos(filtri: [{key: \"nome_file\", operator: \"like\", value: \"" + t + "\"}]) "
				+ "interventi(filtro: \"" + t + "\") { idScheda } countInterventi(filtro: \"" + t + "\") }";

		JsonNode d = data(admin, q);
		assertEquals(List.of(t + "1", t + "2", t + "3"), valori(d.get("monitoraggioSpecies2"), "idScheda"));
		assertEquals(3, d.get("countMonitoraggioSpecies2").asLong());
		assertEquals(List.of(t + "3", t + "2", t + "1"), valori(d.get("monitoraggioHabitat2"), "idScheda"));
		assertEquals(3, d.get("countMonitoraggioHabitat2").asLong());
		assertEquals(List.of(t + "1.pdf", t + "2.pdf"), valori(d.get("documentos2"), "nomeFile"));
		assertEquals(2, d.get("countDocumentos2").asLong());
		assertEquals(List.of(t + "1", t + "2"), valori(d.get("interventi"), "idScheda"));
		assertEquals(2, d.get("countInterventi").asLong());

		// READ_OWN and READVALIDATI: own records and validated ones
		d = data(rilevatore, q);
		assertEquals(List.of(t + "1", t + "2"), valori(d.get("monitoraggioSpecies2"), "idScheda"));
		assertEquals(2, d.get("countMonitoraggioSpecies2").asLong());
		assertEquals(List.of(t + "2", t + "1"), valori(d.get("monitoraggioHabitat2"), "idScheda"));
		assertEquals(List.of(t + "1.pdf"), valori(d.get("documentos2"), "nomeFile"));
		assertEquals(1, d.get("countDocumentos2").asLong());
		assertEquals(List.of(t + "1.pdf"), valori(d.get("documentos"), "nomeFile"));
		assertEquals(1, d.get("countDocumentos").asLong());
		assertEquals(List.of(t + "1"), valori(d.get("interventi"), "idScheda"));

		// READVALIDATI only
		d = data(ospite, q);
		assertEquals(List.of(t + "2"), valori(d.get("monitoraggioSpecies2"), "idScheda"));
		assertEquals(1, d.get("countMonitoraggioHabitat2").asLong());
		assertEquals(0, d.get("documentos2").size());
		assertEquals(0, d.get("countInterventi").asLong());

		// no permission: nothing
		d = data(nessuno, q);
		assertEquals(0, d.get("monitoraggioSpecies2").size());
		assertEquals(0, d.get("countMonitoraggioSpecies2").asLong());
		assertEquals(0, d.get("monitoraggioHabitat2").size());

		// The alias nonVisibili is requested but not asserted. The it408 search must match by id
		// prefix, and only the first two results are checked, in ascending order.
		d = data(admin, "{ utentes2(filtro: \"" + rilevatore + "\") { id cognome } countUtentes2(filtro: \"" + rilevatore + "\") "
				+ "nonVisibili: countUtentes2(filtro: \"\") specieSmartFilter(testo: \"rosalia\") { id } "
				+ "sitoNatura2000SmartFilter(testo: \"guffone\") { id } siti: sitoNatura2000SmartFilter(testo: \"it408\") { id } }");
		assertEquals(List.of(rilevatore), valori(d.get("utentes2"), "id"));
		assertEquals(1, d.get("countUtentes2").asLong());
		assertEquals(List.of("1834"), valori(d.get("specieSmartFilter"), "id"));
		assertEquals(List.of("IT4080003"), valori(d.get("sitoNatura2000SmartFilter"), "id"));
		assertEquals(List.of("IT4080002", "IT4080003"), valori(d.get("siti"), "id").subList(0, 2));
		// users are neither tracked nor validated: only PERMESSO_TUTTO or READ_UTENTE reads them
		d = data(rilevatore, "{ countUtentes2(filtro: \"\") utentes { id } countUtentes }");
		assertEquals(0, d.get("countUtentes2").asLong());
		assertEquals(0, d.get("utentes").size());
		assertEquals(0, d.get("countUtentes").asLong());
	}

	/**
	 * Reads the session user and two permission checks, then repeats the session read over GET.
	 */
	@Test
	void utenteDellaSessioneEPermessi() throws Exception {
		String rilevatore = nuovoUtente("RUOLO_RILEVATORE");
		JsonNode d = data(rilevatore, "{ utenteSessione { id nome ruolo { id } } tutto: haPermesso(permesso: \"PERMESSO_TUTTO\") "
				+ "own: haPermesso(permesso: \"PERMESSO_WRITE_OWN_MONITORAGGIOSPECIE\") }");
		assertEquals(rilevatore, d.at("/utenteSessione/id").asText());
		assertEquals("RUOLO_RILEVATORE", d.at("/utenteSessione/ruolo/id").asText());
		assertEquals(false, d.get("tutto").asBoolean());
		assertEquals(true, d.get("own").asBoolean());
		// the same over GET with a query parameter
		String r = get("/graphql?query=%7ButenteSessione%7Bid%7D%7D", rilevatore).body();
		assertEquals("{\"data\":{\"utenteSessione\":{\"id\":\"" + rilevatore + "\"}}}", r);
	}
}
