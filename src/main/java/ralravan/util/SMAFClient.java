/*
 * Sends SOAP calls to a subscriber service and pulls the return value out of the reply text. Each
 * public operation escapes its arguments and wraps them between the shared envelope header and
 * footer. It then hands the body to the plain HTTP or the HTTPS sender according to the static
 * transport setting. The sender returns the raw reply, or an empty string on failure, and the
 * operation cuts out the text between its return tags. The endpoint settings and the date helper
 * are static, so every instance shares them and the last constructor run decides their values; the
 * HTTPS path reinstalls process-wide TLS defaults before each request.
 */
package ralravan.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMAFClient
{
	private static Log log = LogFactory.getLog(SMAFClient.class.getName());
	/**
	 * Static, so each configured construction loads into the same table; keys from an earlier file
	 * stay unless a later file overrides them.
	 */
	private static Properties properties = new Properties();
	/**
	 * Shared by all instances and replaced by each constructor; every request and sender method
	 * reads the current time from it.
	 */
	private static GetDate gt;
	
	/**
	 * Opening of every request envelope; each operation element placed after it uses the sub
	 * prefix declared here.
	 */
	private static String xml_body_header = "<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:sub='https://10.5.4.235:8443/SubscriberIPD/'><soapenv:Header/><soapenv:Body>";
	private static String xml_body_footer = "</soapenv:Body></soapenv:Envelope>";
	/**
	 * Only the exact value "http" selects the plain sender; any other value, including one read
	 * from the file, goes over HTTPS.
	 */
	private static String transport = "https";
	private static String soap_service = "10.5.4.235:8443/axis/services/SubscriberIPD";
	/**
	 * Computed once at class load from the defaults; the configuring constructor rebuilds it,
	 * since changing transport or soap_service alone would leave it stale.
	 */
	private static String soap_uri = transport + "://" + soap_service;
	static String propsFilePath = "";
	/**
	 * Keeps whatever endpoint the static fields hold: either the built-in defaults or the values
	 * set by an earlier configured instance.
	 */
	public SMAFClient ()
	{
		gt = new GetDate();
	}
	
	/**
	 * A missing or unreadable file is only logged; the endpoint then stays as it was, and the
	 * instance is still usable.
	 */
	public SMAFClient(String configFile)
   	{
		gt = new GetDate();
		propsFilePath = configFile;
           	FileInputStream propsFile;
		try
	        {
			// Log a message for the benefit of those debugging this app
			// Read Properties 
			log.info("Reading configuration file " + configFile + "...");
			propsFile = new FileInputStream(configFile);
			properties.load(propsFile);
			propsFile.close();

			// Load some default parameters
			log.info("Setting default parameters...");

			// SMAF Parameters
			transport = properties.getProperty("transport", transport);
			// Each key falls back to the current value, so a file lacking a key keeps the default
			// or the earlier setting.
			soap_service = properties.getProperty("soap_service", soap_service);
			// Must follow both reads, because soap_uri is only a joined copy of them.
			soap_uri = transport + "://" + soap_service;
	        }
		catch (IOException ioe)
		{
	    		log.error("Error trying to load properties: " + ioe.toString());
		} 
	}
	
	/**
	 * Example of extraction: a reply containing
	 * "<getSubscriberReturn>&quot;A|B&quot;</getSubscriberReturn>" gives data "A|B" after quote
	 * removal, and the method returns "B", the part after the first bar.
	 */
	public String getSubscriber(String msisdn, String operation)
	{
		String value = "";
		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();
		String soap_action = "";
		int pos1 = 0;
		int pos2 = 0;
		
		// The msisdn goes after the fixed "1-1-254" text in in0; escaping keeps characters such as
		// & or < from breaking the envelope.
		xml_body = "<sub:getSubscriber soapenv:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>" +
			"<in0 xsi:type='xsd:string'>1-1-254" + escapeXml(msisdn) + "</in0>";
		xml_body += "<in1 xsi:type='xsd:string'>" + escapeXml(operation) + "</in1>";
		xml_body += "</sub:getSubscriber>";

		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date+"\n================= getSubscriber XML Request ====================");
		log.info(xml_body);
		
		// soap_action stays empty here, so the SOAPAction header is sent with an empty value.
		if (transport.equals("http"))
			response = send_http_request(soap_action, xml_body);
		else
			response = send_https_request(soap_action, xml_body);
		
		log.info(date+"\n----------------- getSubscriber XML Response -------------------");
		log.info(response);
		
		try
		{
			// lastIndexOf picks the final opening tag, and the closing tag is searched from there,
			// so pos2 is the nearest close after it. If the reply is empty after a failed send,
			// both positions are -1 and substring throws, which the catch turns into null.
			pos1 = response.lastIndexOf("<getSubscriberReturn>");
			pos2 = response.indexOf("</getSubscriberReturn>", pos1);
			
			// 21 is the length of "<getSubscriberReturn>", so the cut starts right after the
			// opening tag.
			String data = response.substring(pos1 + 21, pos2);

			// Removing quotes
		  	try 
		  	{
		  		// The pattern holds no regex metacharacters, so this removes every literal &quot;
		  		// entity, including ones inside the value.
		  		data = data.replaceAll("&quot;", "");
		  	} 
		  	catch(PatternSyntaxException e) {}
		  	
		  	// The limit of 2 splits at the first bar only, so "A|B|C" yields "B|C". With no bar
		  	// the array has one element and index 1 throws, giving null.
		  	String[] sub_data = data.split("\\|",2);
		  	value = sub_data[1];
		  	log.info("Value is: " + value);		
		}
			catch(Exception e)
		{
			log.error(date + ": "+"getSubscriber: "+e);
			// a failed call or an answer without the value gives null, unlike an empty value
			value = null;
		}
		
		return value;
	}
	
	/**
	 * Follows the same request and extraction path as getSubscriber, but writes the provider id as
	 * an xsd:int and returns the whole return text without splitting.
	 */
	public String setSubscriberProvider(String msisdn, int providerID)
	{
		String value = "";
		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();
		String soap_action = "";
		int pos1 = 0;
		int pos2 = 0;

		xml_body = "<sub:setSubscriberProvider soapenv:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>" +
			"<in0 xsi:type='xsd:string'>1-1-254" + escapeXml(msisdn) + "</in0>";
		xml_body += "<in1 xsi:type='xsd:int'>" + providerID + "</in1>";
		xml_body += "</sub:setSubscriberProvider>";

		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date+"\n================= setSubscriberProvider XML Request ====================");
		log.info(xml_body);
		
		if (transport.equals("http"))
			response = send_http_request(soap_action, xml_body);
		else
			response = send_https_request(soap_action, xml_body);
		
		log.info(date+"\n----------------- setSubscriberProvider XML Response -------------------");
		log.info(response);
		
		try
		{
			pos1 = response.lastIndexOf("<setSubscriberProviderReturn>");
			pos2 = response.indexOf("</setSubscriberProviderReturn>", pos1);
			
			// 29 is the length of "<setSubscriberProviderReturn>".
			String data = response.substring(pos1 + 29, pos2);

			// Removing quotes
		  	try 
		  	{
		  		data = data.replaceAll("&quot;", "");
		  	} 
		  	catch(PatternSyntaxException e) {}
		  	
		  	value = data;
		  	log.info("Value is: " + value);		
		}
			catch(Exception e)
		{
			log.error(date + ": "+"setSubscriberProvider: "+e);
			// a failed call or an answer without the value gives null, unlike an empty value
			value = null;
		}
		
		return value;
	}

	/**
	 * Mirrors setSubscriberProvider, with the tariff model number as the int argument.
	 */
	public String setSubscriberTariff(String msisdn, int tariffModelNumber)
	{
		String value = "";
		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();
		String soap_action = "";
		int pos1 = 0;
		int pos2 = 0;

		xml_body = "<sub:setSubscriberTariff soapenv:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>" +
			"<in0 xsi:type='xsd:string'>1-1-254" + escapeXml(msisdn) + "</in0>";
		xml_body += "<in1 xsi:type='xsd:int'>" + tariffModelNumber + "</in1>";
		xml_body += "</sub:setSubscriberTariff>";

		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date+"\n================= setSubscriberTariff XML Request ====================");
		log.info(xml_body);
		
		if (transport.equals("http"))
			response = send_http_request(soap_action, xml_body);
		else
			response = send_https_request(soap_action, xml_body);
		
		log.info(date+"\n----------------- setSubscriberTariff XML Response -------------------");
		log.info(response);
		
		try
		{
			pos1 = response.lastIndexOf("<setSubscriberTariffReturn>");
			pos2 = response.indexOf("</setSubscriberTariffReturn>", pos1);
			
			// 27 is the length of "<setSubscriberTariffReturn>".
			String data = response.substring(pos1 + 27, pos2);

			// Removing quotes
		  	try 
		  	{
		  		data = data.replaceAll("&quot;", "");
		  	} 
		  	catch(PatternSyntaxException e) {}
		  	
		  	value = data;
		  	log.info("Value is: " + value);		
		}
			catch(Exception e)
		{
			log.error(date + ": "+"setSubscriberTariff: "+e);
			// a failed call or an answer without the value gives null, unlike an empty value
			value = null;
		}
		
		return value;
	}

	/**
	 * Calls the setSubscriberFreeSMSBalance operation with three arguments: the prefixed msisdn,
	 * the amount as xsd:long, and the expiry date string, which is changed only by escaping.
	 */
	public String setSubscriberSMSBalance(String msisdn, long amount, String expiryDate)
	{
		String value = "";
		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();
		String soap_action = "";
		int pos1 = 0;
		int pos2 = 0;

		xml_body = "<sub:setSubscriberFreeSMSBalance soapenv:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>" +
			"<in0 xsi:type='xsd:string'>1-1-254" + escapeXml(msisdn) + "</in0>";
		xml_body += "<in1 xsi:type='xsd:long'>" + amount + "</in1>";
		xml_body += "<in2 xsi:type='xsd:string'>" + escapeXml(expiryDate) + "</in2>";
		xml_body += "</sub:setSubscriberFreeSMSBalance>";

		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date+"\n================= setSubscriberFreeSMSBalance XML Request ====================");
		log.info(xml_body);
		
		if (transport.equals("http"))
			response = send_http_request(soap_action, xml_body);
		else
			response = send_https_request(soap_action, xml_body);
		
		log.info(date+"\n----------------- setSubscriberFreeSMSBalance XML Response -------------------");
		log.info(response);
		
		try
		{
			pos1 = response.lastIndexOf("<setSubscriberFreeSMSBalanceReturn>");
			pos2 = response.indexOf("</setSubscriberFreeSMSBalanceReturn>", pos1);
			
			// 35 is the length of "<setSubscriberFreeSMSBalanceReturn>".
			String data = response.substring(pos1 + 35, pos2);

			// Removing quotes
		  	try 
		  	{
		  		data = data.replaceAll("&quot;", "");
		  	} 
		  	catch(PatternSyntaxException e) {}
		  	
		  	value = data;
		  	log.info("Value is: " + value);		
		}
			catch(Exception e)
		{
			log.error(date + ": "+"setSubscriberFreeSMSBalance: "+e);
			// a failed call or an answer without the value gives null, unlike an empty value
			value = null;
		}
		
		return value;
	}

	/**
	 * Identical to setSubscriberSMSBalance, except that it calls setSubscriberFreeGPRSBalance.
	 */
	public String setSubscriberGPRSBalance(String msisdn, long amount, String expiryDate)
	{
		String value = "";
		String response = "";
		String xml_body = "";
		String date = gt.getDateTime();
		String soap_action = "";
		int pos1 = 0;
		int pos2 = 0;

		xml_body = "<sub:setSubscriberFreeGPRSBalance soapenv:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>" +
			"<in0 xsi:type='xsd:string'>1-1-254" + escapeXml(msisdn) + "</in0>";
		xml_body += "<in1 xsi:type='xsd:long'>" + amount + "</in1>";
		xml_body += "<in2 xsi:type='xsd:string'>" + escapeXml(expiryDate) + "</in2>";
		xml_body += "</sub:setSubscriberFreeGPRSBalance>";

		xml_body = xml_body_header + xml_body + xml_body_footer;

		log.info(date+"\n================= setSubscriberFreeGPRSBalance XML Request ====================");
		log.info(xml_body);
		
		if (transport.equals("http"))
			response = send_http_request(soap_action, xml_body);
		else
			response = send_https_request(soap_action, xml_body);
		
		log.info(date+"\n----------------- setSubscriberFreeGPRSBalance XML Response -------------------");
		log.info(response);
		
		try
		{
			pos1 = response.lastIndexOf("<setSubscriberFreeGPRSBalanceReturn>");
			pos2 = response.indexOf("</setSubscriberFreeGPRSBalanceReturn>", pos1);
			
			// 36 is the length of "<setSubscriberFreeGPRSBalanceReturn>".
			String data = response.substring(pos1 + 36, pos2);

			// Removing quotes
		  	try 
		  	{
		  		data = data.replaceAll("&quot;", "");
		  	} 
		  	catch(PatternSyntaxException e) {}
		  	
		  	value = data;
		  	log.info("Value is: " + value);		
		}
			catch(Exception e)
		{
			log.error(date + ": "+"setSubscriberFreeGPRSBalance: "+e);
			// a failed call or an answer without the value gives null, unlike an empty value
			value = null;
		}
		
		return value;
	}

	// Escapes XML special characters in values placed into the SOAP body
	private static String escapeXml(String s)
	{
		if (s == null)
			return null;
		// & must be replaced first, otherwise the & in "&lt;" made by a later step would itself
		// become "&amp;lt;". For example, "a<b&c" becomes "a&lt;b&amp;c". A null result
		// concatenated into the body appears as the text "null".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Builds an SSL context whose server check prints the certificate issuers to standard output
	 * and then defers to the JVM's default trust manager. It installs that context, with the
	 * hostname verifier, as the default for every HttpsURLConnection opened afterwards in the
	 * process.
	 */
	private static void installTrustManager() throws java.security.NoSuchAlgorithmException, java.security.KeyManagementException, java.security.KeyStoreException {
	        // Create a trust manager that prints the certificate issuers and leaves the check of the chain to the JVM's own
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        // A null keystore makes the factory use the JVM's default trusted certificates.
	        tmf.init((java.security.KeyStore) null);
	        // Takes the first manager from the default factory as an X509TrustManager; if it is
	        // not one, the cast throws ClassCastException, which the HTTPS sender catches.
	        final X509TrustManager jvmTrust = (X509TrustManager) tmf.getTrustManagers()[0];
	        TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
	            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
	                return jvmTrust.getAcceptedIssuers();
	            }
	            public void checkClientTrusted(
					java.security.cert.X509Certificate[] certs, String authType) {
	            }
	            public void checkServerTrusted(
					java.security.cert.X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
			    System.out.println("authType is "+authType);
				    System.out.println("cert issuers");
				    for (int i = 0; i < certs.length; i++) {
					System.out.println("\t"+certs[i].getIssuerX500Principal().getName());
					System.out.println("\t"+certs[i].getIssuerDN().getName());
				    }
				    // A chain the default manager rejects throws CertificateException here; the
				    // handshake then fails and the HTTPS sender returns an empty reply.
				    jvmTrust.checkServerTrusted(certs, authType);
	            }
	        }
	        };
	 
	        // Create a hostname verifier: the JVM calls it only for a host name its own check refused, and it refuses it too
	        final SSLContext sc = SSLContext.getInstance("SSL");
	        HostnameVerifier hv = new HostnameVerifier() {
	            public boolean verify(String hostname, SSLSession session) {
	                return false;
	            }
	        };
	        // No key managers are given, so the client presents no certificate of its own.
	        sc.init(null, trustManagers, new java.security.SecureRandom());
			
		// These defaults are static on HttpsURLConnection, so they also apply to HTTPS connections
		// made elsewhere in the same JVM.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
	    }

	/**
	 * Posts the envelope over plain HTTP and returns the reply body with line breaks dropped. Any
	 * exception, such as a refused connection, is logged and yields the empty string, which the
	 * callers turn into null.
	 */
	private String send_http_request(String soap_action, String xml)
	{
		// Create a URLConnection object for a URL
		URL url = null;
		String response = "";
		String date = gt.getDateTime();
	
		try
		{
			//define the SMAF urn
			url = new URL(soap_uri);
			
			log.info(date + " - Sending request to :" + soap_uri + "; "+"SOAPAction: "+soap_action);
			
			URLConnection urlConnection = url.openConnection();
			urlConnection.setDoOutput (true);
			urlConnection.setUseCaches (false);
			urlConnection.setRequestProperty ( "SOAPAction", soap_action );
			urlConnection.setRequestProperty ( "Content-Type", "text/xml" );   
		        
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
			outputStreamWriter.write(xml);
			outputStreamWriter.flush();
				
			// For an error status getInputStream throws an IOException, so error replies also end
			// in the catch with an empty result.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			// Read the response
			String responseLine;
			while ((responseLine = bufferedReader.readLine()) != null)
			{
			    // readLine strips line terminators, so the lines are joined with nothing between
			    // them; the tag search does not need them.
			    response = response + responseLine;
			}

			outputStreamWriter.close();
			bufferedReader.close();
		}
		catch(Exception e)
		{
			log.fatal(date+" - Error Sending Request: " +e);
		}

		return response;
	}

	/**
	 * Has the same contract as send_http_request, but reinstalls the trust setup on every call,
	 * sets POST explicitly and checks the status code before reading.
	 */
	private String send_https_request(String soap_action, String xml)
	{
		HttpsURLConnection httpsUrlConnection = null;
		URL url = null;
		String response = "";
		String date = gt.getDateTime();

		try
		{
			// Runs before the connection is opened, so the new default socket factory and verifier
			// are the ones this connection takes up.
			installTrustManager();

			url = new URL(soap_uri);

			log.info(date + " - Sending request to :" + soap_uri + "; "+"SOAPAction: "+soap_action);
			
			httpsUrlConnection = (HttpsURLConnection) url.openConnection();  
			httpsUrlConnection.setDoOutput(true);
			httpsUrlConnection.setDoInput(true);
			httpsUrlConnection.setUseCaches(false);
			httpsUrlConnection.setRequestProperty("SOAPAction", soap_action);
			httpsUrlConnection.setRequestMethod("POST");
			httpsUrlConnection.setRequestProperty("Content-Type","text/xml; charset=utf-8");
			httpsUrlConnection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");   
			        
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpsUrlConnection.getOutputStream());
			outputStreamWriter.write(xml);
			outputStreamWriter.flush();
			outputStreamWriter.write("");
				
			outputStreamWriter.close();

			// Reading the status sends the request if it has not gone yet and waits for the reply
			// headers.
			int statusCode = httpsUrlConnection.getResponseCode();
			System.out.println("Status code is: "+statusCode);
			System.out.println("Status message is: "+httpsUrlConnection.getResponseMessage());
			
			// Only a 200 reply has its body read; any other status leaves response empty.
			if(statusCode == HttpsURLConnection.HTTP_OK)
			{	
				  BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));

				  // Read the response
				  String responseLine;
				  while ((responseLine = bufferedReader.readLine()) != null)
				  {
						response = response + responseLine;
				  }

				  bufferedReader.close();
			}
			else
			{
				// a SOAP fault or other error status: keep its reason in the log (the caller gets null)
				log.error(date+" - Error response "+statusCode+": "+(httpsUrlConnection.getErrorStream() == null ? "" : new String(httpsUrlConnection.getErrorStream().readAllBytes())));
			}
		}
		catch(Exception e)
		{
			log.fatal(date+" - Error Sending Request: "+e);
			e.printStackTrace();
		}

		// Empty unless a 200 body was read.
		return response;
	}

	/**
	 * Reads smafclient.cfg from the working directory, then picks the call by argument count. No
	 * arguments runs a sample balance and expiry query, two run getSubscriber, three set the SMS
	 * balance, and any other count prints the usage line.
	 */
	public static void main( String[] args )
    {
        SMAFClient smaf = new SMAFClient("smafclient.cfg");
        
        if (args.length == 0)
        {
	        smaf.getSubscriber("700000000", "SubscriberData.FreeGPRS_V_ID.Balance|SubscriberData.FreeGPRS_V_ID.ExpiryDate");
        }
        else if (args.length == 2)
		{
        	smaf.getSubscriber(args[0], args[1]);
		}
        else if (args.length == 3)
		{
        	// A non-numeric amount makes parseLong throw NumberFormatException, which is not
        	// caught here and ends the program.
        	smaf.setSubscriberSMSBalance(args[0], Long.parseLong(args[1]), args[2]);
		}
        else
		{
        	System.out.println("Usage: java SMAFClient msisdn operation");
		}
    }
}
