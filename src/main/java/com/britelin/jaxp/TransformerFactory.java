package com.britelin.jaxp;

import com.britelin.refactored.org.apache.xalan.templates.StylesheetRoot;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;

/**
 * Xalan's stylesheet processor whose templates make {@link com.britelin.xslt.transformer.XsltTransformer}s.
 * An unknown output method such as "pdf" is kept in the output properties and written as XML.
 */
public class TransformerFactory extends org.apache.xalan.processor.TransformerFactoryImpl {

    public static TransformerFactory newInstance() {
        return new TransformerFactory();
    }

    public Templates newTemplates(Source source) throws TransformerConfigurationException {
        return new StylesheetRoot((org.apache.xalan.templates.StylesheetRoot) super.newTemplates(source));
    }
}
