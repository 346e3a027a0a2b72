package com.google.code.microlog4android.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for microlog4android's PropertyConfigurator (no registry serves the library): reads
 * assets/microlog.properties when the app has it and keeps the settings; nothing else.
 */
public class PropertyConfigurator {
	public static final String PROPERTIES_FILE = "microlog.properties";
	public static final Properties properties = new Properties();
	private Context context;

	private PropertyConfigurator(Context context) {
		this.context = context;
	}

	public static PropertyConfigurator getConfigurator(Context context) {
		return new PropertyConfigurator(context);
	}

	public void configure() {
		try {
			InputStream in = context.getAssets().open(PROPERTIES_FILE);
			properties.load(in);
			in.close();
		} catch (IOException e) {
			// no microlog.properties: the defaults stay
		}
	}
}
