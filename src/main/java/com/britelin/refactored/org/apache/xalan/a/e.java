/*
 * Mutable copy of a Xalan generate event, filled by f; b holds the name on end-element events.
 */
package com.britelin.refactored.org.apache.xalan.a;

import org.xml.sax.Attributes;

public class e {
    public int int_;
    public String c;
    public Attributes case_;
    public String b;
    public char[] byte_;
    public int if_;
    public int d;
}
