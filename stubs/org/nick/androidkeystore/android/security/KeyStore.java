/*
 * Stand-in for the device keystore service, which does not exist off a device (Robolectric, the
 * JVM). One in-memory store for the whole process, shared by KeyStore and its subclasses, always
 * UNLOCKED. Generated AES keys stay inside it and cannot be exported.
 */
package org.nick.androidkeystore.android.security;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class KeyStore {

	public enum State {
		UNLOCKED, LOCKED, UNINITIALIZED
	}

	// Return codes, in the numbering of the keychains' rcToStr tables
	public static final int NO_ERROR = 1;
	public static final int KEY_NOT_FOUND = 7;

	private static final Map<String, byte[]> blobs = new ConcurrentHashMap<String, byte[]>();
	private static final Map<String, SecretKey> secrets = new ConcurrentHashMap<String, SecretKey>();
	private static final KeyStore INSTANCE = new KeyStore();

	private static volatile int lastError = NO_ERROR;

	protected Context context;

	protected KeyStore() {
	}

	public static KeyStore getInstance() {
		return INSTANCE;
	}

	public State state() {
		return State.UNLOCKED;
	}

	public int getLastError() {
		return lastError;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The stored bytes, or null when the alias holds none (a generated key is not exportable).
	 */
	public byte[] get(String alias) {
		byte[] value = blobs.get(alias);
		lastError = value == null ? KEY_NOT_FOUND : NO_ERROR;
		return value;
	}

	public boolean put(String alias, byte[] value) {
		blobs.put(alias, value);
		lastError = NO_ERROR;
		return true;
	}

	public boolean contains(String alias) {
		return blobs.containsKey(alias) || secrets.containsKey(alias);
	}

	/**
	 * Removes whatever the alias holds, stored bytes or a generated key.
	 */
	public boolean delete(String alias) {
		boolean found = blobs.remove(alias) != null;
		found = secrets.remove(alias) != null || found;
		lastError = found ? NO_ERROR : KEY_NOT_FOUND;
		return found;
	}

	public boolean delKey(String alias) {
		return delete(alias);
	}

	/**
	 * The aliases that start with the prefix; "" gives them all.
	 */
	public String[] saw(String prefix) {
		Set<String> all = new HashSet<String>(blobs.keySet());
		all.addAll(secrets.keySet());
		List<String> aliases = new ArrayList<String>();
		for (String alias : all) {
			if (alias.startsWith(prefix)) {
				aliases.add(alias);
			}
		}
		lastError = NO_ERROR;
		return aliases.toArray(new String[aliases.size()]);
	}

	/**
	 * Creates an AES key that stays inside the store under the alias.
	 */
	public void generateAES(String alias) throws NoSuchAlgorithmException {
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(256);
		secrets.put(alias, kg.generateKey());
		lastError = NO_ERROR;
	}

	public SecretKey getSecret(String alias) {
		SecretKey key = secrets.get(alias);
		lastError = key == null ? KEY_NOT_FOUND : NO_ERROR;
		return key;
	}
}
