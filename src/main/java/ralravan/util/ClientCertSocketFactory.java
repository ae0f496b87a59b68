package ralravan.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class ClientCertSocketFactory implements SecureProtocolSocketFactory {

	/**
	 * Layers TLS over the given socket (e.g. a proxy tunnel) to host and port; autoClose closes
	 * the socket with the TLS one.
	 */
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		return getSocketFactory().createSocket(socket, host, port, autoClose);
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

	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		return getSocketFactory().createSocket(host, port);
	}

	/**
	 * Loads the PKCS12 key store named in clientcertsocketfactory.cfg (working directory) and
	 * builds a new TLS context on every call. A failure reaches the caller as an IOException.
	 */
	private SSLSocketFactory getSocketFactory() throws IOException {
		Properties properties = new Properties();
		try (FileInputStream confFile = new FileInputStream("clientcertsocketfactory.cfg")) {
			properties.load(confFile);
		}
		String keyStorePassword = properties.getProperty("keyStorePassword", "");
		try (FileInputStream keyStoreFile = new FileInputStream(properties.getProperty("keyStore", ""))) {
			KeyStore keyStoreKeys = KeyStore.getInstance("PKCS12");
			keyStoreKeys.load(keyStoreFile, keyStorePassword.toCharArray());

			KeyManagerFactory keyMgrFactory = KeyManagerFactory
					.getInstance("SunX509");
			// call keyStore.load() first to put data in
			keyMgrFactory.init(keyStoreKeys, keyStorePassword.toCharArray());

			// Passing null trust managers uses the JVM's default trust store to check the server.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// call keyMgrFactory.init() first to pass data in
			sslContext.init(keyMgrFactory.getKeyManagers(), null, null);

			return sslContext.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

}
