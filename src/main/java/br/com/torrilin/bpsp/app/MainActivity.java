package br.com.torrilin.bpsp.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Main Activity must extend CordovaActivity to load a Cordova webview
 */
public class MainActivity extends CordovaActivity
{
    /**
     * Cordova sets up the webview in super.onCreate, so launchUrl can only be loaded after that
     * call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the start page configured in config.xml
        loadUrl(launchUrl);
    }
}
