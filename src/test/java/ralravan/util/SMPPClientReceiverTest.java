/*
 * Runs the receiver's main on a thread of its own and has the simulator deliver one MO. It then
 * polls MariaDB for the stored row and looks for the matching entry in the hourly receive log.
 */
package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * SMPPClientReceiver's main with the shipped smppclientreceiver.cfg, against the simulator on its
 * port and MariaDB. The receiver keeps listening; the test JVM ends it.
 */
public class SMPPClientReceiverTest {

	@Test
	public void storesMoThroughProcessRequestAndLogsIt() throws Exception {
		SmscSimulator smsc = new SmscSimulator(2775);
		Database db = new Database("mysql", "backend", "127.0.0.1:3306", "root", "");
		assertEquals(0, db.initialise_connection());
		String text = "mo " + System.nanoTime();

		// main gets its own thread because it keeps listening, and the deliver call below waits up
		// to ten seconds for a client to bind.
		new Thread(() -> SMPPClientReceiver.main(new String[0])).start();
		smsc.deliver("254700000001", "5555", text, (byte) 0);

		long end = System.currentTimeMillis() + 20000;
		ResultSet rs = null;
		do {
			assertTrue("MO not stored in time", System.currentTimeMillis() < end);
			Thread.sleep(200);
			rs = db.get_records("select sender, receiver from received_sms where message = '" + text + "'");
		} while (!rs.next());
		// The stored sender is 700000001 where 254700000001 was delivered, so the leading 254 was
		// stripped.
		assertEquals("700000001", rs.getString(1));
		assertEquals("5555", rs.getString(2));

		// The log file name ends with the current date and hour in yyyyMMddHH form.
		File log = new File("logs/SMSRECV_" + new SimpleDateFormat("yyyyMMddHH").format(new Date()));
		String lines = new String(Files.readAllBytes(log.toPath()));
		// The pattern expects the fields deliver_sm, command id 5, a number, the sender, the
		// receiver and the text, separated by |, followed by whitespace.
		assertTrue(lines, lines.matches("(?s).*\\|deliver_sm\\|5\\|\\d+\\|254700000001\\|5555\\|" + text + "\\s.*"));
	}
}
