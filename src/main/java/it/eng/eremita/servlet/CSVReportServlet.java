package it.eng.eremita.servlet;

import it.eng.eremita.graphql.types.Query;
import it.eng.eremita.graphql.types.SessionProvider;
import it.eng.eremita.jpa.entity.Metadato;
import it.eng.eremita.jpa.entity.MetadatoHabitat;
import it.eng.eremita.jpa.entity.MonitoraggioHabitat;
import it.eng.eremita.jpa.entity.MonitoraggioSpecie;
import it.eng.eremita.jpa.entity.Segnalazione;
import it.eng.eremita.jpa.entity.SegnalazioneAltreSpecie;
import it.eng.eremita.jpa.entity.Utente;
import it.eng.eremita.jpa.manager.EremitaManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = { "/csv/*" })
public class CSVReportServlet extends HttpServlet {

	// Column separator placed between quoted cells, never after the last cell of a line.
	public static final String SEPARATOR = "\t";
	// Line terminator appended after the header and after every data row, including the last one.
	public static final String EOL = "\r\n";
	
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
	
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		// GET and POST share one code path, so both accept the same URIs and produce the same
		// output.
		doPost(request, response);
	}
		
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {
			Properties props = new Properties();
					
			Context ctx = new InitialContext(props);

			// A failed lookup throws into the catch below, so both a missing binding and a null
			// result end the request with status 500 before any report is built.
			EremitaManager eremitaManager = (EremitaManager) ctx.lookup("java:app/LifeEremitaEJB/EremitaManager");


			if (eremitaManager == null)
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			// sendError can itself throw, for instance once the response is committed, so it gets
			// its own try.
			try
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return;
		}
	
		String uri = request.getRequestURI();
		String[] path = uri.split("/");
		String what = path[path.length - 3];
		String filter = path[path.length - 2];
		
		// * stands for no filter, and the Query methods then receive null in its place.
		if (filter.equals("*"))
			filter = null;
		
		try
		{
			try
			{
				// The anonymous SessionProvider lets Query obtain this request through getRequest.
				Query q = new Query(new SessionProvider() {
					
					@Override
					public HttpServletRequest getRequest() {
						return request;
					}
				});
				
				// A report kind matching none of the three branches leaves this empty, so the
				// response is an empty body with the default status.
				String out = "";
				
				if ("monitoraggiSpecie".equals(what)) {
					List<MonitoraggioSpecie> l = q.monitoraggioSpecies2(filter, null, null);
					out = csvMonitoraggiSpecie(l);
				}				
				
				if ("monitoraggiHabitat".equals(what)) {
					List<MonitoraggioHabitat> l = q.monitoraggioHabitat2(filter, null, null);
					out = csvMonitoraggiHabitat(l);
				}

				if ("utenti".equals(what)) {
					List<Utente> l = q.utentes2(filter, null, null);
					out = csvUtenti(l);
				}
				
				// getBytes uses the platform default charset, and the content length is taken from
				// the encoded byte count rather than the character count.
				byte[] dati = out.getBytes();
				
				response.setContentType("text/csv");
				response.setContentLength(dati.length);
				response.setHeader("Cache-Control", "no-store");
				response.getOutputStream().write(dati);

			} catch (Exception e)
			{
				e.printStackTrace();
				// Any failure while querying, building or writing gives status 500; the outer
				// catch only logs failures of this sendError.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	// Wraps a cell in double quotes after replacing embedded double quotes with single quotes,
	// turning LF into a space and dropping CR, so a cell never spans lines. For example, a"b CR LF
	// c becomes "a'b c". A null cell becomes an empty quoted field.
	private static String sanitize(String in) {
		if (in == null) {
			return "\"\"";
		}
		String cleaned = in.replaceAll("\"", "'");
		cleaned = cleaned.replaceAll("\n", " ");
		cleaned = cleaned.replaceAll("\r", "");
		return new StringBuilder().append('"').append(cleaned).append('"').toString();
	}
	
	// Joins quoted values with SEPARATOR and adds no trailing separator or EOL. It is used for the
	// header and for data rows. An empty list gives "".
	private static String outputLine(ArrayList<String> values) {
		StringBuilder sb = new StringBuilder();
		
		for (int k = 0; k < values.size(); k++) {
			sb.append(sanitize(values.get(k)));
			if (k < values.size() - 1) {
				sb.append(SEPARATOR);
			}
		}
		
		return sb.toString();
	}

	// Array variant of the method above with identical output; null elements, such as metadata
	// cells a habitat monitoring does not fill, come out as empty quoted fields.
	private static String outputLine(String[] values) {
		StringBuilder sb = new StringBuilder();
		
		for (int k = 0; k < values.length; k++) {
			sb.append(sanitize(values[k]));
			if (k < values.length - 1) {
				sb.append(SEPARATOR);
			}
		}
		
		return sb.toString();
	}

	// Writes one line per Segnalazione of each MonitoraggioSpecie. The 27 monitoring columns are
	// formatted once per monitoring and repeated on each of its lines, followed by 12 report
	// columns, together matching the 39 header names. A null related object or number gives an
	// empty cell.
	public static String csvMonitoraggiSpecie(List<MonitoraggioSpecie> ms) {
		ArrayList<String> header = new ArrayList<String>();
		
		header.add("N. Scheda");
		header.add("Validata");
		header.add("Specie");
		header.add("Ente");
		header.add("SIC");
		header.add("Rilevatori");
		header.add("Tipologia rilievo");
		header.add("Transetto");
		header.add("Lunghezza");
		header.add("Comune");
		header.add("Localita");
		header.add("Inizio");
		header.add("Fine");
		header.add("Meteo inizio");
		header.add("Meteo fine");
		header.add("Temperatura aria");
		header.add("UR");
		header.add("Vento");
		header.add("Prof. min acqua");
		header.add("Prof. max acqua");
		header.add("Limpidezza");
		header.add("Temp. acqua inizio transetto");
		header.add("Temp. acqua fine transetto");
		header.add("pH acqua");
		header.add("Conducibilita'");
		header.add("Durezza");
		header.add("Note");
		header.add("Longitudine");
		header.add("Latitudine");
		header.add("ID habitat");
		header.add("M");
		header.add("F");
		header.add("MF");
		header.add("Esemplari totali");
		header.add("Stadio sviluppo");
		header.add("Marcatura");
		header.add("Ricattura");
		header.add("Note rilievo");
		header.add("Altre specie");
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(outputLine(header));
		sb.append(EOL);
		// Timestamps are written as day/month/year hours:minutes in the JVM default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		
		for (MonitoraggioSpecie mon : ms) {
			
			ArrayList<String> row = new ArrayList<>();
			
			row.add(mon.getIdScheda());
			// Validata is SI only for a true flag; null and false both give NO.
			row.add((mon.getValidatoBoolean() != null) && mon.getValidatoBoolean() ? "SI" : "NO");
			row.add(mon.getSpecie() != null ? mon.getSpecie().getDenominazioneTaxon() : null);
			row.add(mon.getEnte());
			row.add(mon.getSito() != null ? mon.getSito().getNome() : null);
			row.add(mon.getRilevatore());
			row.add(mon.getTipologiaMonitoraggio() != null ? mon.getTipologiaMonitoraggio().getEtichetta() : null);
			row.add(mon.getTransetto());
			row.add(mon.getLunghezzaTransetto() != null ? mon.getLunghezzaTransetto().toString() : null);
			row.add(mon.getComune());
			row.add(mon.getLocalita());
			row.add(mon.getTimestampInizioRilievo() != null ? sdf.format(mon.getTimestampInizioRilievo()) : null);
			row.add(mon.getTimestampFineRilievo() != null ? sdf.format(mon.getTimestampFineRilievo()) : null);
			row.add(mon.getMeteoInizio() != null ? mon.getMeteoInizio().getEtichetta() : null);
			row.add(mon.getMeteoFine() != null ? mon.getMeteoFine().getEtichetta() : null);
			row.add(mon.getTemperaturaAria() != null ? mon.getTemperaturaAria().toString() : null);
			row.add(mon.getUmiditaRelativa() != null ? mon.getUmiditaRelativa().toString() : null);
			row.add(mon.getVento());
			row.add(mon.getProfonditaMinAcqua() != null ? mon.getProfonditaMinAcqua().toString() : null);
			row.add(mon.getProfonditaMaxAcqua() != null ? mon.getProfonditaMaxAcqua().toString() : null);
			row.add(mon.getLimpidezza() != null ? mon.getLimpidezza().getEtichetta() : null);
			row.add(mon.getTemperaturaAcquaInizioTransetto() != null ? mon.getTemperaturaAcquaInizioTransetto().toString() : null);
			row.add(mon.getTemperaturaAcquaFineTransetto() != null ? mon.getTemperaturaAcquaFineTransetto().toString() : null);
			row.add(mon.getpH() != null ? mon.getpH().toString() : null);
			row.add(mon.getConducibilita() != null ? mon.getConducibilita().toString() : null);
			row.add(mon.getDurezza() != null ? mon.getDurezza().toString() : null);
			row.add(mon.getNote());
			
			// Formatted once and reused as the prefix of every report line of this monitoring.
			String base = outputLine(row);
			
			List<Segnalazione> s = mon.getSegnalaziones();
			
			// A monitoring without reports still produces one line, built from a single
			// default-constructed Segnalazione. Reassigning s to a new list leaves the entity's
			// own list untouched.
			if (s.size() == 0) {
				s = new ArrayList<>();
				s.add(new Segnalazione());
			}
			
			String altre = "";
			
			// The notes of all other-species reports are joined, each followed by a space, and
			// repeated in the last column of every line of this monitoring.
			for (SegnalazioneAltreSpecie sas : mon.getSegnalazioneAltreSpecies()) {
				altre += sas.getNote() + " ";
			}
			
			for (Segnalazione ss : s) {
				sb.append(base);
				// base ends without a separator, so one is added before the report columns.
				sb.append(SEPARATOR);
				
				ArrayList<String> seg = new ArrayList<>();
				
				seg.add(ss.getCoordinataX() != null ? ss.getCoordinataX().toString() : null);
				seg.add(ss.getCoordinataY() != null ? ss.getCoordinataY().toString() : null);
				seg.add(ss.getIdHabitat());
				seg.add(ss.getEsemplariM() != null ? ss.getEsemplariM().toString() : null);
				seg.add(ss.getEsemplariF() != null ? ss.getEsemplariF().toString() : null);
				seg.add(ss.getEsemplariMF() != null ? ss.getEsemplariMF().toString() : null);
				
				// The total sums the non-null M, F and MF counts. For example, M=2, F unset and
				// MF=3 gives 5, and all three unset gives 0.
				int totali = 0;
				if (ss.getEsemplariM() != null) {
					totali += ss.getEsemplariM();
				}
				if (ss.getEsemplariF() != null) {
					totali += ss.getEsemplariF();
				}
				if (ss.getEsemplariMF() != null) {
					totali += ss.getEsemplariMF();
				}
				
				seg.add(""+totali);
				seg.add(ss.getStadioSviluppo() != null ? ss.getStadioSviluppo().getEtichetta() : null);
				seg.add(ss.getIdMarcatura());
				seg.add(ss.getIdRicattura());
				seg.add(ss.getNote());
				seg.add(altre);
				
				sb.append(outputLine(seg));
				sb.append(EOL);

			}
			
		}
		
		return sb.toString();
	}
	

	// Writes one line per habitat monitoring with 15 fixed columns, then one column per distinct
	// Metadato found anywhere in the list. An empty list yields an empty string with no header
	// line.
	public static String csvMonitoraggiHabitat(List<MonitoraggioHabitat> ms) {
		if (ms.size() == 0) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		StringBuilder sb = new StringBuilder();

		// Column offsets follow the order of first appearance across all monitorings, using
		// Metadato equality. For example, if the first monitoring has metadata A and B and the
		// second has B and C, then A=0, B=1 and C=2.
		HashMap<Metadato,Integer> header = new HashMap<>();
		int index = 0;

		for (MonitoraggioHabitat mh : ms) {
			if (mh.getMetadati() != null) {
				for (MetadatoHabitat md : mh.getMetadati()) {
					if (!header.containsKey(md.getMetadato())) {
						header.put(md.getMetadato(), index++);
					}
				}
			}
		}

		// Placing each description at its stored offset makes header order independent of HashMap
		// iteration order.
		String[] metadati = new String[header.size()];
		for (Metadato m : header.keySet()) {
			metadati[header.get(m)] = m.getDescrizione();
		}
		String stringaHeaderMetadati = outputLine(metadati);

		ArrayList<String> h2 = new ArrayList<String>();

		h2.add("N. Scheda");
		h2.add("Validata");
		h2.add("Specie");
		h2.add("Ente");
		h2.add("SIC");
		h2.add("Rilevatori");
		h2.add("Tipologia rilievo");
		h2.add("Transetto");
		h2.add("Lunghezza");
		h2.add("Comune");
		h2.add("Localita");
		h2.add("Inizio");
		h2.add("Fine");
		h2.add("Longitudine");
		h2.add("Latitudine");

		sb.append(outputLine(h2));
		// outputLine adds no trailing separator, so one is needed between the fixed headers and
		// the metadata headers.
		sb.append(SEPARATOR);
		sb.append(stringaHeaderMetadati);
		sb.append(EOL);

		for (MonitoraggioHabitat mon : ms) {
			
			// 15 matches the fixed columns filled below, so i is 15 afterwards and each metadata
			// value lands at 15 plus its offset. Metadata this monitoring lacks stay null and
			// print as empty cells, and a Metadato repeated within one monitoring keeps its last
			// value.
			String[] riga = new String[header.size() + 15];

			int i = 0;

			riga[i++] = mon.getIdScheda();
			riga[i++] = (mon.getValidatoBoolean() != null) && mon.getValidatoBoolean() ? "SI" : "NO";
			riga[i++] = mon.getSpecie() != null ? mon.getSpecie().getDenominazioneTaxon() : null;
			riga[i++] = mon.getEnte();
			riga[i++] = mon.getSito() != null ? mon.getSito().getNome() : null;
			riga[i++] = mon.getRilevatore();
			riga[i++] = mon.getTipologiaMonitoraggio() != null ? mon.getTipologiaMonitoraggio().getEtichetta() : null;
			riga[i++] = mon.getTransetto();
			riga[i++] = mon.getLunghezzaTransetto() != null ? mon.getLunghezzaTransetto().toString() : null;
			riga[i++] = mon.getComune();
			riga[i++] = mon.getLocalita();
			riga[i++] = mon.getTimestampInizioRilievo() != null ? sdf.format(mon.getTimestampInizioRilievo()) : null;
			riga[i++] = mon.getTimestampFineRilievo() != null ? sdf.format(mon.getTimestampFineRilievo()) : null;
			riga[i++] = mon.getCoordinataX() != null ? mon.getCoordinataX().toString() : null;
			riga[i++] = mon.getCoordinataY() != null ? mon.getCoordinataY().toString() : null;

			if (mon.getMetadati() != null) {
				for (MetadatoHabitat hab : mon.getMetadati()) {
					riga[i + header.get(hab.getMetadato())] = hab.getValore();
				}
			}

			sb.append(outputLine(riga));
			sb.append(EOL);

		}

		return sb.toString();
	}		
	

	// Writes one line per user with five columns. The Codice fiscale column is filled from getId,
	// and the role column shows the role's extended name.
	public static String csvUtenti(List<Utente> ms) {
		ArrayList<String> header = new ArrayList<String>();
		
		header.add("Cognome");
		header.add("Nome");
		header.add("Codice fiscale");
		header.add("Email");
		header.add("Ruolo");

		StringBuilder sb = new StringBuilder();
		
		sb.append(outputLine(header));
		sb.append(EOL);
		
		for (Utente u : ms) {
			
			ArrayList<String> row = new ArrayList<>();
			
			row.add(u.getCognome());
			row.add(u.getNome());
			row.add(u.getId());
			row.add(u.getEmail());
			row.add(u.getRuolo() != null ? u.getRuolo().getNomeEsteso() : null);
			
			sb.append(outputLine(row));
			sb.append(EOL);

			
		}
		
		return sb.toString();
	}
	
}
