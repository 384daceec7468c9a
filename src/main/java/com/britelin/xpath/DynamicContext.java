package com.britelin.xpath;

import com.britelin.refactored.org.apache.xpath.XPathContext;

import org.apache.xalan.templates.ElemTemplateElement;
import org.apache.xml.dtm.DTMIterator;

/**
 * A transformer's XPath context as it is at the trace event being handled.
 */
public class DynamicContext extends XPathContext {
    /** The node list being iterated, null when none is; the same object while the list lasts. */
    public NodeSet contextNodes;
    /** 1-based position of the context node in contextNodes, 0 without a list. */
    public int contextPosition;
    private DTMIterator contextIterator;

    public DynamicContext(org.apache.xpath.XPathContext xctxt) {
        super(xctxt);
    }

    /** Takes the context of the element whose trace event is being handled. */
    public void update(ElemTemplateElement element) {
        this.element = element;
        DTMIterator nodes = xctxt.getContextNodeList();
        contextPosition = nodes == null ? 0 : nodes.getCurrentPos();
        if (contextPosition == 0) {
            contextNodes = null;
        } else if (contextNodes == null || nodes != contextIterator) {
            contextNodes = new NodeSet(nodes, xctxt);
        }
        contextIterator = nodes;
    }
}
