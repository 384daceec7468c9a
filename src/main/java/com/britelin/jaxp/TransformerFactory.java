package com.britelin.jaxp;

import com.britelin.refactored.org.apache.xalan.templates.StylesheetRoot;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.SAXSourceLocator;
import org.apache.xml.utils.SystemIDResolver;

/**
 * Xalan's stylesheet processor whose templates make {@link com.britelin.xslt.transformer.XsltTransformer}s.
 * An unknown output method such as "pdf" is kept in the output properties and written as XML.
 */
public class TransformerFactory extends org.apache.xalan.processor.TransformerFactoryImpl {

    public static TransformerFactory newInstance() {
        return new TransformerFactory();
    }

    public Templates newTemplates(final Source source) throws TransformerConfigurationException {
        final ErrorListener listener = getErrorListener();
        // Xalan leaves the system id out of the location of an error in an XPath expression; the
        // error listener is told the stylesheet's, so the error can be shown at its position. A
        // fatal error ends the compile, whether or not the listener throws it.
        setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) throws TransformerException {
                listener.warning(located(e));
            }
            public void error(TransformerException e) throws TransformerException {
                listener.error(located(e));
            }
            public void fatalError(TransformerException e) throws TransformerException {
                TransformerException located = located(e);
                listener.fatalError(located);
                throw located;
            }
            TransformerException located(TransformerException e) throws TransformerException {
                SourceLocator at = e.getLocator();
                if (at == null || at.getSystemId() != null || source.getSystemId() == null) return e;
                SAXSourceLocator locator = new SAXSourceLocator(at);
                locator.setSystemId(SystemIDResolver.getAbsoluteURI(source.getSystemId()));
                return new TransformerException(e.getMessage(), locator, e);
            }
        });
        try {
            return new StylesheetRoot((org.apache.xalan.templates.StylesheetRoot) super.newTemplates(source));
        } finally {
            setErrorListener(listener);
        }
    }
}
