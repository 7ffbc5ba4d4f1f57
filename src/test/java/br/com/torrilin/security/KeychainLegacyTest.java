package br.com.torrilin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The keychains of devices below SDK 23, which Robolectric does not run here, built directly on
 * the keystore stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class KeychainLegacyTest {

	private static void roundTrip(Keychain kc) throws Exception {
		// reset starts from an empty store and generates the key for the current mode
		kc.reset();
		String cipherText = kc.encrypt("alice:s3cret");
		assertFalse(cipherText.contains("s3cret"));
		assertEquals("alice:s3cret", kc.decrypt(cipherText));
	}

	@Test
	public void olderKeychainsRoundTripWithAesAndRsa() throws Exception {
		// enableRSA is static and shared by every keychain. It is set before each group and is not
		// restored afterwards.
		Keychain.enableRSA = false;
		roundTrip(new KeychainImpl());
		roundTrip(new KeychainJb43Impl());
		roundTrip(new KeychainKkImpl());

		// KeychainImpl takes part only in the AES group.
		Keychain.enableRSA = true;
		roundTrip(new KeychainJb43Impl());
		roundTrip(new KeychainKkImpl());
	}
}
