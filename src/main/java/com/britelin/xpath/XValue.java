package com.britelin.xpath;

import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XRTreeFrag;

/** An XPath value. */
public class XValue {
    private final XObject value;
    /** The nodes of a node-set, read at once: after the run the context no longer reaches them. */
    private final NodeSet nodes;

    XValue(XObject value, XPathContext xctxt) {
        this.value = value;
        this.nodes = getValueType() != 5 ? null
            : new NodeSet(value instanceof XRTreeFrag ? ((XRTreeFrag) value).asNodeIterator() : (XNodeSet) value, xctxt);
    }

    /**
     * 0 unknown (not evaluated yet), 1 boolean, 2 number, 3 string, 4 object, 5 node-set (a
     * result tree fragment counts as the node-set of its root).
     */
    public int getValueType() {
        switch (value.getType()) {
            case XObject.CLASS_BOOLEAN:
                return 1;
            case XObject.CLASS_NUMBER:
                return 2;
            case XObject.CLASS_STRING:
                return 3;
            case XObject.CLASS_UNKNOWN:
                return 4;
            case XObject.CLASS_NODESET:
            case XObject.CLASS_RTREEFRAG:
                return 5;
            default:
                return 0;
        }
    }

    public NodeSet asNodeSet() {
        return nodes;
    }

    /** The string value; empty for a value not evaluated yet. */
    public String asString() {
        return getValueType() == 0 ? "" : value.str();
    }
}
