package com.britelin.refactored.org.apache.xalan.transformer;

import com.britelin.refactored.org.apache.xalan.a.f;
import com.britelin.refactored.org.apache.xalan.templates.StylesheetRoot;
import com.britelin.refactored.org.apache.xml.utils.NodeVector;
import com.britelin.xpath.DynamicContext;

import javax.xml.transform.Transformer;

/**
 * The debugger's view of a Xalan transformer: its stylesheet, element stack, XPath context and
 * trace manager, each made once per transformer.
 */
public abstract class TransformerImpl extends Transformer {
    protected final org.apache.xalan.transformer.TransformerImpl impl;
    private final StylesheetRoot stylesheet;
    private final NodeVector elementStack;
    private final DynamicContext context;
    private final f traceManager;

    protected TransformerImpl(StylesheetRoot stylesheet, org.apache.xalan.transformer.TransformerImpl impl) {
        this.impl = impl;
        this.stylesheet = stylesheet;
        elementStack = new NodeVector(stylesheet, impl.getCurrentTemplateElements());
        context = new DynamicContext(impl.getXPathContext());
        traceManager = new f(this, impl.getTraceManager());
    }

    public StylesheetRoot getStylesheet() {
        return stylesheet;
    }

    /** The stylesheet elements being executed, outermost first; entries may be null. */
    public NodeVector getElemTemplateElementStack() {
        return elementStack;
    }

    public DynamicContext getXPathContext() {
        return context;
    }

    public f getTraceManager() {
        return traceManager;
    }
}
