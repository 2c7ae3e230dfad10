/*
 * Registers three plugin classes with the Capacitor bridge, then lets BridgeActivity start the
 * app.
 */
package com.alravel.notebook;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(LocalModelPlugin.class);
		registerPlugin(EmbeddedBrowserPlugin.class);
		registerPlugin(AppUpdatePlugin.class);
		// Comes after the registerPlugin calls so the bridge built here includes those plugins.
		super.onCreate(savedInstanceState);
	}
}
