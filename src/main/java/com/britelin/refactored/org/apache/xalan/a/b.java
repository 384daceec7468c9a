/*
 * Receives the events f passes on: element traced, selection ended, output generated.
 */
package com.britelin.refactored.org.apache.xalan.a;

import javax.xml.transform.TransformerException;

public interface b extends java.util.EventListener {
    void a(c event);

    void a(d event) throws TransformerException;

    void a(e event);
}
