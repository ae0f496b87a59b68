package ralravan.util;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ralravan.stubs.SoapStandIn;

public class SendRequestTest {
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
		List response = new SendRequest("http://127.0.0.1:18087/SendSmsService/services/SendSms").sendHttpRequest2("", SEND_SMS);
		assertEquals(200, response.get(0));
		assertTrue(response.get(1).toString(), response.get(1).toString().matches(".*<loc:sendSmsResponse .*><loc:result>[^<]+</loc:result>.*"));
		assertEquals(SEND_SMS, server.requests("/SendSmsService/services/SendSms").get(0));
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
		assertEquals(-1, response.get(0));
		assertEquals("Error", response.get(1));
	}
}
