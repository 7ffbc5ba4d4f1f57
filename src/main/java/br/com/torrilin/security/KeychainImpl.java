/*
 * Keychain variant for devices that match none of the other API flags; it uses the legacy keystore
 * with AES only, so enableRSA has no effect here.
 */
package br.com.torrilin.security;

import android.util.Log;

import org.nick.androidkeystore.android.security.KeyStore;

public class KeychainImpl extends Keychain {
	
    private final static String TAG = KeychainImpl.class.getSimpleName();
    
    /**
     * Assigns the shared ks that every keystore helper in Keychain relies on, then logs its state.
     */
    protected KeychainImpl() {
    	ks = KeyStore.getInstance();
        displayKeystoreState();
    }

    /**
     * After removeKeys clears the alias, generateKey's existence check fails, so a new AES key is
     * always created.
     */
    @Override
    protected void reset() throws Exception {
		removeKeys();
		generateKey();
	}
	
	/**
	 * Faz criptografia.
	 */
	@Override
	protected String encrypt(String plainText) throws Exception {
		// The timing covers the key lookup and the encryption; a null result caused by a missing
		// key is returned unchanged.
		long startTime = System.currentTimeMillis();
		String encryptedText = encryptAes(plainText);
		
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
	
	
	@Override
	protected void generateKey() throws Exception {
		generateAesKey();
	}
	
	@Override
	protected void displayKeystoreState() {
        Log.i(TAG, String.format("Keystore state: %s", ks.state()));
        Log.i(TAG, String.format("Keystore status: %s", ks.state().toString()));		
	}
	
	/**
	 * Converts the legacy keystore's codes 1–10 to names for checkRc messages; for example, 7
	 * gives KEY_NOT_FOUND, and any other value gives Unknown RC.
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
