package ralravan.util;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Vector;

import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessor;
import org.smpp.smscsim.SimulatorPDUProcessorFactory;
import org.smpp.smscsim.util.Table;

/**
 * The opensmpp SMSC simulator on a loopback port, with the users of stubs/users.txt; it keeps
 * every submit_sm it accepted and sends deliver_sm to a bound client.
 */
class SmscSimulator {
	final List<SubmitSM> submitted = new Vector<SubmitSM>();
	private final PDUProcessorGroup processors = new PDUProcessorGroup();

	SmscSimulator(int port) throws Exception {
		ShortMessageStore store = new ShortMessageStore() {
			public synchronized void submit(SubmitSM message, String messageId, String systemId)
					throws java.io.UnsupportedEncodingException {
				super.submit(message, messageId, systemId);
				submitted.add(message);
			}
		};
		SMSCListenerImpl listener = new SMSCListenerImpl(port, true);
		listener.setPDUProcessorFactory(new SimulatorPDUProcessorFactory(processors, store, null, new Table("stubs/users.txt")));
		listener.start();
	}

	/** Sends a deliver_sm to the first bound client; esmClass 4 marks a delivery receipt. */
	void deliver(String sender, String receiver, String text, byte esmClass) throws Exception {
		DeliverSM deliverSm = new DeliverSM();
		deliverSm.setSourceAddr(sender);
		deliverSm.setDestAddr(receiver);
		deliverSm.setShortMessage(text);
		deliverSm.setEsmClass(esmClass);
		client().serverRequest(deliverSm);
	}

	/** Sends a submit_sm_resp to the first bound client. */
	void submitResp(int sequenceNumber, String messageId) throws Exception {
		SubmitSMResp resp = new SubmitSMResp();
		resp.setSequenceNumber(sequenceNumber);
		resp.setMessageId(messageId);
		client().serverResponse(resp);
	}

	private SimulatorPDUProcessor client() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (processors.count() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return (SimulatorPDUProcessor) processors.get(0);
	}

	/** Writes an SMPPClient settings file for this simulator. */
	static String settings(File dir, int port, String bindMode, String password) throws Exception {
		File file = new File(dir, "smpp-" + bindMode + ".cfg");
		FileWriter writer = new FileWriter(file);
		writer.write("ipAddress=127.0.0.1\nport=" + port + "\nsystemId=smppclient\npassword=" + password
				+ "\nbindMode=" + bindMode + "\nreceiveTimeout=2000\n");
		writer.close();
		return file.getPath();
	}
}
