package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ralravan.stubs.SoapStandIn;

public class SendRequestTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Started once before all tests and stopped after them.
	 */
	static SoapStandIn server;
	static final String SEND_SMS = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:loc='http://www.csapi.org/schema/parlayx/sms/send/v2_2/local'>"
			+ "<soapenv:Body><loc:sendSms><loc:addresses>tel:254711000001</loc:addresses><loc:senderName>5555</loc:senderName>"
			+ "<loc:message>hello</loc:message></loc:sendSms></soapenv:Body></soapenv:Envelope>";

	@BeforeClass
	public static void start() throws Exception {
		server = new SoapStandIn(18087);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void statusAndBodyOfASendSms() {
		// a body beyond ASCII goes as the UTF-8 its header names, whatever the JVM's default charset
		String sendSms = SEND_SMS.replace("hello", "h\u00e9llo");
		// The returned list holds the HTTP status as an Integer at index 0 and the response body
		// at index 1.
		List response = new SendRequest("http://127.0.0.1:18087/SendSmsService/services/SendSms").sendHttpRequest2("", sendSms);
		assertEquals(200, response.get(0));
		assertTrue(response.get(1).toString(), response.get(1).toString().matches(".*<loc:sendSmsResponse .*><loc:result>[^<]+</loc:result>.*"));
		assertEquals(sendSms, server.requests("/SendSmsService/services/SendSms").get(0));
	}

	@Test
	public void httpsSendIsTakenAsSoap() throws Exception {
		File p12 = new File(dir.getRoot(), "localhost.p12");
		KeyStore keys = TestKeys.make(p12, "localhost");
		// The client trusts the same PKCS#12 file the server's key came from, so the self-signed
		// certificate for CN localhost is accepted; these system properties stay set for the rest
		// of the JVM.
		System.setProperty("javax.net.ssl.trustStore", p12.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", TestKeys.PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, TestKeys.PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back through getAddress below.
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		// as a SOAP 1.1 server: a text/xml request is answered (here with its own body), any other gets 415
		https.createContext("/", x -> {
			byte[] body = x.getRequestBody().readAllBytes();
			// Only text/xml, either alone or followed by charset=utf-8 in lower case, counts as
			// SOAP.
			boolean soap = x.getRequestHeaders().getFirst("Content-Type").matches("text/xml(; *charset=utf-8)?");
			x.sendResponseHeaders(soap ? 200 : 415, soap ? body.length : -1);
			x.getResponseBody().write(soap ? body : new byte[0]);
			x.close();
		});
		https.start();
		try {
			// The server echoes a body only for an accepted text/xml request, so getting SEND_SMS
			// back shows the request went out as SOAP; the host localhost matches the
			// certificate's CN.
			assertEquals(SEND_SMS, new SendRequest("https://localhost:" + https.getAddress().getPort() + "/SendSms").sendHttpsRequest("", SEND_SMS));
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void aFailureKeepsItsStatusAndErrorBody() {
		SendRequest wrongPath = new SendRequest("http://127.0.0.1:18087/nowhere");
		List response = wrongPath.sendHttpRequest2("", SEND_SMS);
		assertEquals(404, response.get(0));
		assertTrue(response.get(1).toString().contains("No service at /nowhere"));
		assertTrue(wrongPath.sendHttpRequest("", SEND_SMS).contains("No service at /nowhere"));
		// nothing listens on 18088: no status was read
		response = new SendRequest("http://127.0.0.1:18088/SendSmsService/services/SendSms").sendHttpRequest2("", SEND_SMS);
		// With no connection made, no status was read, so -1 and the literal Error take their
		// places.
		assertEquals(-1, response.get(0));
		assertEquals("Error", response.get(1));
	}
}
