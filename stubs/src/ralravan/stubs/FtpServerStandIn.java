package ralravan.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stands in for the FTP / FTPS server of FTPUtilClient. Apache FtpServer does the work: one
 * listener speaks plain FTP, one implicit FTPS on 127.0.0.1:990, implicit FTPS's own port, where
 * send_files and receive_files reconnect after the secure constructor. FTPUtilClient also reaches
 * both on port 21 (plain FTPClient's default port, and the port its secure constructor names), so
 * port 21 only looks at how a client opens: one that starts a TLS handshake is handed to the FTPS
 * listener, one that waits for the greeting to the plain one. Ports 21 and 990 need root. The TLS
 * key is made with keytool into target/.
 *
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" ralravan.stubs.FtpServerStandIn
 *        [root directory] [user] [password]   (defaults: target/ftp-root ftpuser changeme)
 */
public class FtpServerStandIn {
	public static final int PORT = 21, PLAIN_PORT = 12101, FTPS_PORT = 990;
	public static final String KEYSTORE = "target/ftps-stand-in.p12", KEYSTORE_PASSWORD = "changeit";
	/** "user" or "user secure" for each login, in order. */
	public final List<String> logins = new Vector<String>();
	private final FtpServer server;
	private final ServerSocket front;

	public FtpServerStandIn(File root, String user, String password) throws Exception {
		root.mkdirs();
		File keystore = new File(KEYSTORE);
		if (!keystore.exists()) {
			keystore.getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
					"CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass",
					KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory plain = new ListenerFactory();
		plain.setServerAddress("127.0.0.1");
		plain.setPort(PLAIN_PORT);
		factory.addListener("default", plain.createListener());
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword(KEYSTORE_PASSWORD);
		ListenerFactory secure = new ListenerFactory();
		secure.setServerAddress("127.0.0.1");
		secure.setPort(FTPS_PORT);
		secure.setSslConfiguration(ssl.createSslConfiguration());
		secure.setImplicitSsl(true);
		factory.addListener("ftps", secure.createListener());
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(root.getAbsolutePath());
		account.setAuthorities(List.<Authority>of(new WritePermission()));
		factory.getUserManager().save(account);
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("logins", new DefaultFtplet() {
			public FtpletResult onLogin(FtpSession session, FtpRequest request) {
				logins.add(session.getUser().getName() + (session.isSecure() ? " secure" : ""));
				return FtpletResult.DEFAULT;
			}
		});
		factory.setFtplets(ftplets);
		server = factory.createServer();
		server.start();
		front = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::accept, "ftp-front");
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				new Thread(() -> route(client)).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/**
	 * A TLS client speaks first (a handshake record starts with 22), in a fresh JVM some 300 ms
	 * after it connects; an FTP client waits for the greeting, here a second.
	 */
	private void route(Socket client) {
		try (Socket c = client) {
			int first = -2;
			c.setSoTimeout(1000);
			try {
				first = c.getInputStream().read();
			} catch (SocketTimeoutException e) {
				// silent: a plain FTP client
			}
			if (first == -1)
				return;
			c.setSoTimeout(0);
			try (Socket back = new Socket("127.0.0.1", first == 22 ? FTPS_PORT : PLAIN_PORT)) {
				if (first >= 0)
					back.getOutputStream().write(first);
				Thread up = new Thread(() -> pump(c, back));
				up.start();
				pump(back, c);
				up.join();
			}
		} catch (Exception e) {
			// one side closed
		}
	}

	private static void pump(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side closed
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public void stop() throws IOException {
		front.close();
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		File root = new File(args.length > 0 ? args[0] : "target/ftp-root");
		new FtpServerStandIn(root, args.length > 1 ? args[1] : "ftpuser", args.length > 2 ? args[2] : "changeme");
		System.out.println("FTP on 127.0.0.1:" + PORT + " (plain and implicit FTPS) and :" + FTPS_PORT + " (implicit FTPS), root " + root.getAbsolutePath());
	}
}
