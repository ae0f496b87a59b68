/*
 * Posts SOAP request bodies to the instance's uri and returns the response text. Each send method
 * opens a fresh connection, sets POST with 30-second connect and read timeouts and SOAP headers,
 * writes the body as UTF-8, then joins the response lines without separators. The HTTPS methods
 * first call installTrustManager, which replaces the JVM-wide default SSL socket factory, so it
 * affects every HttpsURLConnection opened afterwards, not only this class's. The methods differ on
 * a non-200 status or failure: the HTTP ones read the error stream and return "Error" on
 * exceptions, while the HTTPS ones return an empty string.
 */
package ralravan.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class SendRequest {
	/**
	 * Static, so it is shared by all instances; the parts of each log line are joined with "|".
	 */
	private static Logger log = Logger.getLogger(SendRequest.class.getName());  		
	private static GetDate gt = new GetDate();
	/**
	 * Only feeds the initial value of uri; setting it later changes what getTransportProtocol
	 * reports but not where requests go.
	 */
	private String transportProtocol = "http";
	private String endPoint = "10.65.43.90:18820/axis/safpp";
	/**
	 * Field initializers run in order, so uri sees the two fields above; uri is the only value the
	 * send methods read to pick a target.
	 */
	private String uri = transportProtocol + "://" + endPoint;
	
	public SendRequest(){
	}
	
	/**
	 * Replaces the whole target; transportProtocol and endPoint keep their defaults, so their
	 * getters need not match uri afterwards.
	 */
	public SendRequest(String uri){
		this.uri = uri;
	}
	
	public String getTransportProtocol() {
		return transportProtocol;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public String getUri() {
		return uri;
	}

	public void setTransportProtocol(String transportProtocol) {
		this.transportProtocol = transportProtocol;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * The only setter that changes where later sends go; each send opens a new connection to uri,
	 * so nothing else needs resetting.
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Callers must invoke this before openConnection, since an HttpsURLConnection takes the
	 * default socket factory when it is created.
	 */
	private static void installTrustManager() throws NoSuchAlgorithmException, KeyManagementException {
		// Create a trust manager that validates certificate chains against the platform trust store
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
        	// Initializing with a null KeyStore makes the factory use the platform's default trust
        	// anchors.
        	tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
        	throw new KeyManagementException(e.getMessage(), e);
        }
        // The factory may return several managers; the first X509 one is used, and finding none is
        // treated as an installation failure.
        X509TrustManager platformTm = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
        	if (tm instanceof X509TrustManager) {
        		platformTm = (X509TrustManager) tm;
        		break;
        	}
        }
        if (platformTm == null) {
        	throw new KeyManagementException("No X509TrustManager available");
        }
        final X509TrustManager defaultTm = platformTm;
        TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
                // Every method delegates to the platform manager, so acceptance is unchanged; only
                // checkServerTrusted adds output.
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                  return defaultTm.getAcceptedIssuers();
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                	defaultTm.checkClientTrusted(certs, authType);
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                	// Writes the auth type and each chain entry's issuer, in two name forms, to
                	// standard output rather than the log; a rejected chain still throws
                	// CertificateException from the delegate.
                	System.out.println("authType is " + authType);
                	System.out.println("cert issuers");
                	for(int i = 0; i < certs.length; i++) {
                		System.out.println("\t" + certs[i].getIssuerX500Principal().getName());
                		System.out.println("\t" + certs[i].getIssuerDN().getName());
                	}
                	defaultTm.checkServerTrusted(certs, authType);
                }
            }
        };
        // Install the trust manager
        SSLContext sc = SSLContext.getInstance("SSL");
        // No key managers are given, so connections built from this context present no client
        // certificate.
        sc.init(null, trustManagers, new java.security.SecureRandom());
        // Static setter: it is replaced on every HTTPS send, and the last call wins for the whole
        // JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
	
	/**
	 * Returns the body for status 200 or the error body otherwise, so the string alone does not
	 * show success; any exception yields "Error".
	 */
	public String sendHttpRequest(String soapAction, String requestBody) {
		HttpURLConnection httpUrlConnection = null;
		URL url = null;
		String responseLine = "";
		String response = "";
		try{		
			url = new URL(uri);
			log.info(gt.getDateTime() + "|" + "Sending request to: " + uri + "; SOAPAction: " + soapAction);
			// The cast holds for both http and https URLs because HttpsURLConnection extends
			// HttpURLConnection.
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setConnectTimeout(30000);
			httpUrlConnection.setReadTimeout(30000);
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setRequestProperty("SOAPAction", soapAction);
			// The action appears both as a media-type parameter and in the SOAPAction header.
			httpUrlConnection.setRequestProperty("Content-Type", 
					"text/xml; charset=utf-8; action=\"" + soapAction + "\"");
			httpUrlConnection.setRequestProperty("Accept", 
					"application/soap+xml, application/dime, multipart/related, text/*");
			 
			// getOutputStream connects, after which setRequestProperty throws
			// IllegalStateException, so all headers must be set above.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpUrlConnection.getOutputStream(), "UTF-8");
			outputStreamWriter.write(requestBody);
			log.info(requestBody);
			outputStreamWriter.flush();
			outputStreamWriter.close();
			
			int statusCode = httpUrlConnection.getResponseCode();
			if(statusCode == HttpURLConnection.HTTP_OK) {
				// Decoded with the platform default charset, since no charset is passed.
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
				// readLine drops line terminators, so lines "<a>" and "</a>" become "<a></a>".
				while((responseLine = bufferedReader.readLine()) != null) {
					response += responseLine;
				}
				bufferedReader.close();
			} else {
				log.info(gt.getDateTime() + "|" + statusCode + "|" + httpUrlConnection.getResponseMessage());
			    // getErrorStream returns null when the server sent no body; the reader constructor
			    // then throws NullPointerException and the catch makes the result "Error".
			    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getErrorStream()));
			    while((responseLine = bufferedReader.readLine()) != null) {
					response += responseLine;
				}
				bufferedReader.close();
			}
		} catch (Exception e) {
			// Catches every exception, including a malformed uri and timeouts, so the method never
			// throws to its caller.
			log.fatal(gt.getDateTime() + "|" + "Error sending request to: " + uri + "|" + e);
			e.printStackTrace();
			response = "Error";
		}
		return(response);
	}
	
	/**
	 * Same exchange as sendHttpRequest, but it returns a raw two-element list so callers can
	 * branch on the status instead of the text.
	 */
	public List sendHttpRequest2(String soapAction, String requestBody) {
		HttpURLConnection httpUrlConnection = null;
		URL url = null;
		String responseLine = "";
		String response = "";
		List responseList = new ArrayList();
		// -1 survives only if an exception occurs before getResponseCode returns; a later failure
		// keeps the real code, e.g. a 500 with no error body gives [500, "Error"].
		int statusCode = -1;
		
		try{		
			url = new URL(uri);
			log.info(gt.getDateTime() + "|" + "Sending request to: " + uri + "; SOAPAction: " + soapAction);
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setConnectTimeout(30000);
			httpUrlConnection.setReadTimeout(30000);
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setRequestProperty("SOAPAction", soapAction);
			httpUrlConnection.setRequestProperty("Content-Type", 
					"text/xml; charset=utf-8; action=\"" + soapAction + "\"");
			httpUrlConnection.setRequestProperty("Accept", 
					"application/soap+xml, application/dime, multipart/related, text/*");
			 
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpUrlConnection.getOutputStream(), "UTF-8");
			outputStreamWriter.write(requestBody);
			log.info(requestBody);
			outputStreamWriter.flush();
			outputStreamWriter.close();
			
			statusCode = httpUrlConnection.getResponseCode();
			if(statusCode == HttpURLConnection.HTTP_OK) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
				while((responseLine = bufferedReader.readLine()) != null) {
					response += responseLine;
				}
				bufferedReader.close();
			} else {
				log.info(gt.getDateTime() + "|" + statusCode + "|" + httpUrlConnection.getResponseMessage());
			    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getErrorStream()));
			    while((responseLine = bufferedReader.readLine()) != null) {
					response += responseLine;
				}
				bufferedReader.close();
			}
		} catch (Exception e) {
			log.fatal(gt.getDateTime() + "|" + "Error sending request to: " + uri + "|" + e);
			e.printStackTrace();
			response = "Error";
		}
		
		// Result holds the status code (-1 if none was received) followed by the response text
		responseList.add(statusCode);
		responseList.add(response);
		return(responseList);
	}
	
	/**
	 * Returns the body only for status 200; any other status or any exception returns an empty
	 * string, so "" does not by itself mean the server sent nothing.
	 */
	public String sendHttpsRequest(String soapAction, String requestBody) {
		HttpsURLConnection httpsUrlConnection = null;
		URL url = null;
		String responseLine = "";
		String response = "";
		try{
			// Runs before openConnection so that the new connection picks up the freshly installed
			// default factory.
			installTrustManager();
			url = new URL(uri);
			log.info(gt.getDateTime() + "|" + "Sending request to: " + uri + "; SOAPAction: " + soapAction);
			// A plain http uri makes this cast throw ClassCastException, which the catch logs,
			// leaving the empty result.
			httpsUrlConnection = (HttpsURLConnection) url.openConnection();
			httpsUrlConnection.setDoInput(true);
			httpsUrlConnection.setDoOutput(true);
			httpsUrlConnection.setUseCaches(false);
			httpsUrlConnection.setConnectTimeout(30000);
			httpsUrlConnection.setReadTimeout(30000);
			httpsUrlConnection.setRequestMethod("POST");
			httpsUrlConnection.setRequestProperty("SOAPAction", soapAction);
			// setRequestProperty replaces an existing value, so only the next line's Content-Type
			// is sent.
			httpsUrlConnection.setRequestProperty("Content-Type", "text/xml");
			httpsUrlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			httpsUrlConnection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpsUrlConnection.getOutputStream(), "UTF-8");
			
			outputStreamWriter.write(requestBody);
			log.info(requestBody);
			outputStreamWriter.flush();
			outputStreamWriter.write("");
			outputStreamWriter.close();
			
			int responseCode = httpsUrlConnection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
				while((responseLine = bufferedReader.readLine()) != null) {
					response += responseLine;
				}
				bufferedReader.close();
			}
		} catch (Exception e) {
			// Unlike the HTTP methods, response is not overwritten here, so it is usually still
			// empty.
			log.fatal(gt.getDateTime() + "|" + "Error sending request to: " + uri + "|" + e);
			e.printStackTrace();
		}
		return(response);
	}
	
	/**
	 * Sends the request with a client-side key store when loading succeeds. If loading fails, it
	 * falls back to the default factory installed by installTrustManager.
	 */
	private String send2WayHttpsRequest(String soapAction, String requestBody) {
		// Apart from the client key step, the flow matches sendHttpsRequest, except that the body
		// is not logged and status code and message are logged at debug level.
		HttpsURLConnection httpsUrlConnection = null;
		URL url = null;
		String responseLine = "";
		String response = "";
		String keyStorePath = "";
		String keyStorePass = "";
		String certAlias = "";
		String certPass = "";
		// Selects the branch below: false loads a PKCS12 file at keyStorePath with certPass; true
		// opens keystore.keystore inside keyStorePath with keyStorePass and copies the certificate
		// under certAlias into a new store.
		boolean isKeyStore = true;
		
		try{
			// Sets the global default first; the per-connection factory set further down takes
			// precedence for this connection only.
			installTrustManager();
			url = new URL(uri);
			log.info(gt.getDateTime() + "|" + "Sending request to: " + uri);
			httpsUrlConnection = (HttpsURLConnection) url.openConnection();
			httpsUrlConnection.setDoInput(true);
			httpsUrlConnection.setDoOutput(true);
			httpsUrlConnection.setUseCaches(false);
			httpsUrlConnection.setConnectTimeout(30000);
			httpsUrlConnection.setReadTimeout(30000);
			httpsUrlConnection.setRequestMethod("POST");
			httpsUrlConnection.setRequestProperty("SOAPAction", soapAction);
			
			httpsUrlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			httpsUrlConnection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
			// Read the client certificate
			KeyStore certStore = KeyStore.getInstance("PKCS12");
			// Only the four caught types are absorbed here; UnrecoverableKeyException from
			// keyManagerFactory.init and KeyManagementException from context.init are not among
			// them, so they reach the outer catch and end the send with an empty result.
			try {
				if (!isKeyStore) { //Read Certificate from file
					File certFile = new File(keyStorePath);
					InputStream keyInput = new FileInputStream(certFile);
					certStore.load(keyInput, certPass.toCharArray());
					keyInput.close();
				} else { //Read key from Key Store
					// File.separatorChar joins the directory and file name with the platform's own
					// separator.
					FileInputStream kfis = new FileInputStream(keyStorePath+File.separatorChar+"keystore.keystore");
					KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					keyStore.load(kfis, keyStorePass.toCharArray());
					kfis.close();
					
					Certificate cert = keyStore.getCertificate(certAlias);
					// Replaces the PKCS12 store created above with an empty store of the default
					// type; load(null, null) initializes it so that entries can be added.
					certStore = KeyStore.getInstance(KeyStore.getDefaultType());
					certStore.load(null, null);
					certStore.setCertificateEntry(certAlias, cert);
				}
			
				// Create a KeyManagerFactory from the certificate store
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
				keyManagerFactory.init(certStore, certPass.toCharArray());
			
				// Create an SSL context that uses these key managers
				SSLContext context = SSLContext.getInstance("TLS");
				// Null trust managers make the context use the provider's default trust managers.
				// This per-connection factory overrides the default one set by installTrustManager.
				context.init(keyManagerFactory.getKeyManagers(), null, new java.security.SecureRandom());
			
				SSLSocketFactory sockFact = context.getSocketFactory();
				// Must be set before getOutputStream below connects, or the handshake uses the
				// default factory.
				httpsUrlConnection.setSSLSocketFactory(sockFact);
			} catch (KeyStoreException ke) {
				log.error(gt.getDateTime() + "|" + "Error loading certificate: " + ke.toString());
			} catch (CertificateException ce) {
				log.error(gt.getDateTime() + "|" + "Error loading certificate: " + ce.toString());
			} catch (NoSuchAlgorithmException ne) {
				log.error(gt.getDateTime() + "|" + "Error loading certificate: " + ne.toString());
			} catch (IOException io) {
				log.error(gt.getDateTime() + "|" + "Error loading certificate: " + io.toString());
			}
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpsUrlConnection.getOutputStream(), "UTF-8");
			
			outputStreamWriter.write(requestBody);
			outputStreamWriter.flush();
			outputStreamWriter.write("");
			outputStreamWriter.close();
			
			int responseCode = httpsUrlConnection.getResponseCode();
			// Logged for every status, whereas sendHttpsRequest records nothing for non-200
			// replies.
			log.debug(gt.getDateTime() + "|" + "Status code is: " + responseCode);
			log.debug(gt.getDateTime() + "|" + "Status message is: " + httpsUrlConnection.getResponseMessage());
			if(responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
				while((responseLine = bufferedReader.readLine()) != null) {
					response += responseLine;
				}
				bufferedReader.close();
			}
		} catch (Exception e) {
			log.fatal(gt.getDateTime() + "|" + "Error sending request to: " + uri + "|" + e);
			e.printStackTrace();
		}
		// Empty both for non-200 replies and for failures, as in sendHttpsRequest.
		return(response);
	}
}
