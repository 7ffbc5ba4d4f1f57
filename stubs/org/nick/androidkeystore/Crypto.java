/*
 * Stand-in for the keystore library's crypto helper: AES/CBC with a new IV each time, and an RSA
 * pair kept in the in-memory KeyStore stand-in under the alias. Texts are Base64 parts joined by
 * DELIMITER.
 */
package org.nick.androidkeystore;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.nick.androidkeystore.android.security.KeyStore;

public final class Crypto {

	private static final String DELIMITER = "]";
	private static final String AES_CBC = "AES/CBC/PKCS5Padding";
	private static final String RSA_ECB = "RSA/ECB/PKCS1Padding";
	// Where the pair of an alias is kept in the keystore stand-in
	private static final String CERT_PREFIX = "USRCERT_";
	private static final String PRIVATE_KEY_PREFIX = "USRPKEY_";

	private Crypto() {
	}

	public static SecretKey generateAesKey() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(256);
		return kg.generateKey();
	}

	public static String encryptAesCbc(String plainText, SecretKey key) throws Exception {
		Cipher cipher = Cipher.getInstance(AES_CBC);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] cipherBytes = cipher.doFinal(plainText.getBytes("UTF-8"));
		return toBase64(cipher.getIV()) + DELIMITER + toBase64(cipherBytes);
	}

	public static String decryptAesCbc(String cipherText, SecretKey key) throws Exception {
		String[] fields = cipherText.split(DELIMITER);
		Cipher cipher = Cipher.getInstance(AES_CBC);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(fromBase64(fields[0])));
		return new String(cipher.doFinal(fromBase64(fields[1])), "UTF-8");
	}

	/**
	 * Generates an RSA pair and keeps it in the keystore under the alias: the public key as its
	 * certificate, the private key beside it.
	 */
	public static KeyPair generateRsaPairWithGenerator(Context ctx, String alias) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		KeyStore ks = KeyStore.getInstance();
		ks.put(CERT_PREFIX + alias, kp.getPublic().getEncoded());
		ks.put(PRIVATE_KEY_PREFIX + alias, kp.getPrivate().getEncoded());
		return kp;
	}

	public static String encryptRsa(String plainText, String alias) throws Exception {
		byte[] encoded = KeyStore.getInstance().get(CERT_PREFIX + alias);
		Cipher cipher = Cipher.getInstance(RSA_ECB);
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)));
		return toBase64(cipher.doFinal(plainText.getBytes("UTF-8")));
	}

	public static String decryptRsa(String cipherText, String alias) throws Exception {
		byte[] encoded = KeyStore.getInstance().get(PRIVATE_KEY_PREFIX + alias);
		Cipher cipher = Cipher.getInstance(RSA_ECB);
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded)));
		return new String(cipher.doFinal(fromBase64(cipherText)), "UTF-8");
	}

	public static String toBase64(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static byte[] fromBase64(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}

	public static String getCipheredStringWithZipFlag(String zipFlag, byte[] iv, byte[] cipherBytes) {
		return zipFlag + DELIMITER + toBase64(iv) + DELIMITER + toBase64(cipherBytes);
	}

	/**
	 * The parts of getCipheredStringWithZipFlag: the zip flag, the Base64 IV and the Base64
	 * ciphertext.
	 */
	public static String[] splitCipheredTextWithZipFlag(String text) {
		return text.split(DELIMITER);
	}
}
