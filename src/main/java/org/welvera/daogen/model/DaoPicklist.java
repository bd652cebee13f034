/*
 * Holds a named picklist as a list of distinct option strings, kept in the order they were first
 * added; dump prints the name and then each option.
 */
package org.welvera.daogen.model;

import java.util.ArrayList;
import java.util.List;

import org.welvera.daogen.Log;

public class DaoPicklist {
  private String name = "";
  private List<String> options = new ArrayList<String>();
  
  public DaoPicklist( String name ) {
    this.name = name;
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * A repeated option is ignored, so each option appears once; null throws.
   */
  public void addOption( String option ) {
    if (option == null) throw new RuntimeException( "Internal error: Adding null picklist option does not make sense");
    if (!options.contains(option)) {
      options.add(option);
    }
  }
  
  /**
   * Removing an option that isn't there does nothing; removing one that is logs a warning.
   */
  public void removeOption( String option ) {
    if (option == null) throw new RuntimeException( "Internal error: Removing null picklist option does not make sense");
    if (options.contains(option)) {
      options.remove(option);
      Log.log("warning", "Removing picklist option that was just added");
    }
  }

  public void dump() {
    System.out.println("  " + name);
    for (String option : options) {
      System.out.println("    " + option);
    }
  }
}
