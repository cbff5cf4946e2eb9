/*
 * Shared static helpers for the integration tests. HTTP calls go to a base URL, and JDBC calls go
 * to a PostgreSQL database, both set by system properties with local defaults. Every sql or righe
 * call opens and closes its own connection; with JDBC's default auto-commit, each change is
 * visible to the server as soon as the call returns. One HttpClient and one ObjectMapper serve all
 * tests, and a counter keeps unico's results apart within a run.
 */
package it.eng.eremita;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the integration tests share: calls over HTTP to the deployed WAR, and rows set up over JDBC.
 */
public class ItSupport {

	public static final String BASE = System.getProperty("eremita.baseUrl", "http://localhost:8080");
	static final HttpClient HTTP = HttpClient.newHttpClient();
	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Appended by unico, so two calls in the same millisecond still differ.
	 */
	static final AtomicInteger CONTATORE = new AtomicInteger();

	public static Connection db() throws SQLException {
		return DriverManager.getConnection(System.getProperty("eremita.db.url", "jdbc:postgresql://localhost:5432/eremita"),
				System.getProperty("eremita.db.user", "eremita"), System.getProperty("eremita.db.password", "eremita"));
	}

	/**
	 * Parameters are bound by position, from 1 to n, with setObject. The result is the update
	 * count, e.g. 0 when an update's where clause matches nothing.
	 */
	public static int sql(String sql, Object... parametri) throws SQLException {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int k = 0; k < parametri.length; k++) {
				ps.setObject(k + 1, parametri[k]);
			}
			return ps.executeUpdate();
		}
	}

	/** The rows of a query, each as an array of its columns; timestamps as LocalDateTime. */
	public static List<Object[]> righe(String sql, Object... parametri) throws SQLException {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int k = 0; k < parametri.length; k++) {
				ps.setObject(k + 1, parametri[k]);
			}
			List<Object[]> l = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// TIMESTAMP columns are read as LocalDateTime so they can be compared with
					// LocalDateTime.of; other columns come as the driver's own objects, which is
					// why the tests cast numbers to Number.
					Object[] r = new Object[rs.getMetaData().getColumnCount()];
					for (int k = 0; k < r.length; k++) {
						r[k] = rs.getMetaData().getColumnType(k + 1) == Types.TIMESTAMP ? rs.getObject(k + 1, LocalDateTime.class)
								: rs.getObject(k + 1);
					}
					l.add(r);
				}
			}
			return l;
		}
	}

	public static Object valore(String sql, Object... parametri) throws SQLException {
		List<Object[]> l = righe(sql, parametri);
		// Gives null both when there is no row and when the first cell is null.
		return l.isEmpty() ? null : l.get(0)[0];
	}

	/** A text unique to this run, 16 characters at most (a tax code's length). */
	public static String unico(String prefisso) {
		// The milliseconds modulo 10^8, in base 36, give at most 6 characters, followed by the
		// counter. Only when the result is longer than 16 characters are the last 16 kept, which
		// cuts the front of the prefix and keeps the counter.
		String s = prefisso + Long.toString(System.currentTimeMillis() % 100000000L, 36).toUpperCase() + CONTATORE.incrementAndGet();
		return s.length() > 16 ? s.substring(s.length() - 16) : s;
	}

	/** Stores a user with that role and returns its tax code. */
	public static String nuovoUtente(String ruolo) throws SQLException {
		String cf = unico("U");
		// The name and email are derived from the tax code, so each user's values are unique too.
		sql("insert into main_utente(id, nome, cognome, email, ruolo) values (?,?,?,?,?)", cf, "Nome" + cf, "Cognome" + cf,
				cf.toLowerCase() + "@example.org", ruolo);
		return cf;
	}

	public static HttpResponse<String> get(String path, String cf) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path)).GET();
		// A null tax code sends no header, which is how tests make anonymous requests.
		if (cf != null) {
			b.header("codicefiscale", cf);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> post(String path, String cf, String contentType, HttpRequest.BodyPublisher body)
			throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path)).POST(body).header("Content-Type", contentType);
		if (cf != null) {
			b.header("codicefiscale", cf);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Posts a GraphQL operation for the user and returns the whole answer (data and errors). */
	public static JsonNode graphql(String cf, String query) throws Exception {
		ObjectNode body = JSON.createObjectNode().put("query", query);
		HttpResponse<String> r = post("/graphql", cf, "application/json",
				HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
		// Only a non-200 status fails here; GraphQL errors in a 200 answer are returned to the
		// caller, who can check them.
		if (r.statusCode() != 200) {
			throw new AssertionError("HTTP " + r.statusCode() + ": " + r.body());
		}
		return JSON.readTree(r.body());
	}

	/** The data of a GraphQL operation that must give no errors. */
	public static JsonNode data(String cf, String query) throws Exception {
		JsonNode n = graphql(cf, query);
		// An errors field that is present but empty is accepted.
		if (n.has("errors") && n.get("errors").size() > 0) {
			throw new AssertionError("errors for " + query + ": " + n.get("errors"));
		}
		return n.get("data");
	}

	/** Makes a document with GraphQL's updateDocumento as that user; its id and uuid. */
	public static JsonNode nuovoDocumento(String cf, String descrizione) throws Exception {
		return data(cf, "mutation { updateDocumento(documento: {descrizione: \"" + descrizione + "\"}) { id uuid } }").get("updateDocumento");
	}
}
