package com.britelin.pdom;

import com.britelin.ds.DataServerException;
import com.britelin.util.io.ProgressFileStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Parses XML into the document of a PDOM with the settings of its PDOMParserFactory.
 */
public class PDOMParser {

	private final SAXParser parser;
	private final boolean createDTDNodes, createEntityReferenceNodes;
	private final String whitespacePolicy;

	PDOMParser(SAXParser parser, boolean createDTDNodes, boolean createEntityReferenceNodes, String whitespacePolicy) {
		this.parser = parser;
		this.createDTDNodes = createDTDNodes;
		this.createEntityReferenceNodes = createEntityReferenceNodes;
		this.whitespacePolicy = whitespacePolicy;
	}

	public void parse(InputStream in, PDOM pdom) throws SAXException, IOException, DataServerException {
		InputSource source = new InputSource(in);
		if (in instanceof ProgressFileStream) source.setSystemId(((ProgressFileStream) in).getSystemId());
		parse(source, pdom);
	}

	public void parse(StreamSource in, PDOM pdom) throws SAXException, IOException, DataServerException {
		parse(SAXSource.sourceToInputSource(in), pdom);
	}

	/** Appends the parsed nodes to the PDOM's document; a node it refuses gives a DataServerException. */
	public void parse(InputSource in, PDOM pdom) throws SAXException, IOException, DataServerException {
		Document doc = pdom.getDocument();
		Builder b = new Builder(doc);
		pdom.deferStructureIndexUpdate();
		parser.setProperty("http://xml.org/sax/properties/lexical-handler", b);
		parser.setProperty("http://xml.org/sax/properties/declaration-handler", b);
		doc.setStrictErrorChecking(false); // entity reference nodes are read-only otherwise
		try {
			parser.parse(in, b);
		} catch (DOMException e) {
			throw new DataServerException("PDOM document refused a parsed node: " + e, e);
		} finally {
			doc.setStrictErrorChecking(true);
		}
	}

	/** Builds the DOM from the SAX events. */
	private final class Builder extends DefaultHandler2 {
		final Document doc;
		final boolean namespaces = parser.isNamespaceAware();
		final StringBuilder text = new StringBuilder();
		/** Namespace declarations for the next element: prefix, uri pairs. */
		final List<String> prefixes = new ArrayList<>();
		/** Replacement texts of the internal entities that hold text only. */
		final Map<String, String> texts = new HashMap<>();
		Node current;
		boolean cdata, dtd;
		/** Characters still to come that are the text of the last entity reference node. */
		int skip;

		Builder(Document doc) {
			this.doc = doc;
			current = doc;
		}

		/** Appends the text collected so far as a text or CDATA node, as the whitespace policy allows. */
		void flush() {
			if (text.length() == 0) return;
			String s = text.toString();
			text.setLength(0);
			if (cdata) current.appendChild(doc.createCDATASection(s));
			else if (!"skip-all-ws".equals(whitespacePolicy) || !s.matches("[ \t\n\r]*"))
				current.appendChild(doc.createTextNode(s));
		}

		void append(Node n) {
			flush();
			current.appendChild(n);
		}

		public void startPrefixMapping(String prefix, String uri) {
			prefixes.add(prefix);
			prefixes.add(uri);
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			Element e = namespaces ? doc.createElementNS(uri.isEmpty() ? null : uri, qName) : doc.createElement(qName);
			for (int i = 0; i < prefixes.size(); i += 2) {
				String p = prefixes.get(i);
				e.setAttributeNS("http://www.w3.org/2000/xmlns/", p.isEmpty() ? "xmlns" : "xmlns:" + p, prefixes.get(i + 1));
			}
			prefixes.clear();
			for (int i = 0; i < atts.getLength(); i++) {
				if (namespaces) e.setAttributeNS(atts.getURI(i).isEmpty() ? null : atts.getURI(i), atts.getQName(i), atts.getValue(i));
				else e.setAttribute(atts.getQName(i), atts.getValue(i));
			}
			append(e);
			current = e;
		}

		public void endElement(String uri, String localName, String qName) {
			flush();
			current = current.getParentNode();
		}

		public void characters(char[] ch, int start, int length) {
			int n = Math.min(skip, length);
			skip -= n;
			text.append(ch, start + n, length - n);
		}

		public void ignorableWhitespace(char[] ch, int start, int length) {
			if ("preserve-all-ws".equals(whitespacePolicy)) text.append(ch, start, length);
		}

		public void processingInstruction(String target, String data) {
			if (!dtd) append(doc.createProcessingInstruction(target, data));
		}

		public void endDocument() {
			flush();
		}

		public void comment(char[] ch, int start, int length) {
			if (!dtd) append(doc.createComment(new String(ch, start, length)));
		}

		public void startCDATA() {
			flush();
			cdata = true;
		}

		public void endCDATA() {
			flush();
			cdata = false;
		}

		public void startDTD(String name, String publicId, String systemId) {
			if (createDTDNodes) append(PDOM.DOM.createDocumentType(name, publicId, systemId));
			dtd = true;
		}

		public void endDTD() {
			dtd = false;
		}

		/** Document entities, not parameter entities or the external DTD subset. */
		boolean isReference(String name) {
			return createEntityReferenceNodes && !dtd && !name.startsWith("%") && !name.equals("[dtd]");
		}

		public void internalEntityDecl(String name, String value) {
			if (value.indexOf('<') < 0 && value.indexOf('&') < 0) texts.put(name, value);
		}

		public void startEntity(String name) {
			if (!isReference(name)) return;
			Node r = doc.createEntityReference(name);
			append(r);
			current = r;
			// The parser may report the text of an entity only after its end; a text-only entity
			// gets its text here and the parser's copy is skipped.
			String v = texts.get(name);
			if (v != null) {
				text.append(v);
				flush();
				skip = v.length();
			}
		}

		public void endEntity(String name) {
			if (!isReference(name)) return;
			flush();
			current = current.getParentNode();
		}
	}
}
