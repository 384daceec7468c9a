/*
 * Adapts Xalan's trace manager to a b listener: a registers an anonymous TraceListenerEx that
 * turns each Xalan trace, selection-end and generate event into a c, d or e and calls the matching
 * a method of the listener. Before each c is made, the transformer's DynamicContext is updated, so
 * a listener reading context nodes or variables sees them as they are at that element. Selection
 * events themselves are dropped.
 */
package com.britelin.refactored.org.apache.xalan.a;

import com.britelin.refactored.org.apache.xalan.transformer.TransformerImpl;

import java.util.TooManyListenersException;

import javax.xml.transform.TransformerException;

import org.apache.xalan.trace.EndSelectionEvent;
import org.apache.xalan.trace.GenerateEvent;
import org.apache.xalan.trace.SelectionEvent;
import org.apache.xalan.trace.TraceListenerEx;
import org.apache.xalan.trace.TraceManager;
import org.apache.xalan.trace.TracerEvent;
import org.apache.xml.serializer.SerializerTrace;

public class f {
    private final TransformerImpl transformer;
    private final TraceManager manager;

    public f(TransformerImpl transformer, TraceManager manager) {
        this.transformer = transformer;
        this.manager = manager;
    }

    /**
     * Each call registers a new adapter; addTraceListener may throw TooManyListenersException.
     */
    public void a(final b listener) throws TooManyListenersException {
        manager.addTraceListener(new TraceListenerEx() {
            public void trace(TracerEvent ev) {
                // Must run before the listener is called: getLocalVariablesInScope works from the
                // element set here, so without it locals would be those of the previous element.
                transformer.getXPathContext().update(ev.m_styleNode);
                listener.a(new c(transformer, transformer.getStylesheet().wrap(ev.m_styleNode), ev.m_sourceNode));
            }

            public void selected(SelectionEvent ev) {
                // handed on when the selection ends
            }

            public void selectEnd(EndSelectionEvent ev) throws TransformerException {
                listener.a(new d());
            }

            public void generated(GenerateEvent ev) {
                e x = new e();
                x.int_ = ev.m_eventtype;
                x.c = ev.m_name;
                x.case_ = ev.m_atts;
                // On an end-element event b takes the element name; on other events it takes the
                // data field.
                x.b = ev.m_eventtype == SerializerTrace.EVENTTYPE_ENDELEMENT ? ev.m_name : ev.m_data;
                x.byte_ = ev.m_characters;
                x.if_ = ev.m_start;
                x.d = ev.m_length;
                listener.a(x);
            }
        });
    }
}
