/*
 * Collects written text in memory and throws a RuntimeException once the buffer grows past a
 * character limit, capping output size.
 */
package com.britelin.gui;

import java.io.StringWriter;

class LimitedStringWriter extends StringWriter {
  int limit;
  LimitedStringWriter(int limit){
    super(1024);
    this.limit = limit;
  }
  public void write(char cbuf[], int off, int len){
    super.write(cbuf, off, len);
    checkLimit();
  }
  public void write(int c){
    super.write(c);
    checkLimit();
  }
  public void write(String str){
    super.write(str);
    checkLimit();
  }
  public void write(String str, int off, int len){
    super.write(str, off, len);
    checkLimit();
  }
  private void checkLimit(){
    // The check runs after the write, so a limit of 100 fails on the 101st character.
    if(getBuffer().length()>limit)
      throw new RuntimeException("limit exceeded");
  }
}
