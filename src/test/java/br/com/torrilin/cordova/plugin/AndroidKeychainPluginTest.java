/*
 * Each test starts the app afresh and fetches the plugin, then sends actions through call, which
 * blocks until the callback delivers a result. Besides the answers, the tests look behind the
 * plugin: raw stored rows through Keychain's static data source, and keys through the in-memory
 * KeyStoreM.
 */
package br.com.torrilin.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import br.com.torrilin.bpsp.app.MainActivity;
import br.com.torrilin.security.Keychain;
import br.com.torrilin.sqlite.Entry;
import br.com.torrilin.sqlite.KeychainDataSource;
import br.com.torrilin.util.ZipUtil;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nick.androidkeystore.Crypto;
import org.nick.androidkeystore.android.security.KeyStoreM;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each job driven as Cordova drives it: the plugin from the started app's plugin manager, execute
 * with the raw arguments, the result from the callback once the thread pool has run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidKeychainPluginTest {

	/**
	 * The argument object is left unclosed because call appends params and then "}]". For example,
	 * call("reset", "") sends [{servicename:'security'}], and set("pin", "1111") sends
	 * [{servicename:'security',key:'pin',value:'1111'}]. Params must therefore be empty or start
	 * with a comma, and keys and values must not contain a single quote.
	 */
	private static final String SERVICE = "{servicename:'security'";

	/**
	 * Kept so tests can drive the activity through pause, stop and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private CordovaPlugin plugin;

	@Before
	public void startApp() {
		// setup runs the activity through creation and resume, which builds the web view and its
		// plugins.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		CordovaWebView appView = ReflectionHelpers.getField(controller.get(), "appView");
		plugin = appView.getPluginManager().getPlugin("AndroidKeychainPlugin");
	}

	private PluginResult call(String action, String params) throws Exception {
		final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();
		// The override captures the result instead of sending it to a web view, which is why the
		// web view argument can be null. The queue hands the result across threads because it
		// arrives from the pool.
		CallbackContext callback = new CallbackContext("Keychain1", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.add(result);
			}
		};
		// execute returning true means the plugin accepted the action.
		assertTrue(plugin.execute(action, "[" + SERVICE + params + "}]", callback));
		// Waits up to 30 seconds; a null result fails the next assertion, naming the action.
		PluginResult result = results.poll(30, TimeUnit.SECONDS);
		assertTrue("no callback for " + action, result != null);
		return result;
	}

	private void assertOk(String expected, PluginResult result) {
		// getStatus returns an int, so the expected status is compared by its ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals(expected, result.getStrMessage());
	}

	private void initialize(String enableRSA) throws Exception {
		assertOk("OK", call("initialize", ",enableRSA:'" + enableRSA + "',lockAlert:'Lock',lockAlertTitle:'Locked'"));
	}

	private void set(String key, String value) throws Exception {
		assertOk("OK", call("setForKey", ",key:'" + key + "',value:'" + value + "'"));
	}

	/**
	 * Returns the raw result so a caller can also check a failing status.
	 */
	private PluginResult get(String key) throws Exception {
		return call("getForKey", ",key:'" + key + "'");
	}

	/**
	 * The private static ds of Keychain, read by reflection; this is the object the plugin itself
	 * stores through.
	 */
	private static KeychainDataSource dataSource() {
		return ReflectionHelpers.getStaticField(Keychain.class, "ds");
	}

	/**
	 * Opens, reads and closes the data source around a single lookup, giving the stored text as
	 * written or null when no row exists.
	 */
	private static String stored(String key) {
		KeychainDataSource ds = dataSource();
		ds.open();
		try {
			Entry entry = ds.getEntryByKey(key);
			return entry == null ? null : entry.getValue();
		} finally {
			ds.close();
		}
	}

	@Test
	public void initializeCreatesTheKey() throws Exception {
		// Deleting the alias first makes its creation by initialize observable. A second
		// initialize, with enableRSA "On" and the key already present, must also answer OK.
		KeyStoreM.getInstance().delete("aes_key");
		initialize("off");
		assertTrue(KeyStoreM.getInstance().contains("aes_key"));
		initialize("On");
	}

	@Test
	public void setThenGetGivesTheValuesBackAndStoresCiphertext() throws Exception {
		initialize("off");
		set("user", "alice");
		set("password", "s3cret");
		assertOk("alice", get("user"));
		assertOk("s3cret", get("password"));
		// The raw row must not contain the plaintext.
		assertFalse(stored("password").contains("s3cret"));

		// The 17-character unit repeats 471 times, giving 8007 characters. Being repetitive, it
		// compresses, so the first delimited part of the stored text must be the gzip flag.
		StringBuilder longValue = new StringBuilder();
		while (longValue.length() < 8000) {
			longValue.append("token-0123456789;");
		}
		set("long", longValue.toString());
		assertOk(longValue.toString(), get("long"));
		assertTrue(ZipUtil.isGZIP(Crypto.splitCipheredTextWithZipFlag(stored("long"))[0]));
	}

	@Test
	public void setAgainReplacesTheValue() throws Exception {
		initialize("off");
		set("pin", "1111");
		set("pin", "2222");
		assertOk("2222", get("pin"));
	}

	@Test
	public void removeForKeyDeletesTheEntry() throws Exception {
		initialize("off");
		set("token", "abc");
		assertOk("OK", call("removeForKey", ",key:'token'"));
		// After removal a lookup answers with a non-OK status and no row is left.
		assertNotEquals(PluginResult.Status.OK.ordinal(), get("token").getStatus());
		assertNull(stored("token"));
	}

	@Test
	public void resetRemovesTheEntriesAndKeepsTheKeychainUsable() throws Exception {
		initialize("off");
		set("user", "alice");
		// Captured so the test can check that reset generated a different key, and that the
		// keychain still round-trips with it.
		SecretKey before = KeyStoreM.getInstance().getSecret("aes_key");
		assertOk("OK", call("reset", ""));
		assertNull(stored("user"));
		assertNotEquals(before, KeyStoreM.getInstance().getSecret("aes_key"));
		set("user", "bob");
		assertOk("bob", get("user"));
	}

	@Test
	public void isUnlockedAnswersOkWithoutAlert() throws Exception {
		assertOk("OK", call("isUnlocked", ""));
		// Idling the main looper for 600 ms lets any posted alert appear; none may.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void resetAndDestroyCloseTheDataSource() throws Exception {
		// onReset and activity destroy must each close the shared data source, so it is opened
		// before each one to make the closing observable.
		KeychainDataSource ds = dataSource();
		ds.open();
		plugin.onReset();
		assertFalse(ds.isOpen());
		ds.open();
		controller.pause().stop().destroy();
		assertFalse(ds.isOpen());
	}

	@Test
	public void destroyAfterTheKeychainFailedToStartDoesNotThrow() {
		// With the plugin's static kc set to null, tearing down the activity must still complete
		// without throwing.
		ReflectionHelpers.setStaticField(AndroidKeychainPlugin.class, "kc", null);
		controller.pause().stop().destroy();
	}

	@Test
	public void noArgumentObjectIsRejected() throws Exception {
		// Cordova's PluginManager sends this exception's message as the error result
		try {
			// "[]" carries no argument object, so execute throws instead of returning a result.
			plugin.execute("getForKey", "[]", new CallbackContext("Keychain3", null));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid arguments specified!", e.getMessage());
		}
	}
}
