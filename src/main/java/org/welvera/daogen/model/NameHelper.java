package org.welvera.daogen.model;

/**
 * Converts model names between spellings. Every name is stored under its toEnglish form: lower
 * case words joined by single spaces, so "Full Name", "fullName", "full_name" and "FullName" all
 * give "full name".
 */
public class NameHelper {

  /**
   * Words break at any character that is not a letter or digit, and where a lower case letter or
   * a digit is followed by an upper case letter.
   */
  public static String toEnglish(String name) {
    // This puts a space after a lower case letter or digit that comes before an upper case letter,
    // so "address2Line" becomes "address2 Line". "ID" stays together.
    String spaced = name.replaceAll("([\\p{Ll}\\d])(?=\\p{Lu})", "$1 ");
    // A run of other characters becomes one space. Trimming drops the ends, so " full  name "
    // gives "full name" and "address2Line-ID" gives "address2 line id".
    return spaced.replaceAll("[^\\p{L}\\d]+", " ").trim().toLowerCase();
  }

  /** "full name" gives "FullName". */
  public static String toCamelCase(String name) {
    String result = "";
    for (String word : words(name)) {
      result += Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }
    return result;
  }

  /** "full name" gives "fullName". */
  public static String toAttributeCamelCase(String name) {
    String camel = toCamelCase(name);
    return camel.isEmpty() ? camel : Character.toLowerCase(camel.charAt(0)) + camel.substring(1);
  }

  /** "full name" gives "full_name". */
  public static String toUnderscored(String name) {
    return String.join("_", words(name));
  }

  private static String[] words(String name) {
    String english = toEnglish(name);
    // Splitting "" would give one empty word, and charAt(0) would then throw. An empty or
    // all-punctuation name therefore gives no words.
    return english.isEmpty() ? new String[0] : english.split(" ");
  }
}
