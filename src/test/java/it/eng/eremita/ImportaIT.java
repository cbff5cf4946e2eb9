/*
 * Checks the import end to end. It builds rows from the importer's own sample tables, or by hand
 * for the water species, and gives each a per-run idScheda. It writes them as semicolon CSV files
 * under the names the importer opens, runs the importa mutation as a freshly inserted
 * administrator, and reads the resulting cards, sightings and habitat metadata back through JDBC
 * and then through GraphQL. The files and the administrator are removed in finally; the imported
 * rows stay, and are told apart only by the tag.
 */
package it.eng.eremita;

import static it.eng.eremita.ItSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import it.eng.eremita.jpa.manager.DBImporter;
import it.eng.eremita.jpa.manager.Osmoderma2;
import it.eng.eremita.jpa.manager.OsmodermaMH5;
import it.eng.eremita.jpa.manager.Rosalia9;
import it.eng.eremita.jpa.manager.RosaliaMH7;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The mutation importa over HTTP: writes the eight files it reads (named like its Windows paths) in the
 * server's working directory, calls it as an administrator, then checks the stored rows over JDBC and
 * GraphQL. Needs the deployed WAR and its database; the sites and survey methods of the seed of schema.sql.
 */
class ImportaIT {

	// WildFly's working directory, where new File("C:\\...\\A2_Osm.CSV") is a plain file name on Linux
	static final Path CARTELLA = Paths.get(System.getProperty("eremita.serverWorkDir", "."));

	/**
	 * This prefix is joined to each file name when the files are written, so that on Linux the
	 * single file name, backslashes included, matches what the importer opens.
	 */
	static final String CARTELLA_WIN = "C:\\Users\\operatore\\Downloads\\";

	// unique per run, so that repeated runs do not clash
	final String tag = "IT" + Long.toString(System.currentTimeMillis(), 36).toUpperCase();

	@Test
	void importaSalvaMonitoraggiSegnalazioniEMetadata() throws Exception {
		String nano = Long.toString(System.nanoTime());
		// Keeps the last 8 digits of nanoTime, so the id is at most 16 characters; for example
		// 123456789012345 gives IMPORTIT89012345. Math.max guards a shorter number.
		String admin = "IMPORTIT" + nano.substring(Math.max(0, nano.length() - 8));
		sql("insert into main_utente(id, nome, cognome, ruolo) values (?,?,?,?)", admin, "Import", "IT",
				"RUOLO_AMMINISTRATORE");

		// Species rows: three points of one Osmoderma card, two Rosalia cards
		String[][] osm = { scheda(Osmoderma2.OSMODERMA[0], "OSA"), scheda(Osmoderma2.OSMODERMA[1], "OSA"),
				scheda(Osmoderma2.OSMODERMA[2], "OSA") };
		osm[1][9] = ""; // a point without its start time leaves the card's start as it is
		String[][] ros = { scheda(Rosalia9.ROSALIA[44], "ROA"), scheda(Rosalia9.ROSALIA[45], "ROA"),
				scheda(Rosalia9.ROSALIA[46], "ROB") };
		// Coenagrion/Graphoderus: Osmoderma's columns 0-29, then the water fields
		String[][] coe = {
				acquatica("COA", "Coenagrion mercuriale", "IT4080003_PNFC_Coe_P1", "2", "1", "0", "3", "adulto",
						"nota; con punto e virgola", "limpida"),
				acquatica("COA", "Coenagrion mercuriale", "IT4080003_PNFC_Coe_P2", "0", "0", "4", "4", "esuvie", "",
						"limpida") };
		String[][] gra = { acquatica("GRA", "Graphoderus bilineatus", "IT4080002_PNFC_Gra_P1", "0", "0", "1", "1",
				"larva", "", "torbida") };
		// Habitat rows
		String[][] osmMh = { scheda(OsmodermaMH5.OSMODERMA[0], "OMA"), scheda(OsmodermaMH5.OSMODERMA[1], "OMB") };
		String[][] rosMh = { scheda(RosaliaMH7.ROSALIA[0], "RMA"), scheda(RosaliaMH7.ROSALIA[1], "RMB") };
		String[][] coeMh = { habitatAcqua("CMA", "Coenagrion mercuriale", "ruscello", "canale irriguo", "1,5", "40",
				"lenta") };
		String[][] graMh = { habitatAcqua("GMA", "Graphoderus bilineatus", "stagno", "maceri", "350", "80",
				"permanente") };

		// Each file name maps to its rows; LinkedHashMap keeps the writing order.
		Map<String, String[][]> file = new LinkedHashMap<>();
		file.put("A2_Coe.CSV", coe);
		file.put("A2_Gra.CSV", gra);
		file.put("A2_Osm.CSV", osm);
		file.put("A2_Ros.CSV", ros);
		file.put("A3_Osm.CSV", osmMh);
		file.put("A3_Ros.CSV", rosMh);
		file.put("A4_Coe.CSV", coeMh);
		file.put("A4_Gra.CSV", graMh);
		List<Path> scritti = new ArrayList<>();
		try {
			for (Map.Entry<String, String[][]> e : file.entrySet()) {
				// Each path is recorded as soon as it is written, so finally deletes exactly the
				// files that exist, even if a later write fails.
				Path p = CARTELLA.resolve(CARTELLA_WIN + e.getKey());
				Files.write(p, csv(e.getValue()).getBytes(StandardCharsets.UTF_8));
				scritti.add(p);
			}

			// graphql already fails on a non-200 status; a 200 answer can still carry GraphQL
			// errors, which is why the next line checks for them.
			JsonNode risposta = graphql(admin, "mutation { importa }");
			assertFalse(risposta.has("errors"), risposta.toString());

			// Osmoderma: one card, three segnalazioni
			Object[] ms = unica("select id, id_specie, id_sito, ente, rilevatori, transetto, ts_inizio_rilievo, "
					+ "ts_fine_rilievo, id_meteo_inizio, id_meteo_fine, temperatura_aria, ur, vento, "
					+ "id_tipologia_monitoraggio, data_creazione from eremita_monitoraggio_specie where id_scheda=?",
					tag + "OSA");
			// Three points sharing one idScheda must produce a single card, with these species,
			// site and entity values.
			assertEquals(1874L, ((Number) ms[1]).longValue());
			assertEquals("IT4040004", ms[2]);
			assertEquals("MEC", ms[3]);
			// Surveyors and transect are copied from the first point's columns 5 and 6.
			assertEquals(osm[0][5], ms[4]);
			assertEquals(osm[0][6], ms[5]);
			assertEquals(LocalDateTime.of(2017, 6, 14, 18, 30), ms[6]);
			assertEquals(LocalDateTime.of(2017, 6, 14, 19, 45), ms[7]);
			assertEquals("POCO_NUVOLOSO", ms[8]);
			assertEquals("POCO_NUVOLOSO", ms[9]);
			// assertNumero compares by value, so "28" matches whatever scale the column stores.
			assertNumero("28", ms[10]);
			assertNumero("50", ms[11]);
			assertEquals("0,3 m/s", ms[12]);
			assertEquals("BCWT", ms[13]);
			assertNotNull(ms[14]);
			// Ordering by id gives the sightings in file order, so index i matches osm[i]. Note
			// that column 17 becomes coordinata_x and column 16 becomes coordinata_y.
			List<Object[]> seg = righe("select id_habitat, coordinata_x, coordinata_y, esemplari_m, esemplari_f, "
					+ "esemplari_mf, note from eremita_segnalazione where id_monitoraggio_specie=? order by id", ms[0]);
			assertEquals(3, seg.size());
			for (int i = 0; i < 3; i++) {
				assertEquals(osm[i][19], seg.get(i)[0]);
				assertNumero(osm[i][17], seg.get(i)[1]);
				assertNumero(osm[i][16], seg.get(i)[2]);
				assertEquals(0, ((Number) seg.get(i)[3]).intValue());
			}
			// The method code VES from the third point must appear in its note.
			assertTrue(String.valueOf(seg.get(2)[6]).contains("VES"), "the third point was VES: " + seg.get(2)[6]);

			// Rosalia: a card in IT5140005 with a male and a female, one outside the sites
			Object[] ra = unica("select id, id_specie, id_sito, ts_inizio_rilievo, ts_fine_rilievo, id_meteo_inizio, "
					+ "vento, id_tipologia_monitoraggio from eremita_monitoraggio_specie where id_scheda=?", tag + "ROA");
			assertEquals(1834L, ((Number) ra[1]).longValue());
			assertEquals("IT5140005", ra[2]);
			assertEquals(LocalDateTime.of(2016, 7, 29, 10, 30), ra[3]);
			assertEquals(LocalDateTime.of(2016, 7, 29, 15, 0), ra[4]);
			assertEquals("SERENO", ra[5]);
			assertEquals("assente", ra[6]);
			assertEquals("CMR", ra[7]);
			seg = righe("select id_habitat, esemplari_m, esemplari_f from eremita_segnalazione "
					+ "where id_monitoraggio_specie=? order by id", ra[0]);
			assertEquals(2, seg.size());
			// The first Rosalia point is counted as one male and the second as one female.
			assertEquals(Arrays.asList(ros[0][19], 1, 0), Arrays.asList(seg.get(0)[0], seg.get(0)[1], seg.get(0)[2]));
			assertEquals(Arrays.asList(ros[1][19], 0, 1), Arrays.asList(seg.get(1)[0], seg.get(1)[1], seg.get(1)[2]));
			// The card outside the sites gets a null id_sito and a note saying so, and keeps its
			// count of 10 males.
			Object[] rb = unica("select id, id_sito, note from eremita_monitoraggio_specie where id_scheda=?", tag + "ROB");
			assertNull(rb[1]);
			assertTrue(String.valueOf(rb[2]).contains("Fuori SIC"), String.valueOf(rb[2]));
			assertEquals(10, ((Number) unica("select esemplari_m from eremita_segnalazione where id_monitoraggio_specie=?",
					rb[0])[0]).intValue());

			// Coenagrion: water fields and stages
			Object[] co = unica("select id, id_specie, profondita_min_acqua, profondita_max_acqua, id_limpidezza, "
					+ "visibilita_acqua, temp_acqua_inizio_transetto, temp_acqua_fine_transetto, ph, conducibilita, "
					+ "durezza, id_meteo_inizio, id_meteo_fine from eremita_monitoraggio_specie where id_scheda=?",
					tag + "COA");
			// The water fields come from acquatica's columns 30 to 38 with decimal commas read as
			// points, e.g. "30,5" becomes 30.5 and "7,4" becomes 7.4. Text values become
			// upper-case codes, such as "limpida" becoming LIMPIDA and "sereno 10%" becoming
			// SERENO.
			assertEquals(3938L, ((Number) co[1]).longValue());
			assertNumero("5", co[2]);
			assertNumero("30.5", co[3]);
			assertEquals("LIMPIDA", co[4]);
			assertNumero("30", co[5]);
			assertNumero("14.2", co[6]);
			assertNumero("15", co[7]);
			assertNumero("7.4", co[8]);
			assertNumero("320", co[9]);
			assertNumero("12", co[10]);
			assertEquals("SERENO", co[11]);
			assertEquals("NUVOLOSO", co[12]);
			seg = righe("select id_habitat, esemplari_m, esemplari_f, esemplari_mf, id_stadio_sviluppo, note "
					+ "from eremita_segnalazione where id_monitoraggio_specie=? order by id", co[0]);
			assertEquals(2, seg.size());
			// The note with a semicolon must survive CSV quoting unchanged, and "adulto" becomes
			// ADULTO.
			assertEquals(Arrays.asList("IT4080003_PNFC_Coe_P1", 2, 1, 0, "ADULTO", "nota; con punto e virgola"),
					Arrays.asList(seg.get(0)));
			// subList(0, 5) leaves out the second point's note, whose cell was empty in the file,
			// so whatever the importer stores there is not compared; "esuvie" becomes ESUVIA.
			assertEquals(Arrays.asList("IT4080003_PNFC_Coe_P2", 0, 0, 4, "ESUVIA"), Arrays.asList(seg.get(1)).subList(0, 5));
			Object[] gr = unica("select id, id_specie, id_limpidezza from eremita_monitoraggio_specie where id_scheda=?",
					tag + "GRA");
			assertEquals(1971L, ((Number) gr[1]).longValue());
			assertEquals("TORBIDA", gr[2]);
			assertEquals("LARVA", unica("select id_stadio_sviluppo from eremita_segnalazione where id_monitoraggio_specie=?",
					gr[0])[0]);

			// Habitat rows: fields and one MetadatoHabitat per filled MH_ column
			controllaHabitat(osmMh[0], 1874L, DBImporter.TRACCIATO_MH_OSMODERMA, "IT4030003");
			controllaHabitat(osmMh[1], 1874L, DBImporter.TRACCIATO_MH_OSMODERMA, "IT4030003");
			controllaHabitat(rosMh[0], 1834L, DBImporter.TRACCIATO_MH_ROSALIA, "IT4080003");
			controllaHabitat(rosMh[1], 1834L, DBImporter.TRACCIATO_MH_ROSALIA, "IT4080003");
			controllaHabitat(coeMh[0], 3938L, DBImporter.TRACCIATO_MH_COENAGRION, "IT4080003");
			controllaHabitat(graMh[0], 1971L, DBImporter.TRACCIATO_MH_GRAPHODERUS, "IT4080002");

			// The same over GraphQL
			JsonNode l = data(admin, "{ monitoraggioSpecies2(filtro: \"" + tag + "OSA\") { idScheda rilevatori "
					+ "segnalazioni { idHabitat esemplariM } } }").get("monitoraggioSpecies2");
			// The filter on idScheda must return exactly this card. The points are compared as a
			// set, because the order in the GraphQL list is not asserted.
			assertEquals(1, l.size(), l.toString());
			assertEquals(tag + "OSA", l.get(0).get("idScheda").asText());
			assertEquals(osm[0][5], l.get(0).get("rilevatori").asText());
			Set<String> punti = new HashSet<>();
			for (JsonNode s : l.get(0).get("segnalazioni")) {
				punti.add(s.get("idHabitat").asText());
				assertEquals(0, s.get("esemplariM").asInt());
			}
			assertEquals(new HashSet<>(Arrays.asList(osm[0][19], osm[1][19], osm[2][19])), punti);
			l = data(admin, "{ monitoraggioHabitat2(filtro: \"" + tag + "OMA\") { idScheda metadati { metadato { id } "
					+ "valore } } }").get("monitoraggioHabitat2");
			assertEquals(1, l.size(), l.toString());
			Map<String, String> metadati = new LinkedHashMap<>();
			for (JsonNode m : l.get(0).get("metadati")) {
				metadati.put(m.get("metadato").get("id").asText(), m.get("valore").asText());
			}
			// The metadata read over GraphQL must match the ones derived from the row, with the
			// same MH_NOTE handling as the JDBC check; column 14 must also come back as
			// MH_ALTITUDINE.
			assertEquals(atteso(osmMh[0], DBImporter.TRACCIATO_MH_OSMODERMA), senzaNote(metadati));
			assertEquals(osmMh[0][14], metadati.get("MH_ALTITUDINE"));
		} finally {
			// The files are deleted even when an assert fails, so the next run writes new ones.
			for (Path p : scritti) {
				Files.deleteIfExists(p);
			}
			try {
				sql("delete from main_utente where id=?", admin);
			} catch (Exception e) {
				// the user stays: it only has a unique id
			}
		}
	}

	// ---- rows of the files ----

	/** A copy of a table row with a unique idScheda (the tables themselves stay untouched). */
	String[] scheda(String[] riga, String suffisso) {
		String[] r = riga.clone();
		// Column 0 is the idScheda; the run tag plus the suffix lets each card be found by
		// id_scheda.
		r[0] = tag + suffisso;
		return r;
	}

	/**
	 * Builds 39 cells. Columns 0 to 29 follow the Osmoderma layout, with the point in 19, the
	 * counts in 20 to 23, the stage in 27 and the note in 29. Columns 30 to 38 hold minimum and
	 * maximum depth, clarity, visibility, water temperature at start and end, pH, conductivity and
	 * hardness, which the Coenagrion asserts read back in that order.
	 */
	String[] acquatica(String suffisso, String specie, String punto, String m, String f, String mf, String totale,
			String stadio, String note, String limpidezza) {
		return new String[] { tag + suffisso, specie, "PNFC", "IT4080003 Monte Gemelli", "15/06/2017", "Rossi A.",
				"IT4080003_PNFC_Acq_L1", "", "Fosso di prova", "10.30", "12:00", "sereno 10%", "nuvoloso 40", "24,5", "60",
				"debole", "43,91758", "11,76467", "VES", punto, m, f, mf, totale, "", "", "", stadio, "", note, "5", "30,5",
				limpidezza, "30", "14,2", "15", "7,4", "320", "12" };
	}

	/**
	 * Columns 0 to 18 are fixed, so the measures start at column 19. The row is then padded with
	 * empty cells to the layout's length, chosen by whether the suffix starts with "G", the same
	 * test that picks the site.
	 */
	String[] habitatAcqua(String suffisso, String specie, String habitat, String corpo, String... misure) {
		List<String> r = new ArrayList<>(Arrays.asList(tag + suffisso, specie, "PNFC",
				suffisso.startsWith("G") ? "IT4080002 Acquacheta" : "IT4080003 Monte Gemelli, Monte Guffone",
				"16/06/2017", "Rossi A.", "IT4080003_PNFC_Acq_P1", "IT4080003_PNFC_Acq_L1", "500", "9.30", "11", "FC",
				"Premilcuore", "Fosso di prova", "640", "43,91913", "11,77092", habitat, corpo));
		r.addAll(Arrays.asList(misure));
		int colonne = suffisso.startsWith("G") ? DBImporter.TRACCIATO_MH_GRAPHODERUS.length
				: DBImporter.TRACCIATO_MH_COENAGRION.length;
		while (r.size() < colonne) {
			r.add("");
		}
		// Columns 23 and 24 and the third-last cell are overwritten after padding, so the layout
		// needs at least 25 columns. The last cell gets a note containing double quotes, which
		// exercises CSV quoting and is the prefix senzaNote looks for.
		r.set(23, "16,5");
		r.set(24, "7,8");
		r.set(colonne - 3, "VES");
		r.set(colonne - 1, "note \"di prova\"");
		return r.toArray(new String[0]);
	}

	/** The rows joined with ;, cells with ; " or line breaks in quotes, after a header line. */
	static String csv(String[][] righe) {
		// The header line is fixed and is not tied to the row length. Lines end with CRLF, and
		// cells are separated by ";" with nothing after the last one.
		StringBuilder b = new StringBuilder("ID_SCHEDA;SPECIE;ENTE;SITO;DATA\r\n");
		for (String[] r : righe) {
			for (int i = 0; i < r.length; i++) {
				String c = r[i];
				if (c.contains(";") || c.contains("\"") || c.contains("\n") || c.contains("\r")) {
					// Inner quotes are doubled inside the added quotes, e.g. note "di prova" is
					// written as "note ""di prova""".
					c = "\"" + c.replace("\"", "\"\"") + "\"";
				}
				b.append(i > 0 ? ";" : "").append(c);
			}
			b.append("\r\n");
		}
		return b.toString();
	}

	// ---- checks ----

	void controllaHabitat(String[] riga, long specie, String[] tracciato, String sito) throws Exception {
		// The habitat card must have the row's entity (column 2), surveyors (5), transect (7),
		// municipality (12), locality (13), and coordinates y and x from columns 15 and 16. The
		// species and site are passed in by the caller.
		Object[] h = unica("select id, id_specie, id_sito, ente, rilevatori, transetto, comune, localita, coordinata_y, "
				+ "coordinata_x, data_creazione from eremita_monitoraggio_habitat where id_scheda=?", riga[0]);
		assertEquals(specie, ((Number) h[1]).longValue());
		assertEquals(sito, h[2]);
		assertEquals(riga[2], h[3]);
		assertEquals(riga[5], h[4]);
		assertEquals(riga[7], h[5]);
		assertEquals(riga[12], h[6]);
		assertEquals(riga[13], h[7]);
		assertNumero(riga[15], h[8]);
		assertNumero(riga[16], h[9]);
		assertNotNull(h[10]);
		Map<String, String> metadati = new LinkedHashMap<>();
		// Stored metadata are keyed by id_metadato; if an id were repeated, put would keep only
		// the last value.
		for (Object[] m : righe("select id_metadato, valore from eremita_metadato_habitat where id_habitat=?", h[0])) {
			metadati.put((String) m[0], (String) m[1]);
		}
		// The idScheda is the failure message, so a mismatch names the row.
		assertEquals(atteso(riga, tracciato), senzaNote(metadati), riga[0]);
	}

	/** What the layout's MH_ columns of a row should give. */
	static Map<String, String> atteso(String[] riga, String[] tracciato) {
		Map<String, String> m = new LinkedHashMap<>();
		// Walks up to the shorter of the row and the layout. Only MH_ columns are kept, and only
		// when the trimmed value is not empty, "/" or "-". Columns sharing one name are joined in
		// column order, e.g. "a" then "b" gives "a; b".
		for (int i = 0; i < riga.length && i < tracciato.length; i++) {
			String v = riga[i].trim();
			if (tracciato[i] != null && tracciato[i].startsWith("MH_") && !v.isEmpty() && !"/".equals(v) && !"-".equals(v)) {
				m.merge(tracciato[i], v, (a, b) -> a + "; " + b);
			}
		}
		return m;
	}

	// MH_NOTE may also hold the importer's own remarks: compare it only when the row has a note column
	static Map<String, String> senzaNote(Map<String, String> m) {
		Map<String, String> c = new LinkedHashMap<>(m);
		// A note that does not start with the test's own text came from the importer alone, so it
		// is dropped. Otherwise only the part before the first "; " is kept, so remarks appended
		// after it are ignored; "note \"di prova\"; x" becomes "note \"di prova\"".
		if (c.containsKey("MH_NOTE") && !c.get("MH_NOTE").startsWith("note \"di prova\"")) {
			c.remove("MH_NOTE");
		} else if (c.containsKey("MH_NOTE")) {
			c.put("MH_NOTE", c.get("MH_NOTE").split("; ")[0]);
		}
		return c;
	}

	static void assertNumero(String atteso, Object valore) {
		assertNotNull(valore, "expected " + atteso);
		// Commas become points and compareTo ignores scale, so "30,5" equals a stored 30.50; the
		// stored value's toString must parse as a BigDecimal.
		assertEquals(0, new BigDecimal(atteso.replace(',', '.')).compareTo(new BigDecimal(valore.toString())),
				"expected " + atteso + ", found " + valore);
	}

	/**
	 * Fails unless the query returns exactly one row, and names the parameters in the message.
	 */
	static Object[] unica(String sql, Object... parametri) throws Exception {
		List<Object[]> l = righe(sql, parametri);
		assertEquals(1, l.size(), "rows for " + Arrays.toString(parametri));
		return l.get(0);
	}
}
