package ralravan.util;

import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.concurrent.Callable;

/**
 * The schema's database as the sample settings name it, and waits for what the services write.
 */
class TestDb {
	static Database open() {
		Database db = new Database("mysql", "backend", "127.0.0.1:3306", "root", "");
		db.initialise_connection();
		return db;
	}

	/** The first column of the first row, as text. */
	static String value(Database db, String query) throws Exception {
		ResultSet rs = db.get_records(query);
		return rs.next() ? rs.getString(1) : null;
	}

	static void waitFor(String what, long millis, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.call()) {
			assertTrue(what + " not seen in time", System.currentTimeMillis() < end);
			Thread.sleep(250);
		}
	}
}
