/*
 * Shared by the tests: one model text that covers every statement form, and helpers that run the
 * program on it in the same JVM or in a child JVM and compile what it generates. Because Main
 * fills the static DaoModel, run calls reset first and every test class that touches the model
 * goes through these helpers. compile returns a class loader so tests can reach generated classes
 * that are not on their own class path.
 */
package org.welvera.daogen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.welvera.daogen.model.DaoModel;

/** Shared by the tests: a model that uses every part of the language, and running the program on it. */
public class TestModels {

    /**
     * The rule on "fullName" lands on the attribute "full name", since both spellings give the
     * same English name. Find's SQL has three placeholders, matched by its three parameter lines
     * in that order. The By Email SQL names the column full_name, the underscored form. The final
     * empty string makes the text end with a newline, so callers can append more statements after
     * it.
     */
    public static final String MODEL = String.join("\n",
        "Status picklist New",
        "Status picklist Closed",
        "Customer has full name : string",
        "Customer has fullName rule maxlength 80",
        "Customer has visits : int",
        "Customer has joined : date",
        "Customer has balance : number",
        "Customer has active : bool",
        "Customer has status : picklist Status",
        "Customer has email : emailaddress",
        "Customer display order full name",
        "Customer key email",
        "Author has name : string",
        "Author has books : list Book",
        "Book has title : string",
        "Book has author : reference Author",
        "Person has name : string",
        "Person has age : integer",
        "Person has city : string",
        "Find query \"select id, name, age, city from person where name = ? and city = ? and age >= ?\"",
        "Find returns Person",
        "Find parameter name : string",
        "Find parameter city : string",
        "Find parameter min age : integer",
        "By Email query \"select id, full_name, visits, joined, balance, active, status, email from customer where email = ?\"",
        "By Email returns Customer",
        "By Email parameter email : emailaddress",
        "Old Customers delete \"delete from customer where joined < ?\"",
        "Old Customers parameter before : date",
        "startupsql \"delete from customer where visits < 0\"",
        "");

    /** Empties the static model that every run of the program fills. */
    public static void reset() {
        // Without this, objects, queries and settings from one run would still be present in the
        // next, since the model is static.
        DaoModel.objects.clear();
        DaoModel.picklists.clear();
        DaoModel.queries.clear();
        DaoModel.startupSql.clear();
        DaoModel.properties.clear();
        // The database is set back too, so an earlier oracle setting cannot change a later run's
        // output.
        DaoModel.database = DaoModel.MYSQL;
    }

    /** Runs Main on a fresh model with the given command and returns what it printed. */
    public static String run(String command, File file) {
        reset();
        // System.out is restored in finally, so an exception from Main does not leave later tests
        // printing into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Main runs inside the test JVM; runJvm below is for cases where it is expected to
            // call System.exit.
            Main.main(new String[] { command, file.getPath() });
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** Runs Main in its own JVM, so that System.exit can be seen, and returns its exit code. */
    public static int runJvm(File folder, String... args) throws Exception {
        // Uses the java launcher of the running JDK and the folder or jar that holds Main, so the
        // child runs the same compiled classes as the tests.
        List<String> command = new ArrayList<String>(List.of(
            System.getProperty("java.home") + "/bin/java", "-cp",
            new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
            Main.class.getName()));
        command.addAll(List.of(args));
        // The working directory is folder, so relative file names resolve there; output is
        // discarded and only the exit code is returned, after waiting for the process to end.
        return new ProcessBuilder(command).directory(folder).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /** Compiles every Java file under folder and loads the classes. */
    public static ClassLoader compile(Path folder, String classpath) throws IOException {
        // Class files go into folder/classes; the walk below also enters that folder, but only
        // .java files are added.
        List<String> args = new ArrayList<String>(List.of("-d", folder.resolve("classes").toString(), "-cp", classpath));
        // The try closes the stream that Files.walk opens on the directory tree.
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
        }
        // Null streams send compiler messages to the standard ones, and a nonzero result means a
        // compile error.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        // The test class loader is the parent, so the generated classes can resolve anything on
        // the test class path, such as a JDBC driver.
        return new URLClassLoader(new URL[] { folder.resolve("classes").toUri().toURL() }, TestModels.class.getClassLoader());
    }
}
