/*
 * Builds and starts a threaded send pipeline, unless a file named sms.stop already exists. A
 * TransmitterDbFetcher is handed the SQL string and a static SMS queue, and a pool of
 * SmsTransmitter threads shares that same queue. The fetcher and the transmitters each get their
 * own writer queue, and each of those queues is drained by its own pool of TransmitterDbWriter
 * threads. Start order is fixed: writers first, then the fetcher, then a pause of sleepTime
 * milliseconds, then the transmitters. An SMSController thread polls for sms.stop and, once it
 * appears, stops the fetcher, the transmitters and the writers.
 */
package ralravan.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMPPClientSenderThreaded {
	static Log log = LogFactory.getLog(SMPPClientSenderThreaded.class.getName());
	private final static int smsQueueCapacity = 10000;
	private final static int dbWriterQueueCapacity = 15000;
	/**
	 * Bounded at 10000 entries and, being static, shared by the fetcher and every transmitter.
	 */
	static ArrayBlockingQueue<Sms> smsQueue = new ArrayBlockingQueue<Sms>(smsQueueCapacity);
	/**
	 * The two writer queues hold up to 15000 entries each and keep entries from the fetcher apart
	 * from entries from the transmitters.
	 */
	static ArrayBlockingQueue<Sms> dbWriterQueue4Fetcher = new ArrayBlockingQueue<Sms>(dbWriterQueueCapacity);
	static ArrayBlockingQueue<Sms> dbWriterQueue4Transmitter = new ArrayBlockingQueue<Sms>(dbWriterQueueCapacity);
	private GetDate gt;
	
	public SMPPClientSenderThreaded(Database db, String smppClientcfgFile, 
								String smppClientSendercfgFile, String sqlString, int validate){
		String baseSmsThreadName = "smsThread";
		String baseDbWriterFetchThreadName = "dbWriter4FThread";
		String baseDbWriterTransThreadName = "dbWriter4TThread";
		int sleepTime = 5000;
		int transmitterThreadCount = 5;
		int dbWriterThreadCount = 10;
		
		String threadCountStr = "5";
		String sleepTimeStr = "5000";
		String dbWriterThreadCountStr = "10";
		
		gt = new GetDate();
		
		File file = new File("sms.stop");
		boolean exists = file.exists();
		
		if(exists){
			log.error(gt.getDateTime() + "|Stop file exists! Kindly delete before starting the application!");
			System.exit(0);
		}
		
		//Start controller for producers and consumers. This thread will stop all the workers
		SMSController dataController = new SMSController();
		new Thread(dataController).start();
					
		Properties properties = new Properties();
		String configFile = "conf/smsapp.cfg";
		
		//Get properties from file. All properties are optional; default values will be assumed if they are missing
		try{
			FileInputStream confFile = new FileInputStream(configFile);
			properties.load(confFile);
			confFile.close();	//close the file
			
			transmitterThreadCount = Integer.parseInt(properties.getProperty("transmitterThreadCount", threadCountStr));
			sleepTime = Integer.parseInt(properties.getProperty("sleepTime", sleepTimeStr));
			dbWriterThreadCount = Integer.parseInt(properties.getProperty("dbWriterThreadCount", dbWriterThreadCountStr));
		}catch(Exception e){
			log.error(gt.getDateTime() + "|Error configuring consumer: " + e.toString() + "|Configuring default values");
		}
		
		//Start dbWriter threads
		TransmitterDbWriter[] dbWriters4Fetcher = new TransmitterDbWriter[dbWriterThreadCount];
		TransmitterDbWriter[] dbWriters4Transmitters = new TransmitterDbWriter[dbWriterThreadCount];
		// Each pass starts two writers, one per queue, so the default count of 10 gives 20 writer
		// threads; all of them receive the same database object, the value 1 and the sender config
		// file.
		for(int i = 0; i < dbWriterThreadCount; i++){
			dbWriters4Fetcher[i] = new TransmitterDbWriter(db, baseDbWriterFetchThreadName + i, dbWriterQueue4Fetcher, 1, smppClientSendercfgFile);
			dbWriters4Transmitters[i] = new TransmitterDbWriter(db, baseDbWriterTransThreadName + i, dbWriterQueue4Transmitter, 1, smppClientSendercfgFile);
			new Thread(dbWriters4Fetcher[i]).start();
			new Thread(dbWriters4Transmitters[i]).start();
		}
		
		//Start provider of data(TransmitterDbFetcher class) and wait for 'sleepTime' milliseconds before starting consumers
		TransmitterDbFetcher dataProducer = new TransmitterDbFetcher(db, sqlString, dbWriters4Fetcher, smsQueue, dbWriterQueue4Fetcher);
		new Thread(dataProducer).start();
		
		// The log shows whole seconds by integer division, so 2500 ms prints as 2 secs; an
		// interrupt only cuts the wait short, and the transmitters start anyway.
		try{
			log.info("Sleeping for " + (sleepTime/1000) + " secs");
			Thread.sleep(sleepTime);
		}catch(InterruptedException ie){
			log.error(gt.getDateTime() + "|Main thread sleep interrruped!!|" + ie.toString());
		}
		
		//populate method argument with the thread name; used for logging
		SmsTransmitter[] dtt = new SmsTransmitter[transmitterThreadCount];
		// Each transmitter receives both config files and the validate value unchanged from the
		// caller, and takes from the same smsQueue.
		for(int i = 0; i < transmitterThreadCount; i++){
			dtt[i] = new SmsTransmitter(db, baseSmsThreadName + i, smsQueue, dbWriterQueue4Transmitter, 
										smppClientcfgFile,  smppClientSendercfgFile, validate);
			new Thread(dtt[i]).start();
		}
	}

	/**
	 * Starts the service with the settings of conf/smsapp.cfg; it runs until sms.stop appears.
	 */
	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		FileInputStream confFile = new FileInputStream("conf/smsapp.cfg");
		p.load(confFile);
		confFile.close();
		// validate must be present and numeric: Integer.parseInt throws NumberFormatException on a
		// missing key, ending main before the constructor runs.
		new SMPPClientSenderThreaded(new Database(p.getProperty("db_type"), p.getProperty("db_name"), p.getProperty("db_host"), p.getProperty("db_username"), p.getProperty("db_password")),
				p.getProperty("smppClientcfgFile"), p.getProperty("smppClientSendercfgFile"), p.getProperty("sqlString"), Integer.parseInt(p.getProperty("validate")));
	}
}
