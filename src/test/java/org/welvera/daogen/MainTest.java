/*
 * Runs Main end to end on a model file written into a fresh temporary folder for each test. Most
 * tests go through TestModels.run, which empties the static DaoModel, captures what Main prints
 * and calls it in the same JVM, so the model can be inspected afterwards. The exit-code tests use
 * TestModels.runJvm instead, in a child process. The checks cover the model built by "test", the
 * files and Java produced by "javagen", the listing printed by "rubygen", and the command line
 * errors.
 */
package org.welvera.daogen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.welvera.daogen.model.DaoModel;
import org.welvera.daogen.model.DaoObject;

class MainTest {

    /**
     * JUnit gives each test its own empty folder, which the checks that only shop.txt is present
     * depend on.
     */
    @TempDir
    Path dir;

    private File write(String text) throws IOException {
        // Every test uses the same file name, because the child-JVM tests pass "shop.txt" as a
        // bare name relative to this folder.
        return Files.writeString(dir.resolve("shop.txt"), text).toFile();
    }

    @Test
    void testBuildsTheModelAndLeavesBadStatementsOut() throws IOException {
        String printed = TestModels.run("test", write(String.join("\n",
            "Customer has name : string",
            "Customer has age : nonsense",
            "Class has name : string",
            "Customer whatever",
            "Customer display order name")));
        DaoObject customer = DaoModel.objects.get("customer");
        assertEquals(1, customer.getAttributes().length);
        assertEquals("name", customer.getDisplayOrder()[0].getName());
        assertEquals(Set.of("customer"), DaoModel.objects.keySet());
        assertTrue(printed.contains("Statement not recognised. Line: 4."));
        // The "test" command builds the model but writes nothing beside the model file.
        assertArrayEquals(new String[] { "shop.txt" }, dir.toFile().list());
    }

    /**
     * Runs once with no settings, giving a dao folder and no nvarchar2 column, and once with
     * oracle and a package, giving the package path and the maxlength 80 rule as nvarchar2(80).
     */
    @ParameterizedTest
    @ValueSource(strings = { "", "database = oracle\npackage = \"com.example.shop\"\n" })
    void testJavagenWritesJavaThatCompiles(String settings) throws IOException {
        String printed = TestModels.run("javagen", write(settings + TestModels.MODEL));
        Path dao = dir.resolve(settings.isEmpty() ? "dao" : "com/example/shop/dao");
        // Ten files: the factory, EmailAddress, and a class plus factory for each of the four
        // objects; the Status picklist gets no file.
        assertEquals(Set.of("DAOFactory.java", "EmailAddress.java", "Customer.java", "CustomerFactory.java",
            "Author.java", "AuthorFactory.java", "Book.java", "BookFactory.java", "Person.java", "PersonFactory.java"),
            Set.of(dao.toFile().list()));
        assertEquals(!settings.isEmpty(), Files.readString(dao.resolve("CustomerFactory.java")).contains("nvarchar2(80)"));
        String factory = Files.readString(dao.resolve("DAOFactory.java"));
        // Find's three parameters keep their declared order, and "min age : integer" becomes a
        // Long named minAge bound at index 3.
        assertTrue(factory.contains("queryFind(String name, String city, Long minAge) throws"));
        assertTrue(factory.contains("s.setString(1,name);\n\t\t\ts.setString(2,city);\n\t\t\ts.setLong(3,minAge);"));
        // The "Old Customers" delete statement becomes a static method returning the count as a
        // long.
        assertTrue(factory.contains("public static long deleteOldCustomers(Date before) throws"));
        assertFalse(printed.contains("Ignoring query"));
        // Fails the test if javac reports any error in the generated sources.
        TestModels.compile(dao, ".");
    }

    @Test
    void testRubygenPrintsTheModelAndWritesNothing() throws IOException {
        String printed = TestModels.run("rubygen", write(TestModels.MODEL));
        assertTrue(printed.contains("  customer (First seen at line 3)\n"));
        assertTrue(printed.contains("      name : string\n      city : string\n      min age : integer\n"));
        assertArrayEquals(new String[] { "shop.txt" }, dir.toFile().list());
    }

    @Test
    void testJavagenOnABareFileNameWritesBesideIt() throws Exception {
        // The child JVM runs inside the temporary folder, so the bare name resolves there and dao
        // is written next to it.
        write(TestModels.MODEL);
        assertEquals(0, TestModels.runJvm(dir.toFile(), "javagen", "shop.txt"));
        assertTrue(Files.exists(dir.resolve("dao/DAOFactory.java")));
    }

    @Test
    void testCommandLineErrorsExitWithTheirCodes() throws Exception {
        // The file must exist so that only the revmysql command differs; a command alone gives 1,
        // a missing file 2, and revmysql on a real file 3.
        write("");
        assertEquals(1, TestModels.runJvm(dir.toFile(), "test"));
        assertEquals(2, TestModels.runJvm(dir.toFile(), "test", "missing.txt"));
        assertEquals(3, TestModels.runJvm(dir.toFile(), "revmysql", "shop.txt"));
    }
}
