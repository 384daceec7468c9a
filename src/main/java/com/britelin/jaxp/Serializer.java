/*
 * Writes DOM trees, escaped text and hand-opened tags to one writer, as XML or HTML according to
 * the factory's settings. Each public write first emits the prolog once, if pending, then either
 * walks a node recursively through writeNode and writeElement or writes text directly.
 * writeStartTag and writeEndTag share a stack of open names and must be called in matching pairs.
 * While elements are written, scopes holds one map per open element so that declare emits a
 * namespace declaration only where the output has not already bound the prefix.
 */
package com.britelin.jaxp;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes DOM nodes and text as XML or HTML. A node written out of its document gets the namespace
 * declarations of its ancestors that it uses. IO failures come as SerializerException; runtime
 * exceptions of the writer (a size limit, for example) pass through unchanged.
 */
public class Serializer {

	/**
	 * Names are padded with spaces so a lookup of " br " can only match a whole name.
	 */
	static final String VOID_ELEMENTS = " area base basefont br col frame hr img input isindex link meta param ";

	final Writer out;
	final boolean html;
	final String indentation;
	final String encoding;
	/** Set for stream output, where characters the encoding lacks become character references. */
	final CharsetEncoder encoder;
	/**
	 * Cleared by the first write of any kind, so the prolog appears at most once per serializer.
	 */
	boolean prologPending;
	final Stack<String> openTags = new Stack<>();
	/** Prefix to namespace bindings declared in the output so far, innermost last. */
	final ArrayList<HashMap<String, String>> scopes = new ArrayList<>();

	Serializer(SerializerFactory factory, Writer out, boolean toStream) {
		this.out = out;
		html = factory.html;
		indentation = factory.indentation;
		encoding = factory.encoding;
		// Only stream output needs the encoder; the writer made by the factory reports the charset
		// it actually uses.
		encoder = toStream ? Charset.forName(((OutputStreamWriter) out).getEncoding()).newEncoder() : null;
		prologPending = factory.writeProlog;
	}

	public void write(Node node) throws SerializerException {
		try {
			// The node is passed so that an HTML document carrying its own doctype does not get a
			// second one.
			prolog(node);
			writeNode(node, 0);
		} catch (IOException e) {
			throw new SerializerException("Writing failed", e);
		}
	}

	/** Writes text content, escaped. */
	public void write(String text) throws SerializerException {
		try {
			prolog(null);
			escape(text, false);
		} catch (IOException e) {
			throw new SerializerException("Writing failed", e);
		}
	}

	public void writeStartTag(String name) throws SerializerException {
		try {
			prolog(null);
			out.write("<" + name + ">");
			openTags.push(name);
		} catch (IOException e) {
			throw new SerializerException("Writing failed", e);
		}
	}

	/** Closes the tag opened last by writeStartTag. */
	public void writeEndTag() throws SerializerException {
		try {
			// An end tag without a matching writeStartTag throws EmptyStackException, which is not
			// converted.
			out.write("</" + openTags.pop() + ">");
		} catch (IOException e) {
			throw new SerializerException("Writing failed", e);
		}
	}

	public void close() throws SerializerException {
		try {
			out.close();
		} catch (IOException e) {
			throw new SerializerException("Closing failed", e);
		}
	}

	void prolog(Node node) throws IOException {
		if (!prologPending) return;
		prologPending = false;
		if (!html) {
			out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
		} else if (node == null || node.getNodeType() != Node.DOCUMENT_NODE || ((org.w3c.dom.Document) node).getDoctype() == null) {
			out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
		}
	}

	void writeNode(Node node, int depth) throws IOException {
		switch (node.getNodeType()) {
			case Node.DOCUMENT_NODE:
			case Node.DOCUMENT_FRAGMENT_NODE:
				boolean first = true;
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					// With indentation, whitespace-only text between top-level nodes is dropped
					// and the nodes are separated by line breaks instead.
					if (indentation != null && isBlank(child)) continue;
					if (!first && indentation != null) out.write("\n");
					writeNode(child, depth);
					first = false;
				}
				break;
			case Node.ELEMENT_NODE:
				writeElement(node, depth);
				break;
			// An attribute node alone is written as its escaped value, not as name="value".
			case Node.ATTRIBUTE_NODE:
			case Node.TEXT_NODE:
				escape(node.getNodeValue(), false);
				break;
			case Node.CDATA_SECTION_NODE:
				out.write("<![CDATA[" + node.getNodeValue() + "]]>");
				break;
			case Node.COMMENT_NODE:
				out.write("<!--" + node.getNodeValue() + "-->");
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				// An HTML processing instruction ends with '>' only.
				out.write("<?" + node.getNodeName() + (node.getNodeValue().length() > 0 ? " " + node.getNodeValue() : "") + (html ? ">" : "?>"));
				break;
			case Node.ENTITY_REFERENCE_NODE:
				out.write("&" + node.getNodeName() + ";");
				break;
			case Node.DOCUMENT_TYPE_NODE:
				DocumentType dt = (DocumentType) node;
				out.write("<!DOCTYPE " + dt.getName());
				if (dt.getPublicId() != null) out.write(" PUBLIC \"" + dt.getPublicId() + "\" \"" + dt.getSystemId() + "\"");
				else if (dt.getSystemId() != null) out.write(" SYSTEM \"" + dt.getSystemId() + "\"");
				// The internal subset is XML only and is left out of HTML output.
				if (dt.getInternalSubset() != null && !html) out.write(" [" + dt.getInternalSubset() + "]");
				out.write(">");
				break;
		}
	}

	void writeElement(Node element, int depth) throws IOException {
		String name = element.getNodeName();
		// The scope is pushed before attributes are written so that declarations made for this
		// element are visible to its children.
		HashMap<String, String> scope = new HashMap<>();
		scopes.add(scope);
		out.write("<" + name);
		NamedNodeMap atts = element.getAttributes();
		// Explicit xmlns attributes are recorded first, so declare does not repeat a binding the
		// element already carries.
		for (int i = 0; i < atts.getLength(); i++) {
			Attr att = (Attr) atts.item(i);
			String attName = att.getName();
			if (attName.equals("xmlns")) scope.put("", att.getValue());
			else if (attName.startsWith("xmlns:")) scope.put(attName.substring(6), att.getValue());
		}
		if (!html) {
			declare(element, scope);
			for (int i = 0; i < atts.getLength(); i++)
				if (atts.item(i).getPrefix() != null && !"xmlns".equals(atts.item(i).getPrefix())) declare(atts.item(i), scope);
		}
		for (int i = 0; i < atts.getLength(); i++) {
			Attr att = (Attr) atts.item(i);
			out.write(" " + att.getName() + "=\"");
			escape(att.getValue(), true);
			out.write("\"");
		}
		Node child = element.getFirstChild();
		// Only an HTML void element with no children is written as a bare start tag such as
		// `<br>`; other empty elements get an end tag in HTML and "/>" in XML.
		if (html && VOID_ELEMENTS.indexOf(" " + name.toLowerCase() + " ") >= 0 && child == null) {
			out.write(">");
		} else if (child == null) {
			out.write(html ? "></" + name + ">" : "/>");
		} else {
			out.write(">");
			// Text in HTML script and style is written unescaped, and such elements are never
			// indented.
			boolean raw = html && (name.equalsIgnoreCase("script") || name.equalsIgnoreCase("style"));
			// Indenting only when the element holds no real text keeps mixed content such as `<p>a
			// <b>b</b></p>` byte for byte.
			boolean block = indentation != null && !raw && isBlockContent(element);
			for (; child != null; child = child.getNextSibling()) {
				if (raw && child.getNodeType() == Node.TEXT_NODE) out.write(child.getNodeValue());
				else if (!block) writeNode(child, depth + 1);
				else if (!isBlank(child)) {
					newLine(depth + 1);
					writeNode(child, depth + 1);
				}
			}
			// The end tag goes on its own line at the element's depth, under its start tag.
			if (block) newLine(depth);
			out.write("</" + name + ">");
		}
		// Popped on every normal path so the scope list follows the element nesting; an
		// IOException leaves it unbalanced, but the serializer is unusable by then anyway.
		scopes.remove(scopes.size() - 1);
	}

	/** Adds a declaration for the namespace of node when the output has not bound its prefix to it. */
	void declare(Node node, HashMap<String, String> scope) throws IOException {
		// Without a local name the node was made without namespace support, so nothing is declared
		// for it.
		if (node.getLocalName() == null) return; // DOM level 1 node: namespaces unknown
		String prefix = node.getPrefix() == null ? "" : node.getPrefix();
		String uri = node.getNamespaceURI() == null ? "" : node.getNamespaceURI();
		String bound = "";
		// Searches the innermost binding of the prefix; a prefix never bound counts as bound to
		// the empty namespace, so unprefixed no-namespace names need no declaration.
		for (int i = scopes.size() - 1; i >= 0; i--) {
			if (scopes.get(i).containsKey(prefix)) {
				bound = scopes.get(i).get(prefix);
				break;
			}
		}
		// Example: an element a:x in namespace u, written out of its document, finds no binding
		// for "a", so it gets xmlns:a="u"; its children in a:u then find the binding and get none.
		if (uri.equals(bound)) return;
		scope.put(prefix, uri);
		out.write(" xmlns" + (prefix.length() > 0 ? ":" + prefix : "") + "=\"");
		escape(uri, true);
		out.write("\"");
	}

	void newLine(int depth) throws IOException {
		out.write("\n");
		for (int i = 0; i < depth; i++) out.write(indentation);
	}

	/** True when the element holds no text but whitespace, so its children go on lines of their own. */
	static boolean isBlockContent(Node element) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			short type = child.getNodeType();
			if ((type == Node.TEXT_NODE && !isBlank(child)) || type == Node.CDATA_SECTION_NODE || type == Node.ENTITY_REFERENCE_NODE)
				return false;
		}
		return true;
	}

	/**
	 * Only text nodes can be blank; comments and other nodes are always written.
	 */
	static boolean isBlank(Node node) {
		return node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() == 0;
	}

	void escape(String text, boolean attribute) throws IOException {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.write("&amp;"); break;
				case '<': out.write("&lt;"); break;
				case '>': out.write("&gt;"); break;
				// Quotes are escaped only inside attribute values, which are always double-quoted.
				case '"': out.write(attribute ? "&quot;" : "\""); break;
				default:
					// For stream output, characters the encoding lacks become decimal references,
					// for example 'é' as "&#233;" under US-ASCII; surrogate halves are written as
					// they are, since a single half cannot be tested.
					if (encoder != null && !encoder.canEncode(c) && !Character.isSurrogate(c)) out.write("&#" + (int) c + ";");
					else out.write(c);
			}
		}
	}
}
