package ralravan.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientCertSocketFactoryTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/** The file clientcertsocketfactory.cfg names: a relative path on this machine. */
	static final File P12 = new File("c:/client1.p12");

	@Test
	public void tlsSocketPresentsTheClientCertificate() throws Exception {
		File serverP12 = new File(dir.getRoot(), "server.p12");
		KeyStore server = TestKeys.make(serverP12, "server");
		P12.getParentFile().mkdirs();
		int port;
		try {
			KeyStore client = TestKeys.make(P12, "client1");
			// the factory checks the server against the JVM's default trust store
			System.setProperty("javax.net.ssl.trustStore", serverP12.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", TestKeys.PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(server, TestKeys.PASSWORD.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(client);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			try (SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				ss.setNeedClientAuth(true);
				port = ss.getLocalPort();
				Thread t = new Thread(() -> {
					for (int i = 0; i < 2; i++)
						try (SSLSocket s = (SSLSocket) ss.accept()) {
							X509Certificate peer = (X509Certificate) s.getSession().getPeerCertificates()[0];
							s.getOutputStream().write((peer.getSubjectX500Principal().getName() + "\n").getBytes());
							s.getInputStream().read();
						} catch (Exception e) {
							e.printStackTrace();
						}
				});
				t.start();
				try (Socket s = new ClientCertSocketFactory().createSocket("127.0.0.1", port)) {
					assertEquals("CN=client1", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
				}
				// TLS over a socket already open to the server, as through a proxy tunnel: the
				// host and port given are not where the server listens
				int closed;
				try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
					closed = free.getLocalPort();
				}
				try (Socket s = new ClientCertSocketFactory().createSocket(new Socket(InetAddress.getLoopbackAddress(), port), "127.0.0.1", closed, true)) {
					assertEquals("CN=client1", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
				}
				t.join(5000);
			}
		} finally {
			P12.delete();
			P12.getParentFile().delete();
		}
		// without the file no socket is made (the port is never reached), and the caller gets the error
		assertThrows(FileNotFoundException.class, () -> new ClientCertSocketFactory().createSocket("127.0.0.1", port));
	}
}
