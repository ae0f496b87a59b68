/*
 * Wraps one OpenSMPP Session, configured from a properties file. bind() must run before submit(),
 * receiveSms(), enquireLink() or unbind(), because session stays null until then. The public bound
 * flag turns true only when a bind is answered with ESME_ROK, and a refused or failed bind, a
 * failed enquire_link or unbind() clears it. When a Database was given, each accepted submit is
 * recorded through a stored procedure.
 */
package ralravan.util;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.smpp.Data;
import org.smpp.Session;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.BindReceiver;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.BindTransmitter;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.EnquireLinkResp;
import org.smpp.pdu.PDU;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;

/**
 * Synchronous SMPP client: binds to the SMSC named in its configuration file, submits messages
 * and receives deliver_sm and submit_sm_resp PDUs. Failures are logged and leave bound false.
 */
public class SMPPClient {
	private static Log log = LogFactory.getLog(SMPPClient.class.getName());
	private GetDate gt = new GetDate();
	private Session session = null;
	private Database db = null;
	/**
	 * Read by callers; only bind() sets it true, and it stays true until a refusal, a failed
	 * enquire_link or unbind().
	 */
	public boolean bound = false;

	private String ipAddress = "127.0.0.1";
	private int port = 2775;
	private String systemId = "";
	private String password = "";
	private String systemType = "";
	private String bindMode = "transmitter";
	/**
	 * Used as the source TON/NPI when submit() gets a negative value, for every destination
	 * address, and in the bind address range.
	 */
	private byte sourceTon = 1;
	private byte sourceNpi = 1;
	private String addressRange = "";
	private long receiveTimeout = 10000;

	public SMPPClient(String configFile) {
		loadProperties(configFile);
	}

	/**
	 * The Database only supplies connection settings; accepted submits are recorded through
	 * UPDATE_SMS_SUBMITTED_RESP on a connection of this client's own.
	 */
	public SMPPClient(Database db, String configFile) {
		this(configFile);
		this.db = new Database(db.getDbType(), db.getDbName(), db.getHost(), db.getUsername(), db.getPassword());
	}

	private void loadProperties(String configFile) {
		Properties properties = new Properties();
		// A missing or unreadable file is only logged, and every setting keeps its default.
		try {
			FileInputStream confFile = new FileInputStream(configFile);
			properties.load(confFile);
			confFile.close();
			// Settings are assigned in order, so a value that fails to parse, say port=abc, stops
			// the load there: ipAddress keeps its file value while every setting after it keeps
			// its default.
			ipAddress = properties.getProperty("ipAddress", ipAddress);
			port = Integer.parseInt(properties.getProperty("port", "" + port));
			systemId = properties.getProperty("systemId", systemId);
			password = properties.getProperty("password", password);
			systemType = properties.getProperty("systemType", systemType);
			bindMode = properties.getProperty("bindMode", bindMode);
			sourceTon = Byte.parseByte(properties.getProperty("sourceTon", "" + sourceTon));
			sourceNpi = Byte.parseByte(properties.getProperty("sourceNpi", "" + sourceNpi));
			addressRange = properties.getProperty("addressRange", addressRange);
			receiveTimeout = Long.parseLong(properties.getProperty("receiveTimeout", "" + receiveTimeout));
		} catch (Exception e) {
			log.error(gt.getDateTime() + "|SMPPClient: " + e.toString());
		}
	}

	public void bind() {
		try {
			BindRequest request;
			// bindMode is matched without regard to case; any value other than receiver or
			// transceiver, including a misspelling, binds as transmitter.
			if (bindMode.equalsIgnoreCase("receiver")) {
				request = new BindReceiver();
			} else if (bindMode.equalsIgnoreCase("transceiver")) {
				request = new BindTransciever();
			} else {
				request = new BindTransmitter();
			}
			request.setSystemId(systemId);
			request.setPassword(password);
			request.setSystemType(systemType);
			request.setInterfaceVersion(Data.SMPP_V34);
			request.setAddressRange(sourceTon, sourceNpi, addressRange);

			session = new Session(new TCPIPConnection(ipAddress, port));
			BindResponse response = session.bind(request);
			bound = response != null && response.getCommandStatus() == Data.ESME_ROK;
			if (bound) {
				log.info(gt.getDateTime() + "|Bound to " + ipAddress + ":" + port + " as " + bindMode);
			} else {
				log.error(gt.getDateTime() + "|Bind refused by " + ipAddress + ":" + port + "|"
						+ (response == null ? "no response" : "status " + response.getCommandStatus()));
				// bound stays false here, so callers see the refusal only through the flag and the
				// log.
				session.close();
			}
		} catch (Exception e) {
			bound = false;
			log.error(gt.getDateTime() + "|Bind failed to " + ipAddress + ":" + port + "|" + e.toString());
		}
	}

	public void unbind() {
		bound = false;
		try {
			session.unbind();
			log.info(gt.getDateTime() + "|Unbound from " + ipAddress + ":" + port);
		} catch (Exception e) {
			log.error(gt.getDateTime() + "|Unbind failed|" + e.toString());
		}
	}

	public void enquireLink() {
		if (!bound) {
			return;
		}
		try {
			// A null reply or an exception marks the link lost, and bound stays false until bind()
			// succeeds again.
			EnquireLinkResp response = session.enquireLink();
			if (response == null) {
				bound = false;
			}
		} catch (Exception e) {
			bound = false;
			log.error(gt.getDateTime() + "|Enquire link failed|" + e.toString());
		}
		if (!bound) {
			log.error(gt.getDateTime() + "|Link to " + ipAddress + ":" + port + " lost");
		}
	}

	/**
	 * Waits up to the receive timeout; returns null when nothing arrived. A deliver_sm is answered
	 * with its deliver_sm_resp.
	 */
	public Sms receiveSms() {
		try {
			// Only deliver_sm and submit_sm_resp become an Sms; other PDUs are logged at debug
			// level and give null, as a timeout or an error does.
			PDU pdu = session.receive(receiveTimeout);
			if (pdu instanceof DeliverSM) {
				DeliverSM deliverSm = (DeliverSM) pdu;
				// The response goes out before the Sms is built, so the SMSC still gets its
				// deliver_sm_resp if building the Sms throws.
				session.respond(deliverSm.getResponse());
				Sms sms = new Sms(deliverSm.getSourceAddr().getAddress(), deliverSm.getDestAddr().getAddress(),
						deliverSm.getShortMessage());
				sms.setCommandId(deliverSm.getCommandId());
				sms.setSequenceNumber(deliverSm.getSequenceNumber());
				sms.setMessageType(Sms.DELIVER_SM_PDU_MO);
				// The receipt bit in esm_class marks a delivery receipt, whose id and stat values
				// are read from the message text.
				if ((deliverSm.getEsmClass() & Data.SM_SMSC_DLV_RCPT_TYPE) != 0) {
					sms.setMessageType(Sms.DELIVER_SM_PDU_DR);
					sms.setMessageId(receiptField(sms.getMessage(), "id:"));
					sms.setDeliveryStatus(receiptField(sms.getMessage(), "stat:"));
				}
				return sms;
			} else if (pdu instanceof SubmitSMResp) {
				// Only command id, sequence number and message id are set; for a submit sent by
				// submit() the sequence number is that call's smsId.
				Sms sms = new Sms();
				sms.setCommandId(pdu.getCommandId());
				sms.setSequenceNumber(pdu.getSequenceNumber());
				sms.setMessageId(((SubmitSMResp) pdu).getMessageId());
				return sms;
			} else if (pdu != null) {
				log.debug(gt.getDateTime() + "|Ignored " + pdu.debugString());
			}
		} catch (Exception e) {
			log.error(gt.getDateTime() + "|Receive failed|" + e.toString());
		}
		return null;
	}

	/**
	 * The word after key in a delivery receipt text, e.g. "DELIVRD" for "stat:".
	 */
	private String receiptField(String text, String key) {
		// Null text or a missing key gives null. For "id:ab12 sub:001" and key "id:", the trimmed
		// rest is "ab12 sub:001" and the first space cuts it to "ab12"; a value with no space
		// after it is returned whole.
		int start = (text == null) ? -1 : text.indexOf(key);
		if (start < 0) {
			return null;
		}
		String value = text.substring(start + key.length()).trim();
		int end = value.indexOf(' ');
		return (end < 0) ? value : value.substring(0, end);
	}

	/**
	 * Sends a submit_sm whose sequence number is smsId; a negative TON or NPI takes the configured
	 * one. The first element of the result is the SMSC's message id, or null when the submit was
	 * rejected or not answered.
	 */
	public String[] submit(int smsId, String destination, String message, String sender, byte ton, byte npi,
			String serviceType) {
		String[] resp = new String[1];
		try {
			SubmitSM request = new SubmitSM();
			// The SMSC echoes this sequence number in its response, tying the submit_sm_resp to
			// smsId.
			request.setSequenceNumber(smsId);
			request.setServiceType(serviceType == null ? "" : serviceType);
			request.setSourceAddr(ton < 0 ? sourceTon : ton, npi < 0 ? sourceNpi : npi, sender == null ? "" : sender);
			// The destination always takes the configured TON and NPI; only the source uses the
			// ton and npi arguments.
			request.setDestAddr(sourceTon, sourceNpi, destination);
			request.setShortMessage(message);
			SubmitSMResp response = session.submit(request);
			if (response != null && response.getCommandStatus() == Data.ESME_ROK) {
				resp[0] = response.getMessageId();
				recordSubmit(smsId, resp[0]);
			} else {
				log.error(gt.getDateTime() + "|" + smsId + "|Submit not accepted|"
						+ (response == null ? "no response" : "status " + response.getCommandStatus()));
			}
		} catch (Exception e) {
			log.error(gt.getDateTime() + "|" + smsId + "|Submit failed|" + e.toString());
		}
		return resp;
	}

	private void recordSubmit(int smsId, String messageId) {
		if (db == null) {
			return;
		}
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(smsId);
		params.add(messageId);
		// A connection is opened and closed for each accepted submit; if it cannot be opened
		// (non-zero return), the submit goes unrecorded and nothing is logged here.
		if (db.initialise_connection() == 0) {
			db.executeStoredProcedure("UPDATE_SMS_SUBMITTED_RESP", params);
			db.close_connection();
		}
	}
}
