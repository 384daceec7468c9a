/*
 * Pairs a variable's name with its value, which is wrapped as an XValue at construction, so
 * node-set values are read while xctxt can still reach their nodes.
 */
package com.britelin.xpath;

import org.apache.xml.utils.QName;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;

/** A variable or param and its value. */
public class Var {
    private final QName name;
    private final XValue value;

    public Var(QName name, XObject value, XPathContext xctxt) {
        this.name = name;
        this.value = new XValue(value, xctxt);
    }

    public QName getName() {
        return name;
    }

    public XValue getValue() {
        return value;
    }
}
