package com.britelin.pdom;

import javax.xml.transform.dom.DOMSource;

/**
 * Gives PDOM documents as transformation sources.
 */
public class PDOMURIResolver {

	/** A DOMSource over the PDOM's document, with the PDOM URI as system id. */
	public static DOMSource getDOMSource(PDOM pdom) {
		return new DOMSource(pdom.getDocument(), pdom.getURI());
	}
}
