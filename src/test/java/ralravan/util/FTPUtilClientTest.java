package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralravan.stubs.FtpServerStandIn;

public class FTPUtilClientTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	static FtpServerStandIn ftp;
	static File root;

	@BeforeClass
	public static void start() throws Exception {
		root = dir.newFolder("root");
		ftp = new FtpServerStandIn(root, "promo", "secret");
		// the secure constructor leaves trust to the JVM's default trust store
		System.setProperty("javax.net.ssl.trustStore", FtpServerStandIn.KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", FtpServerStandIn.KEYSTORE_PASSWORD);
	}

	@AfterClass
	public static void stop() throws Exception {
		ftp.stop();
	}

	static File file(File d, String name, String text) throws Exception {
		d.mkdirs();
		return Files.writeString(new File(d, name).toPath(), text).toFile();
	}

	static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	/** Whether this JVM still holds the file open (Linux). */
	static boolean open(File f) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalFile().equals(f.getCanonicalFile()))
				return true;
		return false;
	}

	@Test
	public void sendFilesUploadsThenDeletesOrMovesTheLocalFiles() throws Exception {
		new File(root, "in").mkdir();
		File out = dir.newFolder("out"), done = dir.newFolder("sent");
		File a = file(out, "a.txt", "first");
		new File(out, "sub").mkdir(); // no file to send
		assertEquals("", new FTPUtilClient("127.0.0.1", "promo", "secret", "bin", "d").send_files("/in", out.getPath()));
		assertEquals("first", read(new File(root, "in/a.txt")));
		assertFalse(a.exists());

		File b = file(out, "b.txt", "second");
		assertEquals("", new FTPUtilClient("127.0.0.1", "promo", "secret", "bin", "n").send_files("/in", out.getPath(), done.getPath()));
		assertEquals("second", read(new File(root, "in/b.txt")));
		assertFalse(b.exists());
		assertEquals("second", read(new File(done, "b.txt")));
	}

	@Test
	public void receiveFilesDownloadsThenDeletesOrRenamesTheRemoteFiles() throws Exception {
		File remote = new File(root, "outbox"), local = dir.newFolder("download");
		new File(remote, "archive").mkdirs(); // no file to fetch
		file(remote, "c.txt", "third");
		assertEquals("", new FTPUtilClient("127.0.0.1", "promo", "secret", "bin", "d").receive_files("/outbox", local.getPath()));
		assertEquals("third", read(new File(local, "c.txt")));
		assertFalse(new File(remote, "c.txt").exists());
		assertFalse(open(new File(local, "c.txt")));

		file(remote, "d.txt", "fourth");
		assertEquals("", new FTPUtilClient("127.0.0.1", "promo", "secret", "bin", "r").receive_files("/outbox", local.getPath(), "/outbox/archive"));
		assertEquals("fourth", read(new File(local, "d.txt")));
		assertFalse(new File(remote, "d.txt").exists());
		assertEquals("fourth", read(new File(remote, "archive/d.txt")));
		assertFalse(open(new File(local, "d.txt")));
	}

	@Test
	public void aFailedTransferReturnsItsError() throws Exception {
		File local = dir.newFolder("failed");
		assertTrue(new FTPUtilClient("127.0.0.1", "promo", "secret", "bin", "n").send_files("/missing", local.getPath()).contains("/missing"));
		assertTrue(new FTPUtilClient("127.0.0.1", "promo", "wrong", "bin", "n").receive_files("/outbox", local.getPath()).contains("Unable to login"));
	}

	@Test
	public void secureConstructorLogsInOverImplicitFtps() throws Exception {
		new FTPUtilClient("127.0.0.1", "promo", "secret", "bin", "n", "SSL");
		// the server notes a login just after its reply
		for (int i = 0; i < 50 && !ftp.logins.contains("promo secure"); i++)
			Thread.sleep(100);
		assertTrue(ftp.logins.toString(), ftp.logins.contains("promo secure"));
	}

	@Test
	public void secureClientsSendAndReceiveOverImplicitFtps() throws Exception {
		new File(root, "inbox").mkdir();
		File out = dir.newFolder("secure-out"), back = dir.newFolder("secure-back");
		file(out, "e.txt", "fifth");
		int before = ftp.logins.size();
		new FTPUtilClient("127.0.0.1", "promo", "secret", "bin", "n", "SSL").send_files("/inbox", out.getPath());
		assertEquals("fifth", read(new File(root, "inbox/e.txt")));
		new FTPUtilClient("127.0.0.1", "promo", "secret", "bin", "n", "SSL").receive_files("/inbox", back.getPath());
		assertEquals("fifth", read(new File(back, "e.txt")));
		// two constructors' logins and two transfers' logins, every one secure
		for (int i = 0; i < 50 && ftp.logins.size() < before + 4; i++)
			Thread.sleep(100);
		assertEquals(List.of("promo secure", "promo secure", "promo secure", "promo secure"),
				ftp.logins.subList(before, ftp.logins.size()));
	}
}
