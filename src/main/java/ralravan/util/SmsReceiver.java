/*
 * Keeps one SMPP session bound and turns each received PDU into a log line, a line in an hourly
 * rotating record file, and an item on the shared database writer queue. run binds once, then
 * loops: enquire link, retry binding while unbound, wait for one message, then record and queue
 * it. The stop flag, the GetDate instance and the thread count are static and shared by all
 * instances, so stopSmsReceiver ends every loop at its next check, after which each loop unbinds.
 */
package ralravan.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.smpp.Data;
import org.smpp.debug.Debug;
import org.smpp.debug.Event;
import org.smpp.debug.FileDebug;
import org.smpp.debug.FileEvent;

/*
 * Receives PDUs from the SMSC, logs them and queues them for the database writer
 */
class SmsReceiver implements Runnable {
    private static Log log = LogFactory.getLog(SmsReceiver.class.getName());
    static final String dbgDir = "logs/";
    static final String cdrDir = "logs/";
    static final String cdrFilePrefix = "SMSRECV_";
    static final String cdrDateFormat = "yyyyMMddHH";

    static Debug debug = new FileDebug(dbgDir, "smppClient.dbg");
    static org.smpp.debug.Event event = new FileEvent(dbgDir, "smppClient.evt");
    /**
     * Reassigned by every constructor; stopSmsReceiver logs through it, so it needs an instance
     * built first.
     */
    private static GetDate gt;
    SMPPClient smppClient;

    private String threadName;
    private int sleepTime = 60 * 1000 / 12; // 5000=5 secs
    private int repopulateQueueThreshold = 5000;

    private ArrayBlockingQueue<Sms> dbWriterQueue;
    /**
     * Raised by every constructor and never lowered here, so it counts instances created rather
     * than threads running.
     */
    private static int threadCount = 0;
    private static volatile boolean stopSmsReceiver = false;


    public SmsReceiver(String threadName, String configFile, ArrayBlockingQueue<Sms> dbWriterQueue) {
        super();
        this.threadName = threadName;
        this.dbWriterQueue = dbWriterQueue;
        smppClient = new SMPPClient(configFile);
        gt = new GetDate();
        threadCount++;
    }

    public static void stopSmsReceiver() {
        log.info(gt.getDateTime() + "|" + "Received stopProducer request...");
        stopSmsReceiver = true;
    }

    public static int getThreadCount() {
        return threadCount;
    }

    public void run() {
        String smsLogRecord = "";
        // Starts as the bare prefix, which never equals a dated name, so the first record always
        // takes the branch that opens wf.
        String cdrFile = cdrFilePrefix;
        WriteFile wf = null;
        String tempFile = "";

        // A failed first bind is only logged; the loop below keeps retrying.
        smppClient.bind();
        if (smppClient.bound == false) {
            log.error(gt.getDateTime() + "|" + threadName + "|" + "Bind Failed");
        }

        while (stopSmsReceiver != true) {
        	
        	smppClient.enquireLink();
            // Retries every sleepTime ms until bound or stopped; an interrupt is logged and the
            // retry goes on.
            while (smppClient.bound == false && stopSmsReceiver == false) {
                try {
                    log.warn(gt.getDateTime() + "|" + threadName + "|" + "retrieveSms: " + "sleeping " + sleepTime / 1000 + " secs; Can't bind!!");
                    Thread.sleep(sleepTime);

                    smppClient.bind();
                } catch (InterruptedException ie) {
                    log.warn(gt.getDateTime() + "|" + threadName + "|" + "retrieveSms: " + ie.toString());
                }
            }

            try {
                log.debug(gt.getDateTime() + "|" + threadName + "|" + "Listening for messages...");

                // A null result is skipped and the loop goes round again.
                Sms sms = smppClient.receiveSms();

                if (sms != null) {
                    // deliver_sm command id
                    if (sms.getCommandId() == Data.DELIVER_SM) {
                        // Null body becomes an empty string before logging and queueing.
                        sms.setMessage((sms.getMessage() != null) ? sms.getMessage() : "");
                        smsLogRecord = "deliver_sm" + "|" + sms.getCommandId() + "|" + sms.getSequenceNumber() + "|" + sms.getSender() + "|" + sms.getReceiver() + "|" + sms.getMessage();
                    // submit_sm_resp command id
                    } else if (sms.getCommandId() == Data.SUBMIT_SM_RESP) {
                        smsLogRecord = "submit_sm_resp" + "|" + sms.getCommandId() + "|" + sms.getSequenceNumber() + "|" + sms.getMessageId();
                    }
                    log.info(gt.getDateTime() + "|" + threadName + "|" + smsLogRecord);

                    //Write packet to smsrecv file
                    SimpleDateFormat sdf = new SimpleDateFormat(cdrDateFormat);
                    // The name changes each hour, e.g. the prefix plus yyyyMMdd14 for any time
                    // from 14:00 to 14:59, so a new hour closes the old file and opens the next.
                    tempFile = cdrFilePrefix + sdf.format(new Date());

                    if (cdrFile.equals(tempFile)) {
                        wf.write(gt.getDateTime() + "|" + smsLogRecord, true);
                    } else {
                        if (wf != null) {
                            wf.close();
                        }
                        //renew smsrecv file (based on latest timestamp)
                        cdrFile = tempFile;
                        wf = new WriteFile(cdrDir, cdrFile, true);
                        wf.write(gt.getDateTime() + "|" + smsLogRecord, true);
                    }

					// Offers without blocking; if full, waits in sleepTime steps until 5 slots are
					// free and offers once more. An interrupt during that wait goes to the catch
					// below and the message is not queued.
					if (dbWriterQueue.offer(sms)) {
						log.debug(gt.getDateTime()
								+ "|"
								+ threadName
								+ "|"
								+ "populateDbWriterQueue: "
								+ "Added message: "
								+ sms.getSender());
					} else {
						while (dbWriterQueue.remainingCapacity() < 5) {
							log.warn(gt.getDateTime()
									+ "|"
									+ threadName
									+ "|"
									+ "populateDbWriterQueue: dbWriterQueue at max capacity!"
									+ dbWriterQueue.size() + " elements"
									+ "|" + "Sleeping for " + sleepTime / 1000
									+ " secs...");

							Thread.sleep(sleepTime);
						}
						if (dbWriterQueue.offer(sms)) {
							log.info(gt.getDateTime()
									+ "|"
									+ threadName
									+ "|"
									+ "populateDbWriterQueue: "
									+ "Added message: "
									+ sms.getSender());
						} else {
							log.error(gt.getDateTime()
									+ "|"
									+ threadName
									+ "|"
									+ "populateDbWriterQueue: "
									+ "Failed to add message: "
									+ smsLogRecord);
						}
					}
                }
            } catch (Exception exn) {
                // Any failure while handling a PDU is logged and the loop continues.
                log.warn(gt.getDateTime() + "|" + threadName + "|" + "Error: " + exn.getMessage());
            }
        }

        // Always true here, since the loop only ends once the flag is set.
        if (stopSmsReceiver == true) {
            log.info(gt.getDateTime() + "|" + threadName + "|" + "Unbinding...");

            if (smppClient.bound == true) {
                smppClient.unbind();
            }
        }

    }

}
