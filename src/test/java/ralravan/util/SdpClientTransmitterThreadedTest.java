package ralravan.util;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import ralravan.stubs.SoapStandIn;

/**
 * SdpClientTransmitterThreaded's main with the shipped conf/smsapp.cfg, against the SOAP stand-in
 * on the port conf/transmitter.cfg names and MariaDB. The service stops only on sms.stop; the test
 * JVM ends it. Then its writer alone, on a queue of its own.
 */
public class SdpClientTransmitterThreadedTest {

	@Test
	public void sendsValidRowsToTheSdpAndRecordsEachOutcome() throws Exception {
		SoapStandIn sdp = new SoapStandIn(8080);
		Database db = TestDb.open();
		db.generic_sql("truncate table sent_sms_t");
		db.generic_sql("insert into sent_sms_t (id, sender, msisdn, message, service_type) values "
				+ "(1, '5555', '0712345678', 'one', ''), (2, '5555', '99', 'bad', ''), (3, '5555', null, 'none', '')");

		SdpClientTransmitterThreaded.main(new String[0]);

		TestDb.waitFor("outcomes", 30000, () -> "1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 1"))
				&& "-1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 2"))
				&& "-1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 3")));
		List<String> sent = sdp.requests("/SendSmsService/services/SendSms");
		assertEquals(1, sent.size());
		assertTrue(sent.get(0), sent.get(0).contains("tel:254712345678") && sent.get(0).contains(">one<"));
		assertNotNull(TestDb.value(db, "select date_submitted from sent_sms_t where id = 1"));
	}

	@Test
	public void writerWritesTheRestOfABatchPastAFailedItem() throws Exception {
		Database db = TestDb.open();
		new Thread(new DbWriter4SdpTransmitter(db, "w", TestDb.failedItemThenRequeue(db), 1, "conf/transmitter.cfg", "sent_sms_t")).start();
		TestDb.waitFor("requeue after the failed item", 10000,
				() -> "-1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 912")));
	}
}
