/*
 * Watches for a file named sms.stop in the working directory, checking every 60 seconds and
 * logging the active thread count, then calls the stop methods of DbReader4SdpTransmitter,
 * SdpTransmitter and DbWriter4SdpTransmitter in that order.
 */
package ralravan.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Controller4SdpTransmitter implements Runnable {
	
	private static Log log = LogFactory.getLog(Controller4SdpTransmitter.class.getName());
	private int sleepTime = 60000;
	private GetDate gt = new GetDate();

	public void run() {
		
		File file = new File("sms.stop");
		boolean exists = file.exists();
		while (!exists) {
			try {
				log.info(gt.getDateTime() + "|Active threads: "+ Thread.activeCount());
				Thread.sleep(sleepTime);
			} 
			catch (InterruptedException ie) {
				// An interrupt only cuts the wait short; the loop goes on until the file exists.
				log.error(gt.getDateTime() + "|Sleep interrupted; "+ ie.toString());
			}
			exists = file.exists();
		}
		
		log.info(gt.getDateTime()+"|stopFile found. Stopping application...");
		DbReader4SdpTransmitter.stopProducer();
		SdpTransmitter.stopConsumer();
		DbWriter4SdpTransmitter.stopTransmitterDbWriter();
	}
}
