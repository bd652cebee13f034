/*
 * Checks how DaoModel.update turns parsed statements into objects, picklists, queries, startup SQL
 * and properties. It also drives DaoObject's key, display order and rule methods directly, and
 * covers NameHelper. Since the model is static, reset runs before each test.
 */
package org.welvera.daogen.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.welvera.daogen.TestModels;
import org.welvera.daogen.parse.ParseStatement;
import org.welvera.daogen.parse.Statement;
import org.welvera.daogen.parse.Token.DataType;
import org.welvera.daogen.parse.Token.RuleType;

class DaoModelTest {

  @BeforeEach
  void reset() {
    // Clears what earlier tests left in the static model.
    TestModels.reset();
  }

  private static List<Statement> update(String text) {
    List<Statement> statements = new ArrayList<Statement>();
    for (String line : text.split("\n")) {
      // Line numbers start at 1 because the list's size is read before the statement is added.
      statements.add(ParseStatement.parse(line, statements.size() + 1));
    }
    // All statements go to the model in one call, and are returned so their error messages can be
    // checked.
    DaoModel.update(statements);
    return statements;
  }

  /**
   * Gives "name : type" pairs joined by ", ", or "" for no attributes.
   */
  private static String names(DaoAttribute[] attributes) {
    String names = "";
    for (DaoAttribute attribute : attributes) {
      names += (names.isEmpty() ? "" : ", ") + attribute.getName() + " : " + attribute.getType();
    }
    return names;
  }

  @Test
  void testEveryStatementFormUpdatesTheModel() {
    // Adds a queryonly object and a property whose key is written in upper case; the key is found
    // in lower case while the value keeps its case.
    update(TestModels.MODEL + "Summary queryonly\nPACKAGE = \"com.Example\"\n");
    DaoObject customer = DaoModel.objects.get("customer");
    // Attributes keep declaration order, and the "int" alias is stored as integer.
    assertEquals("full name : string, visits : integer, joined : date, balance : number, active : bool, "
        + "status : picklist, email : emailaddress", names(customer.getAttributes()));
    // A picklist attribute's data is the picklist's English name; a reference's data, as for the
    // book below, is the English name of the object.
    assertEquals("status", customer.getAttributes()[5].getData());
    assertEquals("80", customer.getRules("full name", RuleType.maxlength)[0].getData());
    assertEquals("full name", customer.getDisplayOrder()[0].getName());
    assertEquals("email", customer.getIndexes().get(0)[0].getName());
    assertEquals("author", DaoModel.objects.get("book").getAttributes()[1].getData());
    // Status is a picklist, not an object, and Summary exists only through its queryonly
    // statement.
    assertEquals(Set.of("customer", "author", "book", "person", "summary"), DaoModel.objects.keySet());
    assertTrue(DaoModel.objects.get("summary").getQueryResult());
    assertEquals(Set.of("status"), DaoModel.picklists.keySet());

    DaoQuery find = DaoModel.queries.get("find");
    assertEquals("select id, name, age, city from person where name = ? and city = ? and age >= ?", find.getSql());
    assertEquals(DaoModel.objects.get("person"), find.getResults());
    assertFalse(find.getDeletes());
    assertEquals("name : string, city : string, min age : integer", names(find.getParameters()));
    DaoQuery old = DaoModel.queries.get("old customers");
    assertTrue(old.getDeletes());
    assertEquals("before : date", names(old.getParameters()));

    // Quoted SQL is stored without its quotes.
    assertEquals(List.of("delete from customer where visits < 0"), DaoModel.startupSql);
    assertEquals("com.Example", DaoModel.properties.getProperty("package"));
  }

  @Test
  void testSpellingsOfOneNameShareOneEntry() {
    // Three spellings of one attribute: only the first declaration counts, so the later integer
    // type is not taken. The rule and the display order still reach it through the other
    // spellings.
    update("Customer has Full Name : string\nCUSTOMER has full_name : integer\ncustomer has FullName rule maxlength 9\n"
        + "Customer display order fullName");
    DaoObject customer = DaoModel.objects.get("customer");
    assertEquals("full name : string", names(customer.getAttributes()));
    assertEquals(1, customer.getRules("full name").length);
    assertEquals(1, customer.getDisplayOrder().length);
  }

  @Test
  void testReservedWordsMarkTheStatementInvalid() {
    // Reserved words are caught in any case, and messages quote the name as written. An invalid
    // statement adds nothing, not even its object.
    List<Statement> statements = update("Class has name : string\nCustomer has for : string\nWhile query \"select 1\"\n"
        + "Customer has object rule maxlength 5\nCustomer key if");
    assertEquals("Bad object name. Class is a reserved word in this release.", statements.get(0).errorMessage);
    assertEquals("Bad attribute name. for is a reserved word in this release.", statements.get(1).errorMessage);
    assertEquals("Bad query name. While is a reserved word in this release.", statements.get(2).errorMessage);
    assertEquals("Bad attribute name. object is a reserved word in this release.", statements.get(3).errorMessage);
    assertEquals("Bad key. if is a reserved word in this release.", statements.get(4).errorMessage);
    assertEquals(Set.of(), DaoModel.objects.keySet());
    assertEquals(Set.of(), DaoModel.queries.keySet());
  }

  @Test
  void testKeysAreSortedAndDroppedWhenAnAttributeIsUnknown() {
    DaoObject object = new DaoObject("item", 1);
    object.addAttribute("b", DataType.string);
    object.addAttribute("a", DataType.string);
    object.addAttribute("c", DataType.integer);
    // Keys split on "+" and ",", ignore case and are sorted by name. The second key names an
    // unknown attribute and is dropped whole.
    object.addIndex("c + b, A", 2);
    object.addIndex("a + missing", 3);
    assertEquals(1, object.getIndexes().size());
    assertEquals("a : string, b : string, c : integer", names(object.getIndexes().get(0)));
    // hasIndex ignores the order of the given attributes but needs all of them.
    assertTrue(object.hasIndex(new DaoAttribute[] { object.getAttributes()[2], object.getAttributes()[1], object.getAttributes()[0] }));
    assertFalse(object.hasIndex(new DaoAttribute[] { object.getAttributes()[0] }));
  }

  @Test
  void testDisplayOrderKeepsItsOrderAndIgnoresUnknownNames() {
    DaoObject object = new DaoObject("item", 1);
    object.addAttribute("b", DataType.string);
    object.addAttribute("a", DataType.string);
    object.setDisplayOrder("b, a", 2);
    // This call names an unknown attribute, and the earlier order "b, a" stays in place.
    object.setDisplayOrder("a, missing", 3);
    assertEquals("b : string, a : string", names(object.getDisplayOrder()));
  }

  @Test
  void testRulesOverwriteIgnoreDuplicatesAndAccumulateMatches() {
    DaoObject object = new DaoObject("item", 1);
    // Rules may be added before any attribute exists.
    object.addRule("name", RuleType.maxlength, "80", 2);
    object.addRule("Name", RuleType.maxlength, "80", 3);
    object.addRule("name", RuleType.maxlength, "100", 4);
    object.addRule("name", RuleType.match, "[a-z]+", 5);
    object.addRule("name", RuleType.match, "[a-z]+", 6);
    object.addRule("name", RuleType.match, "x.*", 7);
    // A later maxlength replaces the earlier one, and "Name" counts as "name". Match rules add up,
    // with the repeated pattern counted once.
    assertArrayEquals(new DaoRule[] { new DaoRule("name", RuleType.maxlength, "100") },
        object.getRules("name", RuleType.maxlength));
    assertEquals(2, object.getRules("name", RuleType.match).length);
  }

  @Test
  void testNameHelperGivesOneSpellingForEveryForm() {
    // The padded form with doubled spaces gives the same result as the others.
    for (String name : new String[] { "Full Name", "fullName", "full_name", "FullName", " full  name " }) {
      assertEquals("full name", NameHelper.toEnglish(name));
      assertEquals("FullName", NameHelper.toCamelCase(name));
      assertEquals("fullName", NameHelper.toAttributeCamelCase(name));
      assertEquals("full_name", NameHelper.toUnderscored(name));
    }
    // A digit before a capital breaks words ("2L"), the hyphen breaks too, and the all-capital
    // "ID" stays one word. Applying toEnglish twice changes nothing.
    assertEquals("address2 line id", NameHelper.toEnglish("address2Line-ID"));
    assertEquals("address2 line id", NameHelper.toEnglish(NameHelper.toEnglish("address2Line-ID")));
  }
}
