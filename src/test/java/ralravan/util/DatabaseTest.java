package ralravan.util;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseTest {
	static final String URL = "jdbc:mysql://127.0.0.1:3306/backend";

	/**
	 * Uses its own JDBC connection, so setup and cleanup do not depend on the Database class under
	 * test.
	 */
	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement st = c.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	@BeforeClass
	public static void create() throws Exception {
		sql("DROP TABLE IF EXISTS lib_test_db",
			"CREATE TABLE lib_test_db (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), qty INT)",
			"DROP PROCEDURE IF EXISTS lib_test_db_add",
			"CREATE PROCEDURE lib_test_db_add(IN p_name VARCHAR(20), IN p_qty INT) INSERT INTO lib_test_db (name, qty) VALUES (p_name, p_qty)",
			"DROP PROCEDURE IF EXISTS lib_test_db_double",
			"CREATE PROCEDURE lib_test_db_double() UPDATE lib_test_db SET qty = qty * 2",
			"DROP PROCEDURE IF EXISTS lib_test_db_list",
			"CREATE PROCEDURE lib_test_db_list(IN p_min INT) SELECT name, qty FROM lib_test_db WHERE qty >= p_min ORDER BY id");
	}

	@AfterClass
	public static void drop() throws Exception {
		sql("DROP TABLE IF EXISTS lib_test_db", "DROP PROCEDURE IF EXISTS lib_test_db_add",
			"DROP PROCEDURE IF EXISTS lib_test_db_double", "DROP PROCEDURE IF EXISTS lib_test_db_list");
	}

	@Before
	public void empty() throws Exception {
		// DELETE keeps the AUTO_INCREMENT counter, so ids keep rising across tests; only their
		// order matters to the assertions.
		sql("DELETE FROM lib_test_db");
	}

	static Database connected() {
		Database db = new Database("mysql", "backend", "127.0.0.1:3306", "root", "");
		assertEquals(0, db.initialise_connection());
		return db;
	}

	static ArrayList<Object> params(Object... values) {
		return new ArrayList<Object>(Arrays.asList(values));
	}

	/**
	 * Renders rows as name=qty; in result order, for example "a=1;b=7;", so ordering is part of
	 * each assertion.
	 */
	static String rows(ResultSet rs) throws Exception {
		StringBuilder sb = new StringBuilder();
		while (rs.next())
			sb.append(rs.getString("name")).append('=').append(rs.getInt("qty")).append(';');
		return sb.toString();
	}

	@Test
	public void connectsByTypeAndRefusesMissingParameterOrUnknownHost() {
		Database db = connected();
		assertTrue(db.isConnected());
		db.close_connection();
		assertFalse(db.isConnected());
		// A null database name and a host under the .invalid domain, which never resolves, both
		// make initialise_connection return 1.
		assertEquals(1, new Database("mysql", null, "127.0.0.1:3306", "root", "").initialise_connection());
		assertEquals(1, new Database("mysql", "backend", "no-such-host.invalid", "root", "").initialise_connection());
	}

	@Test
	public void updatesAndQueriesPlainAndPrepared() throws Exception {
		Database db = connected();
		assertEquals(0, db.generic_sql("INSERT INTO lib_test_db (name, qty) VALUES ('a', 1)"));
		assertEquals(0, db.generic_sql_prepared("INSERT INTO lib_test_db (name, qty) VALUES (?, ?)", params("b", 7)));
		assertEquals("a=1;b=7;", rows(db.get_records("SELECT name, qty FROM lib_test_db ORDER BY id")));
		// Only b has qty above 3.
		assertEquals("b=7;", rows(db.get_prepared_records("SELECT name, qty FROM lib_test_db WHERE qty > ?", params(3))));
		assertEquals(1, db.generic_sql("INSERT INTO lib_test_db (nosuch) VALUES (1)"));
		assertNull(db.get_records("SELECT nosuch FROM lib_test_db"));
		db.close_connection();
	}

	@Test
	public void callsProceduresWithAndWithoutParameters() throws Exception {
		Database db = connected();
		assertEquals(0, db.executeStoredProcedure("lib_test_db_add", params("c", 5)));
		assertEquals(0, db.executeStoredProcedure("lib_test_db_add", params("d", 2)));
		// With c=5 and d=2 added, doubling gives c=10 and d=4, so listing qty >= 5 returns only c.
		assertEquals(0, db.executeStoredProcedure("lib_test_db_double", params()));
		// executeStoredFunction returns Object; here it is the procedure's result set.
		assertEquals("c=10;", rows((ResultSet) db.executeStoredFunction("lib_test_db_list", params(5))));
		assertEquals(1, db.executeStoredProcedure("lib_test_db_nosuch", params()));
		assertNull(db.executeStoredFunction("lib_test_db_nosuch", params(1)));
		db.close_connection();
	}

	@Test
	public void everyMethodReturnsItsErrorValueWithoutConnection() {
		// Built but never connected, so no call below reaches the server.
		Database db = new Database("mysql", "backend", "127.0.0.1:3306", "root", "");
		assertFalse(db.isConnected());
		assertEquals(1, db.generic_sql("DELETE FROM lib_test_db"));
		assertEquals(1, db.generic_sql_prepared("DELETE FROM lib_test_db WHERE qty = ?", params(1)));
		assertNull(db.get_records("SELECT * FROM lib_test_db"));
		assertNull(db.get_prepared_records("SELECT * FROM lib_test_db WHERE qty = ?", params(1)));
		assertEquals(1, db.executeStoredProcedure("lib_test_db_double", params()));
		assertNull(db.executeStoredFunction("lib_test_db_list", params(1)));
	}
}
