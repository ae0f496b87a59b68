package ralravan.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wires the load test: one shared queue, the stop-file controller, one file reader and a fixed
 * number of SOAP client threads.
 */
public class LoadTester {

	static Log log = LogFactory.getLog(LoadTester.class.getName());
	/**
	 * Capacity of the message queue, that shall hold the data read from the
	 * data file. The data stored in this queue is assigned to the soap client
	 * threads, for further processing.
	 * */

	private static final int dbWriterQueueCapacity = 10000; // Capacity of object dbWriterQueue

	/**
	 * Static, so every LoadTester shares one queue; its 10000 capacity is what LoadReader's 5000
	 * free-slot threshold is measured against.
	 */
	static ArrayBlockingQueue<Sms> dbWriterQueue = new ArrayBlockingQueue<Sms>(
			dbWriterQueueCapacity);

	private GetDate gt;

	// Class Constructor
	public LoadTester(String configFile, Database db, String storedProcedure) {

		
		
		
		/** Initialise application variables */

		String baseDbThreadName = "dbThread";
		String baseSoapClientThreadName = "soapThread";

		int sleepTime = 5000; // Length of time for which a thread pauses

		String sleepTimeStr = "5000";
		
		gt = new GetDate();

		// refuse to start while the stop file exists
		File file = new File("load.stop");
		boolean exists = file.exists();
		// The controller stops everything as soon as it sees load.stop, so starting with the file
		// present would shut down at once. The exit status is 0.
		if (exists) {
			log.error(gt.getDateTime()
					+ "|"
					+ "Stop file exists! Kindly delete before starting the application!");
			System.exit(0);
		}

		// start the thread that controls this application
		LoadTesterController dataController = new LoadTesterController();
		new Thread(dataController).start();

		// Initialise values stored in configFile
		Properties properties = new Properties();
		FileInputStream confFile;
		String threadConfigFile = configFile;

		String dbWriterThreadCountStr = "25";
		int dbWriterThreadCount = 25;
		// soapClientThreadCount is not read from the configuration, so 25 client threads always
		// start.
		int soapClientThreadCount = 25;

		String dataFile = "";
		String notificationUri = "http://203.0.113.10:8080/notificationmanager/ClientNotificationManager";

		// Read application variables stored in the configuration file
		// Variables read here overwrite those defined in the constructor
		try {

			confFile = new FileInputStream(threadConfigFile);
			try {
				properties.load(confFile);
			} finally {
				confFile.close();
			}

			// An error stops parsing at that point: keys parsed earlier keep their new values,
			// later ones keep their defaults. If dataFile is absent, the reader path becomes
			// data/null.
			sleepTime = Integer.parseInt(properties.getProperty("sleepTime",
					sleepTimeStr));
			dbWriterThreadCount = Integer
					.parseInt(properties.getProperty("dbWriterThreadCount",
							dbWriterThreadCountStr));
			dataFile=properties.getProperty("dataFile");
			notificationUri = properties.getProperty("notificationUri", notificationUri);

		} catch (Exception e) {
			log.error(gt.getDateTime() + "|" + "Error configuring consumer: "
					+ e.toString() + "|" + "Configuring default values");
		}

		// start the thread responsible for reading from the file

		LoadReader dataProducer = new LoadReader(
				db, dataFile, dbWriterQueue);
		new Thread(dataProducer).start();

		// Create the soap client threads
		LoadTesterSoapClient[] loadTesterSoapClient = new LoadTesterSoapClient[soapClientThreadCount];
		for (int i = 0; i < soapClientThreadCount; i++) {

			loadTesterSoapClient[i] = new LoadTesterSoapClient(
					baseSoapClientThreadName + i, dbWriterQueue, notificationUri);
			new Thread(loadTesterSoapClient[i]).start();
		}

	}

	/**
	 * Starts the load test with the settings of conf/smsapp.cfg; it runs until load.stop appears.
	 */
	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		FileInputStream confFile = new FileInputStream("conf/smsapp.cfg");
		p.load(confFile);
		confFile.close();
		new LoadTester(p.getProperty("loadTesterConfigFile"), new Database(p.getProperty("db_type"), p.getProperty("db_name"), p.getProperty("db_host"), p.getProperty("db_username"), p.getProperty("db_password")), p.getProperty("storedProcedure"));
	}
}
