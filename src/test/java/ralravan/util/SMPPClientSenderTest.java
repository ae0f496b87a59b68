/*
 * Seeds SENT_SMS with three local forms of one number and one number that is too short, then runs
 * the sender's main on its own thread. It checks that all three valid rows reach the simulator as
 * 254712345678, in row order, and that the short one is marked SMSSUBMITTED = 3.
 */
package ralravan.util;

import static org.junit.Assert.*;

import java.sql.ResultSet;

import org.junit.Test;

/**
 * SMPPClientSender's main with the shipped smppclientsender.cfg / smppsender.cfg, against the
 * simulator on their port and MariaDB. The sender keeps polling; the test JVM ends it.
 */
public class SMPPClientSenderTest {

	@Test
	public void submitsNormalisedNumbersAndMarksBadOnes() throws Exception {
		SmscSimulator smsc = new SmscSimulator(2775);
		Database db = new Database("mysql", "backend", "127.0.0.1:3306", "root", "");
		assertEquals(0, db.initialise_connection());
		db.generic_sql("delete from SENT_SMS");
		db.generic_sql("insert into SENT_SMS (ID, SERVICE_TYPE, SENDER, MSISDN, MESSAGE) values "
				+ "(1, '', '5555', '0712345678', 'one'), (2, '', '5555', '712345678', 'two'), "
				+ "(3, '', '5555', '254712345678', 'three'), (4, '', '5555', '07123', 'bad')");

		new Thread(() -> SMPPClientSender.main(new String[0])).start();
		long end = System.currentTimeMillis() + 30000;
		// Waits until three submits have arrived and the bad row is marked, failing after 30
		// seconds.
		while (smsc.submitted.size() < 3 || count(db, "SMSSUBMITTED = 3") < 1) {
			assertTrue("rows not handled in time", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		// The extra half second lets any further submit arrive, so the exact count of 3 below also
		// catches a row sent twice.
		Thread.sleep(500);
		assertEquals(3, smsc.submitted.size());
		for (int i = 0; i < 3; i++) {
			assertEquals("254712345678", smsc.submitted.get(i).getDestAddr().getAddress());
			// Each submit's sequence number equals i + 1, matching the ids 1 to 3 of the valid
			// rows.
			assertEquals(i + 1, smsc.submitted.get(i).getSequenceNumber());
		}
		assertEquals(3, count(db, "SMSSUBMITTED = 1"));
		assertEquals(1, count(db, "SMSSUBMITTED = 3 and MSISDN = '07123'"));
	}

	/**
	 * A count(*) query always returns one row, so rs.next() is safe to call without a check.
	 */
	private int count(Database db, String where) throws Exception {
		ResultSet rs = db.get_records("select count(*) from SENT_SMS where " + where);
		rs.next();
		return rs.getInt(1);
	}
}
