/*
 * Runs CBSBusinessMgrClient against SoapStandIn, a local SOAP server on port 18086 shared by every
 * test, and checks the status arrays it returns. Element 0 is the result code, element 1 a
 * message, and elements 2 and 3 a value or a time. The cases cover product subscription, account
 * adjustment, a postpaid number registered through PCRFSubscriberClient on the same server, points
 * and amount scaling; the last case checks that a voucher pin is masked in the log.
 */
package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralravan.stubs.SoapStandIn;

public class CBSBusinessMgrClientTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	static SoapStandIn server;
	static CBSBusinessMgrClient cbs;

	@BeforeClass
	public static void start() throws Exception {
		server = new SoapStandIn(18086);
		File cfg = dir.newFile("cbsclient.cfg");
		Files.writeString(cfg.toPath(), "endPointNode=127.0.0.1:18086\n");
		cbs = new CBSBusinessMgrClient(cfg.getPath());
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void productsAreSponsoredAndSubscribed() {
		String[] status = cbs.sponsorAppendantProduct("710", "700000000", "887002");
		assertEquals("0", status[0]);
		assertEquals("Product 887002 subscribed for 710, sponsored by 700000000", status[1]);
		// Fourteen digits, the same shape as the 20300101000000 times passed to
		// subscribeAppendantProduct below.
		assertTrue(status[2].matches("\\d{14}"));
		assertTrue(status[3].matches("\\d{14}"));
		status = cbs.subscribeAppendantProduct("711", "887003", "20300101000000", "20300201000000");
		assertEquals("0", status[0]);
		assertEquals("20300101000000", status[2]);
		assertEquals("20300201000000", status[3]);
	}

	@Test
	public void anAdjustmentGivesTheNewBalance() {
		String[] status = cbs.adjustAccount("712", "1", "2000", "500", "20301231000000", "1", "0", "P1", "Bundle", "T1", "USSD", "CP1", "Provider");
		assertEquals("0", status[0]);
		assertEquals("500", status[2]);
		assertEquals("20301231000000", status[3]);
		status = cbs.adjustAccount("712", "2", "2000", "200", "20301231000000", "1", "0", "P1", "Bundle", "T2", "USSD", "CP1", "Provider");
		assertEquals("300", status[2]);
	}

	@Test
	public void taxComesOffOnlyForAPostpaidNumber() throws Exception {
		File cfg = dir.newFile("pcrfsubscriberclient.cfg");
		Files.writeString(cfg.toPath(), "transport=http\nsoap_service=127.0.0.1:18086/axis/safsp\n");
		// After this, isPrepaid reports 713 as not prepaid, while the unregistered 714 still is.
		new PCRFSubscriberClient(cfg.getPath()).addSubscriber("713", "POST");
		assertFalse(cbs.isPrepaid("713"));
		assertTrue(cbs.isPrepaid("714"));
		// 126 in ten-thousandths is 1260000, charged in full to the prepaid 714; the postpaid 713
		// is charged 1000000, which is 1260000 divided by 1.26.
		assertEquals("Deducted 1000000 from 713", cbs.oneOffDeduction("713", "126", "P1", "Bundle", "T3", "USSD", "CP1", "Provider", 1)[1]);
		assertEquals("Deducted 1260000 from 714", cbs.oneOffDeduction("714", "126", "P1", "Bundle", "T4", "USSD", "CP1", "Provider", 1)[1]);
	}

	@Test
	public void pointsAreAddedAndDeducted() {
		assertEquals("100", cbs.manPoint("715", 1, 5, 100, "App", "Device", "user")[2]);
		String[] status = cbs.manPoint("715", 2, 5, 30, "App", "Device", "user");
		assertEquals("0", status[0]);
		assertEquals("70", status[2]);
	}

	@Test
	public void aDecimalAmountIsDeductedInTenThousandths() {
		// 12.5 × 10000 = 125000 and 0.5 × 10000 = 5000.
		assertEquals("Deducted 125000 from 716", cbs.oneOffDeduction("716", "12.5", "P1", "Bundle", "T5", "USSD", "CP1", "Provider", 0)[1]);
		assertEquals("Deducted 5000 from 716", cbs.oneOffDeduction("716", "0.5", "P1", "Bundle", "T6", "USSD", "CP1", "Provider", 1)[1]);
	}

	@Test
	public void theVoucherPinStaysOutOfTheLog() {
		StringWriter logged = new StringWriter();
		Logger.getLogger(CBSBusinessMgrClient.class.getName()).addAppender(new WriterAppender(new SimpleLayout(), logged));
		// nothing answers on port 1, so the response can't be read
		new CBSBusinessMgrClient("ussdgw", "pw", "127.0.0.1:1", "SFC").voucherRecharge("717", "98765432101234", "Nairobi", "test");
		assertTrue(logged.toString(), logged.toString().contains("|VoucherRecharge|717|****|Nairobi|test|"));
		assertFalse(logged.toString(), logged.toString().contains("98765432101234"));
	}
}
