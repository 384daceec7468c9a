/*
 * Immutable record of one traced stylesheet element, built by f from the transformer, the
 * element's wrapper from StylesheetRoot.wrap and the source node.
 */
package com.britelin.refactored.org.apache.xalan.a;

import com.britelin.refactored.org.apache.xalan.templates.ElemTemplateElement;
import com.britelin.refactored.org.apache.xalan.transformer.TransformerImpl;

import org.w3c.dom.Node;

public class c {
    public final TransformerImpl if_;
    public final ElemTemplateElement do_;
    public final Node a;

    public c(TransformerImpl if_, ElemTemplateElement do_, Node a) {
        this.if_ = if_;
        this.do_ = do_;
        this.a = a;
    }
}
