package ralravan.util;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import ralravan.stubs.SoapStandIn;

/**
 * LoadTester's main with the shipped conf/smsapp.cfg, conf/loadtester.cfg and data/load.txt,
 * against the SOAP stand-in on the port the settings name. The clients stop only on load.stop;
 * the test JVM ends them.
 */
public class LoadTesterTest {

	@Test
	public void sendsOneNotificationPerThreeOrFourFieldLine() throws Exception {
		SoapStandIn standIn = new SoapStandIn(8080);
		String path = "/notificationmanager/ClientNotificationManager";

		LoadTester.main(new String[0]);

		TestDb.waitFor("notifications", 20000, () -> standIn.requests(path).size() >= 2);
		Thread.sleep(3000);
		List<String> received = standIn.requests(path);
		assertEquals(2, received.size());
		String all = String.join("\n", received);
		assertTrue(all, all.contains("<senderAddress>254712000001</senderAddress>") && all.contains("<message>hello load test</message>"));
		assertTrue(all, all.contains("<senderAddress>254712000002</senderAddress>") && all.contains("<message></message>"));
		assertFalse(all, all.contains("254712000003"));
	}
}
