package com.britelin.xpath;

import java.util.ArrayList;

import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMIterator;
import org.apache.xml.utils.WrappedRuntimeException;
import org.apache.xpath.XPathContext;
import org.apache.xpath.axes.NodeSequence;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The nodes of an XPath node-set, read from a reset copy of its iterator. */
public class NodeSet implements NodeList {
    private final ArrayList<Node> nodes = new ArrayList<>();

    /**
     * The given iterator is left where it is. Copies of a sequence without cache would share its
     * iterator, so the contained iterator is copied instead and started again from its root in
     * xctxt, which must be the context the sequence was made in.
     */
    NodeSet(DTMIterator iterator, XPathContext xctxt) {
        try {
            DTMIterator copy;
            if (iterator instanceof NodeSequence && !((NodeSequence) iterator).hasCache()) {
                iterator = ((NodeSequence) iterator).getContainedIter();
                copy = iterator.cloneWithReset();
                copy.setRoot(iterator.getRoot(), xctxt);
            } else {
                copy = iterator.cloneWithReset();
            }
            for (int n; (n = copy.nextNode()) != DTM.NULL; ) {
                nodes.add(copy.getDTM(n).getNode(n));
            }
        } catch (CloneNotSupportedException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public Node item(int index) {
        return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    public int getLength() {
        return nodes.size();
    }
}
