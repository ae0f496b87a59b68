package ralravan.util;

import static org.junit.Assert.*;
import static ralravan.util.DatabaseTest.params;
import static ralravan.util.DatabaseTest.sql;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PooledDatabaseTest {

	@BeforeClass
	public static void create() throws Exception {
		sql("DROP TABLE IF EXISTS lib_test_pool",
			"CREATE TABLE lib_test_pool (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), qty INT)",
			"DROP PROCEDURE IF EXISTS lib_test_pool_add",
			"CREATE PROCEDURE lib_test_pool_add(IN p_name VARCHAR(20), IN p_qty INT) INSERT INTO lib_test_pool (name, qty) VALUES (p_name, p_qty)",
			"DROP PROCEDURE IF EXISTS lib_test_pool_list",
			"CREATE PROCEDURE lib_test_pool_list(IN p_min INT) SELECT name, qty FROM lib_test_pool WHERE qty >= p_min ORDER BY id");
	}

	@AfterClass
	public static void drop() throws Exception {
		sql("DROP TABLE IF EXISTS lib_test_pool", "DROP PROCEDURE IF EXISTS lib_test_pool_add",
			"DROP PROCEDURE IF EXISTS lib_test_pool_list");
	}

	@Test
	public void updatesQueriesIntoMapsAndCallsProcedures() throws Exception {
		PooledDatabase db = new PooledDatabase("mysql", "backend", "127.0.0.1:3306", "root", "");
		assertEquals(0, db.initialiseConnPool(2));
		assertEquals(0, db.genericSql("INSERT INTO lib_test_pool (name, qty) VALUES ('a', 1)"));
		assertEquals(0, db.executeStoredProcedure("lib_test_pool_add", params("b", 7)));
		List<Map<String, Object>> rows = db.get_records("SELECT name, qty FROM lib_test_pool ORDER BY id");
		assertEquals(2, rows.size());
		assertEquals("a", rows.get(0).get("name"));
		assertEquals(7, ((Number) rows.get(1).get("QTY")).intValue());
		assertTrue(db.get_records("SELECT name FROM lib_test_pool WHERE qty > 100").isEmpty());
		assertNull(db.get_records("SELECT nosuch FROM lib_test_pool"));
		assertEquals(1, db.genericSql("INSERT INTO lib_test_pool (nosuch) VALUES (1)"));
		assertEquals(1, db.executeStoredProcedure("lib_test_pool_nosuch", params()));

		ResultSet rs = (ResultSet) db.executeStoredFunction("lib_test_pool_list", params(5));
		assertTrue(rs.next());
		assertEquals("b", rs.getString("name"));
		assertFalse(rs.next());
		assertNull(db.executeStoredFunction("lib_test_pool_nosuch", params()));
	}

	/** Runs first (names ascending): no five-argument construction comes before it in this JVM. */
	@Test
	public void poolSetUpThroughTheSetters() {
		PooledDatabase db = new PooledDatabase();
		db.setDbType("mysql");
		db.setDbName("backend");
		db.setHost("127.0.0.1:3306");
		db.setUsername("root");
		db.setPassword("");
		assertEquals(0, db.initialiseConnPool(1));
		assertNotNull(db.get_records("SELECT name FROM lib_test_pool"));
	}

	@Test
	public void refusesMissingParameterAndFailsWithoutPool() {
		PooledDatabase db = new PooledDatabase("mysql", null, "127.0.0.1:3306", "root", "");
		assertEquals(1, db.initialiseConnPool(2));
		assertEquals(1, db.genericSql("DELETE FROM lib_test_pool"));
		assertNull(db.get_records("SELECT * FROM lib_test_pool"));
		assertEquals(1, db.executeStoredProcedure("lib_test_pool_add", params("c", 1)));
		assertNull(db.executeStoredFunction("lib_test_pool_list", params(1)));
	}
}
