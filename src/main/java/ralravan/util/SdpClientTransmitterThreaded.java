/*
 * Sets up worker threads around two bounded queues held in static fields, so every worker handed
 * them shares the same instances. The constructor exits if a stop file exists, then starts a
 * controller thread and reads a table name, thread counts and a pause from a config file. It
 * starts the database writer threads and one reader thread given the SMS queue. After the pause it
 * starts transmitter threads given both queues. main only loads database settings and calls the
 * constructor.
 */
package ralravan.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SdpClientTransmitterThreaded
{

	static Log						log	= LogFactory.getLog(SdpClientTransmitterThreaded.class.getName());
	/**
	 * Fixed bounds: once a queue is full, further inserts block or fail, depending on which insert
	 * method the workers call.
	 */
	private static final int		smsQueueCapacity		= 10000;
	private static final int		dbWriterQueueCapacity	= 50000;
	static ArrayBlockingQueue<Sms>	smsQueue				= new ArrayBlockingQueue<Sms>(smsQueueCapacity);						// SMS
	static ArrayBlockingQueue<Sms>	dbWriterQueue			= new ArrayBlockingQueue<Sms>(dbWriterQueueCapacity);					// Response
																																	// SMS
	private GetDate					gt;

	public SdpClientTransmitterThreaded(Database db, String smppClientcfgFile, String sdpClientSenderCfgFile, String sqlString, int validate)
	{
		String baseSmsThreadName = "smsThread";
		String baseDbWriterThreadName = "dbWriterThread";
		String smsTable = "sent_sms_t";
		// Defaults stay in force when the config file can't be read or a key is absent.
		int sleepTime = 5000, transmitterThreadCount = 5, dbWriterThreadCount = 10;
		String threadCountStr = "5", sleepTimeStr = "5000", dbWriterThreadCountStr = "10";

		gt = new GetDate();
		// The relative path resolves against the working directory, and the check runs before any
		// thread starts.
		File file = new File("sms.stop");
		boolean exists = file.exists();
		if (exists == true)
		{
			log.error(gt.getDateTime() + "|Stop file exists! Kindly delete before starting the application!");
			System.exit(0);
		}
		Controller4SdpTransmitter dataController = new Controller4SdpTransmitter();
		Thread controllerThread = new Thread(dataController);
		controllerThread.start();

		Properties properties = new Properties();
		String configFile = "conf/smsapp.cfg";
		try
		{
			FileInputStream confFile = new FileInputStream(configFile);
			properties.load(confFile);
			confFile.close();
			smsTable = properties.getProperty("smsTable", smsTable);
			transmitterThreadCount = Integer.parseInt(properties.getProperty("transmitterThreadCount", threadCountStr));
			sleepTime = Integer.parseInt(properties.getProperty("sleepTime", sleepTimeStr));
			dbWriterThreadCount = Integer.parseInt(properties.getProperty("dbWriterThreadCount", dbWriterThreadCountStr));
		}
		catch (Exception e)
		{
			// Values parsed before a failing key are kept. If sleepTime is "abc", smsTable and
			// transmitterThreadCount are already set, but dbWriterThreadCount stays 10.
			log.error(gt.getDateTime() + "|Error configuring consumer: " + e.toString() + "|Configuring default values");
		}

		DbWriter4SdpTransmitter dbWriters4Transmitters[] = new DbWriter4SdpTransmitter[dbWriterThreadCount];

		for (int i = 0; i < dbWriterThreadCount; i++)
		{
			// With the default count, the writers are named dbWriterThread0 through
			// dbWriterThread9.
			dbWriters4Transmitters[i] = new DbWriter4SdpTransmitter(db, baseDbWriterThreadName + i, dbWriterQueue, 1, sdpClientSenderCfgFile, smsTable);
			Thread dbWriterThread = new Thread(dbWriters4Transmitters[i]);
			dbWriterThread.start();
		}

		DbReader4SdpTransmitter dataProducer = new DbReader4SdpTransmitter(db, sqlString, smsQueue, smsTable);
		Thread producerThread = new Thread(dataProducer);
		producerThread.start();

		try
		{
			// Integer division: 5000 logs 5 secs, and 1500 logs 1.
			log.info("Sleeping for " + (sleepTime / 1000) + " secs");
			Thread.sleep(sleepTime);
		}
		catch (InterruptedException ie)
		{
			// An interrupt only shortens the pause; the transmitters still start.
			log.error(gt.getDateTime() + "|Main thread sleep interrruped!!|" + ie.toString());
		}

		SdpTransmitter sdpTransmitter[] = new SdpTransmitter[transmitterThreadCount];

		for (int i = 0; i < transmitterThreadCount; i++)
		{
			sdpTransmitter[i] = new SdpTransmitter(db, baseSmsThreadName + i, smsQueue, dbWriterQueue, sdpClientSenderCfgFile, validate);
			Thread smsThread = new Thread(sdpTransmitter[i]);
			smsThread.start();
		}
	}

	/**
	 * Starts the service with the settings of conf/smsapp.cfg; it runs until sms.stop appears.
	 */
	public static void main(String[] args) throws Exception
	{
		Properties p = new Properties();
		FileInputStream confFile = new FileInputStream("conf/smsapp.cfg");
		p.load(confFile);
		confFile.close();
		// A missing or non-numeric validate value makes Integer.parseInt throw, and main lets it
		// propagate.
		new SdpClientTransmitterThreaded(new Database(p.getProperty("db_type"), p.getProperty("db_name"), p.getProperty("db_host"), p.getProperty("db_username"), p.getProperty("db_password")),
				p.getProperty("smppClientcfgFile"), p.getProperty("sdpClientSenderCfgFile"), p.getProperty("sqlString"), Integer.parseInt(p.getProperty("validate")));
	}
}
