/*
 * Keychain variant for API 23 and up that keeps the AES key inside the keystore and encrypts
 * through a javax.crypto Cipher with AES/CBC/PKCS7Padding. The input first passes through ZipUtil,
 * and the stored string combines a zip flag, the IV and the ciphertext. decryptAes splits that
 * string back into its parts, decrypts and decompresses when the flag says so. enableRSA is
 * ignored. An invalidated key is replaced during encryption but only deleted during decryption.
 */
package br.com.torrilin.security;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Log;

import br.com.torrilin.util.ZipUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.nick.androidkeystore.Crypto;
import org.nick.androidkeystore.android.security.KeyStoreM;

public class KeychainMImpl extends Keychain {
	
    private final static String TAG = "Torrilin " + KeychainMImpl.class.getSimpleName();
    
    protected KeychainMImpl() {
    	ks = KeyStoreM.getInstance();
    	// getInstance assigns ctx before the holder constructs this object, so ctx is already set
    	// here.
    	ks.setContext(ctx);
    }
    
  @Override
  protected void reset() throws Exception {
	// Calls this class's removeKeys, so only the AES alias is deleted before generateKey creates a
	// new key.
	removeKeys();
	generateKey();
  }
	
	/**
	 * Faz criptografia.
	 */
	@Override
	protected String encrypt(String plainText) throws Exception {
		long startTime = System.currentTimeMillis();
		String encryptedText = encryptAes(plainText);
		Log.d(TAG, String.format(">>>>>>>>>>>> Encrypted text: %s", encryptedText));
		long stopTime = System.currentTimeMillis();
		long elapsedTime = stopTime - startTime;
		Log.d(TAG, String.format(">>>>>>>>>>>> Encrypt time: %d ms", elapsedTime));
		return encryptedText;
	}

	
	/**
	 * Faz descriptografia.
	 */
	@Override
	protected String decrypt(String cipherText) throws Exception {
		long startTime = System.currentTimeMillis();
		String decryptedText = decryptAes(cipherText);
		long stopTime = System.currentTimeMillis();
        long elapsedTime = stopTime - startTime;
        Log.d(TAG, String.format(">>>>>>>>>>>> Decrypt time: %d ms", elapsedTime));
		return decryptedText;
	}
	
	/**
	 * Deletes only AES_KEY_NAME, the one key this variant creates, rather than every listed alias.
	 */
	@Override
	protected void removeKeys() {
        Log.d(TAG, ">>>>>>>>>>>> Removing keys");
        ks.delete(AES_KEY_NAME);
	}
	
	
    @Override
	protected String encryptAes(String plainText) throws Exception {
		String encodedCiphertext = null; 
		try {
			Log.d(TAG, ">>>>>>>>>>>>> Encrypt AES Android M");
			Log.d(TAG, ">>>>>>>>>>>>> Plain text number of bytes: " + plainText.getBytes("UTF-8").length);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			// The flag is taken from the original text, while the ZipUtil output is what gets
			// encrypted; decryptAes reads the flag to decide whether to decompress.
			String zipFlag = ZipUtil.getZipFlag(plainText);
			String  availAndCompress = ZipUtil.availAndCompress(plainText);
			// No IV is passed in encrypt mode, so the cipher generates one; getIV reads it back so
			// it can be saved with the ciphertext, because decryption needs the same IV.
			cipher.init(Cipher.ENCRYPT_MODE, ks.getSecret(AES_KEY_NAME));
	        long startTime = System.currentTimeMillis();
	        byte[] plaintextBytes = availAndCompress.getBytes("UTF-8");
			byte[] ciphertextBytes = cipher.doFinal(plaintextBytes);
	        long stopTime = System.currentTimeMillis();
	        long elapsedTime = stopTime - startTime;
	        Log.d(TAG, "IV ENCRYPT: " + Crypto.toBase64(cipher.getIV()));
	        Log.d(TAG, "BLOCK SIZE ENCRYPT: " + cipher.getBlockSize());
	        Log.d(TAG, "CIPHER ENCRYPTED SIZE: " + ciphertextBytes.length + " bytes");
			// Combines flag, IV and ciphertext into a single string, which decryptAes later splits
			// into exactly three parts.
			encodedCiphertext = Crypto.getCipheredStringWithZipFlag(zipFlag, cipher.getIV(), ciphertextBytes);
	        Log.d(TAG, String.format(">>>>>>>>>>>> Encrypted text in %d ms", elapsedTime));		
	        Log.d(TAG, String.format("Encrypted text: %s", encodedCiphertext));
		} catch (KeyPermanentlyInvalidatedException e) {
			// The key was invalidated: recreate it and retry
			ks.delKey(AES_KEY_NAME);
			ks.generateAES(AES_KEY_NAME);
			// A full recursive call that encrypts the original plain text again under the newly
			// generated key.
			encodedCiphertext = encryptAes(plainText);
		}
	    return encodedCiphertext;
	}
    @Override
    protected String decryptAes(String cipherText) throws Exception {
    	String plainText;
    	try {
			Log.d(TAG, "DECRYPT AES METHOD: keychainM.decryptAes.....");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			// Index 0 holds the zip flag, index 1 the Base64 IV and index 2 the Base64 ciphertext,
			// in the order encryptAes wrote them.
			String [] splitCipher = Crypto.splitCipheredTextWithZipFlag(cipherText);
			String zipFlag = splitCipher[0];
			byte [] iv = Crypto.fromBase64(splitCipher[1]);
			Log.d(TAG, "IV DECRYPT: " + splitCipher[1]);
			Log.d(TAG, "CIPHERED_TEXT: " + splitCipher[2]);
			Log.d(TAG, "BLOCK SIZE DECRYPT: " + cipher.getBlockSize());
			byte [] output = Crypto.fromBase64(splitCipher[2]);
			Log.d(TAG, "OUTPUT SIZE: " + output.length);
			// The IV saved with this value is required; in CBC mode, a different IV would produce
			// a wrong first block.
			cipher.init(Cipher.DECRYPT_MODE, ks.getSecret(AES_KEY_NAME), new IvParameterSpec(iv));
	        long startTime = System.currentTimeMillis();
	        byte[] plaintextBytes = cipher.doFinal(output);
			long stopTime = System.currentTimeMillis();
			long elapsedTime = stopTime - startTime;
			// The decrypted text is decompressed only when the stored flag marks it as GZIP;
			// otherwise it is returned as decoded.
			if (ZipUtil.isGZIP(zipFlag)) {
				plainText = ZipUtil.decompress(new String (plaintextBytes, "UTF-8"));
			} else{
				plainText = new String (plaintextBytes, "UTF-8");
			}
			Log.d(TAG, ">>>>>>>>>>>>> Decrypted text number of bytes: " + plainText.getBytes("UTF-8").length);
			Log.d(TAG, String.format(">>>>>>>>>>>> Decrypted text in %d ms", elapsedTime));
		} catch (KeyPermanentlyInvalidatedException e) {
			// Unlike encryptAes, this path creates no new key; it deletes the invalidated one and
			// passes the error to the caller wrapped in an Exception.
			ks.delKey(AES_KEY_NAME);
			throw new Exception(e);
		}
		return plainText;
	}    
	
	@Override
	protected void generateKey() throws Exception {
        Log.d(TAG, String.format(">>>>>>>>>>>> ignoring enableRSA: %b", enableRSA));
        // The key is created inside the keystore only when the alias is absent, so repeated
        // initialize calls keep the existing key.
        if (!ks.contains(AES_KEY_NAME)) {
            long startTime = System.currentTimeMillis();
			ks.generateAES(AES_KEY_NAME);
            long stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            Log.d(TAG, String.format(">>>>>>>>>>>> Generate key success: in %d ms", elapsedTime));
        }
	}
	
	@Override
	protected void displayKeystoreState() {
	}
	
	@Override
	protected String rcToStr(int rc) {
		return null;
	}
	
}
