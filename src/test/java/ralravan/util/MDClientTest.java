package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralravan.stubs.SoapStandIn;

public class MDClientTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	static SoapStandIn server;
	static String cfg;

	@BeforeClass
	public static void start() throws Exception {
		server = new SoapStandIn(18081);
		File file = dir.newFile("mdclient.cfg");
		Files.writeString(file.toPath(), "transport=http\nsoap_service=127.0.0.1:18081/axis/services/Mediator\n");
		cfg = file.getPath();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void enquiryChargeAndRechargeMoveTheBalance() {
		MDClient md = new MDClient(cfg);
		assertEquals("1", md.enquiry("254700000001", "254711000001", "1", "50"));
		assertEquals("0", md.recharge("254700000001", "254711000001", "1", "100"));
		assertEquals("0", md.enquiry("254700000001", "254711000001", "1", "50"));
		assertEquals("0", md.charge("254700000001", "254711000001", "1", "80"));
		assertEquals("1", md.enquiry("254700000001", "254711000001", "1", "50"));
		assertEquals("1", md.charge("254700000001", "254711000001", "1", "80"));
	}

	@Test
	public void returnTypeOneGivesTheWholeResponse() {
		MDClient md = new MDClient(cfg);
		md.set_return_type(1);
		String response = md.recharge("254700000001", "254711000002", "1", "30");
		assertTrue(response, response.contains("<status>0</status><balance>30</balance>"));
	}

	@Test
	public void aResponseWithoutStatusGivesAnEmptyStatus() {
		// the Mediator refuses an amount that is no number with a fault, which has no status
		assertEquals("", new MDClient(cfg).charge("254700000001", "254711000003", "1", "ten"));
	}
}
