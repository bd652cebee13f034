/*
 * Tells whether a name is reserved; only the name is lowercased, so entries must be stored in
 * lowercase.
 */
package org.welvera.daogen.model;

public class ReservedWords {
  
  static public String[] reservedVariables = {
    "class",
    "for",
    "if",
    "while",
    "object"
  };
  
  static public boolean isReservedVariable( String variable ) {
    for (String item : reservedVariables) {
      if (variable.toLowerCase().equals(item)) return true;
    }
    return false;
  }

}
