package ralravan.util;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * SMPPClientSenderThreaded's main with the shipped conf/smsapp.cfg, against the simulator and
 * MariaDB. The service stops only on sms.stop; the test JVM ends it.
 */
public class SMPPClientSenderThreadedTest {

	@Test
	public void marksRowsQueuedThenSubmittedOnce() throws Exception {
		SmscSimulator smsc = new SmscSimulator(2775);
		Database db = TestDb.open();
		db.generic_sql("truncate table sent_sms_t");
		db.generic_sql("insert into sent_sms_t (id, sender, msisdn, message, service_type) values "
				+ "(1, '5555', '712345678', 'one', ''), (2, '5555', '0712', 'bad', ''), (3, '5555', null, 'none', '')");

		SMPPClientSenderThreaded.main(new String[0]);

		TestDb.waitFor("outcomes", 30000, () -> "1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 1"))
				&& "-3".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 2"))
				&& "-1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 3")));
		// the fetcher's next pass (after its writer posted the batch) must not send the rows again
		Thread.sleep(15000);
		assertEquals(1, smsc.submitted.size());
		assertEquals("254712345678", smsc.submitted.get(0).getDestAddr().getAddress());
		assertEquals("1", TestDb.value(db, "select sms_submitted from sent_sms_t where id = 1"));
	}
}
