/*
 * First runs the whole transmitter service through main on seeded sent_sms_t rows. It checks that
 * the one valid number is submitted in normalised form, that a malformed and a null number are
 * marked -1, and that queuing_stats ends at the last row. The later tests run SmppTransmitter
 * alone between two small queues, check its bind pacing against a socket that drops every
 * connection, and check DbWriter4Transmitter on a batch whose first item fails.
 */
package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SMPPClientTransmitterThreaded's main with the shipped conf/smsapp.cfg, against the simulator and
 * MariaDB. The service stops only on sms.stop; the test JVM ends it. Then its transmitter and
 * writer alone, on queues of their own.
 */
public class SMPPClientTransmitterThreadedTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void submitsValidRowsAndRequeuesBadOnes() throws Exception {
		SmscSimulator smsc = new SmscSimulator(2775);
		Database db = TestDb.open();
		db.generic_sql("truncate table sent_sms_t");
		db.generic_sql("insert into sent_sms_t (id, sender, msisdn, message, service_type) values "
				+ "(1, '5555', '0712345678', 'one', ''), (2, '5555', '12ab', 'bad', ''), (3, '5555', null, 'none', '')");

		SMPPClientTransmitterThreaded.main(new String[0]);

		// Row 1 must reach 1 and rows 2 and 3 must reach -1; the check is polled every 250 ms for
		// up to 30 s.
		TestDb.waitFor("outcomes", 30000, () -> "1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 1"))
				&& "-1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 2"))
				&& "-1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 3")));
		assertEquals(1, smsc.submitted.size());
		assertEquals("254712345678", smsc.submitted.get(0).getDestAddr().getAddress());
		assertNotNull(TestDb.value(db, "select message_id from sent_sms_t where id = 1"));
		// The expected current_record of 3 equals the highest id among the seeded rows.
		assertEquals("3", TestDb.value(db, "select current_record from queuing_stats where table_name = 'SENT_SMS_T'"));
	}

	@Test
	public void transmitterQueuesAnAcceptedSubmitForTheWriter() throws Exception {
		// Only the listener this constructor starts keeps the simulator alive; port 12786 keeps it
		// apart from the other simulators.
		new SmscSimulator(12786);
		ArrayBlockingQueue<Sms> smsQueue = new ArrayBlockingQueue<Sms>(5), outcomes = new ArrayBlockingQueue<Sms>(5);
		smsQueue.add(new Sms(901, "5555", "0712345678", "hi", "", "", 1));
		// The transmitter takes Sms 901 from smsQueue, submits it and puts the result on outcomes,
		// the queue a writer would read.
		new Thread(new SmppTransmitter(TestDb.open(), "t", smsQueue, outcomes,
				SmscSimulator.settings(dir.getRoot(), 12786, "transmitter", "secret"), "conf/transmitter.cfg", 1)).start();
		Sms outcome = outcomes.poll(20, TimeUnit.SECONDS);
		assertNotNull("no outcome queued", outcome);
		// A submit status of 1 marks a submit the SMSC accepted.
		assertEquals(1, outcome.getSubmitStatus());
	}

	@Test
	public void transmitterWaitsBindSleepTimeSecondsBetweenBinds() throws Exception {
		// Each connection is closed as soon as it is accepted, so every bind attempt fails and is
		// counted once.
		ServerSocket smsc = new ServerSocket(12787, 50, InetAddress.getLoopbackAddress());
		AtomicInteger binds = new AtomicInteger();
		Thread refuser = new Thread(() -> {
			try {
				while (true) {
					smsc.accept().close();
					binds.incrementAndGet();
				}
			} catch (Exception e) {
			}
		});
		refuser.setDaemon(true);
		refuser.start();
		File cfg = dir.newFile();
		// bindSleepTime=1 sets a one-second wait between bind attempts.
		Files.write(cfg.toPath(), "bindSleepTime=1\n".getBytes());
		new Thread(new SmppTransmitter(TestDb.open(), "t", new ArrayBlockingQueue<Sms>(1), new ArrayBlockingQueue<Sms>(1),
				SmscSimulator.settings(dir.getRoot(), 12787, "transmitter", "secret"), cfg.getPath(), 1)).start();
		Thread.sleep(2500);
		// With a 1 s pause over 2.5 s, attempts come at about 0, 1 and 2 s, so between 1 and 3
		// binds are allowed; without the pause the count would run far higher.
		assertTrue(binds.get() + " binds", binds.get() >= 1 && binds.get() <= 3);
	}

	@Test
	public void writerWritesTheRestOfABatchPastAFailedItem() throws Exception {
		Database db = TestDb.open();
		// The batch queues row 911, whose call throws, and then row 912 marked -1; the writer must
		// still carry on and requeue 912.
		new Thread(new DbWriter4Transmitter(db, "w", TestDb.failedItemThenRequeue(db), 1, "conf/transmitter.cfg", "sent_sms_t")).start();
		TestDb.waitFor("requeue after the failed item", 10000,
				() -> "-1".equals(TestDb.value(db, "select sms_submitted from sent_sms_t where id = 912")));
	}
}
