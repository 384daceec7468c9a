/*
 * Exercises the serializer factory for XML and HTML output. The tests cover namespace declarations
 * when a node is written out of its document, indentation, escaping under an encoding that lacks
 * some characters, HTML void elements and raw script text, and wrapping written nodes in a start
 * and an end tag. write() configures a factory's indentation and prolog, writes one node, closes
 * the serializer and returns the text. The last test checks that the HTML builder gives
 * well-formed pages a DOM structure.
 */
package com.britelin.jaxp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class SerializerTest {

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace-aware parsing gives the nodes their URIs, and the serializer has to redeclare
		// those URIs.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static String write(String method, String indent, boolean prolog, org.w3c.dom.Node node) throws Exception {
		SerializerFactory factory = SerializerFactory.newInstance(method);
		factory.setIndentationString(indent);
		factory.setWriteProlog(prolog);
		StringWriter out = new StringWriter();
		Serializer s = factory.newSerializer(out);
		s.write(node);
		s.close();
		return out.toString();
	}

	@Test
	void nodeOutOfItsDocumentDeclaresTheNamespacesItUses() throws Exception {
		Document doc = parse("<r xmlns='urn:d' xmlns:p='urn:p'><p:a p:x='1'><b/></p:a></r>");
		// The declarations live on r, which is not written, so the output has to declare p on p:a
		// and the default namespace on b.
		String xml = write("XML", null, false, doc.getDocumentElement().getFirstChild());
		assertEquals("<p:a xmlns:p=\"urn:p\" p:x=\"1\"><b xmlns=\"urn:d\"/></p:a>", xml);
		// written again it parses to the same names
		Document again = parse(xml);
		assertEquals("urn:d", again.getDocumentElement().getFirstChild().getNamespaceURI());
	}

	@Test
	void indentationBreaksElementContentButKeepsMixedContent() throws Exception {
		Document doc = parse("<a>\n <b>x <i>y</i></b>\n <c/></a>");
		// With a tab indent, the element-only content of a is broken onto tabbed lines, while b
		// holds text and is written exactly as parsed.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a>\n\t<b>x <i>y</i></b>\n\t<c/>\n</a>",
			write("XML", "\t", true, doc));
		// With no indent string, the whitespace nodes of the source come out unchanged.
		assertEquals("<a>\n <b>x <i>y</i></b>\n <c/></a>", write("XML", null, false, doc));
	}

	@Test
	void escapesMarkupAndCharactersTheEncodingLacks() throws Exception {
		Document doc = parse("<a t='&quot;&lt;'>&amp;&lt;\u20ac<![CDATA[<&>]]><!--c--><?pi d?></a>");
		SerializerFactory factory = SerializerFactory.newInstance("XML");
		// ISO-8859-1 has no euro sign, so it is written as a character reference, while the CDATA
		// section, the comment and the PI pass through.
		factory.setMimeEncoding("ISO-8859-1");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Serializer s = factory.newSerializer(bytes);
		s.write(doc);
		s.close();
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
			+ "<a t=\"&quot;&lt;\">&amp;&lt;&#8364;<![CDATA[<&>]]><!--c--><?pi d?></a>", bytes.toString("ISO-8859-1"));
	}

	@Test
	void htmlKeepsVoidElementsOpenAndScriptsRaw() throws Exception {
		Document doc = parse("<html><body><br/><script>if (a &lt; b) x();</script><p/></body></html>");
		// The HTML method writes this doctype as its prolog, writes br with no end tag, gives the
		// empty p an explicit end tag and leaves the script text unescaped.
		assertEquals("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n"
			+ "<html><body><br><script>if (a < b) x();</script><p></p></body></html>", write("HTML", null, true, doc));
	}

	@Test
	void startAndEndTagsWrapWrittenNodes() throws Exception {
		Document doc = parse("<a>1</a>");
		StringWriter out = new StringWriter();
		SerializerFactory factory = SerializerFactory.newInstance("XML");
		factory.setWriteProlog(false);
		Serializer s = factory.newSerializer(out);
		// The start tag encloses everything written until writeEndTag, and a string passed to
		// write is escaped as text, so < becomes &lt;.
		s.writeStartTag("query-result");
		s.write(doc.getDocumentElement());
		s.write("\n<");
		s.writeEndTag();
		s.close();
		assertEquals("<query-result><a>1</a>\n&lt;</query-result>", out.toString());
		// An unknown output method is rejected by newInstance itself.
		assertThrows(SerializerException.class, () -> SerializerFactory.newInstance("PDF"));
	}

	@Test
	void htmlBuilderParsesPagesThatAreNotXml() throws Exception {
		// The input has no html, head or body tags, and its p elements are left unclosed; the
		// builder supplies that structure, so body gets two p elements and head gets the title.
		InputSource in = new InputSource(new ByteArrayInputStream("<title>T</title><p>one<p>two<br>".getBytes("UTF-8")));
		Document doc = HTMLDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		assertEquals("2", XPathFactory.newInstance().newXPath().evaluate("count(//body/p)", doc));
		assertEquals("T", XPathFactory.newInstance().newXPath().evaluate("/html/head/title", doc));
	}
}
