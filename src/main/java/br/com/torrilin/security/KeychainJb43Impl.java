/*
 * Keychain variant for API 18 (Jelly Bean 4.3) that selects RSA or AES using the static enableRSA
 * flag, consistently across generateKey, encrypt and decrypt. Data written under one setting goes
 * through the other algorithm if the flag changes, so the flag has to stay fixed while entries
 * exist.
 */
package br.com.torrilin.security;

import android.util.Log;

import org.nick.androidkeystore.android.security.KeyStoreJb43;

public class KeychainJb43Impl extends Keychain {
	
    private final static String TAG = KeychainJb43Impl.class.getSimpleName();

    protected KeychainJb43Impl() {
    	// ks must hold a KeyStoreJb43 for the cast in displayKeystoreState to succeed.
    	ks = KeyStoreJb43.getInstance();
        displayKeystoreState();
    }
    
    /**
     * Whichever key enableRSA currently selects is recreated after every keystore alias is
     * deleted.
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
		// The RSA path returns null when the certificate entry is missing, and the AES path
		// returns null when the AES key is missing; in either case setKey stores nothing.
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
		// This branch must match the one taken when the value was encrypted; RSA ciphertext is not
		// decrypted through the AES path.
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
		String keystoreType = ((KeyStoreJb43) ks).isHardwareBacked() ? "HW-backed" : "SW only";
		Log.i(TAG, String.format("Keystore type: %s", keystoreType));
		Log.i(TAG, String.format("Keystore state: %s", ks.state()));
        Log.i(TAG, String.format("Keystore status: %s", ks.state().toString()));		
	}
	
	/**
	 * Uses the same code-to-name table as KeychainImpl for checkRc; for example, 2 yields LOCKED.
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
