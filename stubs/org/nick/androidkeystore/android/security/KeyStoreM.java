/*
 * Stand-in for the SDK 23 and up device keystore: the shared in-memory store of KeyStore.
 */
package org.nick.androidkeystore.android.security;

public class KeyStoreM extends KeyStore {

	private static final KeyStoreM INSTANCE = new KeyStoreM();

	public static KeyStoreM getInstance() {
		return INSTANCE;
	}
}
