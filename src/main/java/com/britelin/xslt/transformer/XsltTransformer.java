package com.britelin.xslt.transformer;

import com.britelin.refactored.org.apache.xalan.templates.StylesheetRoot;
import com.britelin.refactored.org.apache.xalan.transformer.TransformerImpl;

import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * The transformer made by the workbench's templates: Xalan's transformer, seen through
 * {@link TransformerImpl} by the debugger.
 */
public class XsltTransformer extends TransformerImpl {
    private ErrorListener errorListener;

    public XsltTransformer(StylesheetRoot stylesheet, org.apache.xalan.transformer.TransformerImpl impl) {
        super(stylesheet, impl);
        setErrorListener(impl.getErrorListener());
    }

    /** The source document is not released, so the debugger's views still show its nodes after the run. */
    public void transform(Source source, Result result) throws TransformerException {
        impl.transform(source, result, false);
    }

    public void setParameter(String name, Object value) {
        impl.setParameter(name, value);
    }

    public Object getParameter(String name) {
        return impl.getParameter(name);
    }

    public void clearParameters() {
        impl.clearParameters();
    }

    public void setURIResolver(URIResolver resolver) {
        impl.setURIResolver(resolver);
    }

    public URIResolver getURIResolver() {
        return impl.getURIResolver();
    }

    public void setOutputProperties(Properties properties) {
        impl.setOutputProperties(properties);
    }

    public Properties getOutputProperties() {
        return impl.getOutputProperties();
    }

    public void setOutputProperty(String name, String value) {
        impl.setOutputProperty(name, value);
    }

    public String getOutputProperty(String name) {
        return impl.getOutputProperty(name);
    }

    /**
     * Fatal errors, among them an exception thrown by a trace listener to abort, end the
     * transform: they are thrown to the caller of transform, who reports them, and not also
     * told to the listener. One without a location gets that of the element being executed.
     */
    public void setErrorListener(final ErrorListener listener) {
        errorListener = listener;
        impl.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) throws TransformerException {
                listener.warning(e);
            }

            public void error(TransformerException e) throws TransformerException {
                listener.error(e);
            }

            public void fatalError(TransformerException e) throws TransformerException {
                if (e.getLocator() == null) {
                    e.setLocator(impl.getCurrentElement());
                }
                throw e;
            }
        });
    }

    public ErrorListener getErrorListener() {
        return errorListener == null ? impl.getErrorListener() : errorListener;
    }
}
