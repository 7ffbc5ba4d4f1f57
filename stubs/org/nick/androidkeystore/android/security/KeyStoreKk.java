/*
 * Stand-in for the SDK 19 to 22 device keystore: the shared in-memory store of KeyStore, a
 * software one.
 */
package org.nick.androidkeystore.android.security;

public class KeyStoreKk extends KeyStore {

	private static final KeyStoreKk INSTANCE = new KeyStoreKk();

	public static KeyStoreKk getInstance() {
		return INSTANCE;
	}

	public boolean isHardwareBacked() {
		return false;
	}
}
