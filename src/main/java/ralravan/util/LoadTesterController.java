package ralravan.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Polls for load.stop in the working directory every 5 s. Once it finds the file, it sets the stop
 * flags and the thread ends.
 */
class LoadTesterController implements Runnable {

	private static Log log = LogFactory
			.getLog(retrieveSMSController.class.getName());// instance of the
															// logging class
	private int sleepTime = 5000;
	private GetDate gt;

	public LoadTesterController() {

		gt = new GetDate();
	}

	public void run() {
		File file = new File("load.stop");
		boolean exists = file.exists();

		while (!exists) {

			try {

				log.info(gt.getDateTime() + "|" + "Active threads: "
						+ Thread.activeCount());

				// sleep for some time before checking for the stop file again
				Thread.sleep(sleepTime);

			} catch (InterruptedException ie) {

				log.error(gt.getDateTime() + "|" + "Sleep interrupted; "
						+ ie.toString());
			}

			// check if file exists
			exists = file.exists();
		}

		/*
		 * Controlled shutdown of threads triggered using a stop file; set
		 * flags to stop the producer and the soap clients.
		 */

		log.info(gt.getDateTime() + "|"
				+ "stopFile found. Stopping application...");
		// Only the reader and SOAP client flags are set. Clients still drain whatever is queued
		// before they exit.
		LoadReader.stopProducer();

		LoadTesterSoapClient.stopLoadTesterSoapClient();

	}
}
