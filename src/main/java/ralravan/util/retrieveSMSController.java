package ralravan.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks for sms.stop before the first sleep, then every 60 seconds. Once found, it stops the
 * receivers and their db writers and ends.
 */
class retrieveSMSController implements Runnable {
	private static Log log = LogFactory.getLog(retrieveSMSController.class.getName());
	private int sleepTime = 60000;
	private GetDate gt = new GetDate();

	public void run() {
		File file = new File("sms.stop");
		boolean exists = file.exists();
		while (!exists) {
			try {
				log.info(gt.getDateTime() + "|Active threads: " + Thread.activeCount());
				Thread.sleep(sleepTime);
			} catch (InterruptedException ie) {
				log.error(gt.getDateTime() + "|Sleep interrupted; " + ie.toString());
			}
			exists = file.exists();
		}

		log.info(gt.getDateTime() + "|stopFile found. Stopping application...");
		SmsReceiver.stopSmsReceiver();
		ReceiverDbWriter.stopReceiverDbWriter();
	}
}
