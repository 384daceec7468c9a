/*
 * Turns any Throwable into a one-line message for display by rethrowing it and letting the catch
 * clauses choose a branch by runtime type. SAX and XSLT errors that wrap another exception are
 * described recursively, so a chain reads inner-first, such as "DOM Error: x caused SAX Error". A
 * null argument yields "Unknown Error", and any type without its own branch falls back to
 * toString.
 */
package com.britelin.gui;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ErrorMessages {
  private ErrorMessages(){}
  public static String describe(Throwable e){
    if(e==null)return "Unknown Error";
    String m = e.getMessage();
    String s = e.toString();
    try{
      // The rethrow only dispatches on type, and SAXParseException must be caught before
      // SAXException, its superclass.
      throw e;
    }catch(DOMException de){
      if(m!=null)
        return "DOM Error: "+m;
      return s;
    }catch(SAXParseException spe){
      Exception p = spe.getException();
      if(p!=null)
        return describe(p)+" caused SAX Parser Error";
      if(m!=null)
        return "SAX Parser Error at ("
        +spe.getLineNumber()+", "+spe.getColumnNumber()
        +"): "+m;
      return s;
    }catch(SAXException se){
      Exception p = se.getException();
      if(p!=null)
        return describe(p)+" caused SAX Error";
      if(m!=null)
        return "SAX Error: "+m;
      return s;
    }catch(OutOfMemoryError oem){
      return "Out of Memory";
    }catch(TransformerException te){
      String t = (te instanceof TransformerConfigurationException)
        ?"XSLT Transformer Configuration Error"
        :"XSLT Transformation Error";
      SourceLocator locator = te.getLocator();
      // The location suffix stays empty when no locator exists; otherwise it reads like " at (12,
      // 7)".
      String l = "";
      if(locator!=null){
        l+=" at ("+locator.getLineNumber()+", "+locator.getColumnNumber()+")";
      }
      Throwable p = te.getCause();
      if(p!=null)
        return describe(p)+" caused "+t+l;
      if(m!=null)
        return t+l+": "+m;
      return t+l;
    }catch(Throwable te){
    }
    return s;
  }
}
