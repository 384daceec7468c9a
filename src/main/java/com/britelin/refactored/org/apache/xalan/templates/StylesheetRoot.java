/*
 * A compiled stylesheet seen as JAXP Templates and as the root of the wrapper tree. It keeps an
 * identity map from each Xalan stylesheet element to its single wrapper, filled lazily by wrap.
 * newTransformer builds an XsltTransformer around a new Xalan transformer of the same compiled
 * stylesheet, so wrappers reached from different transformers of this root are the same objects.
 */
package com.britelin.refactored.org.apache.xalan.templates;

import com.britelin.xslt.transformer.XsltTransformer;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;

/**
 * A compiled stylesheet. It owns the wrappers of all its elements, shared by every transformer
 * it makes.
 */
public class StylesheetRoot extends Stylesheet implements Templates {
    /**
     * Keyed by object identity, so two distinct Xalan elements never share a wrapper even if they
     * compare equal; wrap is synchronized because every transformer made here shares this map.
     */
    private final Map<org.apache.xalan.templates.ElemTemplateElement, ElemTemplateElement> wrappers =
        new IdentityHashMap<>();

    public StylesheetRoot(org.apache.xalan.templates.StylesheetRoot stylesheet) {
        super(null, stylesheet);
        // Registered first, so wrap of the Xalan root returns this and never builds a second
        // wrapper for it.
        wrappers.put(stylesheet, this);
    }

    /** Returns the one wrapper of a stylesheet element of this stylesheet, null for null. */
    public synchronized ElemTemplateElement wrap(org.apache.xalan.templates.ElemTemplateElement e) {
        ElemTemplateElement wrapper = wrappers.get(e);
        if (wrapper == null && e != null) {
            // Modules get Stylesheet wrappers, templates ElemTemplate, all others the base type;
            // the casts in getStylesheet, getTemplate, getImport and getInclude rely on this
            // choice.
            if (e instanceof org.apache.xalan.templates.Stylesheet) {
                wrapper = new Stylesheet(this, (org.apache.xalan.templates.Stylesheet) e);
            } else if (e instanceof org.apache.xalan.templates.ElemTemplate) {
                wrapper = new ElemTemplate(this, (org.apache.xalan.templates.ElemTemplate) e);
            } else {
                wrapper = new ElemTemplateElement(this, e);
            }
            wrappers.put(e, wrapper);
        }
        return wrapper;
    }

    public Transformer newTransformer() {
        // Each call makes a new Xalan transformer over the same compiled root, while the wrapper
        // map stays shared.
        return new XsltTransformer(this, new org.apache.xalan.transformer.TransformerImpl(
            (org.apache.xalan.templates.StylesheetRoot) element));
    }

    public Properties getOutputProperties() {
        return ((org.apache.xalan.templates.StylesheetRoot) element).getOutputProperties();
    }
}
