package com.britelin.pdom;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;

/**
 * Settings for PDOMParsers: the SAX parser factory (namespace awareness, validation) and what the
 * parser puts into the document.
 */
public class PDOMParserFactory {

	private final SAXParserFactory saxFactory = SAXParserFactory.newInstance();
	private boolean createDTDNodes, createEntityReferenceNodes;
	private String whitespacePolicy = "preserve-all-ws";

	public PDOMParserFactory() {
	}

	/** This factory's own SAX parser factory. */
	public SAXParserFactory getSAXParserFactory() {
		return saxFactory;
	}

	/** Whether the DOCTYPE node is created. */
	public boolean getCreateDTDNodes() {
		return createDTDNodes;
	}

	public void setCreateDTDNodes(boolean create) {
		createDTDNodes = create;
	}

	/** Whether entity reference nodes are created, the entity's content as their children. */
	public boolean getCreateEntityReferenceNodes() {
		return createEntityReferenceNodes;
	}

	public void setCreateEntityReferenceNodes(boolean create) {
		createEntityReferenceNodes = create;
	}

	/** "preserve-all-ws", "skip-ignoreable-ws" or "skip-all-ws". */
	public String getWhitespacePolicy() {
		return whitespacePolicy;
	}

	public void setWhitespacePolicy(String policy) {
		whitespacePolicy = policy;
	}

	public PDOMParser newParser() throws ParserConfigurationException, SAXException {
		return new PDOMParser(saxFactory.newSAXParser(), createDTDNodes, createEntityReferenceNodes, whitespacePolicy);
	}
}
