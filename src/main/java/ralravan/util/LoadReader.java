package ralravan.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Producer thread: reads one '|'-separated file under the data directory and offers each usable
 * record to the shared queue as an Sms.
 */
class LoadReader implements Runnable{

	private static Log log = LogFactory.getLog(DbReader4Transmitter.class
			.getName());// instance of the logging class
	private Database db = null;
	/**
	 * Static and set only by the constructor, so stopProducer() needs at least one LoadReader to
	 * have been built first.
	 */
	private static GetDate gt;
	SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSS");
	String uri = "";
	private int sleepTime = 5000;
	private int repopulateQueueThreshold = 5000;

	private ArrayBlockingQueue<Sms> dbWriterQueue;

	/**
	 * Static, so one stop request applies to every LoadReader, and nothing resets it.
	 */
	private static volatile boolean stopProducer = false; // volatile value that
															// is used to
															// control whether
															// the producer keeps
															// loading data
	private String fileName;

	public LoadReader(Database db, String fileName, ArrayBlockingQueue<Sms> dbWriterQueue) {
		gt = new GetDate();

		this.db = new Database(db.getDbType(), db.getDbName(), db.getHost(),
				db.getUsername(), db.getPassword());
		// Relative to the working directory, e.g. "load.csv" becomes "data/load.csv" on Unix.
		this.fileName = "data"+File.separatorChar+fileName;
		this.dbWriterQueue = dbWriterQueue;
	}

	public static void stopProducer() {

		log.info(gt.getDateTime() + "|" + "Received stopProducer request...");
		stopProducer = true;
	}

	/* Implement the run() from the runnable Class */
	public void run() {

		// Before loading, waits in 5 s steps until at least 5000 slots are free. With the 10000
		// capacity set in LoadTester, a queue holding 6000 keeps it waiting.
		ReadFile rf = new ReadFile(fileName);


		// Rest here while queue is drained
		while (repopulateQueueThreshold > dbWriterQueue.remainingCapacity()
				&& !stopProducer) {
			try {

				log.warn(gt.getDateTime() + "|" + "populateSmsQueue: "
						+ "sleeping " + sleepTime / 1000
						+ " secs; current size: " + dbWriterQueue.size());
				// An interrupt is only logged; the wait goes on.
				Thread.sleep(sleepTime);
			} catch (InterruptedException ie) {
				log.warn(gt.getDateTime() + "|" + "populateSmsQueue: "
						+ ie.toString());

			}

		}

		// Initialise vector to store the records from the csv file
		MultiDimensionalVector mdv=new MultiDimensionalVector();
		// If a stop arrives first, the file is never read and mdv stays the one constructed above.
		if(!stopProducer){
			log.info(gt.getDateTime() + "|" + "Loading data from file: " + fileName +" ...");
			mdv = rf.getCSVLines(fileName, '|');
			log.info(gt.getDateTime() + "|" + "Done loading data from file: " + fileName);
		}

		try {

			int[] dimensions=mdv.getDimensions();
			// Extract records from Multi Dimensional Vector
			for(int x=0;x<dimensions[0];x++){

				// Create a message object from the record and add it into the queue
				Vector smsInfo = mdv.get(x);
				Sms sms;
				// Lines with 4 fields carry the message in the fourth field;
				// lines with 3 fields get an empty message
				
				if(smsInfo.size()==4){
					// Field 1 is the first Sms argument and "555" the second; fields 0 and 2 are
					// not used.
					sms = new Sms(mdv.get(x, 1).toString(), "555", mdv.get(x, 3).toString());
				
				}else if(smsInfo.size()==3){
					sms = new Sms(mdv.get(x, 1).toString(), "555", "");
					
				}else{
					log.info(gt.getDateTime() + "|"
							+ "Ignoring test case; line number "  + (x + 1));
					
					for(Object y:smsInfo){
						log.info(y);
					}
					continue;
				}
				
				
				// offer() does not block. On failure it waits until at least 5 slots are free,
				// retries once, and drops the record with an error log if that also fails.
				// stopProducer is not checked in this loop, so once loading starts every record is
				// tried.
				if (!dbWriterQueue.offer(sms)) {

					// An interrupt here reaches the outer catch and abandons the remaining
					// records.
					while (dbWriterQueue.remainingCapacity() < 5) {
						log.warn(gt.getDateTime()
								+ "|"
								+ "populateDbWriterQueue: dbWriterQueue at max capacity!"
								+ dbWriterQueue.size()
								+ " elements|"
								+ "Sleeping for " + sleepTime / 1000 + " secs...");
						// Sleep if queue is full. Sleep here until
						// threads eventually get data from this queue
						Thread.sleep(sleepTime);
					}

					if (dbWriterQueue.offer(sms)) {
						log.info(gt.getDateTime()
								+ "|"
								+ "populateDbWriterQueue: Added message: "
								+ x
								+ "|"
								+ sms.getSender());
					} else {
						log.error(gt.getDateTime()
								+ "|"
								+ "populateDbWriterQueue: Failed to add message: "
								+ x
								+ "|"
								+ sms.getSender());
					}

				} else {
					log.info(gt.getDateTime()
							+ "|"
							+ "populateDbWriterQueue: Added message: "
							+ x
							+ "|"
							+ sms.getSender());
				}

			}
			// Sleep after adding to the dbWriter queue. Enables
			// the threads to process the queue
			Thread.sleep(2000);

		} catch (NullPointerException ne) {
			// A null anywhere in a record also ends the load at that record.
			log.error(gt.getDateTime() + "|" + "populateSmsQueue: "
					+ ne.toString());
		} catch (InterruptedException ie) {
			log.error(gt.getDateTime() + "|" + "populateSmsQueue: "
					+ ie.toString());

		}

		if (stopProducer) {
			log.info(gt.getDateTime() + "|" + "Stopping producer ...");
		}
	}

}
