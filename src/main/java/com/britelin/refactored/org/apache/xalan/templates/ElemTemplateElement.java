/*
 * Base wrapper around one Xalan stylesheet element: plain getters forward to it, while the
 * navigation getters pass Xalan's result through root.wrap, so an element always maps to the same
 * wrapper object and a missing neighbour comes back as null.
 */
package com.britelin.refactored.org.apache.xalan.templates;

/**
 * Wraps one Xalan stylesheet element. Wrappers are made only by {@link StylesheetRoot#wrap}, so
 * each element has exactly one.
 */
public class ElemTemplateElement {
    final StylesheetRoot root;
    final org.apache.xalan.templates.ElemTemplateElement element;

    ElemTemplateElement(StylesheetRoot root, org.apache.xalan.templates.ElemTemplateElement element) {
        // A null root is passed only by the StylesheetRoot constructor, so the cast makes the root
        // point to itself; every other constructor call must pass the root.
        this.root = root == null ? (StylesheetRoot) this : root;
        this.element = element;
    }

    public String getTagName() {
        return element.getTagName();
    }

    public int getLineNumber() {
        return element.getLineNumber();
    }

    public int getColumnNumber() {
        return element.getColumnNumber();
    }

    public String getSystemId() {
        return element.getSystemId();
    }

    public Stylesheet getStylesheet() {
        // The cast holds because wrap builds a Stylesheet wrapper for any Xalan Stylesheet, and
        // the Xalan root maps to the StylesheetRoot itself.
        return (Stylesheet) root.wrap(element.getStylesheet());
    }

    public ElemTemplateElement getFirstChildElem() {
        return root.wrap(element.getFirstChildElem());
    }

    public ElemTemplateElement getNextSiblingElem() {
        return root.wrap(element.getNextSiblingElem());
    }
}
