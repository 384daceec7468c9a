/*
 * Accepts objects and discards them; subclasses may override consume.
 */
package com.britelin.gui;

public class Sink {
  public void consume(Object obj){
  }
}
