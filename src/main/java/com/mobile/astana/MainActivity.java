package com.mobile.astana;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova's activity, which reads res/xml/config.xml and so registers DBPlugin.
 */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate reads config.xml, which sets launchUrl, so it must run first.
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}
}
