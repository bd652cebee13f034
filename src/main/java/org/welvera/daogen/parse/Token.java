/*
 * A parsed token whose type says what it is; which of value, dataType or ruleType is set depends
 * on the constructor used. stringsToTokens matches words against the enum names without regard to
 * case. toString wraps text tokens in quotes and shows other tokens as their type, with any
 * payload in parentheses.
 */
package org.welvera.daogen.parse;

import java.util.Hashtable;
import java.util.Map;

public class Token {
  public static enum TokenType {
    undefined, text, has, rule, datatype, picklist, displayorder, property, query, delete, parameter, returns, queryonly, comment, key, foreignkey, startupsql
  };
  public static enum DataType {
    undefined, string, integer, date, emailaddress, list, picklist, number, bool, reference
  };

  public static enum RuleType {
    undefined, maxlength, minlength, match, minvalue, maxvalue
  };
  
  // Alternative names that we will tolerate for data types
  public static Map<String, String> dataTypeMap = new Hashtable<String, String>();
  static {
    // Keys must be lowercase because the lookup lowercases the word first, and each value must
    // spell a DataType name, or the alias matches nothing.
    dataTypeMap.put( "email", "emailaddress" );
    dataTypeMap.put( "boolean", "bool" );
    dataTypeMap.put( "datetime", "date" );
    dataTypeMap.put( "float", "number" );
    dataTypeMap.put( "double", "number" );
    dataTypeMap.put( "int", "integer" );
    dataTypeMap.put( "long", "integer" );
  }

  public String          value    = null;
  public TokenType      type;
  public DataType        dataType;
  public RuleType        ruleType;
  public boolean         quoted   = false;

  public Token(TokenType type) {
    this.type = type;
  }

  public Token(TokenType type, String value) {
    this.type = type;
    this.value = value;
  }

  public Token(TokenType type, RuleType value) {
    this.type = type;
    this.ruleType = value;
  }

  public Token(TokenType type, DataType value) {
    this.type = type;
    this.dataType = value;
  }
  
  public String toString() {
    if (type == TokenType.text) return "\"" + value + "\"";
    if (type == TokenType.datatype) return this.type.toString() + "(" + dataType.toString() + ")";
    if (type == TokenType.rule) return this.type.toString() + "(" + ruleType.toString() + ")";
    if (value != null) return this.type.toString() + "(" + value + ")";
    return this.type.toString();
  }
};
