/*
 * Gzip output carries a header and trailer of at least 18 bytes, so its Base64 for "s3cret" is
 * longer than 6 characters and the text stays plain. The 3600-character repeated text with
 * non-ASCII letters does shrink, and the decompress round trip checks that the UTF-8 bytes
 * survive.
 */
package br.com.torrilin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {

	@Test
	public void compressesOnlyWhenTheTextGetsShorter() throws Exception {
		String shortText = "s3cret";
		assertFalse(ZipUtil.isGZIP(ZipUtil.getZipFlag(shortText)));
		assertEquals(shortText, ZipUtil.availAndCompress(shortText));

		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			longText.append("entry ").append(i % 10).append(" ção;");
		}
		String compressed = ZipUtil.availAndCompress(longText.toString());
		assertTrue(ZipUtil.isGZIP(ZipUtil.getZipFlag(longText.toString())));
		assertTrue(compressed.length() < longText.length());
		assertEquals(longText.toString(), ZipUtil.decompress(compressed));
	}
}
