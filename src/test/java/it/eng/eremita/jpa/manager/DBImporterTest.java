/*
 * Unit tests for DBImporter's static helpers. These helpers read semicolon-separated CSV files
 * into string matrices, combine date and time text into a Date, and parse numbers written with
 * either decimal mark. They also match free-text weather and site labels against known values.
 * Input files are written into a JUnit temporary folder, and the objects to match are built in
 * memory by meteo.
 */
package it.eng.eremita.jpa.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.eng.eremita.jpa.entity.CondizioniMeteo;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBImporterTest {

	@TempDir
	Path cartella;

	static Date ora(int anno, int mese, int giorno, int ore, int minuti) {
		// Built in the JVM default zone, so the expected instant follows the machine's zone
		// setting.
		return Date.from(LocalDateTime.of(anno, mese, giorno, ore, minuti).atZone(ZoneId.systemDefault()).toInstant());
	}

	static CondizioniMeteo meteo(String id, String etichetta) {
		CondizioniMeteo c = new CondizioniMeteo();
		c.setId(id);
		c.setEtichetta(etichetta);
		return c;
	}

	@Test
	void csvConSeparatoreVirgoletteEIntestazione() throws Exception {
		Path f = cartella.resolve("A2_Osm.CSV");
		// One file packs the edge cases: a leading byte-order mark, CRLF endings, a quoted field
		// containing the separator, a row of empty fields, doubled quotes, a newline inside
		// quotes, and a last line ending in LF only.
		Files.write(f, ("\uFEFFID_SCHEDA;Sito;Lat;Note\r\n"
				+ "0021SS17;\"IT4040004 Sassoguidano; bosco\";44,31396;\r\n"
				+ ";;;\r\n"
				+ "0022SS17;;;\"riga \"\"uno\"\"\nriga due\"\n").getBytes(StandardCharsets.UTF_8));
		String[][] righe = DBImporter.importaCSV(f.toString());
		// Two rows, not four: the header and the all-empty row are left out, and the quoted
		// newline does not start a new row.
		assertEquals(2, righe.length);
		assertArrayEquals(new String[] { "0021SS17", "IT4040004 Sassoguidano; bosco", "44,31396", "" }, righe[0]);
		assertArrayEquals(new String[] { "0022SS17", "", "", "riga \"uno\"\nriga due" }, righe[1]);
	}

	@Test
	void csvWindows1252SenzaIntestazioneEFileMancante() throws Exception {
		Path f = cartella.resolve("A3_Ros.CSV");
		// Encoded as windows-1252 rather than UTF-8, so the è must come back intact from that
		// encoding too.
		Files.write(f, "0066MN17;è lungo la strada\n".getBytes(Charset.forName("windows-1252")));
		assertArrayEquals(new String[] { "0066MN17", "è lungo la strada" }, DBImporter.importaCSV(f.toString())[0]);
		// A path that does not exist gives an empty array rather than an exception.
		assertEquals(0, DBImporter.importaCSV(cartella.resolve("C:\\Users\\operatore\\Downloads\\A2_Coe.CSV").toString()).length);
	}

	@Test
	void dataEOra() {
		// The time may use '.', ':' or ',' as separator, or give the hour alone; '18,2' reads as
		// 18:20, so the digit after the separator counts tens of minutes.
		assertEquals(ora(2017, 6, 14, 18, 30), DBImporter.timestamp("14/06/2017", "18.30"));
		assertEquals(ora(2017, 6, 14, 15, 0), DBImporter.timestamp("14/06/2017", "15:00"));
		assertEquals(ora(2017, 6, 14, 11, 0), DBImporter.timestamp("14/06/2017", "11"));
		assertEquals(ora(2017, 4, 28, 18, 20), DBImporter.timestamp("28/04/2017", "18,2"));
		// Empty time gives midnight, and so does '115', which is not read as 1:15; an impossible
		// day such as 31 February gives null instead of rolling over.
		assertEquals(ora(2017, 6, 14, 0, 0), DBImporter.timestamp("14/06/2017", ""));
		assertEquals(ora(2016, 8, 11, 0, 0), DBImporter.timestamp("11/08/2016", "115"));
		assertNull(DBImporter.timestamp("31/02/2017", "10.00"));
	}

	@Test
	void numeri() {
		// A comma decimal mark, surrounding blanks and a dot used as thousands separator are all
		// accepted; ranges, units or a lone symbol give null rather than a partial number.
		assertEquals(new BigDecimal("44.31396"), DBImporter.numero("44,31396"));
		assertEquals(new BigDecimal("39.8"), DBImporter.numero(" 39.8 "));
		assertEquals(new BigDecimal("1234.5"), DBImporter.numero("1.234,5"));
		assertNull(DBImporter.numero("26-27"));
		assertNull(DBImporter.numero("0,3 m/s"));
		assertNull(DBImporter.numero("/"));
	}

	@Test
	void meteoESito() {
		List<CondizioniMeteo> l = Arrays.asList(meteo("SERENO", "sereno"), meteo("POCO_NUVOLOSO", "poco nuvoloso"),
				meteo("NUVOLOSO", "nuvoloso"), meteo("COPERTO", "coperto"));
		// 'sole' is not any etichetta, so only SINONIMI_METEO can map it. Matching ignores case,
		// extra words, percentages and the misspelling 'nuovoloso'. 'parzialmente nuvoloso' must
		// resolve to POCO_NUVOLOSO even though it contains 'nuvoloso'.
		String[][] casi = { { "sereno 0%", "SERENO" }, { "sole", "SERENO" }, { "nuvoloso 30", "NUVOLOSO" },
				{ "parzialmente nuvoloso 60%", "POCO_NUVOLOSO" }, { "Poco nuovoloso  - 20% copertura", "POCO_NUVOLOSO" },
				{ "Coperto - 70% copertura", "COPERTO" }, { "nebbia", null } };
		for (String[] c : casi) {
			CondizioniMeteo m = DBImporter.cerca(l, CondizioniMeteo::getId, CondizioniMeteo::getEtichetta, c[0],
					DBImporter.SINONIMI_METEO);
			assertEquals(c[1], m == null ? null : m.getId(), c[0]);
		}
		assertEquals("IT4040004", DBImporter.codiceSito("IT4040004 Sassoguidano"));
		// A code missing its leading letter is completed to the full IT code; text with no code
		// gives null.
		assertEquals("IT4030005", DBImporter.codiceSito("T4030005 Abetina Reale"));
		assertNull(DBImporter.codiceSito("Fuori SIC"));
	}
}
