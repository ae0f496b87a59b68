package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralravan.stubs.SoapStandIn;

public class SMAFClientTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aSetFreeSmsBalanceIsReadBack() throws Exception {
		SoapStandIn server = new SoapStandIn(18082);
		try {
			File cfg = dir.newFile("smafclient.cfg");
			Files.writeString(cfg.toPath(), "transport=http\nsoap_service=127.0.0.1:18082/axis/services/SubscriberIPD\n");
			SMAFClient smaf = new SMAFClient(cfg.getPath());
			assertEquals("0", smaf.setSubscriberSMSBalance("700000001", 50, "2030-12-31"));
			// The two requested fields come back in request order, joined by |: 50, then
			// 2030-12-31.
			assertEquals("50|2030-12-31", smaf.getSubscriber("700000001", "SubscriberData.FreeSMS_V_ID.Balance|SubscriberData.FreeSMS_V_ID.ExpiryDate"));
			// no SMAF at that path: the failure is no empty value
			Files.writeString(cfg.toPath(), "transport=http\nsoap_service=127.0.0.1:18082/nowhere\n");
			assertNull(new SMAFClient(cfg.getPath()).getSubscriber("700000001", "SubscriberData.FreeSMS_V_ID.Balance"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void httpsReachesOnlyACertifiedServer() throws Exception {
		MDClientTest.onlyACertifiedServerIsReached(dir.getRoot(), service -> {
			Files.writeString(new File(dir.getRoot(), "https.cfg").toPath(), "transport=https\nsoap_service=" + service + "/axis/services/SubscriberIPD\n");
			new SMAFClient(new File(dir.getRoot(), "https.cfg").getPath()).getSubscriber("700000002", "SubscriberData.ProviderID");
		});
	}
}
