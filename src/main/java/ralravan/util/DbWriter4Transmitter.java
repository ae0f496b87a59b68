/*
 * Takes queued Sms records in batches and writes each one's submit outcome back to the database,
 * with one writer per thread. run calls getData, which takes up to 250 items from the shared queue
 * or sleeps 5 s when the queue is empty. For each item it either updates a submitted message or
 * requeues an unsent one, using its own connection. A static flag set by stopTransmitterDbWriter
 * stops all writers, and stopType decides whether a writer quits after its batch or drains the
 * queue first.
 */
package ralravan.util;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DbWriter4Transmitter implements Runnable {
	private static Log log = LogFactory.getLog(DbWriter4Transmitter.class.getName());
	private static GetDate gt;
	private Database db;
	private String threadName;
	/**
	 * Upper bound passed to drainTo, so one batch holds at most 250 messages.
	 */
	private int threadArraySize = 250;
	private ArrayBlockingQueue<Sms> dbWriterQueue;
	/**
	 * Last batch returned by getData; getQueueSize reports this batch's size, not the queue's.
	 */
	private ArrayList<Sms> data = null;
	/**
	 * Incremented by each constructor and not decremented here, so it counts writers created.
	 */
	private static int dbWriterThreadCount = 0;
	/**
	 * Volatile so one call to stopTransmitterDbWriter is seen by every running writer thread.
	 */
	private static volatile boolean stopTransmitterDbWriter = false;
	private int sleepTime = 5000;
	private int stopType = 1; // 0-Stop after the current batch, 1-Keep going till
	// queue is empty
	Properties properties = new Properties();

	/**
	 * "0" writes through stored procedures and "1" uses the prepared UPDATE for submitted
	 * messages; any other value writes nothing.
	 */
	private String updateType = "0";
	private String procUpdateSubmitted = "UPDATE_SMS_SUBMITTED";
	private String procRequeue = "REQUEUE_SMS";

	private String smsTable;

	public DbWriter4Transmitter(Database db, String threadName, ArrayBlockingQueue<Sms> dbWriterQueue, int stopType,
			String smppClientSendercfgFile, String smsTable) {
		this.threadName = threadName;
		this.dbWriterQueue = dbWriterQueue;
		this.stopType = stopType;
		// Built from the given Database's settings so this thread holds a connection of its own.
		this.db = new Database(db.getDbType(), db.getDbName(), db.getHost(), db.getUsername(), db.getPassword());
		this.smsTable = smsTable;
		gt = new GetDate();
		dbWriterThreadCount++;
		// File values override the defaults above; if the file can't be read, the defaults stay
		// and the error is logged.
		loadProperties(smppClientSendercfgFile);
	}

	private void loadProperties(String configFile) {
		try {
			FileInputStream confFile = new FileInputStream(configFile);
			properties.load(confFile);
			confFile.close();

			procUpdateSubmitted = properties.getProperty("procUpdateSubmitted", procUpdateSubmitted);
			procRequeue = properties.getProperty("procRequeue", procRequeue);
			updateType = properties.getProperty("updateType", updateType);
		} catch (Exception e) {
			log.error(gt.getDateTime() + "|TransmitterDbWriter: " + e.toString());
		}
	}

	public static void stopTransmitterDbWriter() {
		log.info(gt.getDateTime() + "|Received stopTransmitterDbWriter request...");
		stopTransmitterDbWriter = true;
	}

	/**
	 * When the queue is empty, returns an empty list after sleeping sleepTime ms, so the caller
	 * polls about every 5 s.
	 */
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

	public int getQueueSize() {
		if (data != null) {
			return data.size();
		} else {
			return 0;
		}
	}

	public static int getThreadCount() {
		return dbWriterThreadCount;
	}

	public String getThreadName() {
		return threadName;
	}

	public void run() {
		Sms sms = null;

		// Placeholders bind in order: submit status, submit date as yyyy-mm-dd hh24:mi:ss text,
		// then the sequence number as id.
		String updateQuery = "update " + smsTable
				+ " set sms_submitted = ?, date_submitted = to_date(?, 'yyyy-mm-dd hh24:mi:ss') where id = ?";

		// Same as running while not stopped or while the queue still holds items.
		while ((!stopTransmitterDbWriter) || ((stopTransmitterDbWriter) && (dbWriterQueue.size() > 0))) {
			ArrayList<Object> params = null;
			try {
				getData();

				Iterator<Sms> smsQueueIterator = data.iterator();
				// Opens the connection only for a non-empty batch and closes it on an empty one,
				// so an idle writer holds no connection.
				if (smsQueueIterator.hasNext()) {
					if (!db.isConnected()) {
						db.initialise_connection();
					}
				} else {
					if (db.isConnected()) {
						db.close_connection();
					}
				}

				while (smsQueueIterator.hasNext()) {
					sms = smsQueueIterator.next();
					try {
						if (updateType.equals("0")) {

							// Status 1 means submitted; any other status requeues the message by
							// sequence number.
							if (sms.getSubmitStatus() == 1) {
								params = new ArrayList<Object>();
								params.add(sms.getSequenceNumber());
								params.add(sms.getReceiver());
								params.add(sms.getMessage());
								params.add(sms.getQueuedDate());
								params.add(sms.getSubmitDate());
								params.add(sms.getSubmitStatus());
								db.executeStoredProcedure(procUpdateSubmitted, params);
							} else {
								params = new ArrayList<Object>();
								params.add(sms.getSequenceNumber());
								db.executeStoredProcedure(procRequeue, params);

							}
						} else if (updateType.equals("1")) {
							if (sms.getSubmitStatus() == 1) {
								params = new ArrayList<Object>();
								params.add(sms.getSubmitStatus());
								params.add(sms.getSubmitDate());
								params.add(sms.getSequenceNumber());
								db.generic_sql_prepared(updateQuery, params);
							} else {
								params = new ArrayList<Object>();
								params.add(sms.getSequenceNumber());
								db.executeStoredProcedure(procRequeue, params);

							}
						}
					} catch (Exception e) {
						// A failed item is logged and the rest of the batch is still written.
						log.error(gt.getDateTime() + "|dbWriter|" + threadName + "|Cannot update message|"
								+ sms.getSequenceNumber() + "|" + e.toString());
					}
				}

				// Checked only after the whole batch is written, so stopType 0 still writes every
				// item already drained.
				if (stopTransmitterDbWriter) {
					if (stopType == 0) {
						break;
					}
				}
			} catch (Exception e) {
				log.error(gt.getDateTime() + "|dbWriter|" + threadName + "|Cannot update message|"
						+ (sms == null ? null : sms.getMessageId()) + "|" + e.toString());
			}
		}
		db.close_connection();
		if (stopTransmitterDbWriter == true) {
			log.info(gt.getDateTime() + "|Stopped dbWriterThread " + threadName);
		}
	}
};
