/*
 * Starts MainActivity under Robolectric and checks that its Cordova web view loaded the local
 * start page and that the plugin manager holds an AndroidKeychainPlugin bound to that same
 * activity.
 */
package br.com.torrilin.bpsp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import br.com.torrilin.cordova.plugin.AndroidKeychainPlugin;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsTheStartPageWithTheKeychainPlugin() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// appView is a field of the activity, read here by reflection.
		CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
		// The Robolectric shadow of the underlying WebView records the last URL loaded into it.
		String url = Shadows.shadowOf((WebView) appView.getView()).getLastLoadedUrl();
		CordovaPlugin plugin = appView.getPluginManager().getPlugin("AndroidKeychainPlugin");
		System.out.println("Start page: " + url + ", plugin: " + plugin.getClass().getName());

		assertEquals("https://localhost/index.html", url);
		assertTrue(plugin instanceof AndroidKeychainPlugin);
		// assertSame checks identity: the plugin's cordova interface must give back this very
		// activity instance.
		assertSame(activity, plugin.cordova.getActivity());
	}
}
