/*
 * Sends SOAP package-provisioning requests to a configured endpoint and turns the replies into
 * results. The constructor reads transport and endpoint from a properties file and sets the shared
 * date helper used for log prefixes. Each operation wraps an XML fragment in the shared envelope,
 * posts it through send_http_request when the transport is "http", and logs request and reply. It
 * then either cuts result fields out of the reply text or parses balance entries with DOM into a
 * MultiDimensionalVector. The HTTPS path installs JVM-wide SSL defaults before it connects.
 */
package ralravan.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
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
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PCRFClientLite {

	private static Log log = LogFactory.getLog(PCRFClientLite.class.getName());
	/**
	 * Static, so every instance shares one configuration; a later constructor call adds or
	 * overwrites keys from its own file.
	 */
	private static Properties properties = new Properties();
	private static SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSS");
	/**
	 * Static and reassigned by each constructor call; every method reads it for the timestamp that
	 * prefixes its log lines.
	 */
	private static GetDate gt;

	/**
	 * The two halves of the SOAP 1.1 envelope; each request puts its operation element between
	 * them.
	 */
	private static String xml_body_header = "<?xml version='1.0' encoding='UTF-8'?>" +
			"<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:saf='http://www.openet.org/SAFPackageProvision/'><soapenv:Header/><soapenv:Body>";
	private static String xml_body_footer = "</soapenv:Body></soapenv:Envelope>";
	
	private String transport = "http";
	private String soap_service = "10.65.43.90:18820/axis/safpp";
	/**
	 * Built from the defaults when the object is created; the constructor rebuilds it after
	 * loading the config, since changing transport or soap_service alone would not update it.
	 */
	private String soap_uri = transport + "://" + soap_service;
	
	
	public PCRFClientLite(String configFile) {

		gt = new GetDate();
		String date = gt.getDateTime();

		// Any failure to open or read the file is only logged, leaving the defaults in place.
		try {
			FileInputStream confFile = new FileInputStream(configFile);
			properties.load(confFile);
			confFile.close();

			transport = properties.getProperty("transport", transport);
			soap_service = properties.getProperty("soap_service", soap_service);
			soap_uri = transport + "://" + soap_service;
			
		} catch (Exception e) {
			log.error(date + " MDClient: " + e.toString());
		}
	}

	/**
	 * Returns {ResultCode, ResultMessage, ResultFlag}; msisdn and packageId are inserted into the
	 * XML as given, and OptionalAttributes carries literal "?" values.
	 */
	public String[] freePackage(String msisdn, String packageId) {

		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();
		String[] status = new String[3];
		String soap_action = "";
		String ResultMessage = "";
		String ResultFlag = "";
		String ResultCode = "";

		xml_body = "<saf:FreePackageID><PackageID>" + packageId + "</PackageID>" 
		+ "<MSISDN>" + msisdn  + "</MSISDN>" + "<OptionalAttributes>" + "<Name>?</Name>" 
		+"<Value>?</Value>" + "</OptionalAttributes>" + "</saf:FreePackageID>";

	    xml_body = xml_body_header + xml_body + xml_body_footer;
	    log.info(date + "\n================= FreePackage XML Request ====================");
	    log.info(xml_body);

	    // Any other transport sends nothing, so response stays empty and every result field comes
	    // back as an empty string.
	    if (transport.equals("http")) {
            response = send_http_request(soap_action, xml_body);
	    }

		log.info (date + "\n----------------- FreePackage XML Response -------------------");
		log.info(response);

		// Offsets 15 and 12 are the lengths of the opening tags, so the text of each element's
		// first occurrence is taken. A missing tag makes indexOf return -1, e.g. substring(14, -1)
		// for an empty reply, which throws; the catch keeps any field already read and leaves the
		// rest empty.
		try {

			ResultMessage = response.substring(response.indexOf("<ResultMessage>") + 15,
					response.indexOf("</ResultMessage>"));
            ResultFlag = response.substring(response.indexOf("<ResultFlag>") + 12,
                    response.indexOf("</ResultFlag>"));
            ResultCode = response.substring(response.indexOf("<ResultCode>") + 12,
                    response.indexOf("</ResultCode>"));
			log.info("Status is: " + ResultMessage);

		} catch (Exception e) {
			log.error(date + ": Charge: " + e);
		}

		status[0] = ResultCode;
		status[1] = ResultMessage;
        status[2] = ResultFlag;

		return status;
	}

	/**
	 * Same flow and result order as freePackage, with the PurchasePackageID operation.
	 */
	public String[] purchasePackage(String msisdn, String packageId) {

		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();
		String[] status = new String[3];
		String soap_action = "";
		String ResultMessage = "";
		String ResultFlag = "";
		String ResultCode = "";

		xml_body = "<saf:PurchasePackageID><PackageID>" + packageId + "</PackageID>" 
				+ "<MSISDN>" + msisdn  + "</MSISDN>" + "<OptionalAttributes>" + "<Name>?</Name>" 
				+"<Value>?</Value>" + "</OptionalAttributes>" + "</saf:PurchasePackageID>";

		xml_body = xml_body_header + xml_body + xml_body_footer;
		log.info(date + "\n================= PurchasePackageID XML Request ====================");
		log.info(xml_body);

		if (transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		}

		log.info (date + "\n----------------- PurchasePackageID XML Response -------------------");
		log.info(response);

		try {

			ResultMessage = response.substring(response.indexOf("<ResultMessage>") + 15,
					response.indexOf("</ResultMessage>"));
			ResultFlag = response.substring(response.indexOf("<ResultFlag>") + 12,
					response.indexOf("</ResultFlag>"));
			ResultCode = response.substring(response.indexOf("<ResultCode>") + 12,
					response.indexOf("</ResultCode>"));
			log.info("Status is: " + ResultMessage);

		} catch (Exception e) {
			log.error(date + ": Charge: " + e);
		}

		status[0] = ResultCode;
		status[1] = ResultMessage;
		status[2] = ResultFlag;

		return status;
	}
	
	/**
	 * Returns one row per BalanceCounters element with four columns: balance type, balance, the
	 * expiry reformatted as dd/MM/yyyy HH:mm, and the raw expiry text.
	 */
	public MultiDimensionalVector ViewAllowances(String msisdn) {
		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();
		String soap_action = "";
		String DATE_FORMAT_SPEC_IN = "EEE MMM dd HH:mm:ss yyyy";
		String DATE_FORMAT_SPEC_OUT = "dd/MM/yyyy HH:mm";
		// Both formats use the JVM's default locale, so the day and month names in the reply must
		// be in that locale's language.
		SimpleDateFormat dateFormatIncoming = new SimpleDateFormat(DATE_FORMAT_SPEC_IN);
		SimpleDateFormat dateFormatOutgoing = new SimpleDateFormat(DATE_FORMAT_SPEC_OUT);
		MultiDimensionalVector balances;
		
		balances = new MultiDimensionalVector();

		xml_body = "<saf:ViewMSISDN><MSISDN>" + msisdn + "</MSISDN>" + "</saf:ViewMSISDN>";

		xml_body = xml_body_header + xml_body + xml_body_footer;
		log.info(date + "\n================= ViewAllowances XML Request ====================");
		log.info(xml_body);

		if (transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		}

		log.info (date + "\n----------------- ViewAllowances XML Response -------------------");
		log.info(response);

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// SOAP responses carry no DTD; refusing one blocks external entity resolution.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// An empty or non-XML reply fails here and yields an empty result.
			Document doc = db.parse(new InputSource( new StringReader(response)));
			doc.getDocumentElement().normalize();
			NodeList nodeLst = doc.getElementsByTagName("BalanceCounters");

			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);

				Vector<Object> counterType;
				counterType = new Vector<Object>();

				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fstElmnt = (Element) fstNode;
					// Each value is the first text child of the first matching descendant; an
					// absent or empty element leaves a null whose getNodeValue call throws.
					NodeList balTypeElmntLst = fstElmnt.getElementsByTagName("BalanceType");
					Element balTypeElmnt = (Element) balTypeElmntLst.item(0);

					NodeList balType = balTypeElmnt.getChildNodes();
					String balanceType = balType.item(0).getNodeValue();

					NodeList balElmntLst = fstElmnt.getElementsByTagName("Balance");
					Element balElmnt = (Element) balElmntLst.item(0);

					NodeList bal = balElmnt.getChildNodes();
					String balance = bal.item(0).getNodeValue();

					NodeList unitElmntLst = fstElmnt.getElementsByTagName("Unit");
					Element unitElmnt = (Element) unitElmntLst.item(0);

					NodeList unit = unitElmnt.getChildNodes();
					// The expiry date is read from the Unit element and must match the incoming
					// pattern, or parse throws.
					String pcrf_expiry_date = unit.item(0).getNodeValue();
					String expiry_date = dateFormatOutgoing.format(dateFormatIncoming.parse(pcrf_expiry_date));

					counterType.add(balanceType);
					counterType.add(balance);
					counterType.add(expiry_date);
					counterType.add(pcrf_expiry_date);

					balances.addRow(counterType);

					log.info("MSISDN: " + msisdn + "; Type: " + balanceType + "; Balance: " + balance + "; Expiry: " +expiry_date);
									}
							}
			return (balances);
		}
		catch (Exception e) {
			// Any failure stops parsing; rows added before it are still returned, and the error
			// goes to standard error rather than the log.
			e.printStackTrace ();
		}
		return (balances);
	}	

	// Installs a default SSL setup that prints the server's certificate issuers and leaves the
	// checks of the certificate and the host name to the JVM's own.
	private static void installTrustManager() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {

		// Wraps the platform's default trust manager, built from the JVM's default trust store, so
		// the custom manager can hand the real server check to it after printing the chain.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		final X509TrustManager jvmTrust = (X509TrustManager) tmf.getTrustManagers()[0];

		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {

			public X509Certificate[] getAcceptedIssuers() {
				return jvmTrust.getAcceptedIssuers();
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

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

		SSLContext sc = SSLContext.getInstance("SSL");

		// the JVM calls the verifier only for a host name its own check refused: refuse it too
		HostnameVerifier hv = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return false;
			}
		};

		sc.init(null, trustManagers, new SecureRandom());

		// These setters change the defaults for every HttpsURLConnection created afterward in this
		// JVM, not just this client's.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
	}

	/**
	 * Returns the reply lines joined with no separators; on any exception it logs and returns what
	 * was read so far, often an empty string.
	 */
	public String send_http_request(String soap_action, String xml) {

		URL url = null;
		String response = "";
		String date = gt.getDateTime();

		try {

			url = new URL(soap_uri);
			log.info(date + " - Sending request to :" + soap_uri + "; SOAPAction: " + soap_action);

			URLConnection urlConnection = url.openConnection();

			// Enabling output makes the connection send an HTTP POST for an http URL.
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("SOAPAction", soap_action);
			urlConnection.setRequestProperty("Content-Type", "text/xml");

			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection
					.getOutputStream());

			outputStreamWriter.write(xml);
			outputStreamWriter.flush();

			// Getting the input stream sends the request and waits for the reply; an HTTP error
			// status makes it throw, landing in the catch.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection
					.getInputStream()));

			String responseLine;
            while ((responseLine = bufferedReader.readLine()) != null) {
                response += responseLine;
            }

            outputStreamWriter.close();
            bufferedReader.close();

            return response;

		} catch (Exception e) {
			log.fatal(date + " - Error Sending Request: " + e);
		}
		return (response);
	}

	public String send_https_request(String soap_action, String xml) {

		HttpsURLConnection httpsUrlConnection = null;
		URL url = null;
		String response = "";
		String date = gt.getDateTime();

		try {

			installTrustManager();
			url = new URL(soap_uri);
			log.info(date + " - Sending request to :" + soap_uri + "; SOAPAction: " + soap_action);

			// The cast needs soap_uri to use https; otherwise a ClassCastException is thrown,
			// logged below, and an empty string returned.
			httpsUrlConnection = (HttpsURLConnection) url.openConnection();

			httpsUrlConnection.setDoOutput(true);
			httpsUrlConnection.setDoInput(true);
			httpsUrlConnection.setUseCaches(false);
	        httpsUrlConnection.setRequestProperty("SOAPAction", soap_action);
	        httpsUrlConnection.setRequestMethod("POST");
	        httpsUrlConnection.setRequestProperty("Content-Type" , "text/xml; charset=utf-8");
	        httpsUrlConnection.setRequestProperty("Accept" , "application/soap+xml, application/dime, multipart/related, text/*");

			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpsUrlConnection
					.getOutputStream());

			outputStreamWriter.write(xml);
			outputStreamWriter.flush();
			outputStreamWriter.write("");
			outputStreamWriter.close();

			// Reading the status sends the request; any code other than 200 skips the body and
			// returns an empty string.
			int statusCode =  httpsUrlConnection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));

				String responseLine;
				while ((responseLine = bufferedReader.readLine()) != null) {
					response += responseLine;
				}
				bufferedReader.close();
				return response;
			}

		} catch (Exception e) {
			log.fatal(date + " - Error Sending Request: " + e);
			e.printStackTrace();
		}
		return (response);
	}    
	
	/**
	 * Loads pcrfclient.cfg from the working directory, frees the same package for a run of
	 * numbers, then views each number's allowances; results are only logged, since status and m
	 * are overwritten each time.
	 */
	public static void main(String args[]) {
		PCRFClientLite pc = new PCRFClientLite("pcrfclient.cfg");
		String[] status = new String[3];
		
		status = pc.freePackage("254700000001", "LIM20GB");
		status = pc.freePackage("254700000002", "LIM20GB");
		status = pc.freePackage("254700000003", "LIM20GB");
		status = pc.freePackage("254700000004", "LIM20GB");
		status = pc.freePackage("254700000005", "LIM20GB");
		status = pc.freePackage("254700000006", "LIM20GB");
		status = pc.freePackage("254700000007", "LIM20GB");
		status = pc.freePackage("254700000008", "LIM20GB");
		status = pc.freePackage("254700000009", "LIM20GB");
		status = pc.freePackage("254700000010", "LIM20GB");
		status = pc.freePackage("254700000011", "LIM20GB");
		status = pc.freePackage("254700000012", "LIM20GB");
		status = pc.freePackage("254700000013", "LIM20GB");
		status = pc.freePackage("254700000014", "LIM20GB");
		status = pc.freePackage("254700000015", "LIM20GB");
		status = pc.freePackage("254700000016", "LIM20GB");
		status = pc.freePackage("254700000017", "LIM20GB");
		status = pc.freePackage("254700000018", "LIM20GB");
		status = pc.freePackage("254700000019", "LIM20GB");
		
		MultiDimensionalVector m = new MultiDimensionalVector();
		
		m = pc.ViewAllowances("254700000001");
		m = pc.ViewAllowances("254700000002");
		m = pc.ViewAllowances("254700000003");
		m = pc.ViewAllowances("254700000004");
		m = pc.ViewAllowances("254700000005");
		m = pc.ViewAllowances("254700000006");
		m = pc.ViewAllowances("254700000007");
		m = pc.ViewAllowances("254700000008");
		m = pc.ViewAllowances("254700000009");
		m = pc.ViewAllowances("254700000010");
		m = pc.ViewAllowances("254700000011");
		m = pc.ViewAllowances("254700000012");
		m = pc.ViewAllowances("254700000013");
		m = pc.ViewAllowances("254700000014");
		m = pc.ViewAllowances("254700000015");
		m = pc.ViewAllowances("254700000016");
		m = pc.ViewAllowances("254700000017");
		m = pc.ViewAllowances("254700000018");
		m = pc.ViewAllowances("254700000019");
	}
}
