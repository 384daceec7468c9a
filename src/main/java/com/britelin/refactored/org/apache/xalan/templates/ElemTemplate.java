/*
 * Wrapper for an xsl:template element; each getter casts the wrapped Xalan element to its template
 * type and forwards.
 */
package com.britelin.refactored.org.apache.xalan.templates;

import org.apache.xml.utils.QName;
import org.apache.xpath.XPath;

/** Wraps an xsl:template. */
public class ElemTemplate extends ElemTemplateElement {

    /**
     * Package-private; StylesheetRoot.wrap creates one when it meets a Xalan ElemTemplate.
     */
    ElemTemplate(StylesheetRoot root, org.apache.xalan.templates.ElemTemplate template) {
        super(root, template);
    }

    public XPath getMatch() {
        return ((org.apache.xalan.templates.ElemTemplate) element).getMatch();
    }

    public QName getName() {
        return ((org.apache.xalan.templates.ElemTemplate) element).getName();
    }

    public QName getMode() {
        return ((org.apache.xalan.templates.ElemTemplate) element).getMode();
    }
}
