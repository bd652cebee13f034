/*
 * Holds one named query: its SQL text, whether it deletes rows, its declared parameters and the
 * DaoObject describing a result row. Parameter names and data go through NameHelper.toEnglish, and
 * the first declaration of a name wins. dump prints the SQL and the parameters, then the result
 * object's attributes in declaration order when results are set.
 */
package org.welvera.daogen.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.welvera.daogen.parse.Token;

public class DaoQuery {
  private String name    = "";              // Name used to identify query
  private String sql     = "";             // SQL used for query command
  /**
   * Null until setResults is called; while it is null, dump leaves out the result section.
   */
  private DaoObject results = null;     // Object that defines results of a query
  private boolean  deletes = false;           // Set if query causes a "delete" on the table
  /**
   * -1 means no line is known; dump shows the line only when it is zero or more.
   */
  private int      firstSeenLine  = -1;    // First line where query referenced
  /**
   * Parameters keep the order they were declared in, which is the order they fill the SQL's "?"
   * marks.
   */
  private Map<String, DaoAttribute>    parameters     = new LinkedHashMap<String, DaoAttribute>();

  public DaoQuery( String name, boolean deletes, int line ) {
    this.name   = name;
    this.deletes = deletes;
    this.firstSeenLine = line;
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public boolean getDeletes() {
    return deletes;
  }
  
  public void setDeletes(boolean deletes) {
    this.deletes = deletes;
  }
  
  public String getSql() {
    return sql;
  }
  
  public void setResults(DaoObject object) {
    this.results = object;
  }
  
  public DaoObject getResults() {
    return results;
  }
  
  public void setSql(String sql) {
    this.sql = sql;
  }
  
  public int getFirstSeenLine() {
    return firstSeenLine;
  }
  
  /**
   * A repeated converted name is ignored silently, so that parameter keeps its first position and
   * type; a null type becomes undefined.
   */
  public void addParameter(String name, Token.DataType type) {
    name = NameHelper.toEnglish(name);
    if (type == null) type = Token.DataType.undefined;
    if (!parameters.containsKey(name)) {
      parameters.put(name, new DaoAttribute(name, type));
    }
  }

  /**
   * Follows the same rule, and the data is converted too; dump prints it for picklist, list and
   * reference types.
   */
  public void addParameter(String name, Token.DataType type, String data) {
    name = NameHelper.toEnglish(name);
    // Make sure data dictionary terms are all in English
    data = NameHelper.toEnglish(data);
    if (type == null) type = Token.DataType.undefined;
    if (!parameters.containsKey(name)) {
      parameters.put(name, new DaoAttribute(name, type, data));
    }
  }
  
  /**
   * Built from the LinkedHashMap values, so the array follows declaration order.
   */
  public DaoAttribute[] getParameters() {
    return parameters.values().toArray(new DaoAttribute[0]);
  }

  public void dump() {
    System.out.print("  " + name);
    if (firstSeenLine >= 0) {
      System.out.print( " (First seen at line " + firstSeenLine + ")");
    }
    System.out.println();
    System.out.println( "    SQL: " + sql );
    System.out.println( "    Parameters:");
    for (DaoAttribute attribute : parameters.values()) {
      System.out.print("      " + attribute.getName() + " : " + attribute.getType().toString());
      if ((attribute.getType() == Token.DataType.picklist) || (attribute.getType() == Token.DataType.list)
          || (attribute.getType() == Token.DataType.reference)) {
        System.out.print("(" + attribute.getData() + ")");
      }
      System.out.println();
    }
    if (results != null) {
      System.out.println( "    Result type (" + results.getName() + "):");
      for (DaoAttribute attribute : results.getAttributes()) {
        System.out.print("      " + attribute.getName() + " : " + attribute.getType().toString());
        if ((attribute.getType() == Token.DataType.picklist) || (attribute.getType() == Token.DataType.list)
            || (attribute.getType() == Token.DataType.reference)) {
          System.out.print("(" + attribute.getData() + ")");
        }
        System.out.println();
      }
    }
  }
}
