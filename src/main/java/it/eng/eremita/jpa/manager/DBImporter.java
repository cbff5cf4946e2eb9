/*
 * Turns CSV text into stored monitorings in three stages: importaCSV decodes and splits a file
 * into String[][] rows, a species wrapper or importaMonitoraggiHabitat applies a column layout,
 * and the save methods convert each cell and call EremitaManager.updateAndCommit. A Riga reads a
 * cell by field name through positions computed once from the layout, while one Contesto per
 * import call holds the manager, caches sites, methods, lookups and Metadato rows, and counts
 * ignored cells. Every failed conversion adds the raw text to a per-entity LinkedHashSet of notes,
 * which unisci joins into one string. The parent monitoring is stored first, and the instance it
 * returns is what the child entities point to.
 */
package it.eng.eremita.jpa.manager;

import it.eng.eremita.jpa.entity.CondizioniMeteo;
import it.eng.eremita.jpa.entity.Limpidezza;
import it.eng.eremita.jpa.entity.Metadato;
import it.eng.eremita.jpa.entity.MetadatoHabitat;
import it.eng.eremita.jpa.entity.MonitoraggioHabitat;
import it.eng.eremita.jpa.entity.MonitoraggioSpecie;
import it.eng.eremita.jpa.entity.Segnalazione;
import it.eng.eremita.jpa.entity.SitoNatura2000;
import it.eng.eremita.jpa.entity.Specie;
import it.eng.eremita.jpa.entity.StadioSviluppo;
import it.eng.eremita.jpa.entity.TipologiaMonitoraggio;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.logging.Logger;

/**
 * Import of the field surveys (the mutation importa): reads the CSV files and stores species monitorings
 * (MonitoraggioSpecie with their Segnalazione) and habitat monitorings (MonitoraggioHabitat with their
 * MetadatoHabitat).
 * <p>
 * <b>Files</b> ({@link #importaCSV(String)}): the path is opened as given. Cells are separated by {@code ;}
 * (Italian spreadsheet CSV, numbers with decimal comma); a cell may be in double quotes, and then it may hold
 * {@code ;} and line breaks, with {@code ""} for a quote. Charset UTF-8 (a BOM is skipped); a file that is not
 * valid UTF-8 is read as windows-1252, what Excel writes for "CSV (separato da ;)". The files need no header: a
 * first line whose first cell is ID_SCHEDA (or idScheda, Id scheda) is taken as a header and skipped, every
 * other line is a row. Lines with only empty cells are skipped. A missing file gives no rows (and a warning).
 * <p>
 * <b>Values</b>: cells are trimmed; an empty cell, "/" or "-" is no value. Dates dd/MM/yyyy; times 10.15,
 * 10:15, 10,15 or a bare hour 11 (a one-digit minute is tens: 18,2 is 18:20); a start with no time is the day
 * at 00:00, an end with no time stays null. Numbers take a decimal comma or point (1.234,5 too); anything else
 * (26-27, 0,3 m/s) gives null, and the text goes to the note. Sites are matched by the code at the start of
 * the cell (IT4040004 Sassoguidano; the slips T4030005 and IT04020020 are read as IT4030005 and IT4020020),
 * else by a unique site whose name starts like the cell; weather, clearness and stage by id or label at the
 * start of the text, after synonyms (sole = sereno, variabile and parzialmente/leggermente nuvoloso = poco
 * nuvoloso); survey methods by id (BCWT, VES, CMR, PT, WMS, "BCWT,VES"). Unmatched or unparsable values are
 * kept as text in the note (for habitats, under MH_NOTE). Importing a file twice stores its surveys twice.
 * <p>
 * <b>Species files</b>: rows with the same idScheda, date and transect form one MonitoraggioSpecie (card
 * fields from the first row, start = earliest, end = latest time of the rows); each row is a Segnalazione.
 * Columns (0-based):
 * <ul>
 * <li>A2_Osm, Osmoderma (1874), 34 columns: 0 idScheda, 1 species name (not used; the species is the
 * method's), 2 ente, 3 site, 4 date, 5 rilevatori, 6 transect, 7 altitude (to the segnalazione's note, 0 =
 * none), 8 localita, 9 start time, 10 end time, 11 weather at start, 12 weather at end, 13 air temperature,
 * 14 relative humidity, 15 wind (text), 16 latitude (coordinataY), 17 longitude (coordinataX), 18 survey
 * method, 19 point id (idHabitat), 20 males (esemplariM), 21 females (esemplariF), 22 sex not known
 * (esemplariMF), 23 total (only checked: noted if it is not the sum), 24 find (note), 25 idMarcatura, 26
 * idRicattura, 27 stadioSviluppo, 28 other species (note), 29 note, 30-33 not imported.
 * <li>A2_Ros, Rosalia (1834), 35 columns: as Osmoderma, 30-34 not imported.
 * <li>A2_Coe, Coenagrion (3938), and A2_Gra, Graphoderus (1971), 39 columns: 0-29 as Osmoderma, then 30
 * profonditaMinAcqua, 31 profonditaMaxAcqua, 32 limpidezza, 33 visibilitaAcqua, 34
 * temperaturaAcquaInizioTransetto, 35 temperaturaAcquaFineTransetto, 36 pH, 37 conducibilita, 38 durezza.
 * </ul>
 * <b>Habitat files</b> ({@link #importaMonitoraggiHabitat}): each row is a MonitoraggioHabitat; a layout names
 * for each column a field, a Metadato id (MH_...) whose MetadatoHabitat gets the cell text, or null (not
 * imported). Columns 0-16 are the same in all four layouts: 0 idScheda, 1
 * species name (not used), 2 ente, 3 site, 4 date, 5 rilevatori, 6 MH_PUNTO, 7 transect, 8
 * lunghezzaTransetto, 9 start time, 10 end time, 11 MH_PROVINCIA, 12 comune, 13 localita, 14 MH_ALTITUDINE,
 * 15 latitude or UTM north (coordinataY), 16 longitude or UTM east (coordinataX). Then:
 * <ul>
 * <li>A3_Osm, {@link #TRACCIATO_MH_OSMODERMA}, 64 columns: 17 MH_HABITAT, 18 MH_SUOLO, 19
 * MH_ESTENSIONE_HABITAT, 20 MH_SPECIE_ALBERO, 21 MH_CAVITA, 22 MH_STATO_ALBERO, 23 MH_OS_COL23, 24
 * MH_GESTIONE, 25 MH_MINACCE, 26 MH_TEMPERATURA_ARIA, 27 MH_TEMPERATURA_2, 28 MH_UMIDITA, 29 MH_DIAMETRO, 30
 * MH_CIRCONFERENZA, 31 MH_ALTEZZA_ALBERO, 32 MH_ALTEZZA_CAVITA, 33 MH_APERTURA_CAVITA, 34 MH_OS_COL34, 35
 * MH_ESPOSIZIONE_CAVITA, 36 MH_CAVITA_ISPEZIONABILE, 37 MH_CONTENUTO_CAVITA, 38 MH_PROFONDITA_CAVITA, 39
 * MH_VOLUME_ROSUME, 40 MH_REPERTI, 41 survey method, 42 MH_NOTE_CAVITA, 43 MH_ESPOSIZIONE_SOLE, 44
 * MH_POSIZIONE_ALBERO, 45 MH_COMPETIZIONE, 46 MH_PRIORITA_INTERVENTO, 47 MH_INTERVENTO_ALBERO, 48
 * MH_INTERVENTO_INTORNO, 49 MH_COPERTURA_ERBACEA, 50 MH_SPECIE_ERBACEE, 51 MH_COPERTURA_ARBUSTIVA, 52
 * MH_SPECIE_ARBUSTIVE, 53 MH_COPERTURA_ARBOREA, 54 MH_SPECIE_ARBOREE, 55 MH_DISTANZA_ALBERO_POTENZIALE, 56
 * MH_SPECIE_ALBERO_POTENZIALE, 57 MH_POTENZIALITA, 58 MH_DISTANZA_ALTRI_ALBERI, 59 MH_OS_COL59, 60
 * MH_INTERVENTI_PREVISTI, 61 MH_N_INTERVENTI_OS, 62 MH_N_INTERVENTI_ROS, 63 not imported.
 * <li>A3_Ros, {@link #TRACCIATO_MH_ROSALIA}, 64 columns: 17 MH_HABITAT, 18 MH_ESTENSIONE_HABITAT, 19-21 not
 * imported, 22 MH_SPECIE_ALBERO, 23 MH_GESTIONE, 24 MH_MINACCE, 25 MH_ALTEZZA_ALBERO, 26 MH_DIAMETRO, 27
 * MH_CIRCONFERENZA, 28 MH_FORI_SFARFALLAMENTO, 29 not imported, 30 MH_STATO_ALBERO, 31 not imported, 32
 * MH_PERCENTUALE_LEGNO_MORTO, 33 MH_ROS_COL33, 34 MH_ROS_COL34, 35 MH_TIPO_LEGNO_MORTO, 36
 * MH_ESPOSIZIONE_SOLE, 37 MH_POSIZIONE_ALBERO, 38 MH_COMPETIZIONE, 39 MH_PRIORITA_INTERVENTO, 40
 * MH_INTERVENTO_ALBERO, 41 MH_INTERVENTO_INTORNO, 42 MH_RAGGIO_RILIEVO, 43 MH_COPERTURA_ERBACEA, 44
 * MH_SPECIE_ERBACEE, 45 MH_COPERTURA_ARBUSTIVA, 46 MH_SPECIE_ARBUSTIVE, 47 MH_COPERTURA_ARBOREA, 48
 * MH_SPECIE_ARBOREE, 49 MH_DISTANZA_ALBERO_POTENZIALE, 50 MH_SPECIE_ALBERO_POTENZIALE, 51
 * MH_CIRCONFERENZA_ALBERO_POTENZIALE, 52 MH_POTENZIALITA, 53 MH_ROS_COL53, 54 MH_INTERVENTI_PREVISTI, 55
 * MH_N_INTERVENTI_ROS, 56-63 not imported.
 * <li>A4_Coe, {@link #TRACCIATO_MH_COENAGRION}, 36 columns: 17 MH_HABITAT, 18 MH_CORPO_IDRICO, 19
 * MH_LARGHEZZA_ALVEO, 20 MH_PROFONDITA_ACQUA, 21 MH_VELOCITA_CORRENTE, 22 MH_SUBSTRATO, 23
 * MH_TEMPERATURA_ACQUA, 24 MH_PH, 25 MH_CONDUCIBILITA, 26 MH_COPERTURA_VEG_ACQUATICA, 27
 * MH_SPECIE_VEG_ACQUATICA, 28 MH_COPERTURA_VEG_RIPARIA, 29 MH_SPECIE_VEG_RIPARIA, 30 MH_OMBREGGIAMENTO, 31
 * MH_GESTIONE, 32 MH_MINACCE, 33 survey method, 34 MH_INTERVENTI, 35 MH_NOTE.
 * <li>A4_Gra, {@link #TRACCIATO_MH_GRAPHODERUS}, 37 columns: 17 MH_HABITAT, 18 MH_CORPO_IDRICO, 19
 * MH_SUPERFICIE_SPECCHIO, 20 MH_PROFONDITA_ACQUA, 21 MH_IDROPERIODO, 22 MH_SUBSTRATO, 23 MH_TEMPERATURA_ACQUA,
 * 24 MH_PH, 25 MH_CONDUCIBILITA, 26 MH_COPERTURA_VEG_ACQUATICA, 27 MH_SPECIE_VEG_ACQUATICA, 28
 * MH_COPERTURA_VEG_RIPARIA, 29 MH_SPECIE_VEG_RIPARIA, 30 MH_OMBREGGIAMENTO, 31 MH_PESCI, 32 MH_GESTIONE, 33
 * MH_MINACCE, 34 survey method, 35 MH_INTERVENTI, 36 MH_NOTE.
 * </ul>
 * The Metadato rows of these ids are in schema.sql. Cells past a layout's end, or in a column it does not import,
 * are counted in a warning.
 */
public class DBImporter {

	private static final Logger LOGGER = Logger.getLogger(DBImporter.class.getCanonicalName());

	/**
	 * Only the semicolon splits cells, so a comma inside a cell stays part of it; numero relies on
	 * this to read decimal commas such as 12,5.
	 */
	static final char SEPARATORE = ';';
	/**
	 * Used only when strict UTF-8 decoding reports an error.
	 */
	static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

	// Fields a column can fill (the MonitoraggioSpecie/Segnalazione/MonitoraggioHabitat properties)
	static final String ID_SCHEDA = "idScheda";
	/**
	 * These strings are the keys that posizioni and Riga.get use and the prefix of note entries
	 * such as temperaturaAria: 26-27; the setters are called by hand, so a new field needs both a
	 * layout entry and a setter call.
	 */
	static final String NOME_SPECIE = "nomeSpecie";
	static final String ENTE = "ente";
	static final String SITO = "sito";
	static final String DATA = "data";
	static final String RILEVATORI = "rilevatori";
	static final String TRANSETTO = "transetto";
	static final String LUNGHEZZA_TRANSETTO = "lunghezzaTransetto";
	static final String ALTITUDINE = "altitudine";
	static final String COMUNE = "comune";
	static final String LOCALITA = "localita";
	static final String ORA_INIZIO = "oraInizio";
	static final String ORA_FINE = "oraFine";
	static final String METEO_INIZIO = "meteoInizio";
	static final String METEO_FINE = "meteoFine";
	static final String TEMPERATURA_ARIA = "temperaturaAria";
	static final String UMIDITA = "umiditaRelativa";
	static final String VENTO = "vento";
	/**
	 * Latitude fills coordinataY and longitude coordinataX, so a note for an unreadable latitude
	 * cell reads coordinataY: followed by the cell.
	 */
	static final String LATITUDINE = "coordinataY";
	static final String LONGITUDINE = "coordinataX";
	/**
	 * This name lacks the MH_ prefix, so in habitat files this column feeds the monitoring's
	 * tipologiaMonitoraggio and never becomes a MetadatoHabitat.
	 */
	static final String TIPOLOGIA = "tipologiaMonitoraggio";
	static final String PUNTO = "idHabitat";
	static final String ESEMPLARI_M = "esemplariM";
	static final String ESEMPLARI_F = "esemplariF";
	static final String ESEMPLARI_MF = "esemplariMF";
	static final String ESEMPLARI_TOTALE = "esemplariTotale";
	static final String REPERTO = "reperto";
	static final String ID_MARCATURA = "idMarcatura";
	static final String ID_RICATTURA = "idRicattura";
	static final String STADIO_SVILUPPO = "stadioSviluppo";
	static final String ALTRE_SPECIE = "altreSpecie";
	static final String NOTE = "note";
	static final String PROFONDITA_MIN = "profonditaMinAcqua";
	static final String PROFONDITA_MAX = "profonditaMaxAcqua";
	static final String LIMPIDEZZA = "limpidezza";
	static final String VISIBILITA = "visibilitaAcqua";
	static final String TEMP_ACQUA_INIZIO = "temperaturaAcquaInizioTransetto";
	static final String TEMP_ACQUA_FINE = "temperaturaAcquaFineTransetto";
	static final String PH = "pH";
	static final String CONDUCIBILITA = "conducibilita";
	static final String DUREZZA = "durezza";

	// prefix of the Metadato ids in the habitat layouts
	static final String PREFISSO_METADATO = "MH_";
	/**
	 * Both a layout column in the Coenagrion and Graphoderus files and the key under which
	 * salvaHabitat files the conversion notes; when both exist, the cell text comes first and the
	 * notes follow after a semicolon.
	 */
	static final String MH_NOTE = "MH_NOTE";

	// Species layouts: see the class comment
	static final String[] TRACCIATO_OSMODERMA = { ID_SCHEDA, NOME_SPECIE, ENTE, SITO, DATA, RILEVATORI, TRANSETTO,
			ALTITUDINE, LOCALITA, ORA_INIZIO, ORA_FINE, METEO_INIZIO, METEO_FINE, TEMPERATURA_ARIA, UMIDITA, VENTO,
			LATITUDINE, LONGITUDINE, TIPOLOGIA, PUNTO, ESEMPLARI_M, ESEMPLARI_F, ESEMPLARI_MF, ESEMPLARI_TOTALE,
			REPERTO, ID_MARCATURA, ID_RICATTURA, STADIO_SVILUPPO, ALTRE_SPECIE, NOTE, null, null, null, null };

	/**
	 * Osmoderma's 34 entries plus one null: the 35th Rosalia column is read by no field, and its
	 * non-empty cells are only counted by contaIgnorate.
	 */
	static final String[] TRACCIATO_ROSALIA = concatena(TRACCIATO_OSMODERMA, new String[] { null });

	/**
	 * copyOf keeps entries 0-29 and drops Osmoderma's four trailing nulls, so the nine water
	 * fields land at 30-38 and the layout has 39 entries.
	 */
	static final String[] TRACCIATO_ACQUATICHE = concatena(Arrays.copyOf(TRACCIATO_OSMODERMA, 30),
			new String[] { PROFONDITA_MIN, PROFONDITA_MAX, LIMPIDEZZA, VISIBILITA, TEMP_ACQUA_INIZIO,
					TEMP_ACQUA_FINE, PH, CONDUCIBILITA, DUREZZA });

	// Columns 0-16, the same in every habitat layout
	private static final String[] INIZIO_MH = { ID_SCHEDA, NOME_SPECIE, ENTE, SITO, DATA, RILEVATORI, "MH_PUNTO",
			TRANSETTO, LUNGHEZZA_TRANSETTO, ORA_INIZIO, ORA_FINE, "MH_PROVINCIA", COMUNE, LOCALITA, "MH_ALTITUDINE",
			LATITUDINE, LONGITUDINE };

	/**
	 * Each layout is indexed by file column: INIZIO_MH gives 17 entries, so the first element here
	 * is column 17, and a missing or extra entry shifts every later column to the wrong field or
	 * Metadato.
	 */
	public static final String[] TRACCIATO_MH_OSMODERMA = concatena(INIZIO_MH, new String[] { "MH_HABITAT",
			"MH_SUOLO", "MH_ESTENSIONE_HABITAT", "MH_SPECIE_ALBERO", "MH_CAVITA", "MH_STATO_ALBERO", "MH_OS_COL23",
			"MH_GESTIONE", "MH_MINACCE", "MH_TEMPERATURA_ARIA", "MH_TEMPERATURA_2", "MH_UMIDITA", "MH_DIAMETRO",
			"MH_CIRCONFERENZA", "MH_ALTEZZA_ALBERO", "MH_ALTEZZA_CAVITA", "MH_APERTURA_CAVITA", "MH_OS_COL34",
			"MH_ESPOSIZIONE_CAVITA", "MH_CAVITA_ISPEZIONABILE", "MH_CONTENUTO_CAVITA", "MH_PROFONDITA_CAVITA",
			"MH_VOLUME_ROSUME", "MH_REPERTI", TIPOLOGIA, "MH_NOTE_CAVITA", "MH_ESPOSIZIONE_SOLE",
			"MH_POSIZIONE_ALBERO", "MH_COMPETIZIONE", "MH_PRIORITA_INTERVENTO", "MH_INTERVENTO_ALBERO",
			"MH_INTERVENTO_INTORNO", "MH_COPERTURA_ERBACEA", "MH_SPECIE_ERBACEE", "MH_COPERTURA_ARBUSTIVA",
			"MH_SPECIE_ARBUSTIVE", "MH_COPERTURA_ARBOREA", "MH_SPECIE_ARBOREE", "MH_DISTANZA_ALBERO_POTENZIALE",
			"MH_SPECIE_ALBERO_POTENZIALE", "MH_POTENZIALITA", "MH_DISTANZA_ALTRI_ALBERI", "MH_OS_COL59",
			"MH_INTERVENTI_PREVISTI", "MH_N_INTERVENTI_OS", "MH_N_INTERVENTI_ROS", null });

	/**
	 * Nulls hold the place of columns not imported so later names keep their column index; the
	 * eight at the end make the layout 64 long like the file.
	 */
	public static final String[] TRACCIATO_MH_ROSALIA = concatena(INIZIO_MH, new String[] { "MH_HABITAT",
			"MH_ESTENSIONE_HABITAT", null, null, null, "MH_SPECIE_ALBERO", "MH_GESTIONE", "MH_MINACCE",
			"MH_ALTEZZA_ALBERO", "MH_DIAMETRO", "MH_CIRCONFERENZA", "MH_FORI_SFARFALLAMENTO", null,
			"MH_STATO_ALBERO", null, "MH_PERCENTUALE_LEGNO_MORTO", "MH_ROS_COL33", "MH_ROS_COL34",
			"MH_TIPO_LEGNO_MORTO", "MH_ESPOSIZIONE_SOLE", "MH_POSIZIONE_ALBERO", "MH_COMPETIZIONE",
			"MH_PRIORITA_INTERVENTO", "MH_INTERVENTO_ALBERO", "MH_INTERVENTO_INTORNO", "MH_RAGGIO_RILIEVO",
			"MH_COPERTURA_ERBACEA", "MH_SPECIE_ERBACEE", "MH_COPERTURA_ARBUSTIVA", "MH_SPECIE_ARBUSTIVE",
			"MH_COPERTURA_ARBOREA", "MH_SPECIE_ARBOREE", "MH_DISTANZA_ALBERO_POTENZIALE",
			"MH_SPECIE_ALBERO_POTENZIALE", "MH_CIRCONFERENZA_ALBERO_POTENZIALE", "MH_POTENZIALITA", "MH_ROS_COL53",
			"MH_INTERVENTI_PREVISTI", "MH_N_INTERVENTI_ROS", null, null, null, null, null, null, null, null });

	public static final String[] TRACCIATO_MH_COENAGRION = concatena(INIZIO_MH, new String[] { "MH_HABITAT",
			"MH_CORPO_IDRICO", "MH_LARGHEZZA_ALVEO", "MH_PROFONDITA_ACQUA", "MH_VELOCITA_CORRENTE", "MH_SUBSTRATO",
			"MH_TEMPERATURA_ACQUA", "MH_PH", "MH_CONDUCIBILITA", "MH_COPERTURA_VEG_ACQUATICA",
			"MH_SPECIE_VEG_ACQUATICA", "MH_COPERTURA_VEG_RIPARIA", "MH_SPECIE_VEG_RIPARIA", "MH_OMBREGGIAMENTO",
			"MH_GESTIONE", "MH_MINACCE", TIPOLOGIA, "MH_INTERVENTI", MH_NOTE });

	public static final String[] TRACCIATO_MH_GRAPHODERUS = concatena(INIZIO_MH, new String[] { "MH_HABITAT",
			"MH_CORPO_IDRICO", "MH_SUPERFICIE_SPECCHIO", "MH_PROFONDITA_ACQUA", "MH_IDROPERIODO", "MH_SUBSTRATO",
			"MH_TEMPERATURA_ACQUA", "MH_PH", "MH_CONDUCIBILITA", "MH_COPERTURA_VEG_ACQUATICA",
			"MH_SPECIE_VEG_ACQUATICA", "MH_COPERTURA_VEG_RIPARIA", "MH_SPECIE_VEG_RIPARIA", "MH_OMBREGGIAMENTO",
			"MH_PESCI", "MH_GESTIONE", "MH_MINACCE", TIPOLOGIA, "MH_INTERVENTI", MH_NOTE });

	// Synonyms applied to the start of a text before it is matched to a lookup (after normalizza)
	static final String[][] SINONIMI_METEO = { { "parzialmente nuvoloso", "poco nuvoloso" },
			{ "leggermente nuvoloso", "poco nuvoloso" }, { "poco nuovoloso", "poco nuvoloso" },
			{ "nuovoloso", "nuvoloso" }, { "variabile", "poco nuvoloso" }, { "soleggiato", "sereno" },
			{ "sole", "sereno" }, { "piovoso", "pioggia" } };
	/**
	 * A pair replaces its first phrase only when that phrase is the whole normalized text or is
	 * followed by a space, so limpido becomes limpida but limpidissimo is left unchanged.
	 */
	static final String[][] SINONIMI_LIMPIDEZZA = { { "limpido", "limpida" }, { "torbido", "torbida" } };
	/**
	 * Plural stage words become singular before matching: larve 3 normalizes to larve and then
	 * becomes larva.
	 */
	static final String[][] SINONIMI_STADIO = { { "adulti", "adulto" }, { "larve", "larva" }, { "esuvie", "esuvia" } };

	/**
	 * Day, month and year with slash, point or dash in any mix; data reads a two-digit year in the
	 * 2000s, so 5.6.21 is 5 June 2021.
	 */
	private static final Pattern PATTERN_DATA = Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4}|\\d{2})");
	/**
	 * Tried only after PATTERN_DATA fails; 2021-06-05 cannot match the first pattern because its
	 * four leading digits leave no separator after two.
	 */
	private static final Pattern PATTERN_DATA_ISO = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
	/**
	 * Hour with an optional one- or two-digit minute after a point, colon or comma; seconds or any
	 * other text make the whole cell fail, since ora uses matches().
	 */
	private static final Pattern PATTERN_ORA = Pattern.compile("(\\d{1,2})(?:[.:,](\\d{1,2}))?");
	/**
	 * Applied after numero has turned the decimal comma into a point: optional sign, digits with
	 * an optional fraction, or a bare fraction such as .5; no exponent, spaces or units.
	 */
	private static final Pattern PATTERN_NUMERO = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
	/**
	 * Applied to the first word uppercased: an optional I, a T, an optional 0, then exactly seven
	 * digits, so it4040004 and T4030005 match but a bare seven-digit number does not.
	 */
	private static final Pattern PATTERN_SITO = Pattern.compile("I?T0?(\\d{7})");

	public static int importaOsmoderma(String[][] righe) {
		return importaMonitoraggiSpecie(righe, 1874L, TRACCIATO_OSMODERMA);
	}

	public static int importaRosalia(String[][] righe) {
		return importaMonitoraggiSpecie(righe, 1834L, TRACCIATO_ROSALIA);
	}

	/**
	 * Coenagrion and Graphoderus share one layout and differ only in the species id passed on.
	 */
	public static int importaCoenagrionNew(String[][] righe) {
		return importaMonitoraggiSpecie(righe, 3938L, TRACCIATO_ACQUATICHE);
	}

	public static int importaGraphoderusNew(String[][] righe) {
		return importaMonitoraggiSpecie(righe, 1971L, TRACCIATO_ACQUATICHE);
	}

	/**
	 * Reads a CSV file (see the class comment) into one String[] per row, the cells as written.
	 */
	public static String[][] importaCSV(String percorso) throws IOException {
		// The path is used as given, so a relative path resolves against the server's working
		// directory, which the log lines show through getAbsolutePath.
		File f = new File(percorso);
		// A missing path or a directory gives an empty array instead of an exception, so the
		// caller simply stores nothing.
		if (!f.isFile()) {
			LOGGER.warnf("Import: file %s not found, no rows", f.getAbsolutePath());
			return new String[0][];
		}
		// The whole file is read into memory before decoding, because the UTF-8 attempt must see
		// every byte before it can fall back.
		List<String[]> righe = leggiCSV(decodifica(Files.readAllBytes(f.toPath())));
		// Header check: normalizza turns ID_SCHEDA into id scheda, and removing the space gives
		// idscheda; idScheda and Id scheda end the same way, so any of them drops the first row.
		if (!righe.isEmpty() && righe.get(0).length > 0 && "idscheda".equals(normalizza(righe.get(0)[0]).replace(" ", ""))) {
			righe.remove(0);
		}
		LOGGER.infof("Import: %d rows read from %s", righe.size(), f.getAbsolutePath());
		return righe.toArray(new String[0][]);
	}

	/** UTF-8 (without BOM), or windows-1252 when the bytes are not valid UTF-8. */
	static String decodifica(byte[] b) {
		try {
			// REPORT makes the decoder throw on the first invalid byte sequence instead of
			// substituting a replacement character, which is what lets the catch switch to
			// windows-1252.
			String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
			// A leading U+FEFF is the UTF-8 byte order mark; dropping it keeps it out of the first
			// cell, where it would spoil the header check.
			return s.startsWith("\uFEFF") ? s.substring(1) : s;
		} catch (CharacterCodingException e) {
			// new String with a Charset replaces undecodable bytes rather than throwing, so this
			// branch always returns a string.
			return new String(b, WINDOWS_1252);
		}
	}

	/** Splits the text in rows and cells; quoted cells may hold the separator and line breaks. */
	static List<String[]> leggiCSV(String testo) {
		List<String[]> righe = new ArrayList<>();
		List<String> celle = new ArrayList<>();
		StringBuilder cella = new StringBuilder();
		// True while inside a quoted cell, where the separator, CR and LF are ordinary characters.
		boolean virgolette = false;
		int n = testo.length();
		for (int i = 0; i < n; i++) {
			char c = testo.charAt(i);
			if (virgolette) {
				if (c != '"') {
					cella.append(c);
				} else if (i + 1 < n && testo.charAt(i + 1) == '"') {
					cella.append('"');
					i++;
				} else {
					// A lone quote ends the quoted part; characters after it, up to the separator,
					// are still appended to the same cell.
					virgolette = false;
				}
			} else if (c == '"' && cella.length() == 0) {
				// A quote opens quoting only as the first character of a cell; a quote in the
				// middle, or after leading spaces, is kept as text.
				virgolette = true;
			} else if (c == SEPARATORE) {
				celle.add(cella.toString());
				cella.setLength(0);
			} else if (c == '\n' || c == '\r') {
				// CR LF counts as one line break, and a lone CR or a lone LF counts as one too.
				if (c == '\r' && i + 1 < n && testo.charAt(i + 1) == '\n') {
					i++;
				}
				celle.add(cella.toString());
				cella.setLength(0);
				aggiungiRiga(righe, celle);
				celle = new ArrayList<>();
			} else {
				cella.append(c);
			}
		}
		// Last row when the text does not end with a line break; a text ending in a break leaves
		// both empty and adds nothing, so no empty trailing row appears.
		if (cella.length() > 0 || !celle.isEmpty()) {
			celle.add(cella.toString());
			aggiungiRiga(righe, celle);
		}
		return righe;
	}

	// a row with only blank cells is dropped
	private static void aggiungiRiga(List<String[]> righe, List<String> celle) {
		// Kept when any cell has non-blank text, so ;;x; stays as four cells while ;;; is dropped;
		// the kept cells are stored untrimmed.
		for (String c : celle) {
			if (!c.trim().isEmpty()) {
				righe.add(celle.toArray(new String[0]));
				return;
			}
		}
	}

	/**
	 * Stores the rows of a species file: one MonitoraggioSpecie per card (idScheda, date, transect), one
	 * Segnalazione per row. Returns the number of monitorings stored.
	 */
	static int importaMonitoraggiSpecie(String[][] righe, long idSpecie, String[] tracciato) {
		// One context per call: the caches and the ignored-column counts live only for this file's
		// rows.
		Contesto ctx = new Contesto();
		Specie specie = ctx.em.getById(Specie.class, idSpecie);
		// Nothing is stored when the species id has no row, and the returned 0 looks the same as
		// for a file with no rows.
		if (specie == null) {
			LOGGER.errorf("Import: species %d not found, %d rows not imported", idSpecie, righe.length);
			return 0;
		}
		// Positions are computed once per layout; a field name listed twice resolves to its first
		// column.
		Map<String, Integer> posizioni = posizioni(tracciato);
		Map<String, List<Riga>> schede = new LinkedHashMap<>();
		for (String[] celle : righe) {
			if (celle == null) {
				continue;
			}
			// Counted for every row, even one whose card later fails to store.
			ctx.contaIgnorate(celle, tracciato);
			Riga r = new Riga(celle, posizioni);
			// The key uses the trimmed cell text, not parsed values, so 05/06/2021 and 5/6/2021
			// form different cards, and a missing cell shows as null in the key.
			String chiave = r.get(ID_SCHEDA) + "|" + r.get(DATA) + "|" + r.get(TRANSETTO);
			// LinkedHashMap keeps cards in the order of their first row in the file, and the rows
			// of one card in file order even when they are not adjacent.
			schede.computeIfAbsent(chiave, k -> new ArrayList<>()).add(r);
		}
		int salvati = 0;
		int segnalazioni = 0;
		for (List<Riga> scheda : schede.values()) {
			try {
				// A card counts as stored only when salvaScheda returns; a failure may come after
				// the monitoring or some segnalazioni were already passed to updateAndCommit, and
				// those calls are not undone here.
				segnalazioni += salvaScheda(ctx, specie, scheda);
				salvati++;
			} catch (RuntimeException e) {
				LOGGER.errorf(e, "Import: card %s of %s (species %d) not stored", scheda.get(0).get(ID_SCHEDA),
						scheda.get(0).get(DATA), idSpecie);
				// The remaining cards use the manager that rinnova fetches, while the context
				// caches are kept.
				ctx.rinnova();
			}
		}
		ctx.avvisaIgnorate(idSpecie);
		LOGGER.infof("Import: species %d, %d rows, %d monitorings and %d segnalazioni stored", idSpecie,
				righe.length, salvati, segnalazioni);
		// Returns cards, not rows: ten rows forming three cards give 3 when all of them store.
		return salvati;
	}

	// stores one card and its rows, returns the number of segnalazioni
	private static int salvaScheda(Contesto ctx, Specie specie, List<Riga> scheda) {
		// Card fields come from the first row p only; later rows with a different localita or
		// tipologia get that value in their own note below.
		Riga p = scheda.get(0);
		// A set, so the same note text from several rows, such as the same unreadable start time,
		// is recorded once, in first-seen order.
		Set<String> note = new LinkedHashSet<>();
		MonitoraggioSpecie m = new MonitoraggioSpecie();
		m.setSpecie(specie);
		m.setIdScheda(p.get(ID_SCHEDA));
		m.setEnte(p.get(ENTE));
		m.setSito(ctx.sito(p.get(SITO), note));
		m.setRilevatore(p.get(RILEVATORI));
		m.setTransetto(p.get(TRANSETTO));
		m.setLocalita(p.get(LOCALITA));
		// start and end: the earliest start time and the latest end of the card's rows; no start time gives the day at 00:00
		for (Riga r : scheda) {
			Date inizio = timestamp(r.get(DATA), r.get(ORA_INIZIO), ORA_INIZIO, note);
			// Only rows whose start time parses compete for the earliest start; a row with a
			// missing or bad time would otherwise pull the start back to 00:00. Rows at 10.15 and
			// 9.40 give 09:40.
			if (inizio != null && ora(r.get(ORA_INIZIO)) != null
					&& (m.getTimestampInizioRilievo() == null || inizio.before(m.getTimestampInizioRilievo()))) {
				m.setTimestampInizioRilievo(inizio);
			}
			// The end is taken only from rows with text in the end-time cell, and the latest wins:
			// 11.00 and 12,3 give 12:30.
			Date fine = r.get(ORA_FINE) == null ? null : timestamp(r.get(DATA), r.get(ORA_FINE), ORA_FINE, note);
			if (fine != null && (m.getTimestampFineRilievo() == null || fine.after(m.getTimestampFineRilievo()))) {
				m.setTimestampFineRilievo(fine);
			}
		}
		// No row had a usable start time, so the first row's date at midnight is used, or null
		// when that date does not parse.
		if (m.getTimestampInizioRilievo() == null) {
			m.setTimestampInizioRilievo(timestamp(p.get(DATA), p.get(ORA_INIZIO)));
		}
		// The date note is added once per card, since timestamp itself returns null for a bad date
		// without noting it.
		if (p.get(DATA) != null && data(p.get(DATA)) == null) {
			note.add(DATA + ": " + p.get(DATA));
		}
		m.setMeteoInizio(ctx.meteo(p.get(METEO_INIZIO), METEO_INIZIO, note));
		m.setMeteoFine(ctx.meteo(p.get(METEO_FINE), METEO_FINE, note));
		m.setTemperaturaAria(numero(p.get(TEMPERATURA_ARIA), TEMPERATURA_ARIA, note));
		m.setUmiditaRelativa(numero(p.get(UMIDITA), UMIDITA, note));
		m.setVento(p.get(VENTO));
		m.setTipologiaMonitoraggio(ctx.tipologia(p.get(TIPOLOGIA), note));
		m.setProfonditaMinAcqua(numero(p.get(PROFONDITA_MIN), PROFONDITA_MIN, note));
		m.setProfonditaMaxAcqua(numero(p.get(PROFONDITA_MAX), PROFONDITA_MAX, note));
		m.setLimpidezza(ctx.limpidezza(p.get(LIMPIDEZZA), note));
		m.setVisibilitaAcqua(numero(p.get(VISIBILITA), VISIBILITA, note));
		m.setTemperaturaAcquaInizioTransetto(numero(p.get(TEMP_ACQUA_INIZIO), TEMP_ACQUA_INIZIO, note));
		m.setTemperaturaAcquaFineTransetto(numero(p.get(TEMP_ACQUA_FINE), TEMP_ACQUA_FINE, note));
		m.setpH(numero(p.get(PH), PH, note));
		m.setConducibilita(numero(p.get(CONDUCIBILITA), CONDUCIBILITA, note));
		m.setDurezza(numero(p.get(DUREZZA), DUREZZA, note));
		notaSpecie(p.get(NOME_SPECIE), specie, note);
		// unisci gives null for an empty set, so a card with nothing to report gets no note rather
		// than an empty string.
		m.setNote(unisci(note));
		m.setDataCreazione(new Date());
		// Keep the returned instance: the segnalazioni below are linked to it, not to the object
		// built above.
		m = ctx.em.updateAndCommit(m);

		for (Riga r : scheda) {
			// Each segnalazione has its own note set, separate from the card's.
			Set<String> n = new LinkedHashSet<>();
			Segnalazione s = new Segnalazione();
			s.setMonitoraggioSpecie(m);
			s.setCoordinataX(numero(r.get(LONGITUDINE), LONGITUDINE, n));
			s.setCoordinataY(numero(r.get(LATITUDINE), LATITUDINE, n));
			s.setIdHabitat(r.get(PUNTO));
			s.setEsemplariM(intero(r.get(ESEMPLARI_M), ESEMPLARI_M, n));
			s.setEsemplariF(intero(r.get(ESEMPLARI_F), ESEMPLARI_F, n));
			s.setEsemplariMF(intero(r.get(ESEMPLARI_MF), ESEMPLARI_MF, n));
			Integer totale = intero(r.get(ESEMPLARI_TOTALE), ESEMPLARI_TOTALE, n);
			// The total is only checked: with M=2, F=1 and no MF the sum is 3, so a total of 3
			// adds nothing and 4 adds totale esemplari: 4; missing counts count as 0.
			if (totale != null && totale != zero(s.getEsemplariM()) + zero(s.getEsemplariF()) + zero(s.getEsemplariMF())) {
				n.add("totale esemplari: " + totale);
			}
			s.setIdMarcatura(r.get(ID_MARCATURA));
			s.setIdRicattura(r.get(ID_RICATTURA));
			s.setStadioSviluppo(ctx.stadio(r.get(STADIO_SVILUPPO), n));
			aggiungi(n, "reperto: ", r.get(REPERTO));
			aggiungi(n, "altre specie: ", r.get(ALTRE_SPECIE));
			// Altitude has no field of its own and goes to the note; numero is called without a
			// note list so only the check below decides: 0 is dropped, 350 becomes altitudine m
			// 350 and non-numeric text is kept as written.
			BigDecimal altitudine = numero(r.get(ALTITUDINE));
			if (altitudine == null || altitudine.signum() != 0) {
				aggiungi(n, "altitudine m ", r.get(ALTITUDINE));
			}
			// card values that this row has different from the first one
			if (r != p) {
				diversa(n, LOCALITA, p.get(LOCALITA), r.get(LOCALITA));
				diversa(n, TIPOLOGIA, p.get(TIPOLOGIA), r.get(TIPOLOGIA));
			}
			// The row's own note text goes last, after the generated entries, with an empty
			// prefix.
			aggiungi(n, "", r.get(NOTE));
			s.setNote(unisci(n));
			s.setDataCreazione(new Date());
			ctx.em.updateAndCommit(s);
		}
		// Returns the row count of the card, which the caller adds to the segnalazioni total.
		return scheda.size();
	}

	/**
	 * Stores the rows of a habitat file, one MonitoraggioHabitat per row, with the cells of the layout's MH_
	 * columns as MetadatoHabitat. Returns the number of monitorings stored.
	 */
	public static int importaMonitoraggiHabitat(String[][] righe, long idSpecie, String[] tracciato) {
		// Same setup as the species import, but rows are not grouped: each row is stored, or
		// fails, on its own.
		Contesto ctx = new Contesto();
		Specie specie = ctx.em.getById(Specie.class, idSpecie);
		if (specie == null) {
			LOGGER.errorf("Import: species %d not found, %d habitat rows not imported", idSpecie, righe.length);
			return 0;
		}
		Map<String, Integer> posizioni = posizioni(tracciato);
		int salvati = 0;
		for (String[] celle : righe) {
			if (celle == null) {
				continue;
			}
			ctx.contaIgnorate(celle, tracciato);
			Riga r = new Riga(celle, posizioni);
			try {
				salvaHabitat(ctx, specie, r, tracciato);
				salvati++;
			} catch (RuntimeException e) {
				LOGGER.errorf(e, "Import: habitat row %s of %s (species %d) not stored", r.get(ID_SCHEDA), r.get(DATA),
						idSpecie);
				ctx.rinnova();
			}
		}
		ctx.avvisaIgnorate(idSpecie);
		LOGGER.infof("Import: species %d, %d habitat monitorings stored of %d rows", idSpecie, salvati, righe.length);
		return salvati;
	}

	private static void salvaHabitat(Contesto ctx, Specie specie, Riga r, String[] tracciato) {
		Set<String> note = new LinkedHashSet<>();
		MonitoraggioHabitat h = new MonitoraggioHabitat();
		h.setSpecie(specie);
		h.setIdScheda(r.get(ID_SCHEDA));
		h.setEnte(r.get(ENTE));
		h.setSito(ctx.sito(r.get(SITO), note));
		h.setRilevatore(r.get(RILEVATORI));
		h.setTransetto(r.get(TRANSETTO));
		h.setLunghezzaTransetto(numero(r.get(LUNGHEZZA_TRANSETTO), LUNGHEZZA_TRANSETTO, note));
		h.setComune(r.get(COMUNE));
		h.setLocalita(r.get(LOCALITA));
		// Unlike salvaScheda, a missing or unreadable start time simply gives the day at midnight
		// here; an unreadable one is also noted.
		h.setTimestampInizioRilievo(timestamp(r.get(DATA), r.get(ORA_INIZIO), ORA_INIZIO, note));
		// The end is set only when the cell has text, so an empty cell leaves it null.
		if (r.get(ORA_FINE) != null) {
			h.setTimestampFineRilievo(timestamp(r.get(DATA), r.get(ORA_FINE), ORA_FINE, note));
		}
		if (r.get(DATA) != null && data(r.get(DATA)) == null) {
			note.add(DATA + ": " + r.get(DATA));
		}
		h.setCoordinataX(numero(r.get(LONGITUDINE), LONGITUDINE, note));
		h.setCoordinataY(numero(r.get(LATITUDINE), LATITUDINE, note));
		h.setTipologiaMonitoraggio(ctx.tipologia(r.get(TIPOLOGIA), note));
		notaSpecie(r.get(NOME_SPECIE), specie, note);
		h.setDataCreazione(new Date());
		// Stored before its metadata so that each MetadatoHabitat points to the returned instance.
		h = ctx.em.updateAndCommit(h);

		// the MH_ cells, in column order; two columns with the same id share one value
		Map<String, String> valori = new LinkedHashMap<>();
		// The loop reads r.celle directly rather than through Riga.get, so testo trims the cell
		// here; columns without the MH_ prefix, such as transetto, are skipped because their
		// values were already set on the monitoring above.
		for (int i = 0; i < r.celle.length && i < tracciato.length; i++) {
			String v = testo(r.celle[i]);
			if (v != null && tracciato[i] != null && tracciato[i].startsWith(PREFISSO_METADATO)) {
				valori.merge(tracciato[i], v, (a, b) -> a + "; " + b);
			}
		}
		// salvaHabitat sets no note on the monitoring; the conversion notes become the MH_NOTE
		// value instead, after that column's own text when the layout has one.
		if (!note.isEmpty()) {
			valori.merge(MH_NOTE, unisci(note), (a, b) -> a + "; " + b);
		}
		// One MetadatoHabitat per distinct id with a value; an empty cell creates none.
		for (Map.Entry<String, String> e : valori.entrySet()) {
			MetadatoHabitat mh = new MetadatoHabitat();
			mh.setMonitoraggioHabitat(h);
			mh.setMetadato(ctx.metadato(e.getKey()));
			mh.setValore(e.getValue());
			ctx.em.updateAndCommit(mh);
		}
	}

	// ---- conversions (package-private for the tests) ----

	/** The trimmed text of a cell; null when empty, "/" or "-". */
	static String testo(String cella) {
		if (cella == null) {
			return null;
		}
		String s = cella.trim();
		// Slash and dash are the files' marks for no value; other single characters such as 0 are
		// kept.
		return s.isEmpty() || "/".equals(s) || "-".equals(s) ? null : s;
	}

	/** A date dd/MM/yyyy (also d/M/yy, with . or -, or yyyy-MM-dd); null if it is not one. */
	static LocalDate data(String cella) {
		String s = testo(cella);
		if (s == null) {
			return null;
		}
		// LocalDate.of throws DateTimeException for impossible days such as 31/02/2021 or month
		// 13, which then end as null; parseInt cannot fail since the groups hold at most four
		// digits.
		try {
			Matcher m = PATTERN_DATA.matcher(s);
			if (m.matches()) {
				// Two-digit years map to 2000-2099: 21 is 2021 and 99 is 2099.
				int anno = Integer.parseInt(m.group(3));
				return LocalDate.of(anno < 100 ? 2000 + anno : anno, Integer.parseInt(m.group(2)),
						Integer.parseInt(m.group(1)));
			}
			m = PATTERN_DATA_ISO.matcher(s);
			if (m.matches()) {
				return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
						Integer.parseInt(m.group(3)));
			}
		} catch (DateTimeException e) {
			// not a real day
		}
		return null;
	}

	/** A time 10.15, 10:15, 10,15 or a bare hour 11; "18,2" is 18:20. Null if it is not one. */
	static LocalTime ora(String cella) {
		String s = testo(cella);
		if (s == null) {
			return null;
		}
		Matcher m = PATTERN_ORA.matcher(s);
		if (!m.matches()) {
			return null;
		}
		int ore = Integer.parseInt(m.group(1));
		int minuti = 0;
		if (m.group(2) != null) {
			// A single minute digit is tens, so 18,2 gives 2 × 10 = 20 minutes, while 18,02 gives
			// 2.
			minuti = Integer.parseInt(m.group(2)) * (m.group(2).length() == 1 ? 10 : 1);
		}
		// Out-of-range parts give null instead of an exception, e.g. 24 or 10.75.
		return ore > 23 || minuti > 59 ? null : LocalTime.of(ore, minuti);
	}

	/** Date and time as a timestamp of the server's zone; no or a bad time gives the day at 00:00. */
	static Date timestamp(String data, String ora) {
		LocalDate d = data(data);
		if (d == null) {
			return null;
		}
		LocalTime t = ora(ora);
		// ZoneId.systemDefault makes the stored instant depend on the server's zone: 10:15 local
		// time is 08:15 UTC in a UTC+2 zone.
		return Date.from(d.atTime(t == null ? LocalTime.MIDNIGHT : t).atZone(ZoneId.systemDefault()).toInstant());
	}

	private static Date timestamp(String data, String ora, String campo, Collection<String> note) {
		// Notes only a time that is present but unreadable, such as 10h30; an empty cell adds
		// nothing.
		if (ora != null && ora(ora) == null) {
			note.add(campo + ": " + ora);
		}
		return timestamp(data, ora);
	}

	/** A number with decimal comma or point; null for anything else (26-27, 0,3 m/s). */
	static BigDecimal numero(String cella) {
		String s = testo(cella);
		if (s == null) {
			return null;
		}
		// Spaces and no-break spaces are removed first, so 1 234 reads as 1234.
		s = s.replace(" ", "").replace("\u00A0", "");
		// With both a comma and a point, points are taken as thousands separators: 1.234,5 becomes
		// 1234,5 and then 1234.5. A lone point stays decimal, so 1.234 is 1.234.
		if (s.indexOf(',') >= 0 && s.indexOf('.') >= 0) {
			s = s.replace(".", "");
		}
		s = s.replace(',', '.');
		// BigDecimal keeps the written scale, so 12,50 becomes 12.50.
		return PATTERN_NUMERO.matcher(s).matches() ? new BigDecimal(s) : null;
	}

	private static BigDecimal numero(String cella, String campo, Collection<String> note) {
		BigDecimal b = numero(cella);
		// Empty cells give null silently; only non-empty text that fails is noted, as the field
		// name, a colon and the cell.
		if (b == null && testo(cella) != null) {
			note.add(campo + ": " + cella);
		}
		return b;
	}

	private static Integer intero(String cella, String campo, Collection<String> note) {
		BigDecimal b = numero(cella);
		Integer i = null;
		if (b != null) {
			try {
				// intValueExact throws for a fraction or a value beyond int range, so 3,0 gives 3
				// but 2,5 gives null and a note.
				i = b.intValueExact();
			} catch (ArithmeticException e) {
				// not a whole number
			}
		}
		if (i == null && testo(cella) != null) {
			note.add(campo + ": " + cella);
		}
		return i;
	}

	/** The Natura 2000 code at the start of a site cell (IT4040004 Sassoguidano), or null. */
	static String codiceSito(String cella) {
		String s = testo(cella);
		if (s == null) {
			return null;
		}
		// Only the first whitespace-separated word is tested, so IT4040004 Sassoguidano gives
		// IT4040004, and IT04020020 gives IT plus the seven digits after the optional 0,
		// IT4020020.
		Matcher m = PATTERN_SITO.matcher(s.split("\\s+")[0].toUpperCase(Locale.ROOT));
		return m.matches() ? "IT" + m.group(1) : null;
	}

	/** Lowercase letters only, without accents, words split by one space. */
	static String normalizza(String s) {
		if (s == null) {
			return "";
		}
		// NFD splits an accented letter into base letter plus combining mark, and \p{M} drops the
		// marks: Località becomes localita.
		String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		// Every run of non-letters, digits included, becomes one space and the ends are trimmed:
		// Poco nuvoloso (30%) becomes poco nuvoloso.
		return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z]+", " ").trim();
	}

	/**
	 * The lookup row whose id or label the text starts with (whole words, the longest wins), after the
	 * synonyms: "nuvoloso 30" is NUVOLOSO, "sole" is SERENO. Null if none.
	 */
	static <X> X cerca(Collection<X> valori, Function<X, String> id, Function<X, String> etichetta, String testo,
			String[][] sinonimi) {
		String t = sinonimo(normalizza(testo), sinonimi);
		// A text with no letters, such as 30%, normalizes to empty and matches nothing.
		if (t.isEmpty()) {
			return null;
		}
		X trovato = null;
		int lunghezza = 0;
		for (X v : valori) {
			// Both the id and the label are candidate keys; a null one normalizes to empty and
			// never wins, since a key must be longer than the best so far, which starts at 0.
			for (String k : new String[] { normalizza(id.apply(v)), normalizza(etichetta.apply(v)) }) {
				// A key matches the whole text or its first words; only a strictly longer key
				// replaces the best, so on equal length the first in the collection stays, and
				// poco nuvoloso oggi prefers a key poco nuvoloso over poco.
				if (k.length() > lunghezza && (t.equals(k) || t.startsWith(k + " "))) {
					trovato = v;
					lunghezza = k.length();
				}
			}
		}
		return trovato;
	}

	// the first synonym that starts the normalized text replaces its words
	private static String sinonimo(String t, String[][] sinonimi) {
		for (String[] s : sinonimi) {
			// Array order decides when several phrases fit, and the rest of the text is kept: sole
			// e vento becomes sereno e vento.
			if (t.equals(s[0]) || t.startsWith(s[0] + " ")) {
				return s[1] + t.substring(s[0].length());
			}
		}
		return t;
	}

	// ---- small helpers ----

	private static String[] concatena(String[] a, String[] b) {
		// Called while the static layouts initialize, which happens in declaration order, so an
		// array passed in must be declared above its user.
		String[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static Map<String, Integer> posizioni(String[] tracciato) {
		Map<String, Integer> p = new HashMap<>();
		for (int i = 0; i < tracciato.length; i++) {
			// putIfAbsent keeps the first column for a name used twice; null entries are skipped,
			// so those columns are reachable only by index.
			if (tracciato[i] != null) {
				p.putIfAbsent(tracciato[i], i);
			}
		}
		return p;
	}

	private static int zero(Integer i) {
		return i == null ? 0 : i;
	}

	private static void aggiungi(Collection<String> note, String prefisso, String valore) {
		if (valore != null) {
			note.add(prefisso + valore);
		}
	}

	private static void diversa(Collection<String> note, String campo, String scheda, String riga) {
		// A row with no value says nothing about a difference; only present, different text is
		// noted.
		if (riga != null && !riga.equals(scheda)) {
			note.add(campo + ": " + riga);
		}
	}

	private static void notaSpecie(String nome, Specie specie, Collection<String> note) {
		// Case-insensitive compare with the species' taxon name; the name in the file is only
		// recorded, and the species always comes from the id the import was called with.
		if (nome != null && !nome.equalsIgnoreCase(specie.getDenominazioneTaxon())) {
			note.add("specie nel file: " + nome);
		}
	}

	private static String unisci(Collection<String> note) {
		return note.isEmpty() ? null : String.join("; ", note);
	}

	/** One row of a file, its cells read by field name through the layout. */
	private static final class Riga {
		final String[] celle;
		final Map<String, Integer> posizioni;

		Riga(String[] celle, Map<String, Integer> posizioni) {
			this.celle = celle;
			this.posizioni = posizioni;
		}

		String get(String campo) {
			Integer i = posizioni.get(campo);
			// A field missing from the layout, or a row shorter than the layout, gives null, as
			// does an empty, slash or dash cell; values come back trimmed.
			return i == null || i >= celle.length ? null : testo(celle[i]);
		}
	}

	/** The manager and the lookups of one import. */
	private static final class Contesto {
		/**
		 * Fetched when the context is created, and replaced by rinnova after a failure.
		 */
		EremitaManager em = Accessor.getEremitaManager();
		/**
		 * Site by code, including codes with no row, which are cached as null so the database is
		 * asked once per code.
		 */
		final Map<String, SitoNatura2000> siti = new HashMap<>();
		/**
		 * Same null caching as siti, keyed by the normalized method code.
		 */
		final Map<String, TipologiaMonitoraggio> tipologie = new HashMap<>();
		final Map<String, Metadato> metadati = new HashMap<>();
		/**
		 * All sites, loaded only on the first name lookup.
		 */
		List<SitoNatura2000> tuttiSiti;
		/**
		 * Lookup lists loaded on first use, one query each per import.
		 */
		List<CondizioniMeteo> meteo;
		List<Limpidezza> limpidezze;
		List<StadioSviluppo> stadi;
		// non-empty cells of columns not imported, by column
		final Map<Integer, Integer> ignorate = new TreeMap<>();

		// after a failed store the bean is discarded by the container: take a new one
		void rinnova() {
			em = Accessor.getEremitaManager();
		}

		SitoNatura2000 sito(String cella, Collection<String> note) {
			if (cella == null) {
				return null;
			}
			String codice = codiceSito(cella);
			SitoNatura2000 s = null;
			if (codice != null) {
				// containsKey rather than get, so a code already known to be missing is not
				// queried again.
				if (!siti.containsKey(codice)) {
					siti.put(codice, em.getById(SitoNatura2000.class, codice));
				}
				s = siti.get(codice);
			}
			if (s == null) {
				// For name matching a cell that starts with a recognized code drops its first
				// word, so IT4040004 Sassoguidano searches Sassoguidano when that code has no row;
				// with no space, indexOf gives -1 and the whole cell is used.
				s = sitoPerNome(codice == null ? cella : cella.trim().substring(cella.trim().indexOf(' ') + 1));
				// The cell text is noted whenever the code did not resolve, even when a name match
				// is found, so the guess can be checked later.
				note.add(SITO + ": " + cella);
			}
			return s;
		}

		// the only site whose name starts like the text (or the text like the name)
		@SuppressWarnings("unchecked")
		private SitoNatura2000 sitoPerNome(String nome) {
			String n = normalizza(nome);
			// A normalized name shorter than four letters, such as sic, is never matched.
			if (n.length() < 4) {
				return null;
			}
			if (tuttiSiti == null) {
				tuttiSiti = em.getAll(SitoNatura2000.class);
			}
			SitoNatura2000 trovato = null;
			for (SitoNatura2000 s : tuttiSiti) {
				String ns = normalizza(s.getNome());
				// Prefix either way: a cell sassoguidano matches a longer site name that starts
				// with it, and a longer cell matches a site whose whole name it starts with; a
				// second match makes the result null.
				if (!ns.isEmpty() && (ns.startsWith(n) || n.startsWith(ns))) {
					if (trovato != null) {
						return null;
					}
					trovato = s;
				}
			}
			return trovato;
		}

		TipologiaMonitoraggio tipologia(String cella, Collection<String> note) {
			if (cella == null) {
				return null;
			}
			// Uppercase with blanks removed, and plus, slash or semicolon turned into commas: bcwt
			// + ves becomes BCWT,VES.
			String codice = cella.toUpperCase(Locale.ROOT).replaceAll("\\s+", "").replaceAll("[+/;]", ",");
			if (!tipologie.containsKey(codice)) {
				tipologie.put(codice, em.getById(TipologiaMonitoraggio.class, codice));
			}
			TipologiaMonitoraggio t = tipologie.get(codice);
			if (t == null) {
				// The method is looked up by id only, with no label or synonym matching, and a
				// miss keeps the cell in the note.
				note.add(TIPOLOGIA + ": " + cella);
			}
			return t;
		}

		@SuppressWarnings("unchecked")
		CondizioniMeteo meteo(String cella, String campo, Collection<String> note) {
			if (cella == null) {
				return null;
			}
			if (meteo == null) {
				meteo = em.getAll(CondizioniMeteo.class);
			}
			CondizioniMeteo c = cerca(meteo, CondizioniMeteo::getId, CondizioniMeteo::getEtichetta, cella, SINONIMI_METEO);
			// the text says more than the label (cover %, rain...): keep it
			if (c == null || cella.matches(".*\\d.*")
					|| !sinonimo(normalizza(cella), SINONIMI_METEO).equals(normalizza(c.getEtichetta()))) {
				// When the label is Sereno, the cells Sereno and sole match it exactly after
				// synonyms and add no note; nuvoloso 30% contains a digit and sereno ventoso has
				// extra words, so both keep the cell.
				note.add(campo + ": " + cella);
			}
			return c;
		}

		@SuppressWarnings("unchecked")
		Limpidezza limpidezza(String cella, Collection<String> note) {
			if (cella == null) {
				return null;
			}
			if (limpidezze == null) {
				limpidezze = em.getAll(Limpidezza.class);
			}
			Limpidezza l = cerca(limpidezze, Limpidezza::getId, Limpidezza::getEtichetta, cella, SINONIMI_LIMPIDEZZA);
			if (l == null) {
				note.add(LIMPIDEZZA + ": " + cella);
			}
			return l;
		}

		@SuppressWarnings("unchecked")
		StadioSviluppo stadio(String cella, Collection<String> note) {
			if (cella == null) {
				return null;
			}
			if (stadi == null) {
				stadi = em.getAll(StadioSviluppo.class);
			}
			StadioSviluppo s = cerca(stadi, StadioSviluppo::getId, StadioSviluppo::getEtichetta, cella, SINONIMI_STADIO);
			if (s == null) {
				note.add(STADIO_SVILUPPO + ": " + cella);
			}
			return s;
		}

		// the Metadato of a layout id (the rows are in schema.sql)
		Metadato metadato(String id) {
			return metadati.computeIfAbsent(id, k -> em.getById(Metadato.class, k));
		}

		void contaIgnorate(String[] celle, String[] tracciato) {
			for (int i = 0; i < celle.length; i++) {
				// Counts a non-empty cell at a null layout entry or beyond the layout's end, such
				// as column 30 of a Rosalia row; empty cells are not counted.
				if ((i >= tracciato.length || tracciato[i] == null) && testo(celle[i]) != null) {
					ignorate.merge(i, 1, Integer::sum);
				}
			}
		}

		void avvisaIgnorate(long idSpecie) {
			// TreeMap order logs the columns in ascending index, one warning per column for all
			// rows of the import.
			for (Map.Entry<Integer, Integer> e : ignorate.entrySet()) {
				LOGGER.warnf("Import: species %d, column %d not imported (%d cells with a value)", idSpecie, e.getKey(),
						e.getValue());
			}
		}
	}
}
