package ralravan.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class ClientCertSocketFactory implements SecureProtocolSocketFactory {

	/**
	 * The given socket and autoClose flag are not used; a new connection is opened straight to
	 * host and port.
	 */
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		return createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress,
			int localPort, HttpConnectionParams params) throws IOException,
			UnknownHostException, ConnectTimeoutException {
		return createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress,
			int localPort) throws IOException, UnknownHostException {
		return createSocket(host, port);
	}

	/**
	 * Loads the PKCS12 key store and builds a new TLS context on every call. Any failure is only
	 * printed, and null is returned.
	 */
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		SSLSocket theSocket = null;
		try {
			KeyStore keyStoreKeys = KeyStore.getInstance("PKCS12");
			keyStoreKeys.load(new FileInputStream("c:/client1.p12"), "changeme"
					.toCharArray());

			KeyManagerFactory keyMgrFactory = KeyManagerFactory
					.getInstance("SunX509");
			// call keyStore.load() first to put data in
			keyMgrFactory.init(keyStoreKeys, "changeme".toCharArray());

			// Passing null trust managers uses the JVM's default trust store to check the server.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// call keyMgrFactory.init() first to pass data in
			sslContext.init(keyMgrFactory.getKeyManagers(), null, null);

			SSLSocketFactory socketFactory = sslContext.getSocketFactory();

			theSocket = (SSLSocket) socketFactory.createSocket(host, port);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return theSocket;
	}

}
