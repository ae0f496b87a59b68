/*
 * Builds and starts a threaded send pipeline with one writer pool and a configurable table name,
 * unless a file named sms.stop exists. A Controller4Transmitter thread starts first, followed by a
 * pool of DbWriter4Transmitter threads sharing one static writer queue. Next, a
 * DbReader4Transmitter is given the SQL string, the table name and a static SMS queue. After a
 * pause of sleepTime milliseconds, a pool of SmppTransmitter threads starts, each given both
 * queues. Thread counts, pause length and table name come from conf/smsapp.cfg, with a written
 * default for each.
 */
package ralravan.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMPPClientTransmitterThreaded {
	static Log log = LogFactory.getLog(SMPPClientTransmitterThreaded.class.getName());
	private final static int smsQueueCapacity = 10000;
	private final static int dbWriterQueueCapacity = 50000;
	static ArrayBlockingQueue<Sms> smsQueue = new ArrayBlockingQueue<Sms>(smsQueueCapacity);
	/**
	 * Bounded at 50000 entries, five times the SMS queue, and shared by every transmitter and
	 * writer.
	 */
	static ArrayBlockingQueue<Sms> dbWriterQueue = new ArrayBlockingQueue<Sms>(dbWriterQueueCapacity);
	private GetDate gt;
	
	public SMPPClientTransmitterThreaded(Database db, String smppClientcfgFile, 
								String smppClientSendercfgFile, String sqlString, int validate){
		String baseSmsThreadName = "smsThread";
		String baseDbWriterThreadName = "dbWriterThread";
		String smsTable = "sent_sms_t";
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
		Controller4Transmitter dataController = new Controller4Transmitter();
		new Thread(dataController).start();
					
		Properties properties = new Properties();
		String configFile = "conf/smsapp.cfg";
		
		//Get properties from file. All properties are optional; default values will be assumed if they are missing
		try{
			FileInputStream confFile = new FileInputStream(configFile);
			properties.load(confFile);
			confFile.close();	//close the file
			// Read before the numbers, so a configured table name survives even if a later number
			// fails to parse; with no setting the reader and writers both use sent_sms_t.
			smsTable = properties.getProperty("smsTable", smsTable);
			transmitterThreadCount = Integer.parseInt(properties.getProperty("transmitterThreadCount", threadCountStr));
			sleepTime = Integer.parseInt(properties.getProperty("sleepTime", sleepTimeStr));
			dbWriterThreadCount = Integer.parseInt(properties.getProperty("dbWriterThreadCount", dbWriterThreadCountStr));
		}catch(Exception e){
			log.error(gt.getDateTime() + "|Error configuring consumer: " + e.toString() + "|Configuring default values");
		}
		
		//Start dbWriter threads
		DbWriter4Transmitter[] dbWriters4Transmitters = new DbWriter4Transmitter[dbWriterThreadCount];
		// Writers start before the reader and the transmitters; each gets the same database
		// object, queue, value 1, sender config file and table name.
		for(int i = 0; i < dbWriterThreadCount; i++){
			dbWriters4Transmitters[i] = new DbWriter4Transmitter(db, baseDbWriterThreadName + i, dbWriterQueue, 1, smppClientSendercfgFile, smsTable);
			new Thread(dbWriters4Transmitters[i]).start();
		}
		
		//Start provider of data(DbReader4Transmitter class) and wait for 'sleepTime' milliseconds before starting consumers
		DbReader4Transmitter dataProducer = new DbReader4Transmitter(db, sqlString, smsQueue, smsTable);
		new Thread(dataProducer).start();
		
		// An interrupt only shortens this pause; the transmitters are started either way, and a
		// sleepTime of 2500 logs as 2 secs because of integer division.
		try{
			log.info("Sleeping for " + (sleepTime/1000) + " secs");
			Thread.sleep(sleepTime);
		}catch(InterruptedException ie){
			log.error(gt.getDateTime() + "|Main thread sleep interrruped!!|" + ie.toString());
		}
		
		//populate method argument with the thread name; used for logging
		SmppTransmitter[] transmitter = new SmppTransmitter[transmitterThreadCount];
		// Names run from smsThread0 to one less than transmitterThreadCount; every transmitter is
		// given both static queues, both config files and validate.
		for(int i = 0; i < transmitterThreadCount; i++){
			transmitter[i] = new SmppTransmitter(db, baseSmsThreadName + i, smsQueue, dbWriterQueue, smppClientcfgFile,  smppClientSendercfgFile, validate);
			new Thread(transmitter[i]).start();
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
		// A missing or non-numeric validate key makes Integer.parseInt throw, and a missing
		// conf/smsapp.cfg throws from FileInputStream, so main stops before any thread starts.
		new SMPPClientTransmitterThreaded(new Database(p.getProperty("db_type"), p.getProperty("db_name"), p.getProperty("db_host"), p.getProperty("db_username"), p.getProperty("db_password")),
				p.getProperty("smppClientcfgFile"), p.getProperty("smppClientSendercfgFile"), p.getProperty("sqlString"), Integer.parseInt(p.getProperty("validate")));
	}
}
