/*
 * Parses single lines and compares the Statement's text form: quoted strings hold names and data,
 * keywords appear bare, and typed tokens appear as kind(value). The checks cover comment markers,
 * quoting and escapes, the period as has, datatype aliases, rule types, and the two-word display
 * order keyword.
 */
package org.welvera.daogen.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ParseStatementTest {

  private static String tokens(String line) {
    Statement statement = ParseStatement.parse(line, 1);
    // A parse error fails the test with the statement's own message.
    assertFalse(statement.invalid, statement.errorMessage);
    return statement.toString();
  }

  @Test
  void testCommentLinesBecomeOneToken() {
    for (String line : new String[] { "; a has b : string", "// a has b : string", "# a has b : string" }) {
      assertEquals("comment(" + line + ")", tokens(line));
    }
    // A # after the start of the line is no comment; it ends up in a string token.
    assertEquals("\"a\" has \"b\" datatype(string) \"# c\"", tokens("a has b : string # c"));
  }

  @Test
  void testQuotesKeepKeywordsDelimitersAndEscapes() {
    // Inside double quotes, keywords and single quotes are kept and \" becomes a plain quote, but
    // \n stays a backslash and n.
    assertEquals("\"Q\" query \"select has from t where a = 'x' and b = \"y\" and c = '\\n'\"",
        tokens("Q query \"select has from t where a = 'x' and b = \\\"y\\\" and c = '\\n'\""));
    // Single quotes delimit too, keeping the = and the period inside.
    assertEquals("\"url\" property(property) \"a=b.c\"", tokens("url = 'a=b.c'"));
    assertEquals("\"has\" picklist \"query\"", tokens("\"has\" picklist 'query'"));
    // A missing closing quote runs the string to the end of the line.
    assertEquals("\"Q\" query \"unterminated\"", tokens("Q query \"unterminated"));
  }

  @Test
  void testUnquotedPeriodReadsAsHas() {
    assertEquals("\"Customer\" has \"full name\" datatype(string)", tokens("Customer.full name : string"));
    // Outside quotes the period becomes has, so an unquoted package name splits in two.
    assertEquals("\"package\" property(property) \"com\" has \"example\"", tokens("package = com.example"));
  }

  @Test
  void testDatatypeAliasesGiveTheirType() {
    // Aliases are matched in any case: Int, email and double.
    assertEquals("\"a\" has \"b\" datatype(integer)", tokens("a has b : Int"));
    assertEquals("\"a\" has \"b\" datatype(emailaddress)", tokens("a has b : email"));
    assertEquals("\"a\" has \"b\" datatype(number)", tokens("a has b : double"));
    assertEquals("\"a\" has \"b\" datatype(reference) \"Other\"", tokens("a has b : reference Other"));
  }

  @Test
  void testMissingDatatypeOrRuleTypeMarksTheStatementInvalid() {
    // An unknown datatype or rule type marks the statement invalid with its own message; a known
    // rule type may be written in any case.
    Statement statement = ParseStatement.parse("a has b : nonsense", 1);
    assertTrue(statement.invalid);
    assertEquals("Attribute declaration missing datatype specification", statement.errorMessage);
    statement = ParseStatement.parse("a has b rule longest 5", 1);
    assertTrue(statement.invalid);
    assertEquals("Rule declaration missing rule type specification", statement.errorMessage);
    assertEquals("\"a\" has \"b\" rule(maxlength) \"5\"", tokens("a has b rule MaxLength 5"));
  }

  @Test
  void testDisplayOrderBecomesOneKeyword() {
    assertEquals("\"Customer\" displayorder \"name, joined\"", tokens("Customer display order name, joined"));
    // "orders" is no keyword, so the whole line stays one string token.
    assertEquals("\"Customer display orders name\"", tokens("Customer display orders name"));
    assertEquals("\"Customer\" displayorder \"name\"", tokens("Customer Display Order name"));
  }
}
