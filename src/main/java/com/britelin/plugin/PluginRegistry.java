package com.britelin.plugin;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

/**
 * Hands out the plugin that implements a service for the given features. For the language XML the
 * services are the JAXP parser factories.
 */
public class PluginRegistry {

	public static Object getInstance(Class service, Features features) {
		if ("XML".equals(features.get("lang"))) {
			if (service == DocumentBuilderFactory.class) return DocumentBuilderFactory.newInstance();
			if (service == SAXParserFactory.class) return SAXParserFactory.newInstance();
		}
		throw new IllegalArgumentException("No plugin for " + service.getName() + " with lang=" + features.get("lang"));
	}
}
