package it.eng.eremita;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Placeholder: the deployed server answers on the base URL (any HTTP status). */
class ServerIT {

	@Test
	void serverAnswers() throws Exception {
		String base = System.getProperty("eremita.baseUrl", "http://localhost:8080");
		HttpResponse<Void> r = HttpClient.newHttpClient()
				.send(HttpRequest.newBuilder(URI.create(base + "/")).build(), HttpResponse.BodyHandlers.discarding());
		assertTrue(r.statusCode() >= 100 && r.statusCode() < 600, "status " + r.statusCode());
	}
}
