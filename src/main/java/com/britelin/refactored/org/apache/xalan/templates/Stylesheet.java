/*
 * Wrapper of a stylesheet module: the count getters forward to Xalan, and the indexed getters pass
 * Xalan's result through root.wrap, so templates, imports and includes come back as their shared
 * wrappers.
 */
package com.britelin.refactored.org.apache.xalan.templates;

import javax.xml.transform.TransformerException;

/** Wraps a stylesheet module: its own templates, imports and includes. */
public class Stylesheet extends ElemTemplateElement {

    Stylesheet(StylesheetRoot root, org.apache.xalan.templates.Stylesheet stylesheet) {
        super(root, stylesheet);
    }

    /**
     * Single place for the cast; element is always a Xalan Stylesheet, since the constructor
     * accepts only that type.
     */
    private org.apache.xalan.templates.Stylesheet stylesheet() {
        return (org.apache.xalan.templates.Stylesheet) element;
    }

    public int getTemplateCount() {
        return stylesheet().getTemplateCount();
    }

    public ElemTemplate getTemplate(int i) throws TransformerException {
        // The cast holds because wrap gives a Xalan ElemTemplate an ElemTemplate wrapper; the
        // TransformerException comes from Xalan's getTemplate.
        return (ElemTemplate) root.wrap(stylesheet().getTemplate(i));
    }

    public int getImportCount() {
        return stylesheet().getImportCount();
    }

    /**
     * Imported and included modules are Xalan Stylesheets, so wrap returns Stylesheet wrappers for
     * them.
     */
    public Stylesheet getImport(int i) {
        return (Stylesheet) root.wrap(stylesheet().getImport(i));
    }

    public int getIncludeCount() {
        return stylesheet().getIncludeCount();
    }

    public Stylesheet getInclude(int i) {
        return (Stylesheet) root.wrap(stylesheet().getInclude(i));
    }
}
