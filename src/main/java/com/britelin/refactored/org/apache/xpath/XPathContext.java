package com.britelin.refactored.org.apache.xpath;

import com.britelin.xpath.Var;

import java.util.ArrayList;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xalan.templates.ElemTemplateElement;
import org.apache.xalan.templates.ElemVariable;
import org.apache.xalan.templates.Stylesheet;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.VariableStack;

/**
 * Wraps a transformer's XPath context and reads the variables in scope from its variable stack.
 */
public class XPathContext {
    protected final org.apache.xpath.XPathContext xctxt;
    /** The stylesheet element being executed; locals are those declared before it. */
    protected ElemTemplateElement element;

    protected XPathContext(org.apache.xpath.XPathContext xctxt) {
        this.xctxt = xctxt;
    }

    /**
     * The variables and params declared before the current element in its template, outermost
     * first: its preceding siblings and those of each ancestor below the stylesheet.
     */
    public ArrayList getLocalVariablesInScope() throws TransformerException {
        ArrayList vars = new ArrayList();
        VariableStack stack = xctxt.getVarStack();
        for (ElemTemplateElement e = element; e != null && !(e.getParentElem() instanceof Stylesheet);
                e = e.getParentElem()) {
            for (ElemTemplateElement p = e.getPreviousSiblingElem(); p != null; p = p.getPreviousSiblingElem()) {
                if (p instanceof ElemVariable && stack.isLocalSet(((ElemVariable) p).getIndex())) {
                    ElemVariable v = (ElemVariable) p;
                    vars.add(0, new Var(v.getName(), stack.getLocalVariable(xctxt, v.getIndex()), xctxt));
                }
            }
        }
        return vars;
    }

    /**
     * The stylesheet's global variables and params. One with a select expression is evaluated
     * now if it has not been yet, as Xalan does on first use; one with content is left until
     * then, since evaluating it would run stylesheet elements.
     */
    public ArrayList getGlobalVariablesInScope() throws TransformerException {
        ArrayList vars = new ArrayList();
        VariableStack stack = xctxt.getVarStack();
        Vector globals = ((TransformerImpl) xctxt.getOwnerObject()).getStylesheet().getVariablesAndParamsComposed();
        for (int i = 0; i < globals.size(); i++) {
            ElemVariable v = (ElemVariable) globals.elementAt(i);
            if (!v.isPsuedoVar()) {
                vars.add(new Var(v.getName(), v.getSelect() != null
                    ? stack.getGlobalVariable(xctxt, v.getIndex()) : stack.elementAt(v.getIndex()), xctxt));
            }
        }
        return vars;
    }
}
