package org.welvera.daogen.parse;

/**
 * One word from getStrings; quoted words skip keyword and '=' matching in stringsToTokens.
 */
public class RawToken {
  public String text;
  public boolean quoted = false;
    
  public RawToken( String text, boolean quoted ) {
    this.text = text;
    this.quoted = quoted;
  }
}
