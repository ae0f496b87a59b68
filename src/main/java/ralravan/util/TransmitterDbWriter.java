/*
 * Runs as a database writer thread. Each pass drains up to 250 Sms items from dbWriterQueue, or
 * sleeps five seconds when none are waiting, then calls one stored procedure per item with its
 * sequence number. Items of type Sms.SUBMIT_SM_PDU go to proc_update_submitted with their submit
 * status; every other type goes to proc_update_queued and raises the shared fetcherJobCount. The
 * connection is opened for a non-empty batch and closed after an empty one, so an idle writer
 * holds none.
 */
package ralravan.util;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drains Sms items from a shared queue in batches: fetched items (messageType 0) are marked queued
 * and counted for the fetcher, submitted ones (Sms.SUBMIT_SM_PDU) get their submit status.
 */
class TransmitterDbWriter implements Runnable {
	private static Log log = LogFactory.getLog(TransmitterDbWriter.class.getName());
	private static GetDate gt;
	private Database db;
	private String threadName;
	private int threadArraySize = 250;
	private ArrayBlockingQueue<Sms> dbWriterQueue;
	private ArrayList<Sms> data = null;
	private static volatile boolean stopTransmitterDbWriter = false;
	/**
	 * Fetched items posted since the fetcher's last reset, shared by all writers.
	 */
	private static AtomicInteger fetcherJobCount = new AtomicInteger();
	private int sleepTime = 5000;
	private int stopType = 1; // 0-Stop after the current batch, 1-Keep going till queue is empty
	Properties properties = new Properties();

	/**
	 * These are defaults; the proc_update_queued and proc_update_submitted keys in the config file
	 * replace them.
	 */
	private String proc_update_queued = "UPDATE_SMS_QUEUED";
	private String proc_update_submitted = "UPDATE_SMS_SUBMITTED";

	public TransmitterDbWriter(Database db, String threadName, ArrayBlockingQueue<Sms> dbWriterQueue, int stopType,
			String smppClientSendercfgFile) {
		this.threadName = threadName;
		this.dbWriterQueue = dbWriterQueue;
		this.stopType = stopType;
		// A new Database is built from the given one's settings, so each writer manages its own
		// connection.
		this.db = new Database(db.getDbType(), db.getDbName(), db.getHost(), db.getUsername(), db.getPassword());
		// gt is static and is set here, before loadProperties, whose catch logs through it;
		// stopTransmitterDbWriter() also needs an instance built first.
		gt = new GetDate();
		loadProperties(smppClientSendercfgFile);
	}

	private void loadProperties(String configFile) {
		try {
			FileInputStream confFile = new FileInputStream(configFile);
			properties.load(confFile);
			confFile.close();
			proc_update_queued = properties.getProperty("proc_update_queued", proc_update_queued);
			proc_update_submitted = properties.getProperty("proc_update_submitted", proc_update_submitted);
		} catch (Exception e) {
			log.error(gt.getDateTime() + "|TransmitterDbWriter: " + e.toString());
		}
	}

	public static void stopTransmitterDbWriter() {
		log.info(gt.getDateTime() + "|Received stopTransmitterDbWriter request...");
		stopTransmitterDbWriter = true;
	}

	public static int getFetcherJobCount() {
		return fetcherJobCount.get();
	}

	public static void resetFetcherJobCount() {
		fetcherJobCount.set(0);
	}

	private ArrayList getData() {
		data = new ArrayList(threadArraySize);
		if (dbWriterQueue.size() > 0) {
			dbWriterQueue.drainTo(data, threadArraySize);
			log.debug(gt.getDateTime() + "|" + threadName + "|getQueuedData|Assigned new data batch");
		} else {
			try {
				log.debug(gt.getDateTime() + "|" + threadName + "|getQueuedData|sleeping; queue is empty; current size: "
						+ dbWriterQueue.size());
				Thread.sleep(sleepTime);
			} catch (InterruptedException ie) {
				log.warn(gt.getDateTime() + "|" + threadName + "|getQueuedData|" + ie.toString());
			}
		}
		return data;
	}

	public void run() {
		Sms sms = null;
		// After a stop request the loop keeps running while items remain, unless stopType is 0,
		// which leaves after the batch in hand.
		while ((!stopTransmitterDbWriter) || ((stopTransmitterDbWriter) && (dbWriterQueue.size() > 0))) {
			try {
				getData();
				Iterator<Sms> smsQueueIterator = data.iterator();
				if (smsQueueIterator.hasNext()) {
					if (!db.isConnected()) {
						db.initialise_connection();
					}
				} else if (db.isConnected()) {
					db.close_connection();
				}

				while (smsQueueIterator.hasNext()) {
					sms = smsQueueIterator.next();
					ArrayList<Object> params = new ArrayList<Object>();
					params.add(sms.getSequenceNumber());
					if (sms.getMessageType() == Sms.SUBMIT_SM_PDU) {
						params.add(sms.getSubmitStatus());
						db.executeStoredProcedure(proc_update_submitted, params);
					} else {
						db.executeStoredProcedure(proc_update_queued, params);
						// The count is raised whatever the procedure call returns.
						fetcherJobCount.incrementAndGet();
					}
				}

				if (stopTransmitterDbWriter && stopType == 0) {
					break;
				}
			} catch (Exception e) {
				log.error(gt.getDateTime() + "|dbWriter|" + threadName + "|Cannot update message|"
						+ (sms == null ? null : sms.getSequenceNumber()) + "|" + e.toString());
			}
		}
		// Closed once the loop ends, whether by the stop condition or by the stopType 0 break.
		db.close_connection();
		if (stopTransmitterDbWriter) {
			log.info(gt.getDateTime() + "|Stopped dbWriterThread " + threadName);
		}
	}
}
