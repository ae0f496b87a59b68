/*
 * Sends SOAP reservation requests to a real-time charging service and returns the DESCRIPTION text
 * of the answer. The constructor loads a properties file over the static defaults and sets the
 * static date helper that every request method uses. Each reservation variant builds its XML body
 * from its arguments plus the configured tax code, expiration, source and service description,
 * wraps it in the SOAP envelope and passes it to send_http_request when transport is exactly
 * "http", or to send_https_request otherwise. Both senders return the response lines joined
 * together, or an empty string on failure, and the callers parse a status and a description out of
 * that text. The HTTPS path replaces the JVM-wide default socket factory and hostname verifier on
 * every call.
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

public class RealTimeChargingClient {
	
	private static Log log = LogFactory.getLog(RealTimeChargingClient.class.getName());
	/**
	 * Static, so every instance reads the settings loaded last, and keys missing from a later file
	 * keep the values an earlier file loaded into this same object.
	 */
	private static Properties properties =  new Properties();
	/**
	 * Shared by all instances and replaced by each constructor call.
	 */
	private static GetDate dateHelper;	
	/**
	 * Defaults, kept when the config file lacks the key or cannot be read.
	 */
	private static String userID = "reserver";
	private static String password = "CHANGE_ME";
	private static String tax_code = "VAT";
	private static String expiration = "300";
	private static String source = "Adhoc Bundle";
	private static String service_desc = "SFC_POSTPAID_BUNDLES";
	
	/**
	 * Declares the soapenv and sch prefixes that the request bodies use; each body is placed
	 * between this header and the footer.
	 */
	private static String xml_body_header = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:sch='http://www.telco.example/RESERVATION/RequestReservation.xsd'><soapenv:Header/><soapenv:Body>";
	private static String xml_body_footer = "</soapenv:Body></soapenv:Envelope>";
	
	private static String transport = "https";
	private static String soap_service = "203.0.113.10:7511/SharedResources/Services/RCI_Service_SSL.serviceagent/RCISSL";
	/**
	 * Built once at class load from the defaults; changing transport or soap_service later does
	 * not update it by itself.
	 */
	private static String soap_uri = transport+"://"+soap_service;
	
	public RealTimeChargingClient(String configFile) {
		
		dateHelper = new GetDate();
		String date = dateHelper.getDateTime();
		try {
			// If the file cannot be opened or parsed, the exception is logged below and every
			// setting keeps its current value, since no getProperty call has run yet.
			FileInputStream confFile = new FileInputStream(configFile) ;
			properties.load(confFile);
			confFile.close();
			
			// loading properties..
			transport = properties.getProperty("transport", transport);
			soap_service = properties.getProperty("soap_service", soap_service);
			// Rebuilt here because soap_uri is a plain concatenation that is not recomputed when
			// transport or soap_service change.
			soap_uri = transport+"://"+soap_service;
			
			userID = properties.getProperty("userID", userID);
			password = properties.getProperty("password", password);
			
			tax_code = properties.getProperty("tax_code", tax_code);
			expiration = properties.getProperty("expiration", expiration);
			source = properties.getProperty("source", source);
			service_desc = properties.getProperty("service_desc", service_desc);
		}
		catch(Exception e) {
			log.error(date+" RealTimeChargingClient: "+e.toString());
		}
	}

	public static void main(String[] args) {
		// Sends one test reservation through the six-argument overload, with "10" as the free SMS
		// count and a date as its validity; the result is discarded.
		RealTimeChargingClient rtcc = new RealTimeChargingClient("rtchargingclient.cfg");
		rtcc.RequestConfirmReservationOp("700000000", "10", "Provider", "SFC_SMS_PROMO", "10", "21/07/2010");
	}
	
	/**
	 * Reservation without free units; all three variants use the same SOAP action and differ only
	 * in the body fields.
	 */
	public String RequestConfirmReservationOp(String msisdn, String amount, String content_provider_id, String transaction_detail) {
		
		String response = "";
		String xml_body = "";
		// Taken once per call, so every log line of one request carries the same timestamp.
		String date = dateHelper.getDateTime();
		String status = "";
		String description = "";
		String soap_action = "/SharedResources/Services/RCI_Service_SSL.serviceagent/RCISSL/RequestConfirmReservation";
		
		// Argument values are inserted into the XML as given, between the static settings loaded
		// by the constructor.
		xml_body = 
			"<sch:RequestReservationRequest>"+
			"<sch:MSISDN>"+msisdn+"</sch:MSISDN>"+
			"<sch:AMOUNT>"+amount+"</sch:AMOUNT>"+
			"<sch:TAX_CODE>"+tax_code+"</sch:TAX_CODE>"+
			"<sch:EXPIRATION>"+expiration+"</sch:EXPIRATION>"+
			"<sch:SOURCE>"+source+"</sch:SOURCE>"+
			"<sch:SERVICE_DESC>"+service_desc+"</sch:SERVICE_DESC>"+
			"<sch:CONTENT_PROVIDER_ID>"+content_provider_id+"</sch:CONTENT_PROVIDER_ID>"+
			"<sch:TRANSACTION_DETAIL>"+transaction_detail+"</sch:TRANSACTION_DETAIL>"+
			"</sch:RequestReservationRequest>";
		
		xml_body = xml_body_header + xml_body +xml_body_footer; 
		log.info(date+"\n================= RequestConfirmReservationOp XML Request ====================");
		log.info(xml_body);
		// send request
		if(transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		}
		else {
			// Reached for "https" and for any other value, including "HTTP", because the equals
			// check is case-sensitive.
			response = send_https_request(soap_action, xml_body);
		}
		// parse response
		log.info(date+"\n----------------- RequestConfirmReservationOp XML Response -------------------");
		log.info(response);
		try {
			// The offsets 12 and 17 are the lengths of the opening tags: for
			// "<ns0:STATUS>OK</ns0:STATUS>" the start is 0+12=12 and the end 14, giving "OK". A
			// missing tag makes indexOf return -1, so substring(11, -1) throws and control goes to
			// the catch; an empty response from a failed send ends the same way.
			status = response.substring(response.indexOf("<ns0:STATUS>")+12,response.indexOf("</ns0:STATUS>"));
			// Only the description is returned; the status is used for logging alone.
			description = response.substring(response.indexOf("<ns0:DESCRIPTION>")+17,response.indexOf("</ns0:DESCRIPTION>"));
			log.info("Status is: "+status);
		}
		catch(Exception e) {
			log.error(date+": RequestConfirmReservationOp: "+e+"; Status is: "+status+"; Description: "+description);
			// a failed call or an answer without status and description gives null
			description = null;
		}
		
		return description;
	}
	
	/**
	 * Same as the four-argument variant plus FREE_SMS and FREE_SMS_VALID_TO, placed before
	 * CONTENT_PROVIDER_ID; the validity string is passed through unformatted, e.g. "21/07/2010"
	 * from main.
	 */
	public String RequestConfirmReservationOp(String msisdn, String amount, String content_provider_id, String transaction_detail, String free_sms, String free_sms_validity) {
		
		String response = "";
		String xml_body = "";
		String date = dateHelper.getDateTime();
		String status = "";
		String description = "";
		String soap_action = "/SharedResources/Services/RCI_Service_SSL.serviceagent/RCISSL/RequestConfirmReservation";
		
		xml_body = 
			"<sch:RequestReservationRequest>"+
			"<sch:MSISDN>"+msisdn+"</sch:MSISDN>"+
			"<sch:AMOUNT>"+amount+"</sch:AMOUNT>"+
			"<sch:TAX_CODE>"+tax_code+"</sch:TAX_CODE>"+
			"<sch:EXPIRATION>"+expiration+"</sch:EXPIRATION>"+
			"<sch:SOURCE>"+source+"</sch:SOURCE>"+
			"<sch:SERVICE_DESC>"+service_desc+"</sch:SERVICE_DESC>"+
			"<sch:FREE_SMS>"+free_sms+"</sch:FREE_SMS>"+
			"<sch:FREE_SMS_VALID_TO>"+free_sms_validity+"</sch:FREE_SMS_VALID_TO>"+
			"<sch:CONTENT_PROVIDER_ID>"+content_provider_id+"</sch:CONTENT_PROVIDER_ID>"+
			"<sch:TRANSACTION_DETAIL>"+transaction_detail+"</sch:TRANSACTION_DETAIL>"+
			"</sch:RequestReservationRequest>";
		
		xml_body = xml_body_header + xml_body +xml_body_footer; 
		log.info(date+"\n================= RequestConfirmReservationOp XML Request ====================");
		log.info(xml_body);
		// send request
		if(transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		}
		else {
			response = send_https_request(soap_action, xml_body);
		}
		// parse response
		log.info(date+"\n----------------- RequestConfirmReservationOp XML Response -------------------");
		log.info(response);
		try {
			status = response.substring(response.indexOf("<ns0:STATUS>")+12,response.indexOf("</ns0:STATUS>"));
			description = response.substring(response.indexOf("<ns0:DESCRIPTION>")+17,response.indexOf("</ns0:DESCRIPTION>"));
			log.info("Status is: "+status);
		}
		catch(Exception e) {
			log.error(date+": RequestConfirmReservationOp: "+e+"; Status is: "+status+"; Description: "+description);
			// a failed call or an answer without status and description gives null
			description = null;
		}
		
		return description;
	}
	
	/**
	 * Data variant: the free amount and its validity go into FREE_MB and FREE_MB_VALID_TO; error
	 * lines from its catch carry the RequestConfirmReservationOp label, so search the logs for
	 * that name.
	 */
	public String RequestConfirmReservationOpData(String msisdn, String amount, String content_provider_id, String transaction_detail, String free_data, String free_data_validity) {
		
		String response = "";
		String xml_body = "";
		String date = dateHelper.getDateTime();
		String status = "";
		String description = "";
		String soap_action = "/SharedResources/Services/RCI_Service_SSL.serviceagent/RCISSL/RequestConfirmReservation";
		
		xml_body = 
			"<sch:RequestReservationRequest>"+
			"<sch:MSISDN>"+msisdn+"</sch:MSISDN>"+
			"<sch:AMOUNT>"+amount+"</sch:AMOUNT>"+
			"<sch:TAX_CODE>"+tax_code+"</sch:TAX_CODE>"+
			"<sch:EXPIRATION>"+expiration+"</sch:EXPIRATION>"+
			"<sch:SOURCE>"+source+"</sch:SOURCE>"+
			"<sch:SERVICE_DESC>"+service_desc+"</sch:SERVICE_DESC>"+
			"<sch:FREE_MB>"+free_data+"</sch:FREE_MB>"+
			"<sch:FREE_MB_VALID_TO>"+free_data_validity+"</sch:FREE_MB_VALID_TO>"+
			"<sch:CONTENT_PROVIDER_ID>"+content_provider_id+"</sch:CONTENT_PROVIDER_ID>"+
			"<sch:TRANSACTION_DETAIL>"+transaction_detail+"</sch:TRANSACTION_DETAIL>"+
			"</sch:RequestReservationRequest>";
		
		xml_body = xml_body_header + xml_body +xml_body_footer; 
		log.info(date+"\n================= RequestConfirmReservationOpData XML Request ====================");
		log.info(xml_body);
		// send request
		if(transport.equals("http")) {
			response = send_http_request(soap_action, xml_body);
		}
		else {
			response = send_https_request(soap_action, xml_body);
		}
		// parse response
		log.info(date+"\n----------------- RequestConfirmReservationOpData XML Response -------------------");
		log.info(response);
		try {
			status = response.substring(response.indexOf("<ns0:STATUS>")+12,response.indexOf("</ns0:STATUS>"));
			description = response.substring(response.indexOf("<ns0:DESCRIPTION>")+17,response.indexOf("</ns0:DESCRIPTION>"));
			log.info("Status is: "+status);
		}
		catch(Exception e) {
			log.error(date+": RequestConfirmReservationOp: "+e+"; Status is: "+status+"; Description: "+description);
			// a failed call or an answer without status and description gives null
			description = null;
		}
		
		return description;
	}
	
	/**
	 * Plain-HTTP sender: posts the envelope with Basic authentication and returns the body, or the
	 * empty string if any step throws.
	 */
	public String send_http_request(String soap_action, String xml) {
		URL url = null;
		String credentials = ""; 
		String encoded_credentials = "";
		String response = "";
		
		String date = dateHelper.getDateTime();
		
		try {
			url = new URL(soap_uri);
			log.info(date+" - Sending request to :"+soap_uri+"; SOAPAction: "+soap_action);
			
			credentials = userID+":"+password;
			// The userID:password pair is turned into bytes with the platform default charset,
			// encoded and sent in the Authorization header as Basic credentials.
			encoded_credentials = Base64.encodeBytes(credentials.getBytes());
			
			URLConnection urlConnection = url.openConnection();
			// Enabling output makes the HTTP connection send a POST instead of a GET.
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			
			urlConnection.setRequestProperty("SOAPAction", soap_action);
			urlConnection.setRequestProperty("Content-Type", "text/xml");
			urlConnection.setRequestProperty("Authorization", "Basic "+encoded_credentials);
			
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
			outputStreamWriter.write(xml);
			outputStreamWriter.flush();
			
			// For an HTTP error status of 400 or above, getInputStream throws, so such answers
			// land in the catch and the method returns an empty string.
			BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(urlConnection.getInputStream()));
			String responseLine;
			while((responseLine = bufferedReader.readLine()) != null) {
				// readLine drops the line breaks, so a multi-line response becomes one string; the
				// callers' tag search runs on that string.
				response += responseLine;
			}
			
			outputStreamWriter.close();
			bufferedReader.close();
			return response;
		}
		catch(Exception e) {
			log.fatal(date+" - Error Sending Request: "+e);
		}
		return response;
	}
	
	

	/**
	 * Replaces the default SSL socket factory and hostname verifier for every HttpsURLConnection
	 * the JVM opens afterwards, not only this class's; send_https_request calls it before each
	 * request.
	 */
	private static void installTrustManager() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
	    
		// Create a trust manager that prints the certificate issuers and leaves the check of the chain to the JVM's own
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the JVM's default trust store, and the wrapper
		// below delegates its chain checks to that manager.
		tmf.init((KeyStore) null);
		final X509TrustManager jvmTrust = (X509TrustManager) tmf.getTrustManagers()[0];
		TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
		        public X509Certificate[] getAcceptedIssuers() {
		        	
		        	return jvmTrust.getAcceptedIssuers();
		        }
		        public void checkClientTrusted(X509Certificate[] certs, String authType) {
		        }
		        // Prints the issuers of the chain to standard output, then delegates; a
		        // CertificateException from the JVM manager propagates and aborts the handshake.
		        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		        	System.out.println("authType is "+authType);
		        	System.out.println("cert issuers");
		        	for(int i = 0; i < certs.length; i++) {
		        		System.out.println("\t"+certs[i].getIssuerX500Principal().getName()); // use to get distinguished name
		        		System.out.println("\t"+certs[i].getIssuerDN().getName()); // use to get name
		        		
		        	}
		        	jvmTrust.checkServerTrusted(certs, authType);
		        }} 
		};
		// Create SSL context using that trust manager
		SSLContext sc = SSLContext.getInstance("SSL");
		// Create host name verifier: the JVM calls it only for a host its own check refused, and it refuses it too
		HostnameVerifier hv = new HostnameVerifier() {
			public boolean verify(final String hostname, final SSLSession session) {
				return false;
			}// end of inner method
		};// end of HostnameVerifier()
		// Initialize SSL context
		sc.init(null, trustManagers, new SecureRandom());	    
	    // Assign factory and verifier
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		// Defaults apply only to connections created after they are set, which is why this runs
		// before openConnection.
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
	}
	
	public String send_https_request(String soap_action, String xml) {
		HttpsURLConnection httpsUrlConnection = null;
		URL url = null;
		String response = "";
		String date = dateHelper.getDateTime();
		
		try {				
			
			installTrustManager();
			
			url = new URL(soap_uri);
			
			log.info(date+" - Sending request to :"+soap_uri+"; SOAPAction: "+soap_action);
			// The cast holds only when transport is "https"; any other value that is not "http"
			// yields a different connection class, so the cast throws and the method returns the
			// empty string.
			httpsUrlConnection = (HttpsURLConnection)url.openConnection();
			
			httpsUrlConnection.setDoOutput(true);
			httpsUrlConnection.setDoInput(true);
			httpsUrlConnection.setUseCaches(false);	
			
			httpsUrlConnection.setRequestProperty("SOAPAction", soap_action);
			httpsUrlConnection.setRequestMethod("POST");
			    
			// Write a message using the connection
	    			    
			httpsUrlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			httpsUrlConnection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
		 	    
		 	OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpsUrlConnection.getOutputStream());
		 	outputStreamWriter.write(xml);
		 	outputStreamWriter.flush();
		    	 	
		 	outputStreamWriter.write("");
		 	outputStreamWriter.close();
		 		 	
		 	// getResponseCode completes the exchange and reads the status line; only 200 has its
		 	// body read, and every other status goes to the error log and returns the empty
		 	// string.
		 	int statusCode = httpsUrlConnection.getResponseCode();
		 	
		 	if(statusCode == HttpsURLConnection.HTTP_OK) {
		 		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(httpsUrlConnection.getInputStream()));
		 		String responseLine;
		 		while((responseLine = bufferedReader.readLine()) != null) {
		 			response += responseLine;
		 		}
		 		
		 		bufferedReader.close();
		 		return response;
		 	}
		 	// an error status: keep the reason the server gave in the log (the callers get null)
		 	log.error(date+" - Error response "+statusCode+": "+(httpsUrlConnection.getErrorStream() == null ? "" : new String(httpsUrlConnection.getErrorStream().readAllBytes())));
		 		 	
		} 
		catch(Exception e) {
			log.fatal(date+" - Error Sending Request: "+e);
			// Also prints the stack trace to standard error, which the HTTP sender does not do.
			e.printStackTrace();
		}	  	    	    	    	    
		// Still empty here: a 200 response has already returned from inside the try.
		return response;
	}
}
