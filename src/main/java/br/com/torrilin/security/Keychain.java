/*
 * Stores string values in an SQLite data source, each encrypted under a key kept in the platform
 * keystore, with one subclass chosen per Android API level. getInstance records the context and
 * returns a holder-built singleton. On first use, the holder applies the PRNG fixes, builds the
 * matching subclass (which assigns the shared ks) and creates the data source. Callers then run
 * initialize to create the key. getKey, setKey, removeKey and resetKeys each open ds, call the
 * abstract encrypt, decrypt, reset and generateKey hooks, and close ds in a finally block.
 */
package br.com.torrilin.security;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import br.com.torrilin.sqlite.Entry;
import br.com.torrilin.sqlite.KeychainDataSource;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.LOG;
import org.nick.androidkeystore.Crypto;
import org.nick.androidkeystore.PRNGFixes;
import org.nick.androidkeystore.android.security.KeyStore;

public abstract class Keychain {
	
    /**
     * Static and shared with the holder; every getInstance call overwrites it, but the data source
     * and the subclass constructor read it only once, when the holder class is first initialized.
     */
    protected static Context ctx;
    protected static KeyStore ks;
    protected static KeychainDataSource ds;
    
    /**
     * False until enableRSA is called. Only the Jelly Bean 4.3 and KitKat subclasses choose RSA or
     * AES by it, in generateKey, encrypt and decrypt. It must therefore be set before initialize
     * and keep the same value between writing and reading data.
     */
    protected static boolean enableRSA;
    
	protected static final String AES_KEY_NAME     = "aes_key";
	protected static final String RSA_KEY_NAME     = "rsa_key";
	/**
	 * encryptRsa, decryptRsa and generateRsaKey all test for a value under this alias to decide
	 * whether the RSA pair under RSA_KEY_NAME exists.
	 */
	protected static final String USR_CERT_NAME     = "USRCERT_rsa_key";
	
    
    private static class Singleton {
    	
    	private static Keychain INSTANCE;

    	static {
    		// Runs once, on the first read of INSTANCE; getInstance assigns ctx before that read,
    		// so ctx is set for the data source below and for the M constructor.
    		PRNGFixes.apply();
    		Log.i(TAG, "Choosing Keychain to SDK_INT: " + android.os.Build.VERSION.SDK_INT);
    		// The flags don't overlap: API 19–22 gets the KitKat class, 18 the Jelly Bean 4.3
    		// class and 23 or higher the M class. Anything lower falls through to KeychainImpl;
    		// for example, SDK_INT 17 matches none of the three.
    		if (IS_KK) {
        		INSTANCE = new KeychainKkImpl();
        	} else if (IS_JB43) {
        		INSTANCE = new KeychainJb43Impl();
        	} else if (IS_M) {
        		INSTANCE = new KeychainMImpl();
        	} else {
        		INSTANCE = new KeychainImpl();
			}
    		ds = new KeychainDataSource(ctx);

        }
    	
    }
    
    private final static String TAG = "Torrilin " + Keychain.class.getSimpleName();
    
    public static final boolean IS_JB43 = android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    public static final boolean IS_JB = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    public static final boolean IS_KK = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1;
	public static final boolean IS_M = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;



    public static Keychain getInstance(Context context) {
    	Keychain.ctx = context;
        return Singleton.INSTANCE;
    }
    
    public void initialize() throws Exception {
		generateKey();
    }
    
    /**
     * A SQLiteException is logged and yields null. Any other exception, including one from
     * decrypt, propagates; ds is closed in both cases.
     */
    public String getKey(String key) throws Exception {
	  String decryptedData = null;
	  try {
		ds.open();
		Entry entry = ds.getEntryByKey(key);
	    String cipherText = entry.getValue();
	    decryptedData = decrypt(cipherText);
	  } catch (SQLiteException e ) {
		LOG.w(TAG, "Keychain getKey failed: %s", e.getMessage());
	  } finally {
		ds.close();
	  }
	  return decryptedData;
    }
    
    /**
     * Replaces the caller's entry value with the ciphertext before storing it. If encrypt returns
     * null, for example because the AES key is missing, nothing is stored and null is returned. A
     * SQLiteException also returns null, even when encryption succeeded.
     */
    public String setKey(Entry entry) throws Exception {
      String cipherText = null;
  	  try {
  		ds.open();
        Log.d(TAG, "Length of entry value: " + entry.getValue().getBytes("UTF-8").length + " bytes.");
  		cipherText = encrypt(entry.getValue());
        if (cipherText != null) {
        	entry.setValue(cipherText);
        	ds.createEntry(entry);
        }
  	  } catch (SQLiteException e ) {
  		LOG.w(TAG, "Keychain setKey failed: %s", e.getMessage());
  		return null;
  	  } finally {
  		ds.close();
  	  }
  	return cipherText;
    }
        
    public void removeKey(String key) throws Exception {
  	  try {
  		ds.open();
		Entry entry = ds.getEntryByKey(key);
		ds.deleteEntry(entry);
  	  } catch (SQLiteException e ) {
  		LOG.w(TAG, "Keychain removeKey failed: %s", e.getMessage());
  	  } finally {
  		ds.close();
  	  }
    }
    
    /**
     * reset removes the keystore keys and creates a new one; the stored entries were encrypted
     * under the removed keys, so all of them are deleted afterwards.
     */
    public void resetKeys() throws Exception {
	  try {
		ds.open();
        reset();
		ds.deleteAllEntries();
	  } catch (SQLiteException e ) {
		LOG.w(TAG, "Keychain resetKeys failed: %s", e.getMessage());
	  } finally {
		ds.close();
	  }
    }
    
    public void destroy() {
      try {
		if (ds.isOpen()) {
			ds.close();
		}
	  } catch (Exception e) {
		LOG.w(TAG, "Keychain destroy failed: %s", e.getMessage());
	  }
    }
    
    public void enableRSA() {
    	enableRSA = true;
    }
    
	protected abstract String encrypt(String plainText) throws Exception;

	protected abstract String decrypt(String cipherText) throws Exception;

	protected abstract void reset() throws Exception;
	
	protected abstract void generateKey() throws Exception;

	protected abstract void displayKeystoreState();

	protected abstract String rcToStr(int rc);
	
	
	
	/**
	 * Encrypts in CBC mode with the raw key bytes from getAesKey, returning null instead of
	 * throwing when AES_KEY_NAME has no stored value.
	 */
	protected String encryptAes(String plainText) throws Exception {
		String encryptedText = null;
		Log.d(TAG, ">>>>>>>>>>>>> Encrypt AES");
		SecretKeySpec secretKey = getAesKey(AES_KEY_NAME);
        if (secretKey == null) {
			Log.d(TAG, ">>>>>>>>>>>>> Encrypt key was not found .... ");
        	encryptedText = null;
        } else {
        	encryptedText = Crypto.encryptAesCbc(plainText, secretKey);
        }
        return encryptedText;
	}
	
	
	
	/**
	 * Returns null without encrypting when the certificate entry is absent; otherwise Crypto
	 * receives the RSA key by alias, not as a key object.
	 */
	protected String encryptRsa(String plainText) throws Exception {
        byte[] certEncoded = ks.get(USR_CERT_NAME);
        if (certEncoded == null) {
			return null;
		}
        return Crypto.encryptRsa(plainText, RSA_KEY_NAME);
	}
	
	protected String decryptRsa(String cipherText) throws Exception {
        byte[] certEncoded = ks.get(USR_CERT_NAME);
        if (certEncoded == null) {
			return null;
		}
        return Crypto.decryptRsa(cipherText, RSA_KEY_NAME);
	}
	
	protected String decryptAes(String cipherText) throws Exception {
		String decryptedText = null;
		Log.d(TAG, "DECRYPT AES METHOD: keychain.decryptAes.....");
		SecretKeySpec secretKey = getAesKey(AES_KEY_NAME);
		if (secretKey == null) {
			decryptedText = null;
		} else {
			decryptedText = Crypto.decryptAesCbc(cipherText, secretKey);
		}		
		return decryptedText;
	}

	
	/**
	 * Skipped when the alias already exists, so repeated initialize calls keep the same key. If
	 * put fails, checkRc throws before the timing log.
	 */
	protected void generateAesKey() throws Exception {
		if (!ks.contains(AES_KEY_NAME)) {
            long startTime = System.currentTimeMillis();
	        SecretKey key = Crypto.generateAesKey();
            boolean rc = ks.put(AES_KEY_NAME, key.getEncoded());
            
            checkRc(rc);
            
            long stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            LOG.d(TAG, String.format(">>>>>>>>>>>> Generate key success: %b, in %d ms", rc, elapsedTime));			
		}
	}
	
	/**
	 * The logged size is the public modulus bit length, so a 2048-bit modulus logs 2048. No
	 * keystore return code is checked here.
	 */
	protected void generateRsaKey() throws Exception {
 		byte[] certEncoded = ks.get(USR_CERT_NAME);
 		
        if (certEncoded == null) {
            long startTime = System.currentTimeMillis();
	        KeyPair kp = Crypto.generateRsaPairWithGenerator(Keychain.ctx, RSA_KEY_NAME);
            int keySize = ((RSAPublicKey) kp.getPublic()).getModulus().bitLength();
            long stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            LOG.d(TAG, String.format(">>>>>>>>>>>> Generated %d bit RSA key pair in %d ms", keySize, elapsedTime));
 		}
	}
	
	/**
	 * The exception message uses the subclass's rcToStr name for the keystore's last error code.
	 */
	protected void checkRc(boolean rc) {
		if (!rc) {
			String err = rcToStr(ks.getLastError());
			LOG.d(TAG, "last error = " + err);
			throw new RuntimeException("Keystore error: " + err);
		}
	}
	
	protected SecretKeySpec getAesKey(String alias) {
		SecretKeySpec secretKey = null;
        Log.d(TAG, String.format("Getting AES key: %s ", alias));
        byte[] aesKey = ks.get(alias);
        if (aesKey == null) {
        	LOG.w(TAG, String.format("Encryption key not found in keystore: %s ", alias));
        }
        else {        
            secretKey = new SecretKeySpec(aesKey, "AES");
        }
        return secretKey;
	}

	
	/**
	 * On Jelly Bean (API 16–18), delKey is tried for any alias whose delete call returned false.
	 */
	protected void removeKeys() {
        String[] aliases = ks.saw("");
        
		for (String alias : aliases) {
            boolean rc = ks.delete(alias);
			if (!rc && IS_JB) {
	            rc = ks.delKey(alias);
			}
            LOG.d(TAG, String.format(">>>>>>>>>>>> Delete key '%s' success: %s", alias, rc));
		}
	}	
	
	/**
	 * A null value for a listed alias is logged as an unexportable key instead of a byte count.
	 */
	protected void showKeys() {
		String[] aliases = ks.saw("");
		for (String alias : aliases) {
			byte[] bytes = ks.get(alias);
			if (bytes != null) {
				LOG.d(TAG, String.format(">>>>>>>>>>>> Key[%s: %d bytes]", alias, bytes.length));
			} else {
				LOG.d(TAG, String.format(">>>>>>>>>>>> Key[%s: %s]", alias, "Unexportable key"));
			}
		}
	}
	
}
