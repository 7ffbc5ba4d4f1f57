package br.com.torrilin.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses a text before it is encrypted when that makes it shorter: the gzip of its UTF-8
 * bytes, in Base64. The flag word tells which was stored.
 */
public final class ZipUtil {

	private static final String FLAG_GZIP = "GZIP";
	private static final String FLAG_PLAIN = "PLAIN";

	private ZipUtil() {
	}

	public static String getZipFlag(String text) throws IOException {
		// Lengths are compared in characters. Gzip adds at least 20 bytes, which are 28 Base64
		// characters, so a text of 28 characters or fewer always stays PLAIN.
		return compress(text).length() < text.length() ? FLAG_GZIP : FLAG_PLAIN;
	}

	/**
	 * The compressed text when getZipFlag says so, else the text itself.
	 */
	public static String availAndCompress(String text) throws IOException {
		String compressed = compress(text);
		// This is the same comparison as getZipFlag, so the stored text and its flag agree. An
		// equal length keeps the plain text.
		return compressed.length() < text.length() ? compressed : text;
	}

	public static boolean isGZIP(String zipFlag) {
		return FLAG_GZIP.equals(zipFlag);
	}

	public static String decompress(String text) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// read gives -1 at the end of the stream, which ends the loop.
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	private static String compress(String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(text.getBytes("UTF-8"));
		gzip.close();
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
