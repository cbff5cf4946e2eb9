/*
 * Integration tests that send multipart uploads to /upload and then check the JSON reply together
 * with the rows in main_dati_binari and eremita_documento. An administrator is created once before
 * all tests, and each test makes its own fresh document. carica builds the multipart body by hand
 * and sends it through post. Success cases check that the stored bytes match the upload, what the
 * image preview contains and the document's file name and format. Error cases go through
 * assertRisposta, which expects status 200, an exact error body and no stored binary row.
 */
package it.eng.eremita;

import static it.eng.eremita.ItSupport.*;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** POST /upload (UploadServlet): stores a document's bytes in main_dati_binari, with a preview for images. */
class UploadIT {

	/**
	 * Replies are compared as whole strings, so the spacing inside these literals must match the
	 * servlet's output exactly.
	 */
	static final String CREATO = "{\"risultato\":\"success\", \"descrizione\":\"Record creato\" }";
	static final String AGGIORNATO = "{\"risultato\":\"success\", \"descrizione\":\"Record aggiornato\" }";

	/**
	 * Tax-code identifier of the administrator made in utente; the three-argument carica sends
	 * every request as this user.
	 */
	static String admin;

	@BeforeAll
	static void utente() throws Exception {
		admin = nuovoUtente("RUOLO_AMMINISTRATORE");
	}

	@Test
	void immagineCreataEPoiSostituita() throws Exception {
		String uuid = nuovoDocumento(admin, unico("UPL")).get("uuid").asText();
		byte[] png = immagine(800, 400, "png");

		HttpResponse<String> r = carica(uuid, "foto.png", png);
		assertEquals(200, r.statusCode());
		assertEquals(CREATO, r.body());
		Object[] dati = righe("select dati, anteprima from main_dati_binari where id=?", uuid).get(0);
		assertArrayEquals(png, (byte[]) dati[0]);
		// The expected previews keep the aspect ratio with the longer side at 200 pixels: 800x400
		// gives 200x100 here, and 300x600 gives 100x200 below.
		assertDimensioni(200, 100, (byte[]) dati[1]);
		// The stored format is upper case and comes from the uploaded content.
		assertEquals(Arrays.asList("foto.png", "PNG"), documento(uuid));

		byte[] jpg = immagine(300, 600, "jpg");
		r = carica(uuid, "seconda.jpg", jpg);
		assertEquals(AGGIORNATO, r.body());
		// A second upload to the same uuid updates the existing row instead of adding another, so
		// the count stays 1.
		assertEquals(1L, valore("select count(*) from main_dati_binari where id=?", uuid));
		dati = righe("select dati, anteprima from main_dati_binari where id=?", uuid).get(0);
		assertArrayEquals(jpg, (byte[]) dati[0]);
		assertDimensioni(100, 200, (byte[]) dati[1]);
		// the document already has a file name: the servlet keeps it and changes only the format
		assertEquals(Arrays.asList("foto.png", "JPG"), documento(uuid));
	}

	@Test
	void pdfSenzaAnteprima() throws Exception {
		String uuid = nuovoDocumento(admin, unico("UPL")).get("uuid").asText();
		// Minimal PDF bytes, enough for the servlet to recognise the format without any image
		// data.
		byte[] pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

		HttpResponse<String> r = carica(uuid, "relazione.pdf", pdf);
		assertEquals(CREATO, r.body());
		Object[] dati = righe("select dati, anteprima from main_dati_binari where id=?", uuid).get(0);
		assertArrayEquals(pdf, (byte[]) dati[0]);
		// Formats that are not images get no preview, so anteprima stays null.
		assertNull(dati[1]);
		assertEquals(Arrays.asList("relazione.pdf", "PDF"), documento(uuid));
	}

	@Test
	void risposteDiErrore() throws Exception {
		// Each error case gets its own document so that assertRisposta's row count checks one case
		// only; senzaUuid is created but its uuid is never sent.
		String senzaUuid = nuovoDocumento(admin, unico("UPL")).get("uuid").asText();
		String ignoto = UUID.randomUUID().toString();
		String sconosciuto = nuovoDocumento(admin, unico("UPL")).get("uuid").asText();
		String zip = nuovoDocumento(admin, unico("UPL")).get("uuid").asText();
		String grande = nuovoDocumento(admin, unico("UPL")).get("uuid").asText();
		String rilevatore = nuovoUtente("RUOLO_RILEVATORE");
		String altrui = nuovoDocumento(rilevatore, unico("UPL")).get("uuid").asText();
		byte[] png = immagine(10, 10, "png");
		// an empty zip archive: end of central directory only
		byte[] zipVuoto = new byte[22];
		zipVuoto[0] = 'P';
		zipVuoto[1] = 'K';
		zipVuoto[2] = 5;
		zipVuoto[3] = 6;
		// over MAX_FILE_SIZE (10000000) but under Undertow's max-post-size; a PNG signature, so only the size rejects it
		byte[] troppo = Arrays.copyOf(png, 10_000_001);

		// All requests are sent before any assertion, so assertAll can report every failing case
		// together.
		HttpResponse<String> rSenzaUuid = carica(null, "a.png", png);
		HttpResponse<String> rIgnoto = carica(ignoto, "a.png", png);
		HttpResponse<String> rSconosciuto = carica(sconosciuto, "a.txt", "solo testo".getBytes(StandardCharsets.US_ASCII));
		HttpResponse<String> rZip = carica(zip, "a.zip", zipVuoto);
		HttpResponse<String> rGrande = carica(grande, "grande.png", troppo);
		HttpResponse<String> rAltrui = carica(nuovoUtente("RUOLO_RILEVATORE"), altrui, "a.png", png);

		assertAll(() -> assertRisposta("UUID mancante", rSenzaUuid, senzaUuid),
				() -> assertRisposta("Non esiste un documento con questo UUID", rIgnoto, ignoto),
				() -> assertRisposta("Formato file non riconosciuto", rSconosciuto, sconosciuto),
				() -> assertRisposta("Formato file riconosciuto ma non tra quelli ammessi", rZip, zip),
				() -> assertRisposta("File troppo grande", rGrande, grande),
				() -> assertRisposta("Non hai i privilegi necessari ad eseguire questa operazione.", rAltrui, altrui));
		assertEquals(CREATO, carica(rilevatore, altrui, "a.png", png).body());
	}

	@Test
	void fileOltreIlLimiteDelServer() throws Exception {
		// over WildFly's default max-post-size (10485760): the listener lets it through to the servlet's check
		String uuid = nuovoDocumento(admin, unico("UPL")).get("uuid").asText();
		// 12,000,000 bytes is above 10,485,760 and still gets the servlet's own error reply
		// instead of a rejected connection.
		assertRisposta("File troppo grande", carica(uuid, "grande.png", Arrays.copyOf(immagine(10, 10, "png"), 12_000_000)), uuid);
	}

	/**
	 * The error text doubles as the assertion message, so a failure inside assertAll names its
	 * case.
	 */
	static void assertRisposta(String descrizione, HttpResponse<String> r, String uuid) throws Exception {
		// Checked first: a rejected upload must leave no binary row for the uuid.
		assertEquals(0L, valore("select count(*) from main_dati_binari where id=?", uuid), descrizione);
		assertEquals(200, r.statusCode(), descrizione);
		assertEquals("{\"risultato\":\"error\", \"descrizione\":\"" + descrizione + "\"  }", r.body());
	}

	static List<Object> documento(String uuid) throws Exception {
		// Returns nome_file and formato from the first matching row, in that order.
		return Arrays.asList(righe("select nome_file, formato from eremita_documento where uuid=?", uuid).get(0));
	}

	static byte[] immagine(int larghezza, int altezza, String formato) throws Exception {
		BufferedImage img = new BufferedImage(larghezza, altezza, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.ORANGE);
		// Only the left half is painted orange and the rest stays black, so the picture is not a
		// single flat colour.
		g.fillRect(0, 0, larghezza / 2, altezza);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, formato, out);
		return out.toByteArray();
	}

	static void assertDimensioni(int larghezza, int altezza, byte[] anteprima) throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(anteprima));
		// Width and height are compared as one "WxH" string, so a failure shows both sizes at
		// once.
		assertEquals(larghezza + "x" + altezza, img.getWidth() + "x" + img.getHeight());
	}

	static HttpResponse<String> carica(String uuid, String nomeFile, byte[] dati) throws Exception {
		return carica(admin, uuid, nomeFile, dati);
	}

	/** A multipart/form-data POST by the user cf with the field uuid (left out when null) and the part file. */
	static HttpResponse<String> carica(String cf, String uuid, String nomeFile, byte[] dati) throws Exception {
		// A random boundary makes it unlikely that the same sequence also appears inside the
		// uploaded bytes.
		String confine = "----Eremita" + UUID.randomUUID();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null uuid leaves out the whole field, not just its value; this is how the "UUID
		// mancante" case is produced.
		if (uuid != null) {
			out.write(("--" + confine + "\r\nContent-Disposition: form-data; name=\"uuid\"\r\n\r\n" + uuid + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + confine + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + nomeFile
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		// Raw bytes go in unchanged; the CRLF written before the closing boundary belongs to the
		// delimiter, not to the file.
		out.write(dati);
		out.write(("\r\n--" + confine + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The boundary must also be given in the Content-Type header, or the server cannot split
		// the parts.
		return post("/upload", cf, "multipart/form-data; boundary=" + confine,
				HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()));
	}
}
