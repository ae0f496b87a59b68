/*
 * Starts a threaded receive pipeline, unless a file named sms.stop is already present. It launches
 * a controller thread, then a configurable number of SmsReceiver threads, then a configurable
 * number of ReceiverDbWriter threads. The receivers and the writers are all handed one static
 * bounded queue of Sms objects. Thread counts come from conf/smsapp.cfg, which main also reads for
 * the receiver config file, the database settings and the stored procedure name.
 */
package ralravan.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMPPClientReceiverThreaded {
	static Log log = LogFactory.getLog(SMPPClientReceiverThreaded.class.getName());
	private final static int dbWriterQueueCapacity = 10000;
	/**
	 * Static, so every receiver and writer built here shares this single queue, bounded at
	 * dbWriterQueueCapacity entries.
	 */
	static ArrayBlockingQueue<Sms> dbWriterQueue = new ArrayBlockingQueue<Sms>(dbWriterQueueCapacity);
	private GetDate gt;
	
	public SMPPClientReceiverThreaded(String configFile, PooledDatabase db, String storedProcedure) {
		String baseSmsThreadName = "smsThread";
		String baseDbThreadName = "dbThread";
		int sleepTime = 5000;
		String sleepTimeStr = "5000";
		gt = new GetDate();
		File file = new File("sms.stop");
		// Checked before any thread starts, so a leftover stop file ends the process with status 0
		// before any worker exists.
		boolean exists = file.exists();
		
		if(exists){
			log.error(gt.getDateTime() + "|Stop file exists! Kindly delete before starting the application!");
			System.exit(0);
		}
		
		//Start controller for producers and consumers. This thread will stop all the workers
		retrieveSMSController dataController = new retrieveSMSController();
		new Thread(dataController).start();
					
		Properties properties = new Properties();
		String threadConfigFile = "conf/smsapp.cfg";
		
		String dbWriterThreadCountStr = "10";
		String receiverThreadCountStr = "5";
		int dbWriterThreadCount = 10;
		int receiverThreadCount = 5;
		
		//Get properties from file. All properties are optional; default values will be assumed if they are missing
		try{
			FileInputStream confFile = new FileInputStream(threadConfigFile);
			properties.load(confFile);
			confFile.close();	//close the file
			
			// The three values are parsed in order inside one try, so a bad value keeps the
			// defaults only from that point on: if sleepTime is not a number, receiverThreadCount
			// keeps its parsed value while dbWriterThreadCount stays 10.
			receiverThreadCount = Integer.parseInt(properties.getProperty("receiverThreadCount", receiverThreadCountStr));
			sleepTime = Integer.parseInt(properties.getProperty("sleepTime", sleepTimeStr));
			dbWriterThreadCount = Integer.parseInt(properties.getProperty("dbWriterThreadCount", dbWriterThreadCountStr));
		}catch(Exception e){
			log.error(gt.getDateTime() + "|Error configuring consumer: " + e.toString() + "|Configuring default values");
		}
		
		//Start sms receiver threads
		SmsReceiver[] smsReceivers = new SmsReceiver[receiverThreadCount];
		log.info(gt.getDateTime() + "|Configuring receiver threads; total threads: " + receiverThreadCount);
		// Thread names are the base name plus the index, e.g. smsThread0 to smsThread4 with the
		// default count of 5.
		for(int i = 0; i < receiverThreadCount; i++){
			smsReceivers[i] = new SmsReceiver(baseSmsThreadName + i, configFile, dbWriterQueue);
			new Thread(smsReceivers[i]).start();
		}
		
		//Start sms receiver db writer threads
		log.info(gt.getDateTime() + "|Configuring receiver db writer threads; total threads: " + dbWriterThreadCount);
		// Runs before any writer is created and passes three more than the writer count; with the
		// default of 10 writers it passes 13.
		ReceiverDbWriter.setDbConnection(db, dbWriterThreadCount + 3);
		ReceiverDbWriter[] receiverDbWriters = new ReceiverDbWriter[dbWriterThreadCount];
		for(int i = 0; i < dbWriterThreadCount; i++){
			receiverDbWriters[i] = new ReceiverDbWriter(baseDbThreadName + i, storedProcedure, dbWriterQueue);
			new Thread(receiverDbWriters[i]).start();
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
		// Unlike the constructor, main has no fallbacks: a missing conf/smsapp.cfg throws from
		// FileInputStream before anything starts, and absent keys reach the constructor and
		// PooledDatabase as null.
		new SMPPClientReceiverThreaded(p.getProperty("receiverConfigFile"), new PooledDatabase(p.getProperty("db_type"), p.getProperty("db_name"), p.getProperty("db_host"), p.getProperty("db_username"), p.getProperty("db_password")), p.getProperty("storedProcedure"));
	}
}
