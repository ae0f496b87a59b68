package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralravan.stubs.SoapStandIn;

public class PCRFSubscriberClientTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aSubscriberIsAddedThenModified() throws Exception {
		SoapStandIn server = new SoapStandIn(18084);
		try {
			File cfg = dir.newFile("pcrfsubscriberclient.cfg");
			Files.writeString(cfg.toPath(), "transport=http\nsoap_service=127.0.0.1:18084/axis/safsp\n");
			PCRFSubscriberClient psc = new PCRFSubscriberClient(cfg.getPath());
			String[] added = psc.addSubscriber("254700000000", "PRE");
			assertEquals("0", added[0]);
			assertTrue(added[1], added[1].contains("CRM_SUBSCRIBER_ID=PRE-254700000000"));
			assertEquals("SUCCESS", added[2]);
			String[] modified = psc.modifySubscriber("254700000000", "PAYMENT_TYPE", "POST");
			assertEquals("0", modified[0]);
			assertTrue(modified[1], modified[1].contains("PAYMENT_TYPE=POST"));
		} finally {
			server.stop();
		}
	}
}
