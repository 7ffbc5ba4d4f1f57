/*
 * Keychain variant for API 19–22 (KitKat through Lollipop MR1). It behaves like the Jelly Bean 4.3
 * class but uses a KeyStoreKk: the enableRSA flag picks RSA or AES for key creation, encryption
 * and decryption, so the flag must not change while stored entries exist.
 */
package br.com.torrilin.security;

import android.util.Log;

import org.nick.androidkeystore.android.security.KeyStoreKk;

public class KeychainKkImpl extends Keychain {
		
    private final static String TAG = KeychainKkImpl.class.getSimpleName();
    
    protected KeychainKkImpl() {
    	// The cast in displayKeystoreState depends on this assignment producing a KeyStoreKk.
    	ks = KeyStoreKk.getInstance();
        displayKeystoreState();
    }
    
    /**
     * removeKeys clears every listed alias, then generateKey builds the RSA pair or AES key chosen
     * by enableRSA at that moment.
     */
    @Override
    protected void reset() throws Exception {
		removeKeys();
		generateKey();
	}
	
    @Override
	protected String encrypt(String plainText) throws Exception {
		String encryptedText = null;
		long startTime = System.currentTimeMillis();
		// A null result, caused by a missing certificate entry or AES key, leaves setKey with
		// nothing to store.
		if (enableRSA) {
			encryptedText = encryptRsa(plainText);
		} else {
			encryptedText = encryptAes(plainText);
		}
		long stopTime = System.currentTimeMillis();
		long elapsedTime = stopTime - startTime;
	    Log.d(TAG, String.format(">>>>>>>>>>>> Encrypt time: %d ms", elapsedTime));
		return encryptedText;
	}

	
	@Override
	protected String decrypt(String cipherText) throws Exception {
		String decryptedText = null;
		long startTime = System.currentTimeMillis();
		// Must take the same branch as encryption did; otherwise the ciphertext is passed to the
		// wrong algorithm.
		if (enableRSA) {
			decryptedText = decryptRsa(cipherText);
		} else {
			decryptedText = decryptAes(cipherText);
		}
		long stopTime = System.currentTimeMillis();
        long elapsedTime = stopTime - startTime;
        Log.d(TAG, String.format(">>>>>>>>>>>> Decrypt time: %d ms", elapsedTime));
		return decryptedText;
	}
	
	@Override
	protected void generateKey() throws Exception {
        Log.d(TAG, String.format(">>>>>>>>>>>> enableRSA: %b", enableRSA));
		if (enableRSA) {
			generateRsaKey();
		} else {
			generateAesKey();
		}
	}
	
	@Override
	protected void displayKeystoreState() {
		String keystoreType = ((KeyStoreKk) ks).isHardwareBacked() ? "HW-backed" : "SW only";
		Log.i(TAG, String.format("Keystore type: %s", keystoreType));
		Log.i(TAG, String.format("Keystore state: %s", ks.state()));
        Log.i(TAG, String.format("Keystore status: %s", ks.state().toString()));		
	}
	
	/**
	 * Code names for checkRc messages; for example, 10 becomes WRONG_PASSWORD and 11 becomes
	 * Unknown RC.
	 */
	@Override
	protected String rcToStr(int rc) {
		switch (rc) {
	        case 1:
	            return "NO_ERROR";
	        case 2:
	            return "LOCKED";
	        case 3:
	            return "UNINITIALIZED";
	        case 4:
	            return "SYSTEM_ERROR";
	        case 5:
	            return "PROTOCOL_ERROR";
	        case 6:
	        	return "PERMISSION_DENIED";
	        case 7:
	            return "KEY_NOT_FOUND";
	        case 8:
	        	return "VALUE_CORRUPTED";
	        case 9:
	        	return "UNDEFINED_ACTION";
	        case 10:
	            return "WRONG_PASSWORD";
			default:
				return "Unknown RC";
		}
	}
	
}
