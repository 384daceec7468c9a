package com.britelin.plugin;

import java.util.Properties;

/**
 * Features a plugin is asked for, given as "key=value" pairs separated by ',' or ';'.
 */
public class Features {

	private final Properties values = new Properties();

	public Features(String spec) {
		for (String pair : spec.split("[,;]")) {
			int eq = pair.indexOf('=');
			if (eq > 0) values.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
	}

	public String get(String key) {
		return values.getProperty(key);
	}
}
