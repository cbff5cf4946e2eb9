/*
 * Integration tests for the CSV export: each test inserts rows by SQL under a fresh prefix,
 * downloads /csv/<kind>/<prefix>/<name> as some user and checks header, row count and cell values.
 * linee splits a body into CRLF lines, campi splits a line into its quoted, tab-separated fields,
 * and colonna takes one field from each data line. riga builds an expected line in the same form,
 * with null written as an empty quoted field. The administrator made once in @BeforeAll owns the
 * inserted records and does most of the downloads. Where the export's row order is not fixed, rows
 * are compared as sets.
 */
package it.eng.eremita;

import static it.eng.eremita.ItSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GET /csv/<kind>/<filter>/<name> (CSVReportServlet): tab-separated exports of the rows the search queries
 * monitoraggioSpecies2, monitoraggioHabitat2 and utentes2 give the caller.
 */
class CsvIT {

	/**
	 * Species export header, 39 columns; index 33 is Esemplari totali and 38 Altre specie, which
	 * the test addresses by position.
	 */
	static final List<String> INTESTAZIONE_SPECIE = List.of("N. Scheda", "Validata", "Specie", "Ente", "SIC", "Rilevatori",
			"Tipologia rilievo", "Transetto", "Lunghezza", "Comune", "Localita", "Inizio", "Fine", "Meteo inizio",
			"Meteo fine", "Temperatura aria", "UR", "Vento", "Prof. min acqua", "Prof. max acqua", "Limpidezza",
			"Temp. acqua inizio transetto", "Temp. acqua fine transetto", "pH acqua", "Conducibilita'", "Durezza", "Note",
			"Longitudine", "Latitudine", "ID habitat", "M", "F", "MF", "Esemplari totali", "Stadio sviluppo", "Marcatura",
			"Ricattura", "Note rilievo", "Altre specie");
	/**
	 * The fixed first 15 columns of the habitat export; one column per metadato follows them.
	 */
	static final List<String> INTESTAZIONE_HABITAT = List.of("N. Scheda", "Validata", "Specie", "Ente", "SIC",
			"Rilevatori", "Tipologia rilievo", "Transetto", "Lunghezza", "Comune", "Localita", "Inizio", "Fine",
			"Longitudine", "Latitudine");

	/**
	 * Administrator id shared by all tests and set before any of them runs.
	 */
	static String admin;

	@BeforeAll
	static void utente() throws Exception {
		admin = nuovoUtente("RUOLO_AMMINISTRATORE");
	}

	@Test
	void monitoraggiSpecie() throws Exception {
		String rilevatore = nuovoUtente("RUOLO_RILEVATORE");
		String ospite = nuovoUtente("RUOLO_OSPITE");
		String pre = unico("CS");
		// The returned id m1 is used to attach two segnalazioni and two altre specie. The note's
		// double quotes become single quotes and its CRLF becomes a space ("nota 'prima' seconda"
		// below), so each record stays on one CRLF line.
		long m1 = (Long) valore("insert into eremita_monitoraggio_specie(id, validato, id_specie, id_scheda, rilevatori, "
				+ "id_sito, comune, localita, ts_inizio_rilievo, ts_fine_rilievo, transetto, lunghezza_transetto, "
				+ "id_meteo_inizio, id_meteo_fine, temperatura_aria, vento, ur, id_tipologia_monitoraggio, note, ente, "
				+ "profondita_min_acqua, profondita_max_acqua, id_limpidezza, temp_acqua_inizio_transetto, "
				+ "temp_acqua_fine_transetto, ph, conducibilita, durezza, utente_creazione) values "
				+ "(nextval('seq_monitoraggio_specie'), 'true', 3938, ?, 'Rossi, Verdi', 'IT4080002', 'Portico', 'Fosso', "
				+ "'2024-06-01 09:30', '2024-06-01 11:05', 'T1', 120.5, 'SERENO', 'NUVOLOSO', 21.5, 'debole', 65, 'VES', ?, "
				+ "'Parco', 0.2, 1.5, 'LIMPIDA', 14.0, 15.5, 7.2, 350, 12, ?) returning id", pre + "1",
				"nota \"prima\"\r\nseconda", admin);
		sql("insert into eremita_segnalazione(id, id_monitoraggio_specie, coordinata_x, coordinata_y, id_habitat, "
				+ "esemplari_m, esemplari_f, esemplari_mf, id_stadio_sviluppo, id_marcatura, id_ricattura, note) values "
				+ "(nextval('seq_segnalazione'), ?, 11.8765, 44.1234, '3260', 2, 3, 1, 'ADULTO', 'M7', null, 'sotto il ponte'), "
				+ "(nextval('seq_segnalazione'), ?, 11.88, 44.13, null, null, 5, null, 'LARVA', null, 'R3', null)", m1, m1);
		sql("insert into eremita_segnal_altre_specie(id, id_monitoraggio_specie, id_specie, note) values "
				+ "(nextval('seq_segnal_altre_specie'), ?, 1874, 'alfa'), (nextval('seq_segnal_altre_specie'), ?, 1834, 'beta')",
				m1, m1);
		// no segnalazione: one of the rilevatore's own, not validated; one of the administrator's, not validated
		sql("insert into eremita_monitoraggio_specie(id, validato, id_scheda, utente_creazione) values "
				+ "(nextval('seq_monitoraggio_specie'), 'false', ?, ?), (nextval('seq_monitoraggio_specie'), null, ?, ?)",
				pre + "2", rilevatore, pre + "3", admin);

		List<String> l = linee(csv("/csv/monitoraggiSpecie/" + pre + "/specie.csv", admin));
		assertEquals(riga(INTESTAZIONE_SPECIE), l.get(0));
		// One line per segnalazione: m1 gives two lines, each scheda without segnalazioni gives
		// one, and the header makes 5.
		assertEquals(5, l.size());
		// The export prints looked-up descriptions, not codes: species, site and tipologia appear
		// by name, and meteo, limpidezza and stadio appear lowercased.
		List<String> base = List.of(pre + "1", "SI", "Coenagrion mercuriale", "Parco", "Acquacheta", "Rossi, Verdi",
				"Ricerca a vista (visual encounter survey)", "T1", "120.5", "Portico", "Fosso", "01/06/2024 09:30",
				"01/06/2024 11:05", "sereno", "nuvoloso", "21.5", "65", "debole", "0.2", "1.5", "limpida", "14.0", "15.5",
				"7.2", "350", "12", "nota 'prima' seconda");
		// the notes of the altre specie, in the order the rows are read
		String altre = campi(l.get(1)).get(38);
		// Each note is followed by a space, and the two reading orders are both accepted.
		assertTrue(Set.of("alfa beta ", "beta alfa ").contains(altre), altre);
		// Esemplari totali adds M, F and MF, counting null as 0: 2+3+1 = 6 and 0+5+0 = 5. Both
		// lines repeat the scheda fields and the same altre specie text; the two lines are
		// compared as a set.
		assertEquals(Set.of(riga(base, "11.8765", "44.1234", "3260", "2", "3", "1", "6", "adulto", "M7", null,
				"sotto il ponte", altre), riga(base, "11.88", "44.13", null, null, "5", null, "5", "larva", null, "R3", null,
						altre)), Set.of(l.get(1), l.get(2)));
		// A scheda without segnalazioni fills only N. Scheda, Validata and a total of 0; validato
		// false and null both print NO.
		String[] vuota = new String[39];
		vuota[33] = "0";
		vuota[0] = pre + "2";
		vuota[1] = "NO";
		// Unlike the m1 lines, these two are asserted in a fixed order, pre2 before pre3.
		assertEquals(riga(Arrays.asList(vuota)), l.get(3));
		vuota[0] = pre + "3";
		assertEquals(riga(Arrays.asList(vuota)), l.get(4));

		// the rilevatore sees its own and the validated one, the guest only the validated one
		assertEquals(List.of(pre + "1", pre + "1", pre + "2"),
				colonna(csv("/csv/monitoraggiSpecie/" + pre + "/specie.csv", rilevatore), 0));
		// Each m1 line carries the scheda id in column 0, so it appears twice per user who can see
		// it.
		assertEquals(List.of(pre + "1", pre + "1"), colonna(csv("/csv/monitoraggiSpecie/" + pre + "/specie.csv", ospite), 0));
	}

	@Test
	void monitoraggiHabitat() throws Exception {
		String pre = unico("CH");
		for (String m : List.of("A", "B", "C")) {
			// Export column titles come from main_metadato.descrizione, as the header checks below
			// show.
			sql("insert into main_metadato(id, descrizione) values (?, ?)", pre + m, "Colonna " + m + " " + pre);
		}
		long h1 = (Long) valore("insert into eremita_monitoraggio_habitat(id, validato, id_scheda, id_specie, ente, id_sito, "
				+ "rilevatori, id_tipologia_monitoraggio, transetto, lunghezza_transetto, comune, localita, ts_inizio_rilievo, "
				+ "ts_fine_rilievo, coordinata_x, coordinata_y, utente_creazione) values (nextval('seq_monitoraggio_habitat'), "
				+ "'true', ?, 1834, 'Ente parco', 'IT4040004', 'Neri', 'BCWT', 'T9', 80, 'Fanano', 'Faggeta', "
				+ "'2024-07-02 08:00', '2024-07-02 10:15', 10.7, 44.25, ?) returning id", pre + "1", admin);
		// h2 sets only id_scheda, so all its fixed columns are empty except Validata, which prints
		// NO.
		long h2 = (Long) valore("insert into eremita_monitoraggio_habitat(id, id_scheda, utente_creazione) values "
				+ "(nextval('seq_monitoraggio_habitat'), ?, ?) returning id", pre + "2", admin);
		String metadato = "insert into eremita_metadato_habitat(id, id_habitat, id_metadato, valore) values "
				+ "(nextval('seq_metadato_habitat'), ?, ?, ?)";
		// h1 has values for A and B, h2 for B and C, so each row has one empty metadato field.
		sql(metadato, h1, pre + "A", "v1A");
		sql(metadato, h1, pre + "B", "v1B");
		sql(metadato, h2, pre + "B", "v2B");
		sql(metadato, h2, pre + "C", "v2C");

		List<String> l = linee(csv("/csv/monitoraggiHabitat/" + pre + "/habitat.csv", admin));
		// The header plus one line per habitat; metadati do not add lines.
		assertEquals(3, l.size());
		List<String> intestazione = campi(l.get(0));
		assertEquals(INTESTAZIONE_HABITAT, intestazione.subList(0, 15));
		// one column per Metadato, in the order first met
		List<String> colonne = intestazione.subList(15, intestazione.size());
		assertEquals(Set.of("Colonna A " + pre, "Colonna B " + pre, "Colonna C " + pre), Set.copyOf(colonne));
		// The set check leaves the column order open; the size of 3 shows that B, used by both
		// habitats, gets a single column.
		assertEquals(3, colonne.size());
		List<String> r1 = new ArrayList<>(List.of(pre + "1", "SI", "Rosalia alpina", "Ente parco", "Sassoguidano, Gaiato",
				"Neri", "Trappole a finestra (black cross window trap)", "T9", "80", "Fanano", "Faggeta", "02/07/2024 08:00",
				"02/07/2024 10:15", "10.7", "44.25"));
		List<String> r2 = new ArrayList<>(Arrays.asList(new String[15]));
		r2.set(0, pre + "2");
		r2.set(1, "NO");
		Map<String, String> v1 = Map.of("Colonna A " + pre, "v1A", "Colonna B " + pre, "v1B");
		Map<String, String> v2 = Map.of("Colonna B " + pre, "v2B", "Colonna C " + pre, "v2C");
		// Expected values follow the export's own column order; a missing key gives null, which
		// riga turns into an empty field.
		for (String c : colonne) {
			r1.add(v1.get(c));
			r2.add(v2.get(c));
		}
		assertEquals(riga(r1), l.get(1));
		assertEquals(riga(r2), l.get(2));

		// A filter that matches nothing gives an empty body with no header line, still with status
		// 200 and text/csv.
		assertEquals("", csv("/csv/monitoraggiHabitat/" + pre + "X/habitat.csv", admin));
	}

	@Test
	void utenti() throws Exception {
		String pre = unico("CU");
		// Three users whose ids are pre1..pre3; Bruno has no email.
		sql("insert into main_utente(id, nome, cognome, email, ruolo) values (?, 'Anna', 'Bianchi', 'anna@example.org', "
				+ "'RUOLO_AMMINISTRATORE'), (?, 'Bruno', 'Neri', null, 'RUOLO_RILEVATORE'), (?, 'Carla', 'Verdi', "
				+ "'carla@example.org', 'RUOLO_OSPITE')", pre + "1", pre + "2", pre + "3");

		List<String> l = linee(csv("/csv/utenti/" + pre + "/utenti.csv", admin));
		assertEquals(riga(List.of("Cognome", "Nome", "Codice fiscale", "Email", "Ruolo")), l.get(0));
		assertEquals(4, l.size());
		// Role codes print as their labels and a null email as an empty field; the id fills the
		// Codice fiscale column.
		assertEquals(Set.of(riga(List.of("Bianchi", "Anna", pre + "1", "anna@example.org", "Amministratore")),
				riga(Arrays.asList("Neri", "Bruno", pre + "2", null, "Rilevatore")),
				riga(List.of("Verdi", "Carla", pre + "3", "carla@example.org", "Ospite"))), Set.copyOf(l.subList(1, 4)));
	}

	@Test
	void filtroETipoSconosciuto() throws Exception {
		String pre = unico("CF");
		// Only B's localita starts with "Loc" + pre, so a filter on it selects B through localita,
		// not id_scheda.
		sql("insert into eremita_monitoraggio_specie(id, id_scheda, localita) values (nextval('seq_monitoraggio_specie'), ?, "
				+ "'Bosco'), (nextval('seq_monitoraggio_specie'), ?, ?)", pre + "A", pre + "B", "Loc" + pre);
		sql("insert into eremita_monitoraggio_habitat(id, id_scheda) values (nextval('seq_monitoraggio_habitat'), ?), "
				+ "(nextval('seq_monitoraggio_habitat'), ?)", pre + "A", pre + "B");
		sql("insert into main_utente(id, nome, ruolo) values (?, 'Ada', 'RUOLO_OSPITE'), (?, 'Bea', 'RUOLO_OSPITE')",
				pre + "A", pre + "B");

		// the filter is a prefix, case-insensitive, of id_scheda, localita, ... (of id, nome, ... for users)
		assertEquals(List.of(pre + "A", pre + "B"), colonna(csv("/csv/monitoraggiSpecie/" + pre + "/s.csv", admin), 0));
		// Lowercase pre plus "a" still selects pre + "A", so matching ignores case.
		assertEquals(List.of(pre + "A"), colonna(csv("/csv/monitoraggiSpecie/" + pre.toLowerCase() + "a/s.csv", admin), 0));
		assertEquals(List.of(pre + "B"), colonna(csv("/csv/monitoraggiSpecie/LOC" + pre + "/s.csv", admin), 0));
		assertEquals(List.of(pre + "B"), colonna(csv("/csv/monitoraggiHabitat/" + pre + "B/h.csv", admin), 0));
		// For users, the id is in column 2 (Codice fiscale).
		assertEquals(List.of(pre + "A"), colonna(csv("/csv/utenti/" + pre + "A/u.csv", admin), 2));

		// An unknown kind still answers 200 as text/csv, with an empty body.
		assertEquals("", csv("/csv/sconosciuto/" + pre + "/x.csv", admin));
	}

	/** The body of a GET that answers 200 as text/csv. */
	static String csv(String path, String cf) throws Exception {
		HttpResponse<String> r = get(path, cf);
		// The path is passed as the failure message, so a failing assertion names the URL.
		assertEquals(200, r.statusCode(), path);
		assertEquals("text/csv", r.headers().firstValue("Content-Type").orElse(null), path);
		return r.body();
	}

	/** The lines of a body, each ended by CRLF. */
	static List<String> linee(String body) {
		assertTrue(body.endsWith("\r\n"), body);
		// Drops the final CRLF before splitting; limit -1 keeps empty trailing lines, so a stray
		// blank line would change the size checks.
		return Arrays.asList(body.substring(0, body.length() - 2).split("\r\n", -1));
	}

	/** The fields of a line, without their quotes. */
	static List<String> campi(String linea) {
		return Arrays.stream(linea.split("\t", -1)).map(c -> {
			// Every field must be quoted, even an empty one, which is two quote marks; limit -1
			// keeps empty trailing fields so the column count stays exact.
			assertTrue(c.length() >= 2 && c.startsWith("\"") && c.endsWith("\""), linea);
			return c.substring(1, c.length() - 1);
		}).collect(Collectors.toList());
	}

	/** Field k of each data line (the header left out). */
	static List<String> colonna(String body, int k) {
		List<String> l = linee(body);
		// Index 0 is the header, so data lines start at 1.
		return l.subList(1, l.size()).stream().map(r -> campi(r).get(k)).collect(Collectors.toList());
	}

	/** A line as the servlet writes it: each value quoted (null as ""), tab-separated. */
	static String riga(List<String> inizio, String... altri) {
		List<String> tutti = new ArrayList<>(inizio);
		tutti.addAll(Arrays.asList(altri));
		// Values are not escaped here, so expected strings must already be in the exported form,
		// for example the note with single quotes.
		return tutti.stream().map(v -> "\"" + (v == null ? "" : v) + "\"").collect(Collectors.joining("\t"));
	}
}
