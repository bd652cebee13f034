package org.welvera.daogen.model;

import java.util.Objects;

import org.welvera.daogen.parse.Token;

/**
 * A rule on one attribute, such as maxlength 80. Rules are equal when attribute name, type and
 * data all match, so a duplicate rule can be found with contains.
 */
public class DaoRule {
  private String name;
  private Token.RuleType type;
  private String data;

  public DaoRule(String name, Token.RuleType type, String data) {
    this.name = name;
    this.type = type;
    this.data = data;
  }

  public String getName() {
    return name;
  }

  public Token.RuleType getType() {
    return type;
  }

  public String getData() {
    return data;
  }

  /**
   * Comparing type with == and the two strings with Objects.equals lets null fields match each
   * other without throwing.
   */
  public boolean equals(Object other) {
    // instanceof is false for null, so equals(null) returns false.
    if (!(other instanceof DaoRule)) return false;
    DaoRule rule = (DaoRule) other;
    return Objects.equals(name, rule.name) && type == rule.type && Objects.equals(data, rule.data);
  }

  /**
   * This hashes the same three fields that equals compares, so equal rules also hash alike.
   */
  public int hashCode() {
    return Objects.hash(name, type, data);
  }
}
