/*
 * Carries no data; f sends one each time a selection ends.
 */
package com.britelin.refactored.org.apache.xalan.a;

public class d {
}
