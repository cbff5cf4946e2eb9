/*
 * Tests format detection from leading bytes and preview scaling in ImageUtils. Sample images are
 * encoded on the fly with ImageIO and sample archives are built with ZipOutputStream, so each case
 * carries a real file signature. getMagicNumber returns an upper-case format code, or null when
 * nothing is recognised. anteprima returns a PNG preview, or null.
 */
package it.eng.eremita.util;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageUtilsTest
{
	@Test
	void getMagicNumberRiconosceIFormati() throws Exception
	{
		// Ten bytes are enough for this array to be recognised as DOC.
		byte[] ole2 = { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1, 0, 0 };
		assertAll(
			() -> assertEquals("PNG", ImageUtils.getMagicNumber(immagine(10, 10, "png"))),
			() -> assertEquals("JPG", ImageUtils.getMagicNumber(immagine(10, 10, "jpg"))),
			() -> assertEquals("GIF", ImageUtils.getMagicNumber(immagine(10, 10, "gif"))),
			() -> assertEquals("BMP", ImageUtils.getMagicNumber(immagine(10, 10, "bmp"))),
			() -> assertEquals("PDF", ImageUtils.getMagicNumber("%PDF-1.4\n1 0 obj\n".getBytes(StandardCharsets.US_ASCII))),
			() -> assertEquals("DOC", ImageUtils.getMagicNumber(ole2)),
			() -> assertEquals("ODT", ImageUtils.getMagicNumber(zip("mimetype", "application/vnd.oasis.opendocument.text", true))),
			// riconosciuti ma non ammessi
			() -> assertEquals("ZIP", ImageUtils.getMagicNumber(zip("leggimi.txt", "ciao", false))),
			() -> assertEquals("ZIP", ImageUtils.getMagicNumber(zip("mimetype", "application/vnd.oasis.opendocument.text-template", true))),
			// sconosciuti
			() -> assertNull(ImageUtils.getMagicNumber("testo qualunque".getBytes(StandardCharsets.US_ASCII))),
			() -> assertNull(ImageUtils.getMagicNumber("BMW".getBytes(StandardCharsets.US_ASCII))),
			() -> assertNull(ImageUtils.getMagicNumber(new byte[] { (byte) 0xFF, (byte) 0xD8 })),
			() -> assertNull(ImageUtils.getMagicNumber(new byte[0])),
			() -> assertNull(ImageUtils.getMagicNumber(null)));
	}

	@Test
	void anteprimaRiduceSenzaIngrandire() throws Exception
	{
		// An 800x400 image is shrunk to fit the 200x200 box, giving 200x100.
		BufferedImage grande = ImageIO.read(new ByteArrayInputStream(ImageUtils.anteprima(immagine(800, 400, "png"), 200, 200)));
		// A 50x30 jpg already fits the box and keeps its size, but is still re-encoded as PNG.
		byte[] piccola = ImageUtils.anteprima(immagine(50, 30, "jpg"), 200, 200);
		assertNotNull(piccola);
		assertEquals("PNG", ImageUtils.getMagicNumber(piccola));
		BufferedImage p = ImageIO.read(new ByteArrayInputStream(piccola));
		assertAll(
			() -> assertEquals(200, grande.getWidth()),
			() -> assertEquals(100, grande.getHeight()),
			() -> assertEquals(50, p.getWidth()),
			() -> assertEquals(30, p.getHeight()),
			() -> assertNull(ImageUtils.anteprima("%PDF-1.4".getBytes(StandardCharsets.US_ASCII), 200, 200)),
			() -> assertNull(ImageUtils.anteprima(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0 }, 200, 200)));
	}

	private static byte[] immagine(int w, int h, String formato) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image is left all black, since these tests only depend on the encoded signature and
		// size.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), formato, out);
		return out.toByteArray();
	}

	// zip con una prima voce (eventualmente non compressa) e una seconda voce compressa
	private static byte[] zip(String nome, String contenuto, boolean nonCompressa) throws Exception
	{
		byte[] b = contenuto.getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out))
		{
			ZipEntry e = new ZipEntry(nome);
			if (nonCompressa)
			{
				CRC32 crc = new CRC32();
				crc.update(b);
				e.setMethod(ZipEntry.STORED);
				e.setSize(b.length);
				e.setCompressedSize(b.length);
				e.setCrc(crc.getValue());
			}
			zip.putNextEntry(e);
			zip.write(b);
			zip.closeEntry();
			// A second, compressed entry, so the archive holds more than the single first entry.
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write("<office:document-content/>".getBytes(StandardCharsets.US_ASCII));
			zip.closeEntry();
		}
		return out.toByteArray();
	}
}
