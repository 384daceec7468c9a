/*
 * Read-only view of a transformer's ObjectStack of executing Xalan elements: size forwards to the
 * stack, and elementAt returns each slot's shared wrapper from the stylesheet root.
 */
package com.britelin.refactored.org.apache.xml.utils;

import com.britelin.refactored.org.apache.xalan.templates.StylesheetRoot;

import org.apache.xml.utils.ObjectStack;

/**
 * A transformer's stack of executing stylesheet elements, read as wrappers.
 */
public class NodeVector {
    private final StylesheetRoot stylesheet;
    private final ObjectStack stack;

    public NodeVector(StylesheetRoot stylesheet, ObjectStack stack) {
        this.stylesheet = stylesheet;
        this.stack = stack;
    }

    public int size() {
        return stack.size();
    }

    public Object elementAt(int i) {
        // A null slot stays null, because wrap returns null for null; the cast requires the stack
        // to hold only Xalan stylesheet elements.
        return stylesheet.wrap((org.apache.xalan.templates.ElemTemplateElement) stack.elementAt(i));
    }
}
