/*
 * Bridges JavaScript calls from a Cordova web view to a shared Keychain that stores string values
 * under string keys. initialize obtains the Keychain, and execute dispatches each named action.
 * Keystore work runs on Cordova's thread pool, and each action answers its callback with a value
 * or one of the status strings. Every action except isUnlocked runs only while isUnlocked reports
 * the device keystore usable. Otherwise execute returns false, and an initialize call only records
 * the lock alert texts that a later isUnlocked call shows when the store is still locked. The
 * Keychain and the alert texts are static, so plugin instances share them.
 */
package br.com.torrilin.cordova.plugin;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import br.com.torrilin.security.Keychain;
import br.com.torrilin.sqlite.Entry;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nick.androidkeystore.android.security.KeyStore;
import org.nick.androidkeystore.android.security.KeyStoreJb43;
import org.nick.androidkeystore.android.security.KeyStoreKk;
import org.nick.androidkeystore.android.security.KeyStoreM;

public class AndroidKeychainPlugin extends CordovaPlugin {

	private static final String TAG = AndroidKeychainPlugin.class.getSimpleName();
	/**
	 * Set in initialize. If getInstance threw, this stays null, and later actions fail inside
	 * their try blocks and report ERROR.
	 */
	private static Keychain kc;

	// Status values returned to the callbacks
	private static final String COMMAND_STATUS_OK = "OK";
	private static final String COMMAND_STATUS_ERROR = "ERROR";
	/**
	 * NOSET and NOGET mean that setKey or getKey returned null rather than threw.
	 */
	private static final String COMMAND_STATUS_NOSET = "NOSET";
	private static final String COMMAND_STATUS_NOGET = "NOGET";
	/**
	 * Sent to an isUnlocked call made while the keystore is locked.
	 */
	private static final String COMMAND_STATUS_ERROR_LOCKED = "LOCKED";

	// Used by JS
	private static final String ACTION_INITIALIZE = "initialize";
	private static final String ACTION_RESET = "reset";
	private static final String ACTION_GET_FOR_KEY = "getForKey";
	private static final String ACTION_SET_FOR_KEY = "setForKey";
	private static final String ACTION_REMOVE_FOR_KEY = "removeForKey";
	private static final String ACTION_IS_UNLOCKED = "isUnlocked";

	/**
	 * Intent actions for the system credential-unlock screen. unlock uses the older one below
	 * Honeycomb.
	 */
	private static final String OLD_UNLOCK_ACTION = "android.credentials.UNLOCK";
	private static final String UNLOCK_ACTION = "com.android.credentials.UNLOCK";

	/**
	 * Taken from the initialize parameters whether or not the store is unlocked. Both are null
	 * until an initialize call has been handled.
	 */
	private static String lockAlert;
	private static String lockAlertTitle;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		Context context = cordova.getActivity().getApplicationContext();

		Log.i(TAG, ">>>>>>>>>>>> Calling Keychain getInstance to SDK_INT: " + Build.VERSION.SDK_INT);
		// Any Throwable is caught and logged so plugin setup still completes, leaving kc as it was
		// before.
		try {
			kc = Keychain.getInstance(context);
		} catch (Throwable t) {
			Log.e(TAG, ">>>>>>>>>>>>> Error trying retrieve keychain instance", t);
		}
	}

	@Override
	public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Stays false for an unknown action and for any action other than isUnlocked while the
		// store is locked. Cordova treats a false return as an invalid action.
		boolean res = false;

		Log.d(TAG, "PLUGIN ACTION:" + action);

		// Store needs to be unlocked
		// Only when trying to read/write keystore
		if(isUnlocked() || ACTION_IS_UNLOCKED.equals(action)){
			if(ACTION_IS_UNLOCKED.equals(action)){
				
				Log.d(TAG, ">>>>>>>>>> Keystore unprotected by Screen Lock");
				
				if(!isUnlocked()){
					
					// Copied into finals so the delayed runnable shows the texts as they are at
					// this moment.
					final String title = lockAlertTitle;
					final String body = lockAlert;
					
					// The alert is posted 500 ms later; the caller gets LOCKED at once.
					new Handler().postDelayed(new Runnable() {
						@Override
				        public void run() {
							Log.d(TAG, ">>>>>>>>>> Delayed alert about auto login.");
							try {
								// Any failure to build or show the dialog is only logged, and the
								// LOCKED reply has already gone out.
								new AlertDialog.Builder(
										cordova.getActivity()).setTitle(title).setMessage(body)
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										}).show();
							} catch (Exception e) {
								Log.e(TAG, "Error openning alert", e);
							}
				        }
				    }, 500);
					callbackContext.error(COMMAND_STATUS_ERROR_LOCKED);
				} else {
					callbackContext.success(COMMAND_STATUS_OK);
				}
				
				res = true;
			}else if (ACTION_INITIALIZE.equals(action)) {

				// Parse parameters
				JSONObject params = parseParameters(args);
				// Parameters are read on the calling thread. A missing field makes getString throw
				// JSONException out of execute before any work is queued or any callback is sent.
				String servicename 	 = params.getString("servicename");
				// Upper-casing makes the check case-insensitive, so "on" or "On" enables RSA and
				// any other text leaves it off.
				final String enableRSA = params.getString("enableRSA").toUpperCase();
				lockAlert = params.getString("lockAlert");
				lockAlertTitle = params.getString("lockAlertTitle");

				Log.d(TAG,"<<< INITIALIZE >>> action was sent to plugin");

				// The callback is answered from the pool thread once enableRSA (if requested) and
				// initialize have both finished.
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {

						try {

							if ("ON".equals(enableRSA)) {
								Log.d(TAG,">>>>>>>>>>>> Enabling RSA...");
								kc.enableRSA();
							}

							kc.initialize();
							callbackContext.success(COMMAND_STATUS_OK);
						} catch (Exception e) {
							Log.e(TAG,"Error: "	+ e.getMessage(), e);
							callbackContext.error(COMMAND_STATUS_ERROR);
						}
					}
				});
				res = true;
			} 
			else if(ACTION_RESET.equals(action)){
				
				// Parse parameters
				JSONObject params = parseParameters(args);
				String servicename = params.getString("servicename");
				
				Log.i(TAG, " <<< RESET >>> action was sent to plugin");

				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							// A throw from resetKeys is reported as ERROR. Success carries only
							// OK.
							kc.resetKeys();

							callbackContext.success(COMMAND_STATUS_OK);
						} catch (Exception e) {

							Log.e(TAG,"Error: "	+ e.getMessage(), e);
							callbackContext.error(COMMAND_STATUS_ERROR);
						}
					}
				});
				res = true;
			} 
			else if (ACTION_GET_FOR_KEY.equals(action)) {
				// Parse parameters
				JSONObject params = parseParameters(args);
				String servicename = params.getString("servicename");
				
				final String key = params.getString("key");
				Log.i(TAG, " <<< GET >>> action was sent to plugin. \n<<< GET >>> KEY(" + key+")");

				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {

							// Retrieve data
							String data = kc.getKey(key);
							// Only whether a value exists is logged: it is masked as *** or
							// printed as null.
							Log.i(TAG, " <<< GET >>> action was sent to plugin. \n<<< GET >>> KEY(" + key+") =>"
									+ " \n<<< GET >>> VALUE(" + (data != null ? "***" : null) + ")");

							if (data != null) {
								callbackContext.success(data);
							} else {
								callbackContext.error(COMMAND_STATUS_NOGET);
							}

						} catch (Exception e) {

							Log.e(TAG,"Error: " + e.getMessage(), e);
							callbackContext.error(COMMAND_STATUS_ERROR);
						}
					}
				});
				res = true;
			} 
			else if (ACTION_SET_FOR_KEY.equals(action)) {
				// Parse parameters
				JSONObject params = parseParameters(args);
				String servicename = params.getString("servicename");
				final String key = params.getString("key");
				final String value = params.getString("value");
				Log.i(TAG, " <<< SET >>> action was sent to plugin. \nKEY(" + key+") =>"+ " \n<<< SET >>> VALUE(***)");

				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							// The Entry pairs key and value for setKey. A non-null return counts
							// as stored and is logged, but the caller receives only OK.
							Entry e = new Entry(key, value);

							// Store data
							String data = kc.setKey(e);
							Log.i(TAG," <<< SET >>> action was sent to plugin. \n<<< SET >>> KEY(" + key + ") =>"
									+ " \n<<< SET >>> RESULT(" + data + ")");

							if (data != null) {
								callbackContext.success(COMMAND_STATUS_OK);
							} else {
								callbackContext.error(COMMAND_STATUS_NOSET);
							}

						} catch (Exception e) {

							Log.e(TAG,"Error: " + e.getMessage(), e);
							callbackContext.error(COMMAND_STATUS_ERROR);
						}
					}
				});

				res = true;
			} 
			else if (ACTION_REMOVE_FOR_KEY.equals(action)) {
				// Parse parameters
				JSONObject params = parseParameters(args);
				String servicename = params.getString("servicename");
				final String key = params.getString("key");

				Log.i(TAG, String.format(" <<< REMOVE >>> action was sent to plugin. KEY(%s)", key));

				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {

							// Nothing is returned from removeKey, so OK is sent whenever it does
							// not throw.
							kc.removeKey(key);
							callbackContext.success(COMMAND_STATUS_OK);

						} catch (Exception e) {

							Log.e(TAG,"Error: " + e.getMessage(), e);
							callbackContext.error(COMMAND_STATUS_ERROR);
						}
					}
				});
				res = true;
			}
		}
		else {

			// The store is locked and the action is not isUnlocked, so no callback is sent and
			// execute returns false.
			Log.d(TAG, ">>>>>>>>>> Keystore unprotected by Screen Lock");

			// Keep the alert texts so isUnlocked can show them later
			if(ACTION_INITIALIZE.equals(action)){
				JSONObject params = parseParameters(args);
				// Only the alert texts are saved here. kc.initialize is not called while the store
				// is locked.
				lockAlert = params.getString("lockAlert");
				lockAlertTitle = params.getString("lockAlertTitle");
			}
		}
		return res;
	}

	/**
	 * Called when the activity is to be shut down.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Because kc is static, this affects every plugin instance, and the reference is kept
		// rather than cleared.
		if (kc != null) {
			kc.destroy();
		}
	}

	/**
	 * Called when the WebView navigates or refreshes.
	 */
	@Override
	public void onReset() {
		// A navigation or refresh destroys the Keychain the same way shutdown does. kc is
		// reassigned only when initialize runs again.
		onDestroy();
	}

	/**
	 * Convenience method for parsing parameters.
	 * 
	 * @param args the plugin arguments, expected to hold a single object
	 * @return the first argument as a JSON object
	 * @throws JSONException if the argument cannot be read
	 */
	private JSONObject parseParameters(JSONArray args) throws JSONException {
		// Exactly one non-null argument is required. For example, [{...}] passes, while [] or
		// [null] throws IllegalArgumentException. A first argument that is not an object fails the
		// cast with ClassCastException.
		if (args.length()!= 1 || args.isNull(0))
			throw new IllegalArgumentException("Invalid arguments specified!");

		return (JSONObject) args.get(0);
	}

	/**
	 * Opens the system unlock screen in a new task only when the store is locked. If no activity
	 * handles the intent, the error is logged and a short toast is shown.
	 */
	private void unlock(final Context context) {
		boolean unlocked = isUnlocked();

		String unlockActionIntent;
		// For example, a device below API 11 uses "android.credentials.UNLOCK", and API 11 or
		// above uses the com.android action.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			unlockActionIntent = OLD_UNLOCK_ACTION;
		} else {
			unlockActionIntent = UNLOCK_ACTION;
		}

		try {
			if (!unlocked) {
				Intent in = new Intent(unlockActionIntent);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(in);
			}

		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No UNLOCK activity: " + e.getMessage(), e);
			Toast.makeText(context, "No keystore unlock activity found.",
					Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isUnlocked() {
		KeyStore ks;
		Log.i(TAG, "Checking store state");
		// The flags are tested in the order KK, JB43, M, and the base KeyStore is the fallback
		// when none is set.
		if (Keychain.IS_KK) {
			ks = KeyStoreKk.getInstance();
		} else if (Keychain.IS_JB43) {
			ks = KeyStoreJb43.getInstance();
		} else if (Keychain.IS_M) {
			ks = KeyStoreM.getInstance();
		} else {
			ks = KeyStore.getInstance();
		}
		Log.i(TAG, "KS STATE: " + ks.state());

		// At API 22 or below, the store must be in state UNLOCKED. Above API 22, the result is
		// always true, though the state is still queried and logged. For example, API 21 with any
		// other state gives false, and API 23 gives true.
		return !(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && ks.state() != KeyStore.State.UNLOCKED);
	}
}
