/*
 * Holds one parsed object definition: its typed attributes, the validation rules on them, a
 * display order and any number of multi-attribute indexes. Incoming names are passed through
 * NameHelper.toEnglish before they are stored or looked up. Attributes must therefore exist before
 * a display order or index can name them, because addIndex and setDisplayOrder reject the whole
 * request if any name is unknown. Each attribute is kept both in a map for lookup by name and in a
 * list that keeps declaration order.
 */
package org.welvera.daogen.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.welvera.daogen.Log;
import org.welvera.daogen.parse.Token;

public class DaoObject {
  private String                   name           = "";               // Name of object
  /**
   * -1 means no line is known; dump prints the line only when it is zero or more.
   */
  private int                      firstSeenLine  = -1;               // Line where object first referenced (prob in definition)
  /**
   * Keyed by the converted name and holding the same DaoAttribute objects as attributeList, which
   * gives getAttributes its declaration order; the Hashtable has no order.
   */
  private Map<String, DaoAttribute> attributes = new Hashtable<String, DaoAttribute>(); // Set of attributes on the object
  private List<DaoAttribute>       attributeList  = new ArrayList<DaoAttribute>();
  /**
   * Each rule carries its attribute's name. addRule lets match rules repeat on one attribute but
   * keeps other rule types to one per attribute and type.
   */
  private List<DaoRule>            rules          = new ArrayList<DaoRule>();
  private DaoAttribute[]           displayOrder   = new DaoAttribute[0];
  /**
   * Each entry lists attributes in the order addIndex sorted their names, which hasIndex depends
   * on when it compares entries.
   */
  private List<DaoAttribute[]>     indexes        = new ArrayList<DaoAttribute[]>();
  
  // Set if the object represents the results of a query
  private boolean                          queryResult = false;

  public DaoObject(String name, int line) {
    this.name   = name;
    firstSeenLine = line;
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public boolean getQueryResult() {
    return queryResult;
  }
  
  public void setQueryResult(boolean queryResult) {
    this.queryResult = queryResult;
  }
  
  public int getFirstSeenLine() {
    return firstSeenLine;
  }
  
  /**
   * Splits on commas or plus signs with optional spaces around them. For example "surname + age,
   * id" gives surname, age, id, which is sorted to age, id, surname after conversion. If any name
   * is not an attribute, an error is logged and no index is added.
   */
  public void addIndex( String index, int line ) {
    String items[] = index.split(" *[,+] *");
    List<DaoAttribute> list = new ArrayList<DaoAttribute>();
    // Make sure data dictionary terms are all in English
    for (int i=0; i<items.length; i++) {
      items[i] = NameHelper.toEnglish(items[i]);
    }
    // Sort the names so indexes are stored in a fixed order
    Arrays.sort(items);
    for (int i=0; i<items.length; i++) {
      if (!attributes.containsKey(items[i])) {
        Log.log( "error", "Ignoring attempt to add index to '" + name + "' using attributes that do not exist on " + line );
        return;
      } else {
        list.add(attributes.get(items[i]));
      }
    }
    indexes.add(list.toArray(new DaoAttribute[0]));
  }
  
  public List<DaoAttribute[]> getIndexes() {
    return indexes;
  }
  
  /**
   * Returns a copy of the array, so reordering it leaves the stored order alone; the attributes
   * inside it are shared.
   */
  public DaoAttribute[] getDisplayOrder() {
    return displayOrder.clone();
  }
  
  /**
   * Unlike addIndex, this splits only on commas and keeps the given order. An unknown name logs an
   * error and leaves the previous display order in place.
   */
  public void setDisplayOrder( String order, int line ) {
    String items[] = order.split(" *, *");
    List<DaoAttribute> list = new ArrayList<DaoAttribute>();
    // Make sure data dictionary terms are all in English
    for (int i=0; i<items.length; i++) {
      items[i] = NameHelper.toEnglish(items[i]);
    }
    for (int i=0; i<items.length; i++) {
      if (!attributes.containsKey(items[i])) {
        Log.log( "error", "Ignoring attempt to set display order on '" + name + "' using attributes that do not exist on " + line );
        return;
      } else {
        list.add(attributes.get(items[i]));
      }
    }
    displayOrder = list.toArray(new DaoAttribute[0]);
  }

  /**
   * The first declaration of a converted name wins; later ones are ignored silently, whatever
   * their type. A null type is stored as undefined.
   */
  public void addAttribute(String name, Token.DataType type) {
    name = NameHelper.toEnglish(name);
    if (type == null) type = Token.DataType.undefined;
    if (!attributes.containsKey(name)) {
      DaoAttribute attribute = new DaoAttribute(name, type);
      attributes.put(name, attribute);
      attributeList.add(attribute);
    }
  }

  /**
   * Follows the same first-wins rule, and the data is converted as well; dump shows the data for
   * picklist, list and reference types.
   */
  public void addAttribute(String name, Token.DataType type, String data) {
    name = NameHelper.toEnglish(name);
    // Make sure data dictionary terms are all in English
    data = NameHelper.toEnglish(data);
    if (type == null) type = Token.DataType.undefined;
    if (!attributes.containsKey(name)) {
      DaoAttribute attribute = new DaoAttribute(name, type, data);
      attributes.put(name, attribute);
      attributeList.add(attribute);
    }
  }

  /**
   * Match rules accumulate, and only an equal rule is skipped, so one attribute can carry several
   * patterns. Any other type stays unique per attribute: an equal rule is ignored with a warning,
   * and a different one replaces the old through removeRule. For example, maxlength 10 followed by
   * maxlength 20 logs an overwrite and leaves only 20.
   */
  public void addRule(String attribute, Token.RuleType type, String data, int line) {
    attribute = NameHelper.toEnglish(attribute);
    if ((type == null) || (type == Token.RuleType.undefined)) {
      throw new RuntimeException( "Internal error: Add rule using undefined rule type does not make sense on line " + line);
    }
    if (type == Token.RuleType.match) {
      if (!rules.contains(new DaoRule(attribute, type, data))) {
        rules.add(new DaoRule(attribute, type, data));
      }
    }
    if (type != Token.RuleType.match) {
      if (rules.contains(new DaoRule(attribute, type, data))) {
        Log.log("warning", "Ignoring duplicate rule on '" + name + "'->'" + attribute + "' " + type.toString() + " on line " + line);
      } else {
        if (removeRule(attribute, type, line)) {
          Log.log("warning", "Overwriting rule on '" + name + "'->'" + attribute + "' " + type.toString() + " on line " + line);
        } else {
          Log.log("fine", "Adding rule on '" + name + "'->'" + attribute + "' " + type.toString());
        }
        rules.add(new DaoRule(attribute, type, data));
      }
    }
  }

  /**
   * Removes the first rule that matches both name and type and returns whether one was found.
   * Match rules can't be told apart by name and type alone, so that type throws, as do null and
   * undefined.
   */
  public boolean removeRule(String name, Token.RuleType type, int line) {
    name = NameHelper.toEnglish(name);
    int n = -1;
    if ((type == null) || (type == Token.RuleType.undefined)) {
      throw new RuntimeException( "Internal error: remove rule with undefined rule type does not make sense on line " + line);
    }
    if (type == Token.RuleType.match) {
      throw new RuntimeException( "Internal error: May not remove rule without specifying Rule 'value' field, as this does not uniquely match a rule, alternatively use 'remove rules' on line " + line);
    } else {
      // Remove any value that is currently set on the attribute for this rule
      for (int i = 0; i < rules.size(); i++) {
        if ((n == -1) && (name.equals(rules.get(i).getName())) && (type == rules.get(i).getType())) {
          n = i;
        }
      }
      if (n >= 0) {
        rules.remove(n);
        return true;
      }
      return false;
    }
  }

  /**
   * Attributes print in Hashtable order, not declaration order, each followed by its rules.
   */
  public void dump() {
    System.out.print("  " + name);
    if (firstSeenLine >= 0) {
      System.out.print( " (First seen at line " + firstSeenLine + ")");
    }
    System.out.println();
    for (DaoAttribute attribute : attributes.values()) {
      System.out.print("    " + attribute.getName() + " : " + attribute.getType().toString());
      if ((attribute.getType() == Token.DataType.picklist) || (attribute.getType() == Token.DataType.list)
          || (attribute.getType() == Token.DataType.reference)) {
        System.out.print("(" + attribute.getData() + ")");
      }
      System.out.println();
      for (DaoRule rule : rules) {
        if (rule.getName().equals(attribute.getName())) {
          System.out.println("        " + rule.getType().toString() + " " + rule.getData());
        }
      }
    }
    if (displayOrder.length > 0) {
      System.out.print("    Display order: ");
      for (int i=0; i<displayOrder.length; i++) {
        System.out.print((i>0 ? ", " : "") + displayOrder[i].getName());
      }
      System.out.println();
    }
    if (indexes.size() > 0) {
      System.out.println("      Indexes:");
      for (DaoAttribute index[] : indexes) {
        System.out.print("      ");
        for (int i=0; i<index.length; i++) {
          System.out.print((i>0 ? ", " : "") + index[i].getName());
        }
        System.out.println();
      }
    }
  }
  
  public DaoAttribute[] getAttributes() {
    return attributeList.toArray(new DaoAttribute[0]);
  }
  
  public DaoRule[] getRules() {
    return rules.toArray(new DaoRule[0]);
  }
  
  /**
   * Compares against the stored, converted names; the argument is not converted here as it is in
   * addRule. Returns an empty array when nothing matches.
   */
  public DaoRule[] getRules( String attributeName ) {
    List<DaoRule> result = new ArrayList<DaoRule>();
    for (DaoRule rule : rules) {
      if (attributeName.equals(rule.getName())) {
        result.add(rule);
      }
    }
    return result.toArray(new DaoRule[0]);
  }
  
  public DaoRule[] getRules( String attributeName, Token.RuleType type ) {
    List<DaoRule> result = new ArrayList<DaoRule>();
    for (DaoRule rule : rules) {
      if (attributeName.equals(rule.getName()) && (type == rule.getType())) {
        result.add(rule);
      }
    }
    return result.toArray(new DaoRule[0]);
  }
  
  /**
   * Sorts the caller's array in place, then looks for a stored index of the same length holding
   * the very same DaoAttribute objects in the same order. Because the comparison is by reference,
   * the array must hold attributes taken from this object.
   */
  public boolean hasIndex( DaoAttribute attributes[] ) {
    Arrays.sort(attributes);
    for (DaoAttribute index[] : indexes) {
      if (index.length != attributes.length) continue;
      boolean same = true;
      for (int i=0; i<index.length; i++) {
        if (index[i] != attributes[i]) {
          same = false;
          break;
        }
      }
      if (same) {
        return true;
      }
    }
    return false;
  }
}
