/*
 * Builds SOAP requests for a balance, authorize, capture, charge, recharge and SFC recharge
 * service, posts them over HTTP or HTTPS, and returns either the response's status text or the
 * whole response. The constructor loads endpoint and credential settings into static fields, so
 * every instance shares the last loaded configuration. Each request method takes a fresh
 * transaction ID from next_tid, escapes the caller's values, wraps the body in the shared envelope
 * and logs it with the password masked. It then dispatches on transport and cuts out the status
 * element unless set_return_type chose the raw response. main is a command-line driver for
 * enquiry, charge and recharge.
 */
package ralravan.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MDClient {
	private static Log log = LogFactory.getLog(MDClient.class.getName());
	/**
	 * Assigned only by the constructor, yet every request and send method calls it, so an MDClient
	 * must be constructed before any of them run.
	 */
	private static GetDate gt;
	/**
	 * These credential defaults are kept when the config file cannot be read or lacks the key.
	 */
	private static String userID = "SFC_PREPAID_BUNDLES";
	private static String password = "CHANGE_ME";
	private static String terminalID = "7003";
	private static String transactionID = "1000000000";
	/**
	 * Static, so loading a second config file adds to or overwrites the keys the first one set,
	 * for all instances.
	 */
	private static Properties properties = new Properties();
	// transaction IDs: date and time to the millisecond, each one past the last given (next_tid)
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS");
	/**
	 * Last transaction ID handed out; read and written only inside the synchronized next_tid.
	 */
	private static long last_tid = 0;
	private static SimpleDateFormat sdf_threaded = new SimpleDateFormat("dd");

	/**
	 * Opening half of the SOAP envelope; each request method puts its operation element between
	 * this and xml_body_footer.
	 */
	private static String xml_body_header = "<?xml version='1.0' encoding='UTF-8'?>"
			+ "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:soapenc='http://schemas.xmlsoap.org/soap/encoding/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:ns='http://172.30.55.6:8080/axis/services/Mediator/'>"
			+ "<soapenv:Header/>"
			+ "<soapenv:Body>";

	private static String xml_body_footer = "</soapenv:Body>" + "</soapenv:Envelope>";
	/**
	 * Only the exact value "http" selects send_http_request; any other value, including a mistyped
	 * one, goes through send_https_request.
	 */
	private static String transport = "https";
	private static String soap_service = "10.5.4.234:8443/axis/services/Mediator";
	/**
	 * Computed once at class load from the defaults, which is why the constructor rebuilds it
	 * after reading the config.
	 */
	private static String soap_uri = transport + "://" + soap_service;

	private int return_type = 0; // 0 means we get only the status string

	/**
	 * On any failure (missing file, unreadable stream) the error is logged and the fields keep
	 * their previous values, so the client still runs against the defaults.
	 */
	public MDClient(String configFile) {

		// The date string is taken before loading so the error log line can carry it.
		gt = new GetDate();
		String date = gt.getDateTime();

		try {
			FileInputStream confFile = new FileInputStream(configFile);
			properties.load(confFile);
			confFile.close();

			transport = properties.getProperty("transport", transport);
			soap_service = properties.getProperty("soap_service", soap_service);
			// Must follow both overrides above; without it a configured transport or service would
			// not reach the URL actually used.
			soap_uri = transport + "://" + soap_service;

			userID = properties.getProperty("userID", userID);
			password = properties.getProperty("password", password);
			terminalID = properties.getProperty("terminalID", terminalID);
			// transactionID is loaded here but the request methods build their IDs from next_tid
			// instead.
			transactionID = properties.getProperty("transactionID", transactionID);

		} catch (Exception e) {

			log.error(date + " MDClient: " + e.toString());
		}
	}

	/**
	 * 0 makes each request method return only the status text; any other value returns the full
	 * response, even if it is empty.
	 */
	public void set_return_type(int ret_type) {
		this.return_type = ret_type;

	}

	// escapes XML special characters in caller supplied values
	private static String xml_escape(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added afterwards are not escaped again:
		// "a<b" becomes "a&lt;b", whereas doing & last would turn it into "a&amp;lt;b". A null
		// input stays null, and string concatenation then writes the text "null" into the element.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	// hides the password element content before the request is logged
	private static String mask_password(String xml) {
		// For example "<password xsi:type='xsd:string'>abc</password>" is logged as "<password
		// xsi:type='xsd:string'>****</password>"; the attribute part is kept by the first group.
		return xml.replaceAll("(<password[^>]*>)[^<]*(</password>)", "$1****$2");
	}

	public static void main(String[] args) throws Exception {

		// Two arguments give just the option and config file, and then all four request values
		// stay empty strings.
		if (args.length != 6 && args.length != 2) {
			System.out.println("Usage: java MDClient -{e|c|r} config_file opermsisdn msisdn accountid amount");
			System.out.println("	-e: To perform enquiry\n	-c: To perform charging\n	-r: To perform recharge\n");
			return;
		}

		// Constructing first also sets the static gt used on the next line.
		MDClient mdclient = new MDClient(args[1]);
		String result = "";
		String date = gt.getDateTime();

		try {

			String option = args[0];
			String opermsisdn = "";
			String msisdn = "";
			String accountid = "";
			String amount = "";

			if (args.length == 6) {
				// The numbers are given without the country prefix and "254" is prepended to both.
				opermsisdn = "254" + args[2];
				msisdn = "254" + args[3];
				accountid = args[4];
				amount = args[5];
			}

			// The option is trimmed before matching, so an option with surrounding spaces is still
			// recognised.
			option = option.trim();

			if (option.equals("-e")) {
				log.info("Running command line enquiry...");
				result = mdclient.enquiry(opermsisdn, msisdn, accountid, amount);
			} else if (option.equals("-c")) {
				log.info("Running command line charge...");
				// Charge and recharge are each wrapped in an enquiry before and after, so the
				// balance is logged on both sides of the change; result ends up holding the final
				// enquiry's status.
				result = mdclient.enquiry(opermsisdn, msisdn, accountid, amount);
				result = mdclient.charge(opermsisdn, msisdn, accountid, amount);
				result = mdclient.enquiry(opermsisdn, msisdn, accountid, amount);
			} else if (option.equals("-r")) {
				log.info("Running command line recharge...");
				result = mdclient.enquiry(opermsisdn, msisdn, accountid, amount);
				result = mdclient.recharge(opermsisdn, msisdn, accountid, amount);
				result = mdclient.enquiry(opermsisdn, msisdn, accountid, amount);
			} else {
				System.out.println("Usage: java MDClient -{e|c|r} config_file opermsisdn msisdn accountid amount");
				System.out.println("	-e: To perform enquiry\n	-c: To perform charging\n	-r: To perform recharge\n");
			}

		} catch (Exception e) {
			System.out.println(e);
			log.error(date + " " + e);
		}

	}

	// enquiry request
	public String enquiry(String opermsisdn, String msisdn, String accountID, String amount) {

		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();
		String status = "";

		// Adding 1000000000 to a 15-digit next_tid value cannot overflow a long; its largest
		// possible format, 991231235959999, is far below Long.MAX_VALUE.
		Long tid = 1000000000L + next_tid();
		String soap_action = "";

		xml_body =
				"<ns:balanceAmount>" + "<ns:Request>"
						+ "<accountID xsi:type='xsd:int'>" + xml_escape(accountID) + "</accountID>"
						+ "<amount xsi:type='xsd:long'>" + xml_escape(amount) + "</amount>"
						+ "<msisdn xsi:type='xsd:string'>" + xml_escape(msisdn) + "</msisdn>"
						+ "<opermsisdn xsi:type='xsd:string'>" + xml_escape(opermsisdn) + "</opermsisdn>"
						+ "<password xsi:type='xsd:string'>" + password + "</password>"
						+ "<terminalID xsi:type='xsd:string'>" + terminalID + "</terminalID>"
						+ "<transactionID xsi:type='xsd:string'>" + tid + "</transactionID>"
						+ "<userID xsi:type='xsd:string'>" + userID + "</userID>" + "</ns:Request>"
						+ "</ns:balanceAmount>";

		// Envelope header and footer are added only after the operation body is complete, giving
		// one XML document per request.
		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date + "\n================= Enquiry XML Request ====================");
		// Logged through mask_password so the configured password never reaches the log in clear.
		log.info(mask_password(xml_body));

		if (transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		} else {
			response = send_https_request(soap_action, xml_body);
		}
		log.info(date + "\n----------------- Enquiry XML Response -------------------");
		log.info(response);

		// Status extraction works on the first "<status>" only: "<status>0</status>" yields "0",
		// since 8 is the length of "<status>". If the tag is missing or the response is empty,
		// indexOf gives -1, substring throws, the catch logs it and "" is returned.
		if (return_type == 0) {

			try {

				int last = response.indexOf("<status>");
				status = response.substring(last + 8, response.indexOf("</status>"));
				log.info("Status is: " + status);

			} catch (Exception e) {

				log.error(date + ": Enquiry: " + e);
			}

		} else {
			// The raw response is returned as is, which is "" when the send failed.
			status = response;
		}

		return status;
	}

	/**
	 * Same request flow as enquiry, but wrapped in an authorizeAmount operation.
	 */
	public String authorize(String opermsisdn, String msisdn, String accountID, String amount) {

		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();
		String status = "";

		Long tid = 1000000000L + next_tid();
		String soap_action = "";

		xml_body =
				"<ns:authorizeAmount>" + "<ns:Request>" + "<accountID xsi:type='xsd:int'>" + xml_escape(accountID)
						+ "</accountID>" + "<amount xsi:type='xsd:long'>" + xml_escape(amount) + "</amount>"
						+ "<msisdn xsi:type='xsd:string'>" + xml_escape(msisdn) + "</msisdn>"
						+ "<opermsisdn xsi:type='xsd:string'>" + xml_escape(opermsisdn) + "</opermsisdn>"
						+ "<password xsi:type='xsd:string'>" + password + "</password>"
						+ "<terminalID xsi:type='xsd:string'>" + terminalID + "</terminalID>"
						+ "<transactionID xsi:type='xsd:string'>" + tid + "</transactionID>"
						+ "<userID xsi:type='xsd:string'>" + userID + "</userID>" + "</ns:Request>"
						+ "</ns:authorizeAmount>";

		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date + "\n================= Authorize XML Request ====================");
		log.info(mask_password(xml_body));

		if (transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		} else {
			response = send_https_request(soap_action, xml_body);
		}
		log.info(date + "\n----------------- Authorize XML Response -------------------");
		log.info(response);

		if (return_type == 0) {

			try {

				int last = response.indexOf("<status>");
				status = response.substring(last + 8, response.indexOf("</status>"));
				log.info("Status is: " + status);

			} catch (Exception e) {

				log.error(date + ": Authorize: " + e);
			}

		} else {
			status = response;
		}

		return status;
	}

	/**
	 * Same request flow as enquiry, but wrapped in a captureAmount operation.
	 */
	public String capture(String opermsisdn, String msisdn, String accountID, String amount) {

		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();
		String status = "";

		Long tid = 1000000000L + next_tid();
		String soap_action = "";

		xml_body =
				"<ns:captureAmount>" + "<ns:Request>" + "<accountID xsi:type='xsd:int'>" + xml_escape(accountID)
						+ "</accountID>" + "<amount xsi:type='xsd:long'>" + xml_escape(amount) + "</amount>"
						+ "<msisdn xsi:type='xsd:string'>" + xml_escape(msisdn) + "</msisdn>"
						+ "<opermsisdn xsi:type='xsd:string'>" + xml_escape(opermsisdn) + "</opermsisdn>"
						+ "<password xsi:type='xsd:string'>" + password + "</password>"
						+ "<terminalID xsi:type='xsd:string'>" + terminalID + "</terminalID>"
						+ "<transactionID xsi:type='xsd:string'>" + tid + "</transactionID>"
						+ "<userID xsi:type='xsd:string'>" + userID + "</userID>" + "</ns:Request>"
						+ "</ns:captureAmount>";

		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date + "\n================= Capture XML Request ====================");
		log.info(mask_password(xml_body));

		if (transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		} else {
			response = send_https_request(soap_action, xml_body);
		}
		log.info(date + "\n----------------- Capture XML Response -------------------");
		log.info(response);

		if (return_type == 0) {

			try {

				int last = response.indexOf("<status>");
				status = response.substring(last + 8, response.indexOf("</status>"));
				log.info("Status is: " + status);

			} catch (Exception e) {

				log.error(date + ": Capture: " + e);
			}

		} else {
			status = response;
		}

		return status;
	}

	// charging request
	public String charge(String opermsisdn, String msisdn, String accountID, String amount) {

		String response = "";
		String xml_body = "";
		// Here the ID is taken before the date string, unlike the other methods; the order has no
		// effect on the value.
		Long tid = 1000000000L + next_tid();
		String date = gt.getDateTime();
		String status = "";
		String soap_action = "";

		xml_body =
				"<ns:chargeAmount>" + "<ns:Request>" + "<accountID xsi:type='xsd:int'>" + xml_escape(accountID)
						+ "</accountID>" + "<amount xsi:type='xsd:long'>" + xml_escape(amount) + "</amount>"
						+ "<msisdn xsi:type='xsd:string'>" + xml_escape(msisdn) + "</msisdn>"
						+ "<opermsisdn xsi:type='xsd:string'>" + xml_escape(opermsisdn) + "</opermsisdn>"
						+ "<password xsi:type='xsd:string'>" + password + "</password>"
						+ "<terminalID xsi:type='xsd:string'>" + terminalID + "</terminalID>"
						+ "<transactionID xsi:type='xsd:string'>" + tid + "</transactionID>"
						+ "<userID xsi:type='xsd:string'>" + userID + "</userID>" + "</ns:Request>"
						+ "</ns:chargeAmount>";

		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date + "\n================= Charge XML Request ====================");
		log.info(mask_password(xml_body));

		if (transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		} else {
			response = send_https_request(soap_action, xml_body);
		}
		log.info(date + "\n----------------- Charge XML Response -------------------");
		log.info(response);

		if (return_type == 0) {

			try {

				int last = response.indexOf("<status>");
				status = response.substring(last + 8, response.indexOf("</status>"));
				log.info("Status is: " + status);

			} catch (Exception e) {

				log.error(date + ": Charge: " + e);
			}

		} else {
			status = response;
		}

		return status;
	}

	/**
	 * Differs from charge only in the transaction ID, which is offset by app_id.
	 */
	public String charge_threaded(String opermsisdn, String msisdn, String accountID, String amount, String app_id) {

		String response = "";
		String xml_body = "";

		// app_id must parse as a long; otherwise NumberFormatException leaves this method before
		// any request is sent. For example app_id "5" adds 5 to the usual ID.
		Long tid = 1000000000L + Long.parseLong(app_id) + next_tid();

		String date = gt.getDateTime();
		String status = "";
		String soap_action = "";

		xml_body =
				"<ns:chargeAmount>" + "<ns:Request>" + "<accountID xsi:type='xsd:int'>" + xml_escape(accountID)
						+ "</accountID>" + "<amount xsi:type='xsd:long'>" + xml_escape(amount) + "</amount>"
						+ "<msisdn xsi:type='xsd:string'>" + xml_escape(msisdn) + "</msisdn>"
						+ "<opermsisdn xsi:type='xsd:string'>" + xml_escape(opermsisdn) + "</opermsisdn>"
						+ "<password xsi:type='xsd:string'>" + password + "</password>"
						+ "<terminalID xsi:type='xsd:string'>" + terminalID + "</terminalID>"
						+ "<transactionID xsi:type='xsd:string'>" + tid + "</transactionID>"
						+ "<userID xsi:type='xsd:string'>" + userID + "</userID>" + "</ns:Request>"
						+ "</ns:chargeAmount>";

		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date + "\n================= Charge XML Request ====================");
		log.info(mask_password(xml_body));

		if (transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		} else {
			response = send_https_request(soap_action, xml_body);
		}

		log.info(date + "\n----------------- Charge XML Response -------------------");
		log.info(response);

		if (return_type == 0) {

			try {

				int last = response.indexOf("<status>");
				status = response.substring(last + 8, response.indexOf("</status>"));
				log.info("Status is: " + status);

			} catch (Exception e) {

				log.error(date + ": Charge: " + e);
			}

		} else {
			status = response;
		}

		return status;
	}

	// recharge request
	public String recharge(String opermsisdn, String msisdn, String accountID, String amount) {

		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();

		Long tid = 1000000000L + next_tid();
		String status = "";
		String soap_action = "";

		xml_body =
				"<ns:rechargeAmount>" + "<ns:Request>" + "<accountID xsi:type='xsd:int'>" + xml_escape(accountID)
						+ "</accountID>" + "<amount xsi:type='xsd:long'>" + xml_escape(amount) + "</amount>"
						+ "<msisdn xsi:type='xsd:string'>" + xml_escape(msisdn) + "</msisdn>"
						+ "<opermsisdn xsi:type='xsd:string'>" + xml_escape(opermsisdn) + "</opermsisdn>"
						+ "<password xsi:type='xsd:string'>" + password + "</password>"
						+ "<terminalID xsi:type='xsd:string'>" + terminalID + "</terminalID>"
						+ "<transactionID xsi:type='xsd:string'>" + tid + "</transactionID>"
						+ "<userID xsi:type='xsd:string'>" + userID + "</userID>" + "</ns:Request>"
						+ "</ns:rechargeAmount>";

		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date + "\n================= Recharge XML Request ====================");
		log.info(mask_password(xml_body));

		if (transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		} else {
			response = send_https_request(soap_action, xml_body);
		}

		log.info(date + "\n----------------- Recharge XML Response -------------------");
		log.info(response);

		if (return_type == 0) {

			try {

				int last = response.indexOf("<status>");
				status = response.substring(last + 8, response.indexOf("</status>"));
				log.info("Status is: " + status);

			} catch (Exception e) {

				log.error(date + ": Recharge: " + e);
			}

		} else {
			status = response;
		}

		return status;
	}

	// rechargeAmountSFC request
	public String rechargeSFC(String opermsisdn, String msisdn, String accountID, String amount) {

		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();

		Long tid = 1000000000L + next_tid();
		String status = "";
		String soap_action = "";

		xml_body =
				"<ns:rechargeAmountSFC>" + "<ns:Request>" + "<accountID xsi:type='xsd:int'>" + xml_escape(accountID)
						+ "</accountID>" + "<amount xsi:type='xsd:long'>" + xml_escape(amount) + "</amount>"
						+ "<msisdn xsi:type='xsd:string'>" + xml_escape(msisdn) + "</msisdn>"
						+ "<opermsisdn xsi:type='xsd:string'>" + xml_escape(opermsisdn) + "</opermsisdn>"
						+ "<password xsi:type='xsd:string'>" + password + "</password>"
						+ "<terminalID xsi:type='xsd:string'>" + terminalID + "</terminalID>"
						+ "<transactionID xsi:type='xsd:string'>" + tid + "</transactionID>"
						+ "<userID xsi:type='xsd:string'>" + userID + "</userID>" + "</ns:Request>"
						+ "</ns:rechargeAmountSFC>";

		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date + "\n================= Recharge XML Request ====================");
		log.info(mask_password(xml_body));

		if (transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		} else {
			response = send_https_request(soap_action, xml_body);
		}

		log.info(date + "\n----------------- Recharge XML Response -------------------");
		log.info(response);

		if (return_type == 0) {

			try {

				int last = response.indexOf("<status>");
				status = response.substring(last + 8, response.indexOf("</status>"));
				log.info("Status is: " + status);

			} catch (Exception e) {

				log.error(date + ": Recharge: " + e);
			}

		} else {
			status = response;
		}

		return status;
	}

	// a transaction ID no other call gets, in any thread or on any day
	private static synchronized long next_tid() {
		// Synchronized both for last_tid and because SimpleDateFormat is not safe to share between
		// threads. If two calls fall in the same millisecond and the first returned T, the clock
		// still formats to T, so max(T+1, T) gives T+1. After a burst the counter can run ahead of
		// the clock and keeps counting up until the clock passes it.
		last_tid = Math.max(last_tid + 1, Long.parseLong(sdf.format(new Date())));
		return last_tid;
	}

	// Installs a default SSL setup that prints the server's certificate issuers and leaves the
	// checks of the certificate and the host name to the JVM's own
	private static void installTrustManager() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {

		// A null KeyStore makes the factory use the JVM's default trust store.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		// The first trust manager of the default factory is cast to X509TrustManager and used as
		// the delegate for both issuers and server checks.
		final X509TrustManager jvmTrust = (X509TrustManager) tmf.getTrustManagers()[0];

		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {

			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return jvmTrust.getAcceptedIssuers();
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {}

			// Issuer names are printed to standard output for every certificate in the chain
			// before the decision. The delegate then throws CertificateException for an untrusted
			// chain, which aborts the handshake.
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				System.out.println("authType is " + authType);
				System.out.println("cert issuers");
				for (int i = 0; i < certs.length; i++) {
					System.out.println("\t" + certs[i].getIssuerX500Principal().getName());
					System.out.println("\t" + certs[i].getIssuerDN().getName());

				}
				jvmTrust.checkServerTrusted(certs, authType);
			}
		} };

		// Install the trust manager

		SSLContext sc = SSLContext.getInstance("SSL");

		// Create the host name verifier: the JVM calls it only for a host name its own check refused,
		// and it refuses it too, as the JVM's default verifier does
		HostnameVerifier hv = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return false;
			}
		};

		// A null first argument means no client key managers, so no client certificate is offered.
		sc.init(null, trustManagers, new SecureRandom());

		// These defaults are process-wide and apply to every HttpsURLConnection opened afterwards,
		// not just this client's. Since send_https_request calls this each time, they are
		// reinstalled on every HTTPS request.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(hv);

	}

	/**
	 * Posts the XML and returns the response lines joined without line breaks. On any exception it
	 * logs at fatal level and returns whatever was read so far, usually "".
	 */
	public String send_http_request(String soap_action, String xml) {

		URL url = null;
		String response = "";
		String date = gt.getDateTime();

		try {
			// The URL comes from the shared soap_uri, so the endpoint is whatever the last
			// constructor loaded.
			url = new URL(soap_uri);
			log.info(date + " - Sending request to :" + soap_uri + "; SOAPAction: " + soap_action);
			URLConnection urlConnection = url.openConnection();

			// For an HTTP URL, enabling output makes the connection send a POST instead of a GET.
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("SOAPAction", soap_action);
			urlConnection.setRequestProperty("Content-Type", "text/xml");

			// The writer uses the platform default charset, and the body is flushed before the
			// response is requested.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
			outputStreamWriter.write(xml);
			outputStreamWriter.flush();

			// Read response message
			String responseLine;
			BufferedReader bufferedReader =
					new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			// readLine strips line terminators, so a multi-line response arrives as one continuous
			// string.
			while ((responseLine = bufferedReader.readLine()) != null) {
				response = response + responseLine;
			}
			outputStreamWriter.close();
			bufferedReader.close();

			return response;

		} catch (Exception e) {

			log.fatal(date + " - Error Sending Request: " + e);
		}

		return response;
	}

	/**
	 * Returns the response body only when the server answers 200. Any other status returns ""
	 * without reading, and exceptions, including TLS failures from the trust manager or host name
	 * check, are logged and also give "".
	 */
	public String send_https_request(String soap_action, String xml) {

		HttpsURLConnection httpsUrlConnection = null;
		URL url = null;
		String response = "";
		String date = gt.getDateTime();

		try {
			// Runs before the connection is opened so the new default socket factory and host name
			// verifier are the ones it picks up.
			installTrustManager();

			url = new URL(soap_uri);
			log.info(date + " - Sending request to :" + soap_uri + "; SOAPAction: " + soap_action);

			httpsUrlConnection = (HttpsURLConnection) url.openConnection();

			httpsUrlConnection.setDoOutput(true);
			httpsUrlConnection.setDoInput(true);
			httpsUrlConnection.setUseCaches(false);

			httpsUrlConnection.setRequestProperty("SOAPAction", soap_action);
			// The method is set explicitly; setDoOutput alone would also switch it to POST.
			httpsUrlConnection.setRequestMethod("POST");

			httpsUrlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			httpsUrlConnection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");

			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpsUrlConnection.getOutputStream());
			outputStreamWriter.write(xml);

			outputStreamWriter.flush();

			// Close the Output Stream
			outputStreamWriter.write("");
			// Closing the writer finishes the request body; getResponseCode below then sends the
			// request and waits for the status line.
			outputStreamWriter.close();

			// Debug the result
			int statusCode = httpsUrlConnection.getResponseCode();

			// The status code and message go to standard output, not to the log.
			System.out.println("Status code is: " + statusCode);
			System.out.println("Status message is: " + httpsUrlConnection.getResponseMessage());

			// Ready with sending the request.
			// Read the response.

			if (statusCode == HttpsURLConnection.HTTP_OK) {

				// Read response message
				String responseLine;
				BufferedReader bufferedReader =
						new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
				// Lines are joined without separators, as in send_http_request, so the status
				// extraction sees one string.
				while ((responseLine = bufferedReader.readLine()) != null) {
					response = response + responseLine;
				}
				bufferedReader.close();

				return response;

			}

		} catch (Exception e) {

			log.fatal(date + " - Error Sending Request: " + e);
			e.printStackTrace();
		}
		// Reached after an exception or a non-200 status, with response still "".
		return response;
	}

}
