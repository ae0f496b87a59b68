package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralravan.stubs.SoapStandIn;

public class PCRFClientLiteTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aFreedPackageShowsInTheAllowances() throws Exception {
		SoapStandIn server = new SoapStandIn(18083);
		try {
			File cfg = dir.newFile("pcrfclient.cfg");
			Files.writeString(cfg.toPath(), "transport=http\nsoap_service=127.0.0.1:18083/axis/safpp\n");
			PCRFClientLite pc = new PCRFClientLite(cfg.getPath());
			String[] status = pc.freePackage("254700000001", "LIM20GB");
			assertEquals("0", status[0]);
			assertEquals("SUCCESS", status[2]);
			MultiDimensionalVector m = pc.ViewAllowances("254700000001");
			assertEquals(1, m.getDimensions()[0]);
			assertEquals("LIM20GB", m.get(0, 0));
			assertEquals("20480", m.get(0, 1));
			assertTrue(m.get(0, 2).toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void httpsReachesOnlyACertifiedServer() throws Exception {
		MDClientTest.onlyACertifiedServerIsReached(dir.getRoot(), service -> {
			Files.writeString(new File(dir.getRoot(), "https.cfg").toPath(), "transport=https\nsoap_service=" + service + "/axis/safpp\n");
			new PCRFClientLite(new File(dir.getRoot(), "https.cfg").getPath()).send_https_request("", "<ViewMSISDN/>");
		});
	}
}
