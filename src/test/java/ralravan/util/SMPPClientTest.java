/*
 * Drives SMPPClient directly against one SmscSimulator shared by every test in the class. It binds
 * as transmitter to submit and keep the link alive, as receiver to take an MO and a delivery
 * receipt, and with a wrong password to see the bind refused. Each test writes its own settings
 * file, named by bind mode, into a class-wide temporary folder.
 */
package ralravan.util;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SMPPClient against the simulator; the simulator ends with the test JVM.
 */
public class SMPPClientTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	static SmscSimulator smsc;
	/**
	 * This port differs from the 2775 that the service tests' simulators bind, since two listeners
	 * cannot share one port.
	 */
	static final int PORT = 12775;

	@BeforeClass
	public static void start() throws Exception {
		smsc = new SmscSimulator(PORT);
	}

	@Test
	public void submitReturnsTheSmscMessageId() throws Exception {
		SMPPClient client = new SMPPClient(SmscSimulator.settings(dir.getRoot(), PORT, "transmitter", "secret"));
		client.bind();
		assertTrue(client.bound);
		// The simulator records the 42 passed here as the submit's sequence number; resp[0] must
		// be non-null.
		String[] resp = client.submit(42, "254712345678", "hello", "SENDER", (byte) -1, (byte) -1, "");
		assertNotNull(resp[0]);
		assertEquals(1, smsc.submitted.size());
		assertEquals(42, smsc.submitted.get(0).getSequenceNumber());
		assertEquals("254712345678", smsc.submitted.get(0).getDestAddr().getAddress());
		assertEquals("hello", smsc.submitted.get(0).getShortMessage());
		client.enquireLink();
		assertTrue(client.bound);
		client.unbind();
		assertFalse(client.bound);
	}

	@Test
	public void receivesMoAndDeliveryReceipt() throws Exception {
		SMPPClient client = new SMPPClient(SmscSimulator.settings(dir.getRoot(), PORT, "receiver", "secret"));
		client.bind();
		assertTrue(client.bound);
		// With nothing delivered yet, receiveSms returns null.
		assertNull(client.receiveSms());

		smsc.deliver("254700000001", "5555", "hi there", (byte) 0);
		Sms mo = client.receiveSms();
		assertEquals(5, mo.getCommandId());
		assertEquals(Sms.DELIVER_SM_PDU_MO, mo.getMessageType());
		assertEquals("254700000001", mo.getSender());
		assertEquals("5555", mo.getReceiver());
		assertEquals("hi there", mo.getMessage());

		// esm_class 4 marks a delivery receipt; its text carries the id and stat fields that are
		// read back below.
		smsc.deliver("254700000001", "5555", "id:abc123 sub:001 dlvrd:001 stat:DELIVRD err:000", (byte) 4);
		Sms dr = client.receiveSms();
		assertEquals(Sms.DELIVER_SM_PDU_DR, dr.getMessageType());
		assertEquals("abc123", dr.getMessageId());
		assertEquals("DELIVRD", dr.getDeliveryStatus());
		client.unbind();
	}

	@Test
	public void refusedBindLeavesClientUnbound() throws Exception {
		SMPPClient client = new SMPPClient(SmscSimulator.settings(dir.getRoot(), PORT, "transmitter", "wrong"));
		client.bind();
		// With the password wrong, the bind is refused and bound stays false.
		assertFalse(client.bound);
	}
}
