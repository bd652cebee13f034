/*
 * Starts one private MariaDB server and generates, compiles and loads the MySQL DAO code once for
 * the whole class, all held in static fields. Each test then reaches the generated classes only by
 * reflection through call and item, because they exist only in the returned loader. The database
 * is shared by all tests, and each test works on its own tables. The test that makes calls fail
 * sends nothing to the database, because every one of its calls throws before reaching it. The
 * server is killed after the last test.
 */
package org.welvera.daogen.generator.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welvera.daogen.TestModels;

/**
 * Generates code for a MySQL model, compiles it with Connector/J and drives it against a private
 * MariaDB server, started from Debian's mariadb-server package for these tests alone.
 */
class GeneratedCodeDatabaseTest {

	/**
	 * One folder for the whole class: the data directory, logs, socket, pid file, model and
	 * generated code.
	 */
	@TempDir
	static Path dir;
	static Process server;
	static ClassLoader loader;

	@BeforeAll
	static void startServerAndGenerate() throws Exception {
		int port;
		// Port 0 asks the system for any free port; the socket is closed before the server starts,
		// so mariadbd can bind it.
		try (ServerSocket socket=new ServerSocket(0)) {
			port=socket.getLocalPort();
		}
		String data=dir.resolve("data").toString();
		// Creates the system tables in the empty data directory and fails the setup if the tool
		// exits with an error.
		assertEquals(0, new ProcessBuilder("mariadb-install-db", "--no-defaults", "--user=root", "--datadir="+data)
			.redirectOutput(dir.resolve("install.log").toFile()).redirectErrorStream(true).start().waitFor());
		// Uses the full path when that file exists, and otherwise relies on a PATH lookup.
		String mariadbd=new File("/usr/sbin/mariadbd").exists() ? "/usr/sbin/mariadbd" : "mariadbd";
		// No defaults file, a socket and pid file inside the temporary folder, and a loopback
		// address keep this server apart from any other one; skipping grant tables lets root
		// connect with an empty password.
		server=new ProcessBuilder(mariadbd, "--no-defaults", "--user=root", "--datadir="+data, "--skip-grant-tables",
			"--skip-log-bin", "--bind-address=127.0.0.1", "--port="+port, "--socket="+dir.resolve("socket"),
			"--pid-file="+dir.resolve("pid")).redirectOutput(dir.resolve("server.log").toFile()).redirectErrorStream(true).start();
		String url="jdbc:mysql://127.0.0.1:"+port+"/";
		// Creating the database doubles as the readiness check: up to 101 attempts 200 ms apart,
		// about 20 seconds, stopping early with the server log if the process has died.
		for (int i=0; ; i++) {
			try (Connection c=DriverManager.getConnection(url, "root", "")) {
				c.createStatement().execute("create database shop");
				break;
			} catch (Exception e) {
				if (i==100 || !server.isAlive())
					throw new AssertionError("MariaDB did not start: "+Files.readString(dir.resolve("server.log")), e);
				Thread.sleep(200);
			}
		}
		// The connection settings come before the model; with grant tables skipped, the server
		// does not check the password.
		File model=Files.writeString(dir.resolve("shop.txt"), "jdbc_url = \""+url+"shop\"\njdbc_username = root\n"
			+"jdbc_password = secret\n"+TestModels.MODEL).toFile();
		TestModels.run("javagen", model);
		// Finds the jar or folder that holds the Connector/J driver, so the generated code
		// compiles and loads against it.
		File driver=new File(com.mysql.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		loader=TestModels.compile(dir.resolve("dao"), driver.getPath());
	}

	@AfterAll
	static void stopServer() throws Exception {
		// The server is null when setup failed before starting it.
		if (server!=null)
			server.destroyForcibly().waitFor();
	}

	/** Calls the public method of that name and number of arguments, static when target is a class name. */
	static Object call(Object target, String name, Object... args) throws Exception {
		// A String target is loaded as a class in the dao package and its method is called with no
		// receiver. Methods are matched on name and argument count only, so the first public match
		// is used.
		Class<?> type=target instanceof String ? loader.loadClass("dao."+target) : target.getClass();
		for (Method method:type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount()==args.length) {
				try {
					return method.invoke(target instanceof String ? null : target, args);
				} catch (InvocationTargetException e) {
					// Unwraps the reflection wrapper so callers and assertThrows see the exception
					// thrown by the generated code itself.
					throw (Exception)e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object item(String type, Object... values) throws Exception {
		// Needs a public no-argument constructor; values alternate setter name and value, so their
		// count must be even.
		Object item=loader.loadClass("dao."+type).getConstructor().newInstance();
		for (int i=0; i<values.length; i+=2)
			call(item, (String)values[i], values[i+1]);
		return item;
	}

	static Object email(String address) throws Exception {
		Object email=item("EmailAddress");
		call(email, "set", address);
		return email;
	}

	static Date day(String date) throws Exception {
		// Parses to midnight in the default time zone, the same value that a stored date is
		// compared against after reading it back.
		return new SimpleDateFormat("yyyy-MM-dd").parse(date);
	}

	static String names(Object items, String getter) throws Exception {
		// Joins each item's getter result with commas, in list order; an empty list gives "".
		String names="";
		for (Object item:(List<?>)items)
			names+=(names.isEmpty() ? "" : ",")+call(item, getter);
		return names;
	}

	@Test
	void testCustomerFactoryStoresFindsCountsAndDeletes() throws Exception {
		Object customers=call("DAOFactory", "getCustomerFactory");
		// Bob has no email and Ann no balance, active or status, so null columns are stored and
		// read back too.
		Object bob=call(customers, "insert", item("Customer", "setFullName", "Bob", "setVisits", 5L, "setJoined", day("2025-06-01"),
			"setBalance", 2.5, "setActive", true, "setStatus", "New"));
		Object ann=call(customers, "insert", item("Customer", "setFullName", "Ann", "setVisits", 3L, "setJoined", day("2020-06-01"),
			"setEmail", email("ann@example.org")));
		long annId=(Long)call(ann, "getId");
		// Ids come from the database on insert: positive and different for the two rows.
		assertTrue(annId>0);
		assertNotEquals(annId, call(bob, "getId"));

		Object stored=call(customers, "get", annId);
		assertEquals("Ann", call(stored, "getFullName"));
		assertEquals("ann@example.org", call(call(stored, "getEmail"), "get"));
		assertEquals(day("2020-06-01"), call(stored, "getJoined"));
		call(stored, "setVisits", 4L);
		call(customers, "update", stored);
		assertEquals(4L, call(call(customers, "get", annId), "getVisits"));

		// Ann was inserted second but comes first, so pages are not in insertion order; (0,1)
		// gives her alone and (1,5) the rest.
		assertEquals("Ann", names(call(customers, "getAll", 0L, 1L), "getFullName"));
		assertEquals("Bob", names(call(customers, "getAll", 1L, 5L), "getFullName"));
		// getByEmail comes from the key on email, queryByEmail from the By Email query; both take
		// an EmailAddress.
		assertEquals("Ann", names(call(customers, "getByEmail", email("ann@example.org"), 0L, 10L), "getFullName"));
		assertEquals("Ann", names(call("DAOFactory", "queryByEmail", email("ann@example.org")), "getFullName"));
		// Two empty customers compare as equal.
		assertEquals(0, call(item("Customer"), "compareTo", item("Customer")));
		assertEquals(1L, call(customers, "countByFullName", "Bob"));
		assertEquals(2L, call(customers, "countAll"));

		// Only Ann joined before 2023, so one row is deleted and Bob remains.
		assertEquals(1L, call("DAOFactory", "deleteOldCustomers", day("2023-01-01")));
		assertEquals("Bob", names(call(customers, "getAll", 0L, 10L), "getFullName"));
		assertEquals(1L, call(customers, "deleteByFullName", "Bob"));
		assertEquals(0L, call(customers, "countAll"));
	}

	@Test
	void testQueryBindsItsParametersInDeclaredOrder() throws Exception {
		// Each row differs from the match in one way: age 20 is too young, Rome is the wrong city,
		// and the last row has name and city swapped. Only age 30 is returned, which would not
		// hold if the parameters were bound in another order.
		Object people=call("DAOFactory", "getPersonFactory");
		call(people, "insert", item("Person", "setName", "Ann", "setCity", "Paris", "setAge", 30L));
		call(people, "insert", item("Person", "setName", "Ann", "setCity", "Paris", "setAge", 20L));
		call(people, "insert", item("Person", "setName", "Ann", "setCity", "Rome", "setAge", 40L));
		call(people, "insert", item("Person", "setName", "Paris", "setCity", "Ann", "setAge", 50L));
		assertEquals("30", names(call("DAOFactory", "queryFind", "Ann", "Paris", 25L), "getAge"));
	}

	@Test
	void testBooksAreFoundByTheirAuthorsId() throws Exception {
		Object author=call(call("DAOFactory", "getAuthorFactory"), "insert", item("Author", "setName", "Ann"));
		long authorId=(Long)call(author, "getId");
		Object books=call("DAOFactory", "getBookFactory");
		// The reference attribute "author" is set through its id.
		Object first=call(books, "insert", item("Book", "setTitle", "One", "setAuthorId", authorId));
		call(books, "insert", item("Book", "setTitle", "Two", "setAuthorId", authorId));
		call(books, "insert", item("Book", "setTitle", "Other"));
		assertEquals(authorId, call(call(books, "get", call(first, "getId")), "getAuthorId"));
		assertEquals("One,Two", names(call(books, "getByAuthor", authorId, 0L, 10L), "getTitle"));
		assertEquals(2L, call(books, "countByAuthor", authorId));
		// The book with no author reads back an author id of 0.
		assertEquals(authorId+","+authorId+",0", names(call(books, "getAll", 0L, 10L), "getAuthorId"));
	}

	@Test
	void testCallsThatFailBeforeTheDatabaseCloseTheirConnections() throws Exception {
		// The factory call comes first, so the dataSource field read next holds a value.
		call("DAOFactory", "getCustomerFactory");
		Field field=loader.loadClass("dao.DAOFactory").getField("dataSource");
		DataSource dataSource=(DataSource)field.get(null);
		List<Connection> opened=new ArrayList<Connection>();
		// Forwards every DataSource call to the real one and records each Connection it hands out.
		DataSource counting=(DataSource)Proxy.newProxyInstance(loader, new Class<?>[] { DataSource.class }, (proxy, method, args) -> {
			Object result=method.invoke(dataSource, args);
			if (result instanceof Connection)
				opened.add((Connection)result);
			return result;
		});
		// Factory methods use the source passed here, while DAOFactory's static queries use the
		// field, which is swapped only for those two calls and restored in finally.
		Object customers=loader.loadClass("dao.CustomerFactory").getConstructor(DataSource.class).newInstance(counting);
		// A null date makes insert and update throw while binding values.
		Object noDate=item("Customer", "setJoined", null);
		field.set(null, counting);
		try {
			assertThrows(NullPointerException.class, () -> call("DAOFactory", "queryFind", "Ann", "Paris", null));
			assertThrows(NullPointerException.class, () -> call("DAOFactory", "deleteOldCustomers", (Object)null));
		} finally {
			field.set(null, dataSource);
		}
		assertThrows(NullPointerException.class, () -> call(customers, "insert", noDate));
		assertThrows(NullPointerException.class, () -> call(customers, "update", noDate));
		assertThrows(NullPointerException.class, () -> call(customers, "getByEmail", null, 0L, 10L));
		assertThrows(NullPointerException.class, () -> call(customers, "countByEmail", (Object)null));
		assertThrows(NullPointerException.class, () -> call(customers, "deleteByEmail", (Object)null));
		// Seven calls each fail with an exception, seven connections were handed out, and every
		// one must be closed.
		assertEquals(7, opened.size());
		for (Connection connection:opened)
			assertTrue(connection.isClosed());
	}
}
