/*
 * Stand-in for the SDK 18 device keystore: the shared in-memory store of KeyStore, a
 * software one.
 */
package org.nick.androidkeystore.android.security;

public class KeyStoreJb43 extends KeyStore {

	private static final KeyStoreJb43 INSTANCE = new KeyStoreJb43();

	public static KeyStoreJb43 getInstance() {
		return INSTANCE;
	}

	public boolean isHardwareBacked() {
		return false;
	}
}
