/*
 * Recognises a file's format from its first bytes and makes PNG thumbnails of images that ImageIO
 * can decode. getMagicNumber tries fixed signatures through inizia, which compares unsigned bytes
 * at an offset. It leaves the BMP check to isBmp and the choice between ZIP and ODT to isOdt,
 * which read little-endian header fields. anteprima decodes the image, shrinks it in proportion
 * and encodes it again as PNG. The only state is one constant.
 */
package it.eng.eremita.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class ImageUtils
{
	/**
	 * ASCII of the 8-byte entry name "mimetype" followed directly by the expected content; isOdt
	 * compares the name part at offset 30 and the rest after the extra field.
	 */
	private static final byte[] ODT_MIMETYPE = "mimetypeapplication/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);

	private ImageUtils()
	{
	}

	// nome del formato letto dai primi byte (magic number), null se sconosciuto
	public static String getMagicNumber(byte[] dati)
	{
		if (dati == null)
			return null;

		// Signatures are tried in this order and the first match wins.
		if (inizia(dati, 0, 0xFF, 0xD8, 0xFF))
			return "JPG";
		if (inizia(dati, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A))
			return "PNG";
		if (inizia(dati, 0, 'G', 'I', 'F', '8', '7', 'a') || inizia(dati, 0, 'G', 'I', 'F', '8', '9', 'a'))
			return "GIF";
		if (isBmp(dati))
			return "BMP";
		if (inizia(dati, 0, '%', 'P', 'D', 'F'))
			return "PDF";
		if (inizia(dati, 0, 0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1))
			return "DOC";
		// This is the ZIP local file header signature; an ODT is also a ZIP, so isOdt decides
		// between them.
		if (inizia(dati, 0, 'P', 'K', 3, 4))
			return isOdt(dati) ? "ODT" : "ZIP";
		if (inizia(dati, 0, 'P', 'K', 5, 6))
			return "ZIP"; // zip vuoto
		if (inizia(dati, 0, 'I', 'I', '*', 0) || inizia(dati, 0, 'M', 'M', 0, '*'))
			return "TIF";
		if (inizia(dati, 0, 'R', 'a', 'r', '!', 0x1A, 0x07))
			return "RAR";
		if (inizia(dati, 0, '7', 'z', 0xBC, 0xAF, 0x27, 0x1C))
			return "7Z";
		if (inizia(dati, 0, 0x1F, 0x8B))
			return "GZ";
		if (inizia(dati, 0, 'M', 'Z'))
			return "EXE";

		return null;
	}

	// anteprima PNG che sta in larghezza x altezza (senza ingrandire), null se l'immagine non è leggibile
	public static byte[] anteprima(byte[] dati, int larghezza, int altezza) throws IOException
	{
		if (dati == null)
			return null;

		BufferedImage img;
		try
		{
			img = ImageIO.read(new ByteArrayInputStream(dati));
		}
		catch (IOException e)
		{
			return null; // dati corrotti o variante non supportata
		}
		if (img == null)
			return null;

		int w = img.getWidth();
		int h = img.getHeight();
		// Example: 800x600 into 200x200 gives min(0.25, 0.333) = 0.25, so 200x150; the outer min
		// with 1.0 keeps smaller images at their size, and zero or negative bounds end at 1x1
		// through the Math.max below.
		double scala = Math.min(1.0, Math.min((double) larghezza / w, (double) altezza / h));
		int nw = Math.max(1, (int) Math.round(w * scala));
		int nh = Math.max(1, (int) Math.round(h * scala));

		// ARGB keeps the transparency of PNG or GIF sources through the redraw.
		BufferedImage ridotta = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = ridotta.createGraphics();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, nw, nh, null);
		}
		finally
		{
			g.dispose();
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(ridotta, "png", out);
		return out.toByteArray();
	}

	// "BM" seguito da un'intestazione DIB di dimensione nota (12, 40, 52, 56, 64, 108, 124)
	private static boolean isBmp(byte[] dati)
	{
		if (!inizia(dati, 0, 'B', 'M') || dati.length < 18)
			return false;
		// Bytes 14..17 hold the DIB header size, little-endian; for example 28 00 00 00 reads as
		// 40.
		int dib = (dati[14] & 0xFF) | (dati[15] & 0xFF) << 8 | (dati[16] & 0xFF) << 16 | (dati[17] & 0xFF) << 24;
		return dib == 12 || dib == 40 || dib == 52 || dib == 56 || dib == 64 || dib == 108 || dib == 124;
	}

	// zip la cui prima voce è "mimetype" non compressa con contenuto application/vnd.oasis.opendocument.text
	private static boolean isOdt(byte[] dati)
	{
		if (dati.length < 30)
			return false;
		// Local file header offsets: compression method at 8, name length at 26, extra length at
		// 28; method 0 means stored, so the content bytes can be compared directly.
		int metodo = (dati[8] & 0xFF) | (dati[9] & 0xFF) << 8;
		int lunghezzaNome = (dati[26] & 0xFF) | (dati[27] & 0xFF) << 8;
		int lunghezzaExtra = (dati[28] & 0xFF) | (dati[29] & 0xFF) << 8;
		if (metodo != 0 || lunghezzaNome != 8)
			return false;
		// "mimetype" a 30, poi (dopo l'eventuale campo extra) il contenuto
		for (int i = 0; i < ODT_MIMETYPE.length; i++)
		{
			// The first 8 bytes are the name at 30..37; the content starts after the name plus the
			// extra field, so lunghezzaExtra is added only for those.
			int pos = i < 8 ? 30 + i : 30 + lunghezzaExtra + i;
			if (pos >= dati.length || dati[pos] != ODT_MIMETYPE[i])
				return false;
		}
		// il contenuto deve finire lì (esclude ad es. ...opendocument.text-template): segue un'altra intestazione "PK"
		int fine = 30 + lunghezzaExtra + ODT_MIMETYPE.length;
		return inizia(dati, fine, 'P', 'K');
	}

	private static boolean inizia(byte[] dati, int offset, int... firma)
	{
		// Data too short for the signature at that offset never matches, so callers never read
		// past the end.
		if (dati.length < offset + firma.length)
			return false;
		for (int i = 0; i < firma.length; i++)
		{
			if ((dati[offset + i] & 0xFF) != firma[i])
				return false;
		}
		return true;
	}
}
