package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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

	@Test
	public void concurrentChargesGetTransactionIdsOfTheirOwn() throws Exception {
		MDClient md = new MDClient(cfg);
		md.set_return_type(1);
		CyclicBarrier start = new CyclicBarrier(16);
		List<Callable<String>> calls = new ArrayList<Callable<String>>();
		for (int i = 0; i < 16; i++)
			calls.add(() -> { start.await(); return md.charge_threaded("254700000001", "254711000004", "1", "1", "7"); });
		ExecutorService pool = Executors.newFixedThreadPool(16);
		Set<String> ids = new HashSet<String>();
		for (Future<String> f : pool.invokeAll(calls))
			ids.add(f.get().replaceAll(".*<transactionID>(\\d+)</transactionID>.*", "$1"));
		pool.shutdown();
		assertEquals(ids.toString(), 16, ids.size());
	}

	interface Call { void to(String hostAndPort) throws Exception; }

	/** Has call send to an HTTPS server whose certificate names localhost: only once the JVM trusts it, and by that name, is it reached. */
	static void onlyACertifiedServerIsReached(File dir, Call call) throws Exception {
		File p12 = new File(dir, "localhost.p12");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(TestKeys.make(p12, "localhost"), TestKeys.PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		AtomicInteger reached = new AtomicInteger();
		server.createContext("/", x -> { reached.incrementAndGet(); x.sendResponseHeaders(200, -1); x.close(); });
		server.start();
		String port = ":" + server.getAddress().getPort();
		try {
			call.to("localhost" + port);
			assertEquals("untrusted certificate", 0, reached.get());
			System.setProperty("javax.net.ssl.trustStore", p12.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", TestKeys.PASSWORD);
			call.to("127.0.0.1" + port);
			assertEquals("certificate of another host", 0, reached.get());
			call.to("localhost" + port);
			assertEquals(1, reached.get());
		} finally {
			server.stop(0);
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	public void httpsReachesOnlyACertifiedServer() throws Exception {
		onlyACertifiedServerIsReached(dir.getRoot(), service -> {
			Files.writeString(new File(dir.getRoot(), "https.cfg").toPath(), "transport=https\nsoap_service=" + service + "/axis/services/Mediator\n");
			new MDClient(new File(dir.getRoot(), "https.cfg").getPath()).enquiry("254700000001", "254711000005", "1", "1");
		});
	}
}
