package ralravan.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralravan.stubs.HlrCliServer;

public class RemoteShellClientTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	HlrCliServer first, second;

	/** The shared server list: 127.0.0.1, then 127.0.0.2. */
	@BeforeClass
	public static void servers() throws Exception {
		File cfg = new File(dir.getRoot(), "servers.cfg");
		Files.writeString(cfg.toPath(), "# CLI servers\n127.0.0.1\n127.0.0.2\n");
		new RemoteShellClient(cfg.getPath());
	}

	@After
	public void stop() throws Exception {
		for (HlrCliServer s : new HlrCliServer[] { first, second })
			if (s != null)
				s.stop();
	}

	@Test
	public void connectsByMsisdnAndReadsTheSubscriber() throws Exception {
		first = new HlrCliServer("127.0.0.1", 16);
		RemoteShellClient rsc = new RemoteShellClient();
		assertTrue(rsc.attemptConnection("711555010"));
		String answer = rsc.enquiry("711555010");
		assertEquals("0711555010", rsc.getMSIN(answer));
		assertEquals("711555010", rsc.getMSISDN(answer));
		assertEquals(0, rsc.subtype(answer));
		assertEquals(1, rsc.subtype(rsc.enquiry("254711555011")));
	}

	@Test
	public void cntdbFormSendsTheCommandWithTheConnect() throws Exception {
		first = new HlrCliServer("127.0.0.1", 16);
		assertTrue(new RemoteShellClient().attemptConnection("127.0.0.1", "cntdb", "DISPMSUB:SN=555010,DATAKD=ALLDATA,NDC=711;"));
	}

	@Test
	public void aFailedCommandIsCommandExecutionFailed() throws Exception {
		first = new HlrCliServer("127.0.0.1", 16);
		RemoteShellClient rsc = new RemoteShellClient();
		assertTrue(rsc.attemptConnection("711555010"));
		HLRResult r = rsc.sendHLRCommand("dispmsub:datakd=diagdata,ndc=711;\n");
		assertEquals(9, r.rc);
		assertTrue(r.msg, r.msg.contains("execution FAILED"));
	}

	@Test
	public void aServerAtItsClientLimitHandsOnToTheNext() throws Exception {
		first = new HlrCliServer("127.0.0.1", 0);
		second = new HlrCliServer("127.0.0.2", 16);
		RemoteShellClient rsc = new RemoteShellClient();
		assertTrue(rsc.attemptConnection("711555010"));
		HLRResult r = rsc.sendHLRCommand("dispmsub:sn=555010,datakd=diagdata,ndc=711;\n");
		assertEquals(9, r.rc);
		assertTrue(r.msg, r.msg.startsWith(">Number of CLI clients"));
		assertEquals("0711555010", rsc.getMSIN(rsc.enquiry("711555010")));
	}

	@Test
	public void aServerThatNeverPromptsIsClosedBeforeTheNextIsTried() throws Exception {
		second = new HlrCliServer("127.0.0.2", 16);
		try (ServerSocket silent = new ServerSocket(HlrCliServer.PORT, 50, InetAddress.getByName("127.0.0.1"))) {
			FutureTask<Socket> accepted = new FutureTask<Socket>(() -> {
				Socket s = silent.accept();
				s.getOutputStream().write(0); // rsh's go-ahead, and never a prompt
				return s;
			});
			new Thread(accepted).start();
			assertTrue(new RemoteShellClient().attemptConnection("711555010"));
			try (Socket s = accepted.get()) {
				s.setSoTimeout(3000);
				while (s.getInputStream().read() != -1)
					;
			}
		}
	}

	@Test
	public void mainReadsTheMsisdnOutOfHlrOutput() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			RemoteShellClient.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("722555020", printed.toString().trim());
	}
}
