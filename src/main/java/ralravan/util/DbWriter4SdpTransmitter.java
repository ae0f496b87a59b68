package ralravan.util;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	Name    : DbWriter4SdpTransmitter.java
 *	Desc    : Takes batches of sms from dbWriterQueue after sending
 * and updates the db entries accordingly
 *
 */
class DbWriter4SdpTransmitter implements Runnable
{
	private static Log log = LogFactory.getLog(DbWriter4SdpTransmitter.class.getName());
	private static GetDate gt;
	private Database db;
	private String threadName;
	private int threadArraySize = 250;
	private ArrayBlockingQueue<Sms> dbWriterQueue;
	private ArrayList<Sms> data = null;
	/**
	 * Static and only ever incremented, so it counts writers constructed, not writers still
	 * running.
	 */
	private static int dbWriterThreadCount = 0;
	/**
	 * Static and volatile: one call stops every writer, and each run loop sees the change.
	 */
	private static volatile boolean stopTransmitterDbWriter = false;
	private int sleepTime = 5000;
	/**
	 * 0 stops after the first batch handled once the stop flag is set; any other value keeps
	 * draining until the queue is empty.
	 */
	private int stopType = 1;
	
	Properties properties = new Properties();
	private String updateType = "0";
	private String procUpdateSubmitted = "UPDATE_SMS_SUBMITTED";
	private String procRequeue = "REQUEUE_SMS";
	private String smsTable;

	/**
	 * Constructor for setting required class variables
	 */
	public DbWriter4SdpTransmitter(Database db, String threadName, 
			ArrayBlockingQueue<Sms> dbWriterQueue, int stopType, String sdpClientSenderCfgFile, String smsTable)
	{
		this.threadName = threadName;
		this.dbWriterQueue = dbWriterQueue;
		this.stopType = stopType;
		this.db = new Database(db.getDbType(), db.getDbName(), db.getHost(), db.getUsername(), db.getPassword());
		this.smsTable = smsTable;
		gt = new GetDate();
		dbWriterThreadCount++;//increment thread counter
		// Defaults in the fields stay in force if the file cannot be read or a key is absent.
		loadProperties(sdpClientSenderCfgFile);
	}
	
	private void loadProperties(String configFile)
	{	
		try
		{
			FileInputStream cfgFile = new FileInputStream(configFile);
			properties.load(cfgFile);
			cfgFile.close();

			procUpdateSubmitted = properties.getProperty("procUpdateSubmitted",procUpdateSubmitted);
			procRequeue = properties.getProperty("procRequeue",procRequeue);
			// "0" writes through stored procedures and "1" through a direct update. With any other
			// value, batches are taken off the queue and nothing is written.
			updateType = properties.getProperty("updateType",updateType);
		}
		catch (Exception e)
		{
			log.error(gt.getDateTime()+"|"+"TransmitterDbWriter: "+e.toString());
		}
	}
	
	/**
	 * Method stopTransmitterDbWriter sets the status of stopTransmitterDbWriter to true signalling the db writers to wind up
	 */
	public static void stopTransmitterDbWriter()
	{
		log.info(gt.getDateTime()+"|"+"Received stopTransmitterDbWriter request...");
		stopTransmitterDbWriter = true;
	}

	/** 
	 * Method getData() takes a batch of sms from dbWriterQueue for processing
	 * @return Returns arraylist containing the batch
	 */
	private ArrayList getData()
	{
		// A new list on every call, so getQueueSize reports only the latest batch.
		data = new ArrayList<Sms>(threadArraySize);

		if(dbWriterQueue.size() > 0)
		{
			// Takes at most threadArraySize (250) messages per batch.
			dbWriterQueue.drainTo(data, threadArraySize);//fetch threadArraySize elements
			log.debug(gt.getDateTime()+"|"+threadName+"|"+"getQueuedData|"+"Assigned new data batch");
		}
		else
		{
			try
			{
				log.debug(gt.getDateTime()+"|"+threadName+"|"+"getQueuedData|"+"sleeping; queue is empty;" + " current size: " + dbWriterQueue.size());
				// On an empty queue, the method sleeps and then returns an empty list.
				Thread.sleep(sleepTime);
			}	
			catch(InterruptedException ie)
			{
				log.warn(gt.getDateTime()+"|"+threadName+"|"+"getQueuedData|"+ie.toString());
			}
		}
		return data;
	}
	
	/** 
	 * Method getQueueSize() returns the size of the internal array
	 * @return int - queue size
	 */	
	public int getQueueSize()
	{
		if(data != null)
			return data.size();
		return 0;
	}
	
	/** 
	 * Method getThreadCount() returns db writer thread count
	 * @return int - thread count
	 */	
	public static int getThreadCount()
	{
		return dbWriterThreadCount;
	}

	/** 
	 * Method getThreadName() returns db writer thread name
	 * @return String - thread name
	 */	
	public String getThreadName()
	{
		return threadName;
	}

	/** 
	 * Method run() writes the submission results to the database
	 */
	public void run()
	{
		Sms sms = null;    	  	
		String updateQuery = "update "+smsTable+" set sms_submitted = ?, date_submitted = to_date(?, 'yyyy-mm-dd hh24:mi:ss') where id = ?";
		
		// Keeps running until a stop is requested and the queue is empty.
		while(!stopTransmitterDbWriter || (stopTransmitterDbWriter && (dbWriterQueue.size()>0)))
		{
			try
			{
				this.data = getData();//fetch data from dbWriter queue
				Iterator<Sms> smsQueueIterator = this.data.iterator();
				
				// A connection is held only while there is work; an empty batch closes it.
				if(smsQueueIterator.hasNext())//there's data - open connection
				{
					if(!db.isConnected()) db.initialise_connection();
				}
				else if(db.isConnected())//if no data ensure connection is closed if previously opened
				{
					db.close_connection();
				}			
				
				while(smsQueueIterator.hasNext())//start updating db
				{
					sms = smsQueueIterator.next();
					
					try
					{
						if(updateType.equals("0"))
						{
							// Status 1 is recorded as submitted; any other status sends the message
							// back through procRequeue.
							if(sms.getSubmitStatus() == 1)
							{
								ArrayList<Object> params = new ArrayList<Object>();
								// Parameter order must match the procUpdateSubmitted procedure's
								// signature.
								params.add(sms.getSequenceNumber());
								params.add(sms.getReceiver());
								params.add(sms.getMessage());
								params.add(sms.getQueuedDate());
								params.add(sms.getSubmitDate());
								params.add(sms.getSubmitStatus());
								db.executeStoredProcedure(procUpdateSubmitted, params);
							}
							else
							{
								ArrayList<Object> params = new ArrayList<Object>();
								params.add(sms.getSequenceNumber());							
								db.executeStoredProcedure(procRequeue, params);
							}						
						}
						else if(updateType.equals("1"))
						{
							if(sms.getSubmitStatus() == 1)
							{
								ArrayList<Object> params = new ArrayList<Object>();
								// Order matches the placeholders: status, submit date in yyyy-mm-dd
								// hh24:mi:ss form, then id.
								params.add(sms.getSubmitStatus());
								params.add(sms.getSubmitDate());
								params.add(sms.getSequenceNumber());
								db.generic_sql_prepared(updateQuery, params);
							}
							else
							{
								ArrayList<Object> params = new ArrayList<Object>();
								params.add(sms.getSequenceNumber());							
								db.executeStoredProcedure(procRequeue, params);
							}
						}
					}
					catch(Exception e)
					{
						// A failed item is logged and the rest of the batch is still written.
						log.error(gt.getDateTime()+"|"+"dbWriter|"+threadName+"|"+"Cannot update message|"+sms.getSequenceNumber()+"|"+e.toString());
					}
				}
				
				if(stopTransmitterDbWriter && stopType==0) break;				

			}
			catch(Exception e)
			{
				log.error(gt.getDateTime()+"|"+"dbWriter|"+threadName+"|"+"Cannot update message|"+(sms == null ? null : sms.getMessageId())+"|"+e.toString());
			}			
		}
		db.close_connection();
		if(stopTransmitterDbWriter)
			log.info(gt.getDateTime()+"|"+"Stopped dbWriterThread "+threadName);
	}
}
