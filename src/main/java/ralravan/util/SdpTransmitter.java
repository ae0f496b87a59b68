/*
 * Runs as a worker thread. Each pass drains up to 500 Sms items from smsQueue, or sleeps a second
 * when the queue is empty. Each item's receiver is checked according to validator, and valid items
 * are posted to sdpUri as a SOAP sendSms envelope through SendRequest. Every item is then stamped
 * with a status and offered to dbWriterQueue: SUBMIT_SUCCESSFUL for an HTTP 200 reply,
 * SUBMIT_FAILED for any other reply or an exception, and BAD_FORMAT for a rejected receiver.
 */
package ralravan.util;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consumer thread: drains Sms items from smsQueue, sends each valid one to the SDP as a Parlay X
 * 2.1 sendSms request and queues every outcome for DbWriter4SdpTransmitter.
 */
class SdpTransmitter implements Runnable {
	private static Log log = LogFactory.getLog(SdpTransmitter.class.getName());
	/**
	 * Static and set by every constructor; stopConsumer() logs through it, so at least one
	 * instance must exist before that call.
	 */
	static GetDate gt;
	private String threadName;
	private int threadArraySize = 500;
	private final ArrayBlockingQueue<Sms> smsQueue;
	private final ArrayBlockingQueue<Sms> dbWriterQueue;
	private ArrayList<Sms> data = null;
	/**
	 * Static, so one stopConsumer() call stops every instance.
	 */
	private static volatile boolean stopConsumer = false;
	private int sleepTime = 1000;
	SendRequest sendRequest;
	/**
	 * Holds the receiver being processed; isValidMsisdn rewrites it, and run copies it back into
	 * the Sms.
	 */
	String strDa = "";
	/**
	 * 0 accepts every receiver, 1 applies isValidMsisdn and 2 ifValidShortCode; any other value
	 * rejects every receiver as BAD_FORMAT.
	 */
	private int validator = 1;

	Properties properties = new Properties();
	private String sdpUri = "http://127.0.0.1:8080/SendSmsService/services/SendSms";

	private static final int BAD_FORMAT = -3;
	private static final int SUBMIT_SUCCESSFUL = 1;
	private static final int SUBMIT_FAILED = -1;

	public SdpTransmitter(Database db, String threadName, ArrayBlockingQueue<Sms> smsQueue,
			ArrayBlockingQueue<Sms> dbWriterQueue, String sdpClientSenderCfgFile, int validator) {
		this.threadName = threadName;
		this.smsQueue = smsQueue;
		this.dbWriterQueue = dbWriterQueue;
		this.validator = validator;
		// gt is set before loadProperties, whose catch logs through it, and sendRequest is built
		// afterwards so that it uses the configured sdpUri.
		gt = new GetDate();
		loadProperties(sdpClientSenderCfgFile);
		sendRequest = new SendRequest(sdpUri);
	}

	private void loadProperties(String configFile) {
		try {
			FileInputStream confFile = new FileInputStream(configFile);
			properties.load(confFile);
			confFile.close();
			sdpUri = properties.getProperty("sdpUri", sdpUri);
		} catch (Exception e) {
			log.error(gt.getDateTime() + "|SdpTransmitter: " + e.toString());
		}
	}

	public static void stopConsumer() {
		log.info(gt.getDateTime() + "|Received stopConsumer request...");
		stopConsumer = true;
	}

	private ArrayList getData() {
		data = new ArrayList<Sms>(threadArraySize);
		if (smsQueue.size() > 0) {
			smsQueue.drainTo(data, threadArraySize);
			log.debug(gt.getDateTime() + "|" + threadName + "|Assigned new data batch");
		} else {
			try {
				log.debug(gt.getDateTime() + "|" + threadName + "|no items to process; Queue size: " + smsQueue.size());
				Thread.sleep(sleepTime);
			} catch (InterruptedException ie) {
				log.warn(gt.getDateTime() + "|" + threadName + "|" + ie.toString());
			}
		}
		return data;
	}

	/**
	 * After a stop request the loop keeps going until smsQueue is empty.
	 */
	public void run() {
		while (!stopConsumer || stopConsumer && smsQueue.size() > 0) {
			getData();
			Iterator<Sms> smsQueueIterator = data.iterator();
			while (smsQueueIterator.hasNext()) {
				Sms sms = smsQueueIterator.next();
				try {
					strDa = sms.getReceiver();
					boolean validated = false;
					switch (validator) {
					case 0:
						validated = true;
						break;
					case 1:
						// A null receiver makes isValidMsisdn throw, and the catch below records
						// SUBMIT_FAILED; under validator 2 a null fails Integer.parseInt and
						// becomes BAD_FORMAT.
						validated = isValidMsisdn(strDa);
						break;
					case 2:
						validated = ifValidShortCode(strDa);
						break;
					default:
						break;
					}
					// Stores the number as validated, for example 0712345678 rewritten to
					// 254712345678.
					sms.setReceiver(strDa);
					if (validated) {
						String message = (sms.getMessage() == null) ? "" : sms.getMessage();
						// Element 0 of the reply list is the HTTP status compared with 200 below;
						// element 1 is only logged.
						List resp = sendRequest.sendHttpRequest2("", sendSmsRequest(strDa, sms.getSender(), message));
						log.info(gt.getDateTime() + "|" + threadName + "|" + sms.getSequenceNumber() + "|" + strDa + "|"
								+ resp.get(0) + "|" + resp.get(1));
						updateSmsSubmitted(sms, (Integer) resp.get(0) == HttpURLConnection.HTTP_OK ? SUBMIT_SUCCESSFUL : SUBMIT_FAILED);
					} else {
						updateSmsSubmitted(sms, BAD_FORMAT);
						log.warn(gt.getDateTime() + "|The msisdn: '" + strDa + "' is not a valid msisdn. Updating SMS_SUBMITTED to: " + BAD_FORMAT);
					}
				} catch (Exception se) {
					log.error(gt.getDateTime() + "|Error trying to send SMS. Specific error: " + se);
					try {
						// An interrupt while waiting for queue room in updateSmsSubmitted also
						// lands here, so the item is restamped SUBMIT_FAILED and offered again.
						updateSmsSubmitted(sms, SUBMIT_FAILED);
					} catch (InterruptedException ie) {
						log.warn(gt.getDateTime() + "|" + threadName + "|" + ie.toString());
					}
				}
			}
		}
		log.info(gt.getDateTime() + "|Stopped consumerThread|" + threadName);
	}

	private static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		// The & is replaced first, so the entities added afterwards are not escaped twice; null
		// becomes an empty string.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String sendSmsRequest(String msisdn, String sender, String message) {
		return "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:loc='http://www.csapi.org/schema/parlayx/sms/send/v2_2/local'>"
				+ "<soapenv:Header/>"
				+ "<soapenv:Body>"
				+ "<loc:sendSms>"
				+ "<loc:addresses>tel:" + escapeXml(msisdn) + "</loc:addresses>"
				+ "<loc:senderName>" + escapeXml(sender) + "</loc:senderName>"
				+ "<loc:message>" + escapeXml(message) + "</loc:message>"
				+ "</loc:sendSms>"
				+ "</soapenv:Body>"
				+ "</soapenv:Envelope>";
	}

	/**
	 * Accepts 254 plus 9 characters, 07 plus 8, or 7 plus 8, rewriting strDa to the 254 form.
	 */
	private boolean isValidMsisdn(String msisdn) {
		// For example, 0712345678 (07, ten characters) becomes 254712345678 by dropping the 0,
		// 712345678 (nine) gets 254 in front, and a twelve-character 254 number passes unchanged.
		// Only the prefix and length are checked, not whether the rest are digits.
		if (msisdn.startsWith("254") && msisdn.length() == 12) {
			return true;
		} else if (msisdn.startsWith("07") && msisdn.length() == 10) {
			strDa = "254" + strDa.substring(1);
			return true;
		} else if (msisdn.startsWith("7") && msisdn.length() == 9) {
			strDa = "254" + strDa;
			return true;
		}
		return false;
	}

	private boolean ifValidShortCode(String shortCode) {
		try {
			// Any string Integer.parseInt accepts passes, a signed one such as -123 included;
			// numbers beyond int range fail.
			Integer.parseInt(shortCode);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * Stamps status and submit date, then queues the Sms for the writer, waiting while the queue
	 * is full.
	 */
	private void updateSmsSubmitted(Sms sms, int status) throws InterruptedException {
		sms.setSubmitStatus(status);
		sms.setSubmitDate(gt.getDateTime());
		// offer does not block, so a full queue is retried every sleepTime (1000) with a warning
		// each time.
		while (!dbWriterQueue.offer(sms)) {
			log.warn(gt.getDateTime() + "|populatedbWriterQueue: dbWriterQueue at max capacity!" + dbWriterQueue.size() + " elements");
			Thread.sleep(sleepTime);
		}
	}
}
