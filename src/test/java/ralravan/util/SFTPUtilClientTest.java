package ralravan.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralravan.stubs.SftpServerStandIn;

public class SFTPUtilClientTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	static SftpServerStandIn sftp;
	static File root;
	static Properties cfg = new Properties();

	/** The server that the shipped sftputilclient.cfg names. */
	@BeforeClass
	public static void start() throws Exception {
		try (FileInputStream in = new FileInputStream("sftputilclient.cfg")) {
			cfg.load(in);
		}
		root = dir.newFolder("root");
		sftp = new SftpServerStandIn(Integer.parseInt(cfg.getProperty("port")), root, cfg.getProperty("user"),
				cfg.getProperty("password"));
	}

	@AfterClass
	public static void stop() throws Exception {
		sftp.stop();
	}

	/** Checks the server's key, as by default, against the known-hosts file of the settings. */
	static SFTPUtilClient client(String option) {
		SFTPUtilClient c = new SFTPUtilClient("127.0.0.1", Integer.parseInt(cfg.getProperty("port")),
				cfg.getProperty("user"), cfg.getProperty("password"), option);
		c.setKnownHosts(cfg.getProperty("knownHosts"));
		return c;
	}

	@Test
	public void sendFilesUploadsThenDeletesOrMovesTheLocalFiles() throws Exception {
		new File(root, "in").mkdir();
		File out = dir.newFolder("out"), moved = dir.newFolder("moved");
		File a = Files.writeString(new File(out, "a.txt").toPath(), "first").toFile();
		// With option "d" and no move folder, the upload is followed by deleting the local file.
		client("d").sendFiles("/in", out.getPath());
		assertEquals("first", Files.readString(new File(root, "in/a.txt").toPath()));
		assertFalse(a.exists());

		File b = Files.writeString(new File(out, "b.txt").toPath(), "second").toFile();
		// With option "n" and a third path, the local file leaves out and a copy ends up in moved.
		client("n").sendFiles("/in", out.getPath(), moved.getPath());
		assertEquals("second", Files.readString(new File(root, "in/b.txt").toPath()));
		assertFalse(b.exists());
		assertEquals("second", Files.readString(new File(moved, "b.txt").toPath()));
	}

	@Test
	public void sendFilesPutsIntoTheDirectoryItChangedToAndSkipsSubdirectories() throws Exception {
		new File(root, "rel").mkdir();
		File out = dir.newFolder("out2");
		Files.writeString(new File(out, "c.txt").toPath(), "third");
		new File(out, "sub").mkdir();
		// A relative remote directory resolves against the login directory, which is root.
		client("n").sendFiles("rel", out.getPath());
		assertEquals("third", Files.readString(new File(root, "rel/c.txt").toPath()));
		File d = Files.writeString(new File(dir.getRoot(), "d.txt").toPath(), "fourth").toFile();
		// A null remote directory and a single file path put that file straight into the login
		// directory.
		client("n").sendFiles(null, d.getPath());
		assertEquals("fourth", Files.readString(new File(root, "d.txt").toPath()));
	}

	@Test
	public void connectListsTheLoginDirectory() throws Exception {
		Files.writeString(new File(root, "listed.txt").toPath(), "x");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			client("n").connect();
		} finally {
			// Restoring in finally keeps a failing connect from leaving System.out redirected for
			// later tests.
			System.setOut(stdout);
		}
		assertTrue(printed.toString(), printed.toString().startsWith("SFTP protocol version 3"));
		assertTrue(printed.toString(), printed.toString().contains("listed.txt"));
	}
}
