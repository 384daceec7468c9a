package com.britelin.xpath;

import com.britelin.util.dom.NodeListImpl;

import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMIterator;
import org.apache.xml.utils.WrappedRuntimeException;
import org.apache.xpath.XPathContext;
import org.apache.xpath.axes.NodeSequence;

/** The nodes of an XPath node-set, read from a reset copy of its iterator. */
public class NodeSet extends NodeListImpl {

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
                add(copy.getDTM(n).getNode(n));
            }
        } catch (CloneNotSupportedException e) {
            throw new WrappedRuntimeException(e);
        }
    }
}
