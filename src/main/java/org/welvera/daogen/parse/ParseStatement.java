/*
 * Turns one input line into a Statement of typed tokens in three passes. getStrings splits the
 * line into words, honouring quotes and backslash escapes. stringsToTokens sorts those words into
 * keywords, data types, rule types and free text, joining each run of plain words into one text
 * token. fixMultiwordTokens then pulls the phrase "display order" out of text tokens. Lines that
 * start with a comment marker skip all three passes.
 */
package org.welvera.daogen.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welvera.daogen.Log;
import org.welvera.daogen.parse.Token.DataType;
import org.welvera.daogen.parse.Token.RuleType;
import org.welvera.daogen.parse.Token.TokenType;

public class ParseStatement {

  public static Statement parse(String line, int lineNumber) {
    List<RawToken> strings;
    Statement statement;

    Log.log("fine", "Processing input string: " + line);

    // Comment lines become a single comment token
    if (line.startsWith(";") || line.startsWith("//") || line.startsWith("#")) {
      // The marker must be in the first column; an indented marker goes through normal parsing.
      // The whole line, marker included, becomes the token value.
      statement = new Statement();
      statement.line = lineNumber;
      statement.tokens = new Token[] { new Token(TokenType.comment, line)};
      return statement;
    }

    // Split the command into individual Strings
    strings = getStrings(line);
    for (RawToken string : strings) {
      Log.log("fine", "Line " + lineNumber + " has part: [" + string.text + "] ");
    }
    
    statement = stringsToTokens(strings, lineNumber);

    Log.log("fine", "Line " + lineNumber + " has statement: " + statement.toString());
    return statement;
  }
  
  /**
   * After ':' or the keyword datatype, the next word is checked against DataType names, with
   * aliases mapped through dataTypeMap first; after the keyword rule, the next word is checked
   * against RuleType names, with no aliases. For example, Person.name : int gives the words
   * Person, has, name, :, int and the tokens text(Person), has, text(name), datatype(integer).
   * Unmatched words collect, separated by single spaces, until a keyword or the end of the line
   * flushes them.
   */
  public static Statement stringsToTokens( List<RawToken> strings, int line ) {
    Statement statement = new Statement();
    statement.line = line;
    List<Token> tokens = new ArrayList<Token>();
    String text = "";
    boolean datatypeMode = false;
    boolean ruletypeMode = false;
  
    // Turn it into an array of tokens
    for (RawToken string : strings) {
      // match marks the word as used up so later checks skip it; the continue statements inside
      // the inner loops only advance those loops.
      boolean match = false;
      for (DataType type : Token.DataType.values()) {
        String stringValue = string.text;
        if (Token.dataTypeMap.containsKey(string.text.toLowerCase())) {
          stringValue = Token.dataTypeMap.get(string.text.toLowerCase());
        }
        if (!match && datatypeMode && stringValue.toLowerCase().equals(type.toString().toLowerCase())) {
          if (text.length() > 0) {
            tokens.add(new Token(TokenType.text, text));
            text = "";
          }
          tokens.add(new Token(TokenType.datatype, type));
          datatypeMode = false;
          match = true;
          continue;
        }
      }
      // The word after ':' was not a data type. A literal ':' text token is kept, the statement is
      // marked invalid, and the word is then treated as an ordinary word, so name : foo gives
      // text(name), text(:), text(foo).
      if (datatypeMode) {
        tokens.add(new Token(TokenType.text, ":"));
        statement.invalid = true;
        statement.errorMessage = "Attribute declaration missing datatype specification";
        datatypeMode = false;
        Log.log("error", "At line " + line + ": " + statement.errorMessage);
      }
      for (RuleType type : Token.RuleType.values()) {
        if (!match && ruletypeMode && string.text.toLowerCase().equals(type.toString().toLowerCase())) {
          if (text.length() > 0) {
            tokens.add(new Token(TokenType.text, text));
            text = "";
          }
          tokens.add(new Token(TokenType.rule, type));
          ruletypeMode = false;
          match = true;
          continue;
        }
      }
      // The same recovery applies to rule without a valid rule type; the following word is still
      // processed normally.
      if (ruletypeMode) {
        tokens.add(new Token(TokenType.text, "rule"));
        statement.invalid = true;
        statement.errorMessage = "Rule declaration missing rule type specification";
        ruletypeMode = false;
        Log.log("error", "At line " + line + ": " + statement.errorMessage);
      }
      if (string.text.equals(":")) {
        if (text.length() > 0) {
          tokens.add(new Token(TokenType.text, text));
          text = "";
        }
        datatypeMode = true;
        match = true;
        continue;
      }
      if (!string.quoted && string.text.equals("=")) {
        if (text.length() > 0) {
          tokens.add(new Token(TokenType.text, text));
          text = "";
        }
        tokens.add(new Token(TokenType.property, "property"));
        match = true;
        continue;
      }
      // Any unquoted word equal to a TokenType name, in any case, is a keyword. datatype and rule
      // emit no token of their own but set the mode for the next word.
      for (TokenType type : TokenType.values()) {
        if (!match && !string.quoted && string.text.toLowerCase().equals(type.toString().toLowerCase())) {
          if (text.length() > 0) {
            tokens.add(new Token(TokenType.text, text));
            text = "";
          }
          if (type == TokenType.datatype) datatypeMode = true;
          else if (type == TokenType.rule) ruletypeMode = true;
          else tokens.add(new Token(type));
          match = true;
          continue;
        }
      }
      if (!match) {
        if (text.length() > 0) text += " ";
        text += string.text;
      }
    }
    if (text.length() > 0) {
      tokens.add(new Token(TokenType.text, text));
      text = "";
    }
    statement.tokens = tokens.toArray(new Token[0]);
    
    // Now go back through and combine certain multi-word keywords into single
    // keyword.  These include:
    //
    //   Display Order
    //
    statement.tokens = fixMultiwordTokens(statement.tokens);
  
    return statement;
  }
  
  /**
   * The word boundaries keep "display orders" from matching. The lazy groups give the text before
   * and after, with the spaces around them trimmed. Like the other keywords, it matches in any case.
   */
  static private Pattern displayOrderPattern = Pattern.compile("(.*?) *\\bdisplay order\\b *(.*?)", Pattern.CASE_INSENSITIVE);
  
  /**
   * Only text tokens are examined, and only the first occurrence of the phrase in each is split
   * out. For example, text(Person display order name, age) becomes text(Person), displayorder,
   * text(name, age).
   */
  public static Token[] fixMultiwordTokens(Token[] list) {
    List<Token> newList = new ArrayList<Token>();
    for (int i=0; i<list.length; i++) {
      if (list[i].type == TokenType.text) {
        Matcher m = displayOrderPattern.matcher(list[i].value);
        if (m.matches()) {
          if (m.group(1).length() > 0) {
            newList.add(new Token(TokenType.text, m.group(1)));
          }
          newList.add( new Token(TokenType.displayorder) );
          if (m.group(2).length() > 0) {
            newList.add(new Token(TokenType.text, m.group(2)));
          }
        }
        else {
          newList.add(list[i]);
        }
      }
      else {
        newList.add(list[i]);
      }
    }
    return newList.toArray(new Token[0]);
  }

  /**
   * Mode 0 reads unquoted words, mode 1 reads inside quotes until the same quote character
   * appears, and mode 2 handles the character after a backslash. quoted records whether the
   * current word came from quotes.
   */
  public static List<RawToken> getStrings(String statement) {
    List<RawToken> list = new ArrayList<RawToken>();
    int mode = 0;
    String string = "";
    char escapeChar = '\'';
    boolean quoted = false;

    while (statement.length() > 0) {
      char c = statement.charAt(0);
      statement = statement.substring(1);
      switch (mode) {
      case 0:
        // Process non-delimited content
        if ((string.length() == 0) && ((c == '\'') || (c == '"'))) {
          mode = 1;
          quoted = true;
          escapeChar = c;
          continue;
        }
        if ((c == ' ') || (c == '\t') || (c == '\r') || (c == '\n')) {
          // Whitespace is a word delimiter, unless inside a quote
          if (string.length() > 0) {
            mode = 0;
            list.add(new RawToken(string, quoted));
            string = "";
            quoted = false;
          }
          continue;
        }
        // For example, a.b=c gives a, has, b, =, c.
        if ((c == '.') || (c == '=')) {
          // Periods and equals signs act as delimiters; a period becomes "has", an equals sign is kept
          if (string.length() > 0) {
            mode = 0;
            list.add(new RawToken(string, quoted));
            string = "";
            quoted = false;
          }
          if (c != '.') {
            list.add(new RawToken(String.valueOf(c), false));
          }
          else {
            list.add(new RawToken("has", false));
          }
          continue;
        }
        string += c;
        break;
      case 1:
        // Process delimited string content
        if (c == escapeChar) {
          // Allow the quoted string to terminate
          mode = 0;
          // The closing quote ends the word at once, so 'ab'cd gives the quoted word ab and then
          // the unquoted word cd.
          list.add(new RawToken(string, quoted));
          string = "";
          quoted = false;
          continue;
        }
        if (c == '\\') {
          // Assume this starts an escape sequence
          mode = 2;
          continue;
        }
        string += c;
        break;
      case 2:
        // Process an escape sequence
        if (c == escapeChar) {
          // Only the active quote character and the backslash lose their escaping backslash.
          string += escapeChar;
        }
        else if (c == '\\') {
          string += '\\';
        }
        else {
          // Other escape sequences keep their backslash
          string += '\\';
          string += c;
        }
        mode = 1;
        break;
      default:
        throw new RuntimeException("Internal error in ParseStatement.processTokens");
      }
    }
    if ((mode == 0) && (string.length() > 0)) {
      list.add(new RawToken(string, quoted));
    }
    if (mode == 1) {
      // Warn about unterminated quoted string
      list.add(new RawToken(string, quoted));
      Log.log("warning", "Ignoring the fact the line contains an unterminated quoted string");
    }
    if (mode == 2) {
      // Warn about unterminated escape sequence
      list.add(new RawToken(string, quoted));
      Log.log("warning", "Ignoring start of escape sequence at end of line");
    }
    return list;
  }
};
