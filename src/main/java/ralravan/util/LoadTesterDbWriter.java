package ralravan.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consumer thread: takes batches of up to 250 records from the shared queue and passes each to a
 * stored procedure through its own Database copy.
 */
class LoadTesterDbWriter implements Runnable {
	private static Log log = LogFactory.getLog(ReceiverDbWriter.class
			.getName());// instance of the
													// logging class
	private static GetDate gt;
	private Database db;
	private String storedProcedure;
	private String threadName;
	private int threadArraySize = 250;
	private ArrayBlockingQueue<Sms> dbWriterQueue; // A reference to the message
														// queue

	private ArrayList<Sms> data = null; // store the data retrieved from message
											// queue
	private static int threadCount = 0; // static variable that reports on the
										// the number of created threads
	private static volatile boolean stopLoadDbWriter = false; // volatile value
																// that is used
																// to control
																// when to stop
																// the threads
	private int sleepTime = 5000;

	// Class Constructor
	public LoadTesterDbWriter(String threadName, Database db,
			String storedProcedure,
			ArrayBlockingQueue<Sms> dbWriterQueue) {

		this.threadName = threadName;

		this.db = new Database(db.getDbType(), db.getDbName(), db.getHost(),
				db.getUsername(), db.getPassword());
		this.storedProcedure = storedProcedure;
		this.dbWriterQueue = dbWriterQueue;
		gt = new GetDate();
		// Counts constructions and is never decremented. The increment is unsynchronised, so the
		// count is exact only if instances are built on one thread.
		threadCount++;
	}

	public static void stopLoadTesterDbWriter() {

		log.info(gt.getDateTime() + "|" + "Received stopConsumer request...");
		stopLoadDbWriter = true;
	}

	/**
	 * Method: getData Description: Method used to get a batch of messages
	 * from the shared queue dbWriterQueue
	 * */
	private ArrayList getData() {

		// A fresh list per call. Another consumer can empty the queue between size() and
		// drainTo(), so a batch may still come back empty.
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

	/* Implement the run() from the runnable Class */
	public void run() {
		Iterator<Sms> dataQueueIterator;

		// Keep running until stopped; after the stop request, drain the queue first
		while (!stopLoadDbWriter || (stopLoadDbWriter && dbWriterQueue.size() > 0)) {

			// Get data to be processed
			getData();

			dataQueueIterator = data.iterator();// Generate iterator after
												// assigning data to it

			if (data.isEmpty()) {
				// An empty queue costs about 10 s per pass: 5 s in getData() and 5 s here. After
				// an interrupted sleep the loop falls through and closes the connection.
				try {

					log.debug(gt.getDateTime() + "|"
							+ "Empty dbWriterQueue|" + "Sleeping for "
							+ sleepTime / 1000 + " secs");
					Thread.sleep(sleepTime);
					continue;

				} catch (InterruptedException ie) {
					log.warn(gt.getDateTime() + "|" + "retrieveSms: "
							+ ie.toString());

				}

			}

			if (dataQueueIterator.hasNext()) {

				// The connection opens only for a non-empty batch and stays open across batches.
				if (!db.isConnected()) {

					db.initialise_connection();
				}
			} else {

				if (db.isConnected()) {

					db.close_connection();

				}

			}

			while (dataQueueIterator.hasNext()) {
				Sms sms = dataQueueIterator.next();

				// Prepare list of parameters for the stored procedure

				ArrayList<Object> params = new ArrayList<Object>();

				/*
				 * Update parameter values; the first two parameters are fixed
				 * dummy values
				 */
				params.add("1234");
				params.add("ExampleCarrier");
				params.add(sms.getReceiver());
				// Drops the first three characters, e.g. "abc123" becomes "123". A sender shorter
				// than three characters throws and ends this thread.
				params.add(sms.getSender().substring(3));
				// Removes ASCII control characters such as tab and newline.
				params.add(sms.getMessage().replaceAll("\\p{Cntrl}", ""));

				/*
				 * Generate string that represents the records received for
				 * logging
				 */
				String smsLogRecord = sms.getSender() + "|"
						+ sms.getReceiver() + "|" + sms.getMessage();

				int insertStatus = db.executeStoredProcedure(storedProcedure,
						params);

				// Only statuses 0 and 1 are logged; any other value passes silently.
				if (insertStatus == 0) {// Insert into DB successfully

					log.info(gt.getDateTime() + "|" + threadName + "|"
							+ "Success|" + smsLogRecord);

				} else if (insertStatus == 1) { // Insert into DB unsuccessfully

					log.error(gt.getDateTime() + "|" + threadName + "|"
							+ "Fail|" + smsLogRecord);

				}

			}

		}

		// a stopped writer lets go of the connection its last batches used
		if (db.isConnected()) {

			db.close_connection();
		}

		if (stopLoadDbWriter) {

			log.info(gt.getDateTime() + "|" + "Stopped dbWriter|" + threadName);
		}

	}

}
