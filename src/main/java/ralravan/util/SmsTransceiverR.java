/*
 * Receives SMS messages over an SMPP client, appends each one to an hourly log file, and passes it
 * on to a bounded queue shared with the sending threads. The run loop checks the link, retries the
 * bind every five seconds while unbound, waits for one message, logs it, rotates the file when the
 * hour changes, then offers the message to the queue. The stop flag and the date helper are
 * static, so they are shared by every instance.
 */
package ralravan.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.smpp.debug.Debug;
import org.smpp.debug.Event;
import org.smpp.debug.FileDebug;
import org.smpp.debug.FileEvent;

class SmsTransceiverR implements Runnable {
	private static Log log = LogFactory.getLog(SmsTransceiverR.class.getName());
	static final String dbgDir = "logs/";
	static final String cdrDir = "logs/";
	static final String cdrFilePrefix = "SMSRECV_";
	/**
	 * The pattern stops at the hour, so a message at 14:59 and one at 15:00 get different file
	 * names, and the name change is what triggers rotation below.
	 */
	static final String cdrDateFormat = "yyyyMMddHH";
	static Debug debug = new FileDebug(dbgDir, "smppClient.dbg");
	static Event event = new FileEvent(dbgDir, "smppClient.evt");
	private static GetDate gt;
	SMPPClient smppClient;
	private String threadName;
	private int sleepTime = 5000;
	private ArrayBlockingQueue transmitterQueue;
	private static int threadCount = 0;
	/**
	 * Static and volatile, so one stop call ends the loops of every receiver thread and each
	 * thread sees the change.
	 */
	private static volatile boolean stopSmsTransceiverR = false;
	
	public SmsTransceiverR(String threadName, String configFile, ArrayBlockingQueue transmitterQueue) {
		this.threadName = threadName;
		this.transmitterQueue = transmitterQueue;
		smppClient = new SMPPClient(configFile);
		// Every constructor replaces the shared date helper, and the static stop method logs
		// through it, so at least one instance must exist before stop is called.
		gt = new GetDate();
		threadCount++;
	}

	public static void stopSmsTransceiverR() {
		log.info(gt.getDateTime() + "|Received stopProducer request...");
		stopSmsTransceiverR = true;
	}

	public static int getThreadCount() {
		return threadCount;
	}

	public void run() {
		String smsLogRecord = "";
		String cdrFile = cdrFilePrefix;
		WriteFile wf = null;
		String tempFile = "";
		Date randomSeed = new Date();
		Random generator = new Random( randomSeed.getTime() + threadName.length() - 1 );
		smppClient.bind();
		if (!smppClient.bound) {
			log.error(gt.getDateTime() + "|" + this.threadName + "|Bind Failed");
		}
		while (!stopSmsTransceiverR) {
			// The link is checked on every pass, and the bound flag read in the loop below is read
			// after this call.
			smppClient.enquireLink();
			// Stays here until bound or stopped; interrupts are only logged.
			while (!smppClient.bound && !stopSmsTransceiverR) {
				try {
					log.warn(gt.getDateTime() + "|" + threadName + "|retrieveSms: " + 
							"sleeping " + sleepTime / 1000 + " secs; Can't bind!!");
					Thread.sleep(sleepTime);
					smppClient.bind();
				} catch (InterruptedException ie) {
					log.warn(gt.getDateTime() + "|" + threadName + "|retrieveSms: " + ie.toString());
				}
			}
			try {
				log.debug(gt.getDateTime() + "|" + threadName + "|Listening for messages...");
				Sms sms = smppClient.receiveSms();
				if (sms != null) {
					smsLogRecord = sms.getSender() + "|" + sms.getReceiver() + "|" + sms.getMessage();
					log.info(gt.getDateTime() + "|"+ threadName + "|" + smsLogRecord);
					//Create a new file every hour
					SimpleDateFormat sdf = new SimpleDateFormat (cdrDateFormat);
					tempFile = cdrFilePrefix + sdf.format(new Date());				
					// cdrFile starts as the bare prefix, which never equals prefix plus date, so
					// the first message always opens the writer in the else branch and wf is
					// non-null from then on.
					if(cdrFile.equals(tempFile)){
						//write to file only
						wf.write(gt.getDateTime() + "|" + smsLogRecord,true);
					} else {
						//Need a new file; close the old one first
						if(wf != null){
							wf.close();
						}
						//open a new file
						cdrFile = tempFile;
						wf = new WriteFile(cdrDir,cdrFile,true);
						wf.write(gt.getDateTime() + "|" + smsLogRecord,true);
					}				

					/*
					 * Add incoming message to transmitterQueue for the 
					 * SmsTransceiverT threads
					 */
					if (transmitterQueue.offer(sms)) {
						log.debug(gt.getDateTime() + "|" + threadName +
								"|populatetransmitterQueue: Added message: " + sms.getSender());
					} else {
						// transmitterQueue is full
						while ((transmitterQueue.remainingCapacity() < 5)) {
							log.warn(gt.getDateTime() + "|" + threadName + 
									"|populatetransmitterQueue: transmitterQueue at max capacity!"
									+ transmitterQueue.size() + " elements|"
									+ "Sleeping for " + (sleepTime / 1000) + " secs...");
							Thread.sleep(sleepTime);
						}
						if (transmitterQueue.offer(sms)) {
							log.info(gt.getDateTime() + "|" + threadName +
									"|populatetransmitterQueue: Added message: " + sms.getSender());
						} else {
							log.error(gt.getDateTime() + "|" + threadName +
									"|populatetransmitterQueue: Failed to add message: " + smsLogRecord);
						}
					}
				}
			} catch (Exception exn) {
				log.warn(gt.getDateTime() + "|" + threadName +
						"|Error: " + exn.getMessage());
			}
		}
		/*
		 * Main loop exited
		 */
		if (stopSmsTransceiverR) {
			log.info(gt.getDateTime() + "|" + threadName +"|Unbinding...");
			if (smppClient.bound) {
				smppClient.unbind();
			}
		}
	}
}
