/*
 * Pulls queued messages in batches, checks each receiver number against a chosen rule, submits
 * accepted ones over an SMPP session and hands every message with its outcome status to a second
 * queue for database writing. run binds, then takes up to 500 messages per pass from smsQueue,
 * keeping the link alive with enquireLink between passes and during idle waits, and rebinds after
 * a pause whenever the session drops. A single-thread scheduler logs per-second, per-minute and
 * per-hour counts that run increments after each submit. The static stop flag ends each running
 * instance once its queue is empty, after which it unbinds and shuts the scheduler down.
 */
package ralravan.util;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.smpp.debug.Debug;
import org.smpp.debug.Event;
import org.smpp.debug.FileDebug;
import org.smpp.debug.FileEvent;

class SmppTransmitter implements Runnable {
	static final String dbgDir = "logs/";
	static Debug debug = new FileDebug(dbgDir, "smppClient.dbg");
	static org.smpp.debug.Event event = new FileEvent(dbgDir,
			"smppClient.evt");
	private static Log log = LogFactory.getLog(SmppTransmitter.class.getName());
	/**
	 * Static and reassigned by every constructor, so all instances log through the last GetDate
	 * created; stopConsumer logs through it and so needs an instance built first.
	 */
	static GetDate gt;
	private String threadName;
	/**
	 * Upper bound on messages getData drains per pass.
	 */
	private int threadArraySize = 500;
	private final ArrayBlockingQueue<Sms> smsQueue;
	/**
	 * Every processed message lands here with its status, except successful submits when
	 * updateMode is not "0".
	 */
	private final ArrayBlockingQueue<Sms> dbWriterQueue;
	/**
	 * Current batch; getData replaces it with a fresh list each call and run iterates it.
	 */
	private ArrayList<Sms> data = null;
	/**
	 * Static and volatile so one stopConsumer call is seen by the run loop of every instance.
	 */
	private static volatile boolean stopConsumer = false;
	/**
	 * Milliseconds; used for the empty-queue pause in getData and for polling a full
	 * dbWriterQueue.
	 */
	private int sleepTime = 1000;
	static String cdrDir = "tickets/";
	String cdrFilePrefix = "SMS_";
	static final String cdr_date_format = "yyyyMMddHH";
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	Database db = null;
	SMPPClient smppClient;
	/**
	 * The receiver being processed; isValidMsisdn rewrites it to the 254-prefixed form, and that
	 * rewritten value, not sms.getReceiver(), is what gets submitted.
	 */
	String strDa = "";
	/**
	 * Picks the receiver check in run: 0 accepts all, 1 needs isValidMsisdn, 2 needs
	 * ifValidShortCode; any other value accepts none, so every message gets BAD_FORMAT.
	 */
	private int validator = 1;
	
	Properties properties = new Properties();
    /**
     * String defaults replaced by loadProperties; bindSleepTime and idleSleepTime are seconds
     * parsed with Integer.parseInt in run.
     */
    private String bindSleepTime = "300";
    private String idleSleepTime = "15";
    private String updateMode = "0";

	private static final int BAD_FORMAT = -3;
	private static final int SUBMIT_SUCCESSFUL = 1;
	private static final int SUBMIT_FAILED = -1;

	// Throughput calculator
	private int tps, tpm, tph;
	/**
	 * One thread runs all three calculators; each logs and then zeroes its counter.
	 */
	final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);
	final ScheduledFuture<?> tpsHandle, tpmHandle, tphHandle;

	Runnable tpsCalculator = new Runnable() {
		public void run() {
			log.info(gt.getDateTime() + "|" + threadName + "|"
					+ "Transactions per second: " + tps);
			tps = 0;

		}
	};

	Runnable tpmCalculator = new Runnable() {
		public void run() {
			log.info(gt.getDateTime() + "|" + threadName + "|"
					+ "Total Transactions per min: " + tpm);
			// Minute total over 60, e.g. 90 submits in a minute logs 1.5 per second.
			log.info(gt.getDateTime() + "|" + threadName + "|"
					+ "Avg Transactions per sec: " + (double) tpm / 60);
			tpm = 0;

		}
	};

	Runnable tphCalculator = new Runnable() {
		public void run() {
			log.info(gt.getDateTime() + "|" + threadName + "|"
					+ "Total Transactions per hour: " + tph);
			// Hour total over 60 and 3600, e.g. 7200 submits log 120 per minute and 2 per second.
			log.info(gt.getDateTime() + "|" + threadName + "|"
					+ "Avg Transactions per min: " + (double) tph / 60);
			log.info(gt.getDateTime() + "|" + threadName + "|"
					+ "Avg Transactions per sec: " + (double) tph / 3600);
			tph = 0;

		}
	};

	public SmppTransmitter(Database db, String threadName,
			ArrayBlockingQueue<Sms> smsQueue,
			ArrayBlockingQueue<Sms> dbWriterQueue, String smppClientcfgFile, String smppClientSendercfgFile,
			int validator) {
		smppClient = new SMPPClient(db, smppClientcfgFile);
		this.threadName = threadName;
		this.smsQueue = smsQueue;
		this.dbWriterQueue = dbWriterQueue;

		// SmppTransmitter uses its own Database object instead of the caller's
		this.db = new Database(db.getDbType(), db.getDbName(), db.getHost(),
				db.getUsername(), db.getPassword());

		this.validator = validator;

		// Must be set before loadProperties, whose error path logs through gt.
		gt = new GetDate();
		// Throughput calculator setup
		tpsHandle = scheduler.scheduleAtFixedRate(tpsCalculator, 1, 1,
				TimeUnit.SECONDS);
		// These first fire after 60 s and 3600 s and then every period, counted from construction
		// rather than from run starting.
		tpmHandle = scheduler.scheduleAtFixedRate(tpmCalculator, 60, 60,
				TimeUnit.SECONDS);
		tphHandle = scheduler.scheduleAtFixedRate(tphCalculator, 3600, 3600,
				TimeUnit.SECONDS);
		
		loadProperties(smppClientSendercfgFile);
		
	}

	/**
	 * Overrides only the keys present in the file; absent keys keep their defaults. Any exception
	 * while opening, loading or closing is logged and skips all overrides. cdrDir is static, so
	 * the last file loaded sets it for every instance.
	 */
	private void loadProperties(String configFile) {
        try {
            FileInputStream confFile = new FileInputStream(configFile);
            properties.load(confFile);
            confFile.close();
            bindSleepTime = properties.getProperty("bindSleepTime", bindSleepTime);
            idleSleepTime = properties.getProperty("idleSleepTime", idleSleepTime);
            updateMode = properties.getProperty("updateMode", updateMode);
            cdrDir = properties.getProperty("cdrDir", cdrDir);
        } catch (Exception e) {
            log.error(gt.getDateTime() + "|SmsTransmitter: " + e.toString());
        }
    }

	/**
	 * Running loops finish what is left in their queue before unbinding.
	 */
	public static void stopConsumer() {
		log.info(gt.getDateTime() + "|" + "Received stopConsumer request...");
		stopConsumer = true;
	}

	/**
	 * Takes up to threadArraySize messages without blocking; when smsQueue is empty it sleeps
	 * sleepTime ms and returns an empty list, which run treats as an idle pass.
	 */
	private ArrayList getData() {
		data = new ArrayList<Sms>(threadArraySize);

		if (smsQueue.size() > 0) {
			smsQueue.drainTo(data, threadArraySize);

			log.debug(gt.getDateTime() + "|" + threadName + "|"
					+ "Assigned new data batch");

		} else {
			try {
				log.debug(gt.getDateTime() + "|" + threadName + "|"
						+ "no items to process; Queue size: " + smsQueue.size());
				Thread.sleep(sleepTime);
			} catch (InterruptedException ie) {

				log.warn(gt.getDateTime() + "|" + threadName + "|"
						+ ie.toString());
			}
		}
		return data;
	}

	/**
	 * Outer loop binds and, when the session is down, waits bindSleepTime seconds before binding
	 * again; inner loop runs one batch per pass while bound. Both keep going after stopConsumer is
	 * set until smsQueue is empty.
	 */
	public void run() {
		Iterator<Sms> smsQueueIterator = null;

		byte senderTon = -1, senderNpi = -1;
		
		// Idle monitor
    	int idleSleepCounter = Integer.parseInt(idleSleepTime);
    	
    	// Validator logic
    	boolean validated = false;
    	
    	// Messages handled this pass; zero triggers the idle wait below.
    	int x = 0;

		while (!stopConsumer || stopConsumer && smsQueue.size() > 0) {
			smppClient.bind();
			while (smppClient.bound
					&& (!stopConsumer || stopConsumer && smsQueue.size() > 0)) {
				smppClient.enquireLink();
				x =  0;
				try {
					getData();
					smsQueueIterator = this.data.iterator();
					while (smsQueueIterator.hasNext()) {
						Sms sms = smsQueueIterator.next();
						try {
							String strMsg;
							String strSender;
							int smsId;
							smsId = sms.getSequenceNumber();

							log.debug(gt.getDateTime() + "|" + "Processing: "
									+ smsId);

							strDa = sms.getReceiver();
							
							// Reset per message so an earlier result can't carry over.
							validated = false;
							switch (validator) {
							case 0:
					        	// Process all numbers
					        	validated = true;
					        	break;
					        case 1:
					        	// Process only valid msisdns
					        	if (isValidMsisdn(strDa)) {
					        		validated = true;
								}
					        	break;
					        case 2:
					        	// Process only valid short code numbers
					        	if (ifValidShortCode(strDa)) {
					        		validated = true;
								}
					        	break;
							default:
								break;
							}
							
							if (validated) {
								// Process sms
								strMsg = sms.getMessage();
								// A null body is sent as an empty string.
								strMsg = (strMsg == null) ? "" : strMsg;
	
								strSender = sms.getSender();
								String serviceType = sms.getServiceType();
								String[] resp = smppClient.submit(smsId, strDa,
										strMsg, strSender, senderTon, senderNpi,
										serviceType);

								log.info(gt.getDateTime() + "|" + smsId + "|"
										+ strDa + "|" + strMsg + "|" + resp[0]);
	
								// Counted for every submit call that returns, whether or not
								// resp[0] is null.
								tps++;
								tpm++;
								tph++;
								
								// With updateMode "0" an accepted message reaches the writer queue
								// with SUBMIT_SUCCESSFUL; a null response id with SUBMIT_FAILED.
								if (resp[0] != null) {
									if (updateMode.equals("0"))
										updateSmsSubmitted(sms, SUBMIT_SUCCESSFUL);
								} else {
									log.error(gt.getDateTime() + "|" + smsId
											+ "|" + strDa+ "|" + "Got incorrect response from SMPP Gateway!");
									updateSmsSubmitted(sms, SUBMIT_FAILED);
								}
							} else { // Did not validate this msisdn
								updateSmsSubmitted(sms, BAD_FORMAT);	
								log.warn(gt.getDateTime() + "|" + "The msisdn: '" + strDa + "' is not a valid msisdn." + " Updating SMS_SUBMITTED to: " + BAD_FORMAT);
							}
						}catch (Exception se) {
							log.error(gt.getDateTime() + "|"
									+ "Error trying to send SMS. Specific error: "
									+ se);
							// Any exception for one message, such as a null receiver under
							// validator 1, marks only that message SUBMIT_FAILED; the batch
							// continues and x still counts it.
							updateSmsSubmitted(sms, SUBMIT_FAILED);
						}
						x++;
					}

					log.debug(gt.getDateTime() + "|" + "Got : " + x
							+ " records!");
					
					// Idle sleep when no records were processed, keeping the link alive
	                if (x == 0) {
	                    try {
	                        log.debug(gt.getDateTime() + "|" + "Sleeping for " + idleSleepTime+ " seconds since no records in db");
	                        // idleSleepCounter / 5 rounds of 5 s, each followed by enquireLink:
	                        // "15" gives 3 rounds (15 s), "12" gives 2 (10 s), anything under 5
	                        // gives none.
	                        for(int j = 0; j < idleSleepCounter / 5; j++) {
	                            Thread.sleep(5000L);
								smppClient.enquireLink();
	                        }
	                        log.debug(gt.getDateTime() + "|" + "Finished sleeping for " + idleSleepTime + " seconds");
	                    } catch (InterruptedException ioe) {
	                        log.error(gt.getDateTime() + "|" + "Got an interrupted exception " + ioe.toString());
	                    }
	                }


				} catch (Exception exn) {
					debug.write("Error : " + exn.getMessage());
					log.error("Error : " + exn.getMessage());
				}
			}
			
			// Sleeps only while the session is down, so a stop while bound goes straight on to
			// unbind.
			if (smppClient.bound == false) {
                try {
                    log.info(gt.getDateTime() + "|" + "Sleeping: error on binding to smsc; " + bindSleepTime + " seconds");
                    // bindSleepTime is in seconds, as logged; Thread.sleep takes milliseconds.
                    Thread.sleep(Integer.parseInt(bindSleepTime) * 1000L);
                    log.info(gt.getDateTime() + "|" + "Finished sleeping for " + bindSleepTime + " seconds");
                } catch (InterruptedException ioe) {
                   log.error(gt.getDateTime() + "|" + "Got an interrupted exception " + ioe.toString());
                }
            }
		}


		// The outer loop ends only with the flag set and the queue empty, so on normal exit this
		// unbinds, cancels the three timers and stops the scheduler thread.
		if (stopConsumer) {
			log.info(gt.getDateTime() + "|" + "Stopped consumerThread|"
					+ threadName);
			
			if (smppClient.bound) {
				smppClient.unbind();
			}
			tpsHandle.cancel(true);
			tpmHandle.cancel(true);
			tphHandle.cancel(true);
			scheduler.shutdown();
		}

	}
	
	/**
	 * Checks prefix and length only, not digits, and normalizes strDa: a 12-char value starting
	 * "254" is kept, "0712345678" becomes "254712345678", and "712345678" becomes "254712345678".
	 */
	private boolean isValidMsisdn(String msisdn) {
		if (msisdn.startsWith("254") && msisdn.length() == 12) {
			return true;
		} else if (msisdn.startsWith("07") && msisdn.length() == 10) {
			strDa = "254" + strDa.substring(1, strDa.length());
			return true;
		} else if (msisdn.startsWith("7") && msisdn.length() == 9) {
			strDa = "254" + strDa;
			return true;
		}
		return false;
	}
	
	/**
	 * Passes anything Integer.parseInt accepts: "12345" and "-5" pass; "", null and "12345678901"
	 * (beyond int range) fail.
	 */
	private boolean ifValidShortCode(String shortCode) {
		if (isNumeric(shortCode)) {
			return true;
		}
		return false;
	}
	
	private boolean isNumeric(String value) {
		  try {  
		    Integer.parseInt(value);  
		  } catch(NumberFormatException nfe) {  
		    return false;  
		  }  
		  return true;
	}

	/**
	 * Stamps status and date, then offers without blocking. If the queue is full it polls every
	 * sleepTime ms until at least 5 slots are free and offers once more; if that fails too, the
	 * message is only logged.
	 */
	private void updateSmsSubmitted(Sms sms, int status) {

		sms.setSubmitStatus(status);
		sms.setSubmitDate(gt.getDateTime());
		if (dbWriterQueue.offer(sms)) {
			log.debug(gt.getDateTime()
					+ "|"
					+ "populatedbWriterQueue: "
					+ "Added message_id: " + sms.getSequenceNumber() + "|"
					+ sms.getReceiver());

		} else {
			while (dbWriterQueue.remainingCapacity() < 5) {
				try {
					log.warn(gt.getDateTime()
							+ "|"
							+ "populatedbWriterQueue: dbWriterQueue at max capacity!"
							+ dbWriterQueue.size() + " elements"
							+ "|" + "Sleeping for " + sleepTime / 1000
							+ " secs...");

					Thread.sleep(sleepTime);
				} catch (InterruptedException ie) {
					log.warn(gt.getDateTime() + "|" + threadName + "|" + ie.toString());
				}
			}
			if (dbWriterQueue.offer(sms)) {
				log.debug(gt.getDateTime()
						+ "|"
						+ "populatedbWriterQueue: "
						+ "Added message_id: "
						+ sms.getSequenceNumber()
						+ "|"
						+ sms.getReceiver());
			} else {
				log.error(gt.getDateTime()
						+ "|"
						+ "populatedbWriterQueue: "
						+ "Failed to add message_id: "
						+ sms.getSequenceNumber()
						+ "|"
						+ sms.getReceiver());
			}
		}

	}

}
