package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * SMPPClientReceiverThreaded's main with the shipped conf/smsapp.cfg, against the simulator and
 * MariaDB. The service stops only on sms.stop; the test JVM ends it.
 */
public class SMPPClientReceiverThreadedTest {

	@Test
	public void storesMoReceiptAndSubmitResp() throws Exception {
		SmscSimulator smsc = new SmscSimulator(2775);
		Database db = TestDb.open();
		db.generic_sql("truncate table sent_sms_t");
		db.generic_sql("insert into sent_sms_t (id, sender, msisdn, message, sms_submitted, message_id) values "
				+ "(1, '5555', '254712345678', 'sent', 1, 'Smsc77'), (2, '5555', '254712345679', 'waiting', 0, null)");
		String text = "mo " + System.nanoTime();

		SMPPClientReceiverThreaded.main(new String[0]);
		// a sender too short for its prefix to be stripped must not cost the messages after it
		smsc.deliver("12", "5555", "short", (byte) 0);
		smsc.deliver("254700000002", "5555", text, (byte) 0);
		smsc.deliver("254712345678", "5555", "id:Smsc77 sub:001 dlvrd:001 stat:DELIVRD err:000", (byte) 4);
		smsc.submitResp(2, "Smsc78");

		TestDb.waitFor("MO", 20000, () -> "700000002".equals(
				TestDb.value(db, "select sender from received_sms where message = '" + text + "'")));
		TestDb.waitFor("receipt", 20000, () -> "DELIVRD".equals(
				TestDb.value(db, "select delivery_status from sent_sms_t where id = 1")));
		TestDb.waitFor("submit_sm_resp", 20000, () -> "Smsc78".equals(
				TestDb.value(db, "select message_id from sent_sms_t where id = 2 and sms_submitted = 1")));

		File log = new File("logs/SMSRECV_" + new SimpleDateFormat("yyyyMMddHH").format(new Date()));
		String lines = new String(Files.readAllBytes(log.toPath()));
		assertTrue(lines, lines.contains("|254700000002|5555|" + text));
		assertTrue(lines, lines.contains("|submit_sm_resp|-2147483644|2|Smsc78"));
	}
}
