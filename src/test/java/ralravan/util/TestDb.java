package ralravan.util;

import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.concurrent.ArrayBlockingQueue;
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

	/**
	 * A transmitter writer's batch: row 911 submitted, but with a null message that makes the
	 * procedure call throw, then row 912 failed, which the writer must still requeue.
	 */
	static ArrayBlockingQueue<Sms> failedItemThenRequeue(Database db) {
		db.generic_sql("insert into sent_sms_t (id, msisdn, sms_submitted) values (911, '254712345678', 2), (912, '254712345678', 2)");
		ArrayBlockingQueue<Sms> outcomes = new ArrayBlockingQueue<Sms>(5);
		Sms failed = new Sms(912, "5555", "254712345678", "two", "", "", 1);
		failed.setSubmitStatus(-1);
		outcomes.add(new Sms(911, "5555", "254712345678", null, "", "", 1));
		outcomes.add(failed);
		return outcomes;
	}
}
