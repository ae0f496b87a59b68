package ralravan.util;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * SMPPClientTransmitterThreaded's main with the shipped conf/smsapp.cfg, against the simulator and
 * MariaDB. The service stops only on sms.stop; the test JVM ends it.
 */
public class SMPPClientTransmitterThreadedTest {

	@Test
	public void submitsValidRowsAndRequeuesBadOnes() throws Exception {
		SmscSimulator smsc = new SmscSimulator(2775);
		Database db = TestDb.open();
		db.generic_sql("truncate table sent_sms_t");
		db.generic_sql("insert into sent_sms_t (id, sender, msisdn, message, service_type) values "
				+ "(1, '5555', '0712345678', 'one', ''), (2, '5555', '12ab', 'bad', '')");

		SMPPClientTransmitterThreaded.main(new String[0]);

		TestDb.waitFor("outcomes", 30000, () -> "1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 1"))
				&& "-1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 2")));
		assertEquals(1, smsc.submitted.size());
		assertEquals("254712345678", smsc.submitted.get(0).getDestAddr().getAddress());
		assertNotNull(TestDb.value(db, "select message_id from sent_sms_t where id = 1"));
		assertEquals("2", TestDb.value(db, "select current_record from queuing_stats where table_name = 'SENT_SMS_T'"));
	}
}
