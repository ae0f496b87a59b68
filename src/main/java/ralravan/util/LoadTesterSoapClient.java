package ralravan.util;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consumer thread: sends each queued record as a Parlay X notifySmsReception SOAP request and logs
 * success only on HTTP 200.
 */
class LoadTesterSoapClient implements Runnable {
	SendRequest sr;
	private static Log log = LogFactory.getLog(LoadTesterSoapClient.class
			.getName());// instance of the
													// logging class
	private static GetDate gt;
	private String threadName;
	private int threadArraySize = 250;
	private ArrayBlockingQueue<Sms> dbWriterQueue; // A reference to the message
														// queue

	private ArrayList<Sms> data = null; // store the data retrieved from message
											// queue
	private static int threadCount = 0; // static variable that reports on
										// the number of created clients
	private static volatile boolean stopLoadTesterSoapClient = false; // volatile
																		// value
																		// that
																		// is
																		// used
																		// to
																		// control
																		// when
																		// to
																		// stop
																		// the
																		// threads
	private int sleepTime = 5000;

	// Class Constructor
	public LoadTesterSoapClient(String threadName,
			ArrayBlockingQueue<Sms> dbWriterQueue, String uri) {

		this.dbWriterQueue = dbWriterQueue;
		this.threadName = threadName;

		// Each client gets its own SendRequest for the endpoint LoadTester's configuration names.
		sr = new SendRequest(uri);

		gt = new GetDate();
		threadCount++;

	}

	public static void stopLoadTesterSoapClient() {

		log.info(gt.getDateTime() + "|"
				+ "Received stopLoadTesterSoapClient request...");
		stopLoadTesterSoapClient = true;
	}

	/**
	 * Method: getData Description: Method used to get a batch of messages
	 * from the shared queue dbWriterQueue
	 * */
	private ArrayList getData() {

		data = new ArrayList(threadArraySize);

		// only get data if the queue has elements; otherwise sleep
		if (dbWriterQueue.size() > 0) {
			dbWriterQueue.drainTo(data, threadArraySize);

			log.info(gt.getDateTime() + "|" + threadName + "|"
					+ "getQueuedData|" + "Assigned new data batch");

		} else {
			try {

				log.info(gt.getDateTime() + "|" + threadName + "|"
						+ "getQueuedData|"
						+ "sleeping; queue is empty; current size: "
						+ dbWriterQueue.size());
				Thread.sleep(sleepTime);
			} catch (InterruptedException ie) {
				log.warn(gt.getDateTime() + "|" + threadName + "|"
						+ "getQueuedData|" + ie.toString());

			}

		}

		return data;
	}

	/**
	 * Size of the last batch taken, not of the queue.
	 */
	public int getQueueSize() {

		if (data != null) {
			return data.size();
		} else {
			return 0;
		}
	}

	/*
	 * Method: getThreadCount Description: A method was used instead of a
	 * variable to be able to check the state of the variable at any time
	 */

	public static int getThreadCount() {

		return threadCount;
	}

	// Escapes XML markup characters so values cannot alter the SOAP envelope
	private static String escapeXml(String value) {
		// & must be replaced first, or the & of the entities just made would be escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c". Quotes stay, since values only land in element text.
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public int sendSms(String message, String senderAddress,
			String smsServiceActivationNumber, String dateTime) {
		// The correlator is the same 12345 in every request. A null value appears as the text
		// "null".
		String content = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:loc='http://www.csapi.org/schema/parlayx/sms/notification/v2_2/local'>"
				+ "<soapenv:Header/>"
				+ "<soapenv:Body>"
				+ "<loc:notifySmsReception>"
				+ "<loc:correlator>12345</loc:correlator>"
				+ "<loc:message>"
				+ "<message>"+escapeXml(message)+"</message>"
				+ "<senderAddress>"+escapeXml(senderAddress)+"</senderAddress>"
				+ "<smsServiceActivationNumber>"+escapeXml(smsServiceActivationNumber)+"</smsServiceActivationNumber>"
				+ "<dateTime>"+escapeXml(dateTime)+"</dateTime>"
				+ "</loc:message>"
				+ "</loc:notifySmsReception>"
				+ "</soapenv:Body>"
				+ "</soapenv:Envelope>";
		List response = sr.sendHttpRequest2("", content);
		// Expects the first response element to be an Integer status; anything else fails the
		// cast, and an empty list throws.
		return (Integer) response.get(0);
	}

	/* Implement the run() from the runnable Class */
	public void run() {
		
		Iterator<Sms> dataQueueIterator;

		// Local to this thread, since SimpleDateFormat is not thread-safe. SS gives milliseconds
		// at least two digits wide: 14:05:09.007 formats as "14050907", 14:05:09.123 as
		// "140509123".
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSS");
		
		// Keep running until stopped; after the stop request, drain the queue first
		while (!stopLoadTesterSoapClient || (stopLoadTesterSoapClient && dbWriterQueue.size() > 0)) {

			// Get data to be processed
			getData();

			dataQueueIterator = data.iterator();// Generate iterator after
												// assigning data to it

			if (data.isEmpty()) {
				// There is no continue here. An empty batch just skips the send loop, so an empty
				// queue costs about 10 s per pass.
				try {

					log.debug(gt.getDateTime() + "|"
							+ "Empty dbWriterQueue|" + "Sleeping for "
							+ sleepTime / 1000 + " secs");
					Thread.sleep(sleepTime);

				} catch (InterruptedException ie) {
					log.warn(gt.getDateTime() + "|" + "retrieveSms: "
							+ ie.toString());

				}

			}

			while (dataQueueIterator.hasNext()) {
				Sms sms = dataQueueIterator.next();
				
				
				// The receiver goes in as smsServiceActivationNumber, and the timestamp is the
				// send time.
				int insertStatus = sendSms(sms.getMessage(), sms.getSender(), sms.getReceiver(), sdf.format(new Date()));

				// Any status other than 200 counts as a failure.
				if (insertStatus == HttpURLConnection.HTTP_OK) {// Sent successfully

					log.info(gt.getDateTime() + "|" + threadName + "|"
							+ "Success");

				} else{ // Send failed

					log.error(gt.getDateTime() + "|" + threadName + "|"
							+ "Fail");

				}

			}

		}

		if (stopLoadTesterSoapClient) {

			log.info(gt.getDateTime() + "|" + "Stopped dbWriter|" + threadName);
		}

	}

}
