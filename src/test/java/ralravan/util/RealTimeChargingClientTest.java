package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralravan.stubs.SoapStandIn;

public class RealTimeChargingClientTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aReservationIsConfirmed() throws Exception {
		SoapStandIn server = new SoapStandIn(18085);
		try {
			File cfg = dir.newFile("rtchargingclient.cfg");
			Files.writeString(cfg.toPath(), "transport=http\nsoap_service=127.0.0.1:18085/SharedResources/Services/RCI_Service_SSL.serviceagent/RCISSL\n");
			RealTimeChargingClient rtcc = new RealTimeChargingClient(cfg.getPath());
			String description = rtcc.RequestConfirmReservationOp("700000000", "10", "Provider", "SFC_SMS_PROMO", "10", "21/07/2010");
			assertTrue(description, description.startsWith("Reserved and confirmed 10 VAT on 700000000"));
			assertTrue(description, description.endsWith("10 free SMS to 21/07/2010"));
			// no charging service at that path: the failure is no empty description
			Files.writeString(cfg.toPath(), "transport=http\nsoap_service=127.0.0.1:18085/nowhere\n");
			assertNull(new RealTimeChargingClient(cfg.getPath()).RequestConfirmReservationOp("700000000", "10", "Provider", "SFC_SMS_PROMO"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void httpsReachesOnlyACertifiedServer() throws Exception {
		MDClientTest.onlyACertifiedServerIsReached(dir.getRoot(), service -> {
			Files.writeString(new File(dir.getRoot(), "https.cfg").toPath(), "transport=https\nsoap_service=" + service + "/RCISSL\n");
			new RealTimeChargingClient(new File(dir.getRoot(), "https.cfg").getPath()).RequestConfirmReservationOp("700000000", "10", "Provider", "SFC_SMS_PROMO");
		});
	}
}
