/*
 * One parsed input line: its line number, its tokens, and whether stringsToTokens marked it
 * invalid, with a message; toString joins the tokens with spaces.
 */
package org.welvera.daogen.parse;

public class Statement {
  public int line = -1;
  public Token[] tokens = new Token[0];
  public boolean  invalid = false;
  public String errorMessage = "";
  
  public String toString() {
    String string = "";
    if (tokens.length > 0) {
      for (Token token : tokens) {
        if (string.length() > 0) string += " ";
        string += token.toString();
      }
    }
    return string;
  }
}
