/*
 * Compiles one stylesheet, which imports a second, once for all tests. It then runs the stylesheet
 * over a three-b input, with a Recorder passed to the transformer's trace manager. The Recorder
 * logs every event and hands each c event to a per-test check. Through it the tests assert the
 * event order, that each stylesheet element is the same object on every visit, which variables are
 * in scope with their types, and how the context node list moves through the for-each. Two further
 * tests cover error reporting with locations and a pdf output method whose output still parses as
 * XML.
 */
package com.britelin.xslt.transformer;

import static org.junit.jupiter.api.Assertions.*;

import com.britelin.jaxp.TransformerFactory;
import com.britelin.refactored.org.apache.xalan.a.b;
import com.britelin.refactored.org.apache.xalan.a.c;
import com.britelin.refactored.org.apache.xalan.a.d;
import com.britelin.refactored.org.apache.xalan.a.e;
import com.britelin.refactored.org.apache.xalan.templates.ElemTemplate;
import com.britelin.refactored.org.apache.xalan.templates.StylesheetRoot;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.Var;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class XsltTransformerTest {
    /**
     * The for-each declares f anew on each pass, while n stays in scope for all of out; gc has
     * content instead of a select.
     */
    static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
        + "<xsl:import href='imp.xsl'/>\n"
        + "<xsl:param name='gp' select='1'/>\n"
        + "<xsl:variable name='gv' select='//b'/>\n"
        + "<xsl:variable name='gc'><x/></xsl:variable>\n"
        + "<xsl:template match='/'>\n"
        + "<out><xsl:variable name='n' select=\"'s'\"/>\n"
        + "<xsl:for-each select='a/b'><xsl:variable name='f' select='true()'/><i><xsl:value-of select='$f'/></i></xsl:for-each>\n"
        + "<xsl:comment>c</xsl:comment></out>\n"
        + "</xsl:template>\n</xsl:stylesheet>\n";
    /**
     * Three b elements, so the for-each runs three times and gv's string value is that of the
     * first, 1.
     */
    static final String XML = "<a><b>1</b><b>2</b><b>3</b></a>";

    @TempDir
    static Path dir;
    static Templates templates;

    @BeforeAll
    static void compile() throws Exception {
        // imp.xsl must exist before main.xsl compiles, since the import href is resolved relative
        // to main.xsl in the same directory.
        Files.writeString(dir.resolve("imp.xsl"), "<xsl:stylesheet version='1.0' "
            + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='b'/></xsl:stylesheet>");
        // A File source carries a system id, which gives the relative import its base.
        templates = TransformerFactory.newInstance().newTemplates(new StreamSource(write("main.xsl", XSL)));
    }

    static File write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    /** Logs the events and hands each element event to a check. */
    static class Recorder implements b {
        final List<String> log = new ArrayList<>();
        /**
         * No-op by default, so run works with the log alone.
         */
        Consumer<c> check = ev -> { };

        public void a(c ev) {
            log.add(ev.do_.getTagName());
            check.accept(ev);
        }

        public void a(d ev) {
            log.add("/select");
        }

        public void a(e ev) {
            // Events with int_ above 10 are skipped. For 4 and 8, int_ is followed by ev.b; for 5,
            // by a String built from byte_, if_ and d; otherwise by c, or by nothing when c is
            // null. So "3out" in the log is int_ 3 with c "out".
            if (ev.int_ <= 10) {
                log.add(ev.int_ + (ev.int_ == 4 ? ev.b : ev.int_ == 5 ? new String(ev.byte_, ev.if_, ev.d)
                    : ev.int_ == 8 ? ev.b : ev.c == null ? "" : ev.c));
            }
        }
    }

    static String run(Templates templates, Recorder recorder) throws Exception {
        // Each call takes a fresh transformer from the shared templates, so one recorder never
        // sees another run's events.
        XsltTransformer t = (XsltTransformer) templates.newTransformer();
        t.getTraceManager().a(recorder);
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader(XML)), new StreamResult(out));
        return out.toString();
    }

    static String vars(List<?> vars) {
        StringBuilder s = new StringBuilder();
        for (Object o : vars) {
            Var v = (Var) o;
            // Each entry is the name, =, then getValueType() as a number, then the value as a
            // string, e.g. n=3s for n whose value is 's'.
            s.append(v.getName()).append('=').append(v.getValue().getValueType()).append(v.getValue().asString()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    void traceEventsReachTheListenerInOrder() throws Exception {
        Recorder r = new Recorder();
        String out = run(templates, r);
        // One iteration's entries; the first iteration differs only by the extra 3out, and the
        // other two repeat b exactly.
        String b = "for-each variable i value-of 3i 5true 4i ";
        assertEquals("template 1 out variable for-each for-each variable 3out i value-of 3i 5true 4i "
            + b + b + "/select comment 8c 4out 2", String.join(" ", r.log));
        assertTrue(out.endsWith("<out><i>true</i><i>true</i><i>true</i><!--c--></out>"), out);
    }

    @Test
    void oneWrapperPerStylesheetElement() throws Exception {
        // The compiled Templates is itself the StylesheetRoot, so its elements can be compared by
        // identity with those the events carry.
        StylesheetRoot root = (StylesheetRoot) templates;
        ElemTemplate main = root.getTemplate(0);
        assertSame(main, root.getTemplate(0));
        assertSame(root, main.getStylesheet());
        // A template of the imported stylesheet reports that import, not the root, as its
        // stylesheet.
        assertSame(root.getImport(0), root.getImport(0).getTemplate(0).getStylesheet());
        List<Object> seen = new ArrayList<>();
        Recorder r = new Recorder();
        // Events come as out, then value-of three times, so seen holds out at 0, then value-of and
        // the stack bottom at 1 and 2, 3 and 4, 5 and 6.
        r.check = ev -> {
            if (ev.do_.getTagName().equals("value-of")) {
                seen.add(ev.do_);
                seen.add(ev.if_.getElemTemplateElementStack().elementAt(0));
            } else if (ev.do_.getTagName().equals("out")) {
                seen.add(ev.do_);
            }
        };
        run(templates, r);
        assertSame(main.getFirstChildElem(), seen.get(0));
        // The value-of from the first and second passes is one object, and the stack bottom is the
        // main template.
        assertSame(seen.get(1), seen.get(3));
        assertSame(main, seen.get(2));
        XsltTransformer other = (XsltTransformer) templates.newTransformer();
        // A second transformer from the same Templates shares the root.
        assertSame(root, other.getStylesheet());
    }

    @Test
    void variablesInScopeWithTheirTypes() throws Exception {
        List<String> seen = new ArrayList<>();
        Recorder r = new Recorder();
        // Three value-of events fill 0 to 5 with locals then globals, and comment fills 6 and 7.
        r.check = ev -> {
            String tag = ev.do_.getTagName();
            if (tag.equals("value-of") || tag.equals("comment")) {
                try {
                    seen.add(tag + ": " + vars(ev.if_.getXPathContext().getLocalVariablesInScope()));
                    seen.add(vars(ev.if_.getXPathContext().getGlobalVariablesInScope()));
                } catch (TransformerException x) {
                    throw new RuntimeException(x);
                }
            }
        };
        run(templates, r);
        assertEquals("value-of: n=3s f=1true", seen.get(0));
        // The for-each has ended by the comment, so f is gone and only n remains.
        assertEquals("comment: n=3s", seen.get(6));
        // gc has content and is not used, so it is never evaluated
        assertEquals("gc=0 gv=51 gp=21", seen.get(7));
    }

    @Test
    void contextNodeListFollowsTheIteration() throws Exception {
        List<String> seen = new ArrayList<>();
        List<NodeSet> lists = new ArrayList<>();
        Recorder r = new Recorder();
        r.check = ev -> {
            DynamicContext ctx = ev.if_.getXPathContext();
            if (ev.do_.getTagName().equals("template")) {
                seen.add(ctx.contextNodes + " " + ctx.contextPosition);
            } else if (ev.do_.getTagName().equals("i")) {
                lists.add(ctx.contextNodes);
                // contextPosition counts from 1, so the node at contextPosition - 1 is checked
                // against ev.a.
                seen.add(ctx.contextNodes.getLength() + "@" + ctx.contextPosition
                    + ctx.contextNodes.item(ctx.contextPosition - 1).equals(ev.a));
            }
        };
        String out = run(templates, r);
        assertEquals("[null 0, 3@1true, 3@2true, 3@3true]", seen.toString());
        // The first and third passes see the very same NodeSet object.
        assertSame(lists.get(0), lists.get(2));
        assertTrue(out.contains("<i>true</i><i>true</i><i>true</i>"), out);
    }

    @Test
    void fatalErrorsAreThrownWithTheirLocation() throws Exception {
        List<String> told = new ArrayList<>();
        ErrorListener listener = new ErrorListener() {
            public void warning(TransformerException x) {
                told.add("warning " + x.getMessage());
            }

            public void error(TransformerException x) {
                told.add("error");
            }

            public void fatalError(TransformerException x) {
                told.add("fatal");
            }
        };
        Templates stop = TransformerFactory.newInstance().newTemplates(new StreamSource(write("stop.xsl",
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
            + "<xsl:template match='/'>\n<xsl:message terminate='yes'>boom</xsl:message>\n</xsl:template>\n"
            + "</xsl:stylesheet>")));
        XsltTransformer t = (XsltTransformer) stop.newTransformer();
        t.setErrorListener(listener);
        TransformerException x = assertThrows(TransformerException.class,
            () -> t.transform(new StreamSource(new StringReader(XML)), new StreamResult(new StringWriter())));
        assertEquals(3, x.getLocator().getLineNumber());
        // The message reaches the listener only as a warning; error and fatalError are not called.
        assertEquals("[warning boom]", told.toString());

        RuntimeException abort = new RuntimeException("abort");
        Recorder r = new Recorder();
        // Throws on the first c event, the template, so the transform stops at once.
        r.check = ev -> {
            throw abort;
        };
        XsltTransformer u = (XsltTransformer) templates.newTransformer();
        u.setErrorListener(listener);
        u.getTraceManager().a(r);
        x = assertThrows(TransformerException.class,
            () -> u.transform(new StreamSource(new StringReader(XML)), new StreamResult(new StringWriter())));
        // The check's RuntimeException comes back as this same object, wrapped in the
        // TransformerException, and the listener is not told.
        assertSame(abort, x.getException());
        assertEquals("[warning boom]", told.toString());
        // an error in an XPath expression of a stylesheet is told with the stylesheet's system id
        List<String> at = new ArrayList<>();
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) { }
            public void error(TransformerException e) throws TransformerException { throw e; }
            public void fatalError(TransformerException e) throws TransformerException {
                if (e.getLocator() != null) at.add(e.getLocator().getSystemId() + ":" + e.getLocator().getLineNumber());
                throw e;
            }
        });
        File bad = write("bad.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
            + "<xsl:template match='/'><xsl:value-of select='count(a'/></xsl:template></xsl:stylesheet>");
        assertThrows(javax.xml.transform.TransformerConfigurationException.class, () -> factory.newTemplates(new StreamSource(bad)));
        // The system id is the file URI, since write's File gave the source one.
        assertEquals(bad.toURI() + ":2", at.get(0));
    }

    @Test
    void pdfMethodStylesheetWritesFo() throws Exception {
        Templates pdf = TransformerFactory.newInstance().newTemplates(new StreamSource(write("fo.xsl",
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' "
            + "xmlns:fo='http://www.w3.org/1999/XSL/Format'><xsl:output method='pdf'/>"
            + "<xsl:template match='/'><fo:root><fo:block><xsl:value-of select='a'/></fo:block></fo:root>"
            + "</xsl:template></xsl:stylesheet>")));
        assertEquals("pdf", pdf.getOutputProperties().getProperty("method"));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document in = dbf.newDocumentBuilder().parse(new ByteArrayInputStream("<a>x &lt; y</a>".getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The written bytes are XML whose root is in the fo namespace.
        pdf.newTransformer().transform(new DOMSource(in), new StreamResult(out));
        Document fo = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("http://www.w3.org/1999/XSL/Format", fo.getDocumentElement().getNamespaceURI());
        // The < read from &lt; is escaped again on output, so the text parses back as x < y.
        assertEquals("x < y", fo.getDocumentElement().getTextContent());
    }
}
