package ralravan.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stands in for the SFTP server of SFTPUtilClient: Apache MINA SSHD with its SFTP subsystem, one
 * password user, and a directory served as "/". The host key is made at the first start into
 * target/; each start writes it, for this port, to the known-hosts file KNOWN_HOSTS, which
 * sftputilclient.cfg names.
 *
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" ralravan.stubs.SftpServerStandIn
 *        [port] [root directory] [user] [password]   (defaults: 12103 target/sftp-root sftpuser changeme)
 */
public class SftpServerStandIn {
	public static final String KNOWN_HOSTS = "target/sftp-stand-in.known_hosts";
	private final SshServer sshd = SshServer.setUpDefaultServer();

	public SftpServerStandIn(int port, File root, String user, String password) throws Exception {
		root.mkdirs();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File("target/sftp-stand-in.hostkey").toPath()));
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.getAbsoluteFile().toPath()));
		sshd.start();
		Files.writeString(Path.of(KNOWN_HOSTS), "[127.0.0.1]:" + port + " "
				+ PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
	}

	public void stop() throws IOException {
		sshd.stop(true);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 12103;
		File root = new File(args.length > 1 ? args[1] : "target/sftp-root");
		new SftpServerStandIn(port, root, args.length > 2 ? args[2] : "sftpuser", args.length > 3 ? args[3] : "changeme");
		System.out.println("SFTP on 127.0.0.1:" + port + ", root " + root.getAbsolutePath());
		Thread.currentThread().join();
	}
}
