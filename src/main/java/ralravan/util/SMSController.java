package ralravan.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks for sms.stop before the first sleep, then every 60 seconds. Once found, it signals
 * fetcher, transmitters and writers to stop and ends.
 */
class SMSController implements Runnable {
	private static Log log = LogFactory.getLog(SMSController.class.getName());
	private int sleepTime = 60000;
	private GetDate gt = new GetDate();
	
	public void run(){
		//check for stopFile for every sleepTime millisecond. When it is found, stop the producer and consumer from reading or writing from the DB
		File file = new File("sms.stop");
		boolean exists = file.exists();
		
		while(exists != true){
			try{
				log.info(gt.getDateTime() + "|Active threads: " + Thread.activeCount() );
				Thread.sleep(sleepTime);
			}catch(InterruptedException ie){
				log.error(gt.getDateTime() + "|Sleep interrupted; " + ie.toString());
			}
			
			exists = file.exists();
		}
		
		//stopFile found
		log.info(gt.getDateTime() + "|stopFile found. Stopping application...");
		TransmitterDbFetcher.stopProducer();
		SmsTransmitter.stopConsumer();
		TransmitterDbWriter.stopTransmitterDbWriter();
	}
}
