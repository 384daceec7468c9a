/*
 * Builds DOM documents from HTML, well-formed or not, behind the standard JAXP factory interface.
 * Each builder reads the whole input from its character stream, else its byte stream, else the
 * system id, has jsoup parse it, and converts the result to a W3C DOM without namespaces. Empty
 * documents and the DOM implementation come from an ordinary XML builder made alongside. The
 * factory takes no attributes or features: every setter and getter throws.
 */
package com.britelin.jaxp;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

/**
 * A DocumentBuilderFactory whose builders parse HTML, well-formed or not, into a DOM. The HTML
 * parser is jsoup; its result is converted to a W3C DOM with elements in no namespace, so that
 * XPath finds them by their plain names.
 */
public class HTMLDocumentBuilderFactory extends DocumentBuilderFactory {

	public static HTMLDocumentBuilderFactory newInstance() {
		return new HTMLDocumentBuilderFactory();
	}

	public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// Used only for newDocument and getDOMImplementation; HTML parsing never goes through it.
		final DocumentBuilder xmlBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		return new DocumentBuilder() {
			public Document parse(InputSource in) throws IOException {
				// The system id is both the base for relative links and, when no stream is given,
				// the location read; without one the base is empty.
				String base = in.getSystemId() == null ? "" : in.getSystemId();
				org.jsoup.nodes.Document html;
				// A character stream wins over a byte stream, so its text is parsed without any
				// charset detection.
				if (in.getCharacterStream() != null) {
					StringBuilder text = new StringBuilder();
					Reader r = in.getCharacterStream();
					char[] buf = new char[8192];
					for (int n; (n = r.read(buf)) > 0;) text.append(buf, 0, n);
					html = Jsoup.parse(text.toString(), base);
				} else {
					InputStream bytes = in.getByteStream();
					// The system id is resolved against "file:", so a plain path reads a local
					// file while a full URL keeps its own scheme.
					if (bytes == null) bytes = new URL(new URL("file:"), base).openStream();
					try {
						// A null encoding leaves jsoup to work out the charset from the bytes.
						html = Jsoup.parse(bytes, in.getEncoding(), base);
					} finally {
						bytes.close();
					}
				}
				return new W3CDom().namespaceAware(false).fromJsoup(html);
			}
			public boolean isNamespaceAware() { return false; }
			public boolean isValidating() { return false; }
			// Entity resolver and error handler have no effect on jsoup's parsing, so both are
			// ignored.
			public void setEntityResolver(EntityResolver er) { }
			public void setErrorHandler(ErrorHandler eh) { }
			public Document newDocument() { return xmlBuilder.newDocument(); }
			public DOMImplementation getDOMImplementation() { return xmlBuilder.getDOMImplementation(); }
		};
	}

	/**
	 * No attributes are supported; any name is rejected.
	 */
	public void setAttribute(String name, Object value) {
		throw new IllegalArgumentException("Unsupported attribute: " + name);
	}

	public Object getAttribute(String name) {
		throw new IllegalArgumentException("Unsupported attribute: " + name);
	}

	/**
	 * No features are supported; any name is rejected.
	 */
	public void setFeature(String name, boolean value) throws ParserConfigurationException {
		throw new ParserConfigurationException("Unsupported feature: " + name);
	}

	public boolean getFeature(String name) throws ParserConfigurationException {
		throw new ParserConfigurationException("Unsupported feature: " + name);
	}
}
