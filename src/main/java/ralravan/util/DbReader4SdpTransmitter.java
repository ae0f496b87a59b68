/*
 * Feeds the shared in-memory sms queue from the database. The constructor copies the connection
 * settings, runs INIT_DATA once and starts three fixed-rate loggers for per-second, per-minute and
 * per-hour throughput. run() repeats one pass until the static stop flag is set. Each pass waits
 * for free queue space, runs the configured query, offers each row as an Sms, hands rejected rows
 * back through requeue_sms, adds the batch count to queuing_stats and closes the connection. The
 * row counters are incremented by run() and read and reset by the scheduler thread.
 */
package ralravan.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Name          : DbReader4SdpTransmitter.java
 * Description   : Fetches queued sms from db and places each sms into the application queue
 * smsQueue
 * 
 */
class DbReader4SdpTransmitter implements Runnable
{
	/**
	 * The GetDate is static, so all instances and the static stopProducer() share it, and each
	 * constructor replaces it.
	 */
	private static Log log= LogFactory.getLog(DbReader4SdpTransmitter.class.getName());
	private Database db= null;
	private static GetDate gt;
	SimpleDateFormat  sdf = new SimpleDateFormat("HHmmssSS");
	String uri = "";
	/**
	 * The wait in milliseconds between queue-space checks, so 5000 gives the "sleeping 5 secs"
	 * messages.
	 */
	private int sleepTime = 5000;
	/**
	 * The number of free slots the queue must have before a query runs; it is compared with
	 * remainingCapacity(), not size().
	 */
	private int repopulateQueueThreshold = 5000;
	private ArrayBlockingQueue<Sms> smsQueue;
	/**
	 * Static and volatile, so one stopProducer() call ends the loop of every instance, whichever
	 * thread sets it.
	 */
	private static volatile boolean stopProducer = false;
	private String sqlString, smsTable;
	private int tps, tpm, tph;
	/**
	 * One thread runs all three rate loggers in turn.
	 */
	final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	final ScheduledFuture<?> tpsHandle, tpmHandle, tphHandle;

    /**
     * Constructor; copies the db settings, initialises data and schedules the
     * transaction rate loggers
     */
    public DbReader4SdpTransmitter(Database db, String sqlString, ArrayBlockingQueue<Sms> smsQueue, String smsTable)
    {
    	gt= new GetDate();
		// A separate Database is built from the given settings, so this reader opens and closes
		// its own connection.
		this.db = new Database(db.getDbType(), db.getDbName(), db.getHost(), db.getUsername(), db.getPassword());        
        this.sqlString = sqlString;
        this.smsQueue = smsQueue;
        this.smsTable = smsTable;
        log.debug(gt.getDateTime()+"|"+"Initialising data...");
    	// INIT_DATA runs once, before any fetch and before the rate loggers start.
    	initialise();
    	log.debug(gt.getDateTime()+"|"+"Done with data initialisation");
        // Each first delay equals its period, so the first report covers a full second, minute or
        // hour.
        tpsHandle = scheduler.scheduleAtFixedRate(tpsCalculator, 1, 1, TimeUnit.SECONDS);
    	tpmHandle = scheduler.scheduleAtFixedRate(tpmCalculator, 60, 60, TimeUnit.SECONDS);
    	tphHandle = scheduler.scheduleAtFixedRate(tphCalculator, 3600, 3600, TimeUnit.SECONDS);
    }
    /**
     * Initialise data by calling the INIT_DATA stored procedure
     */
    final void initialise()
    {
        ArrayList<Object> params = new ArrayList<Object>();
        String init_data_proc_name = "INIT_DATA";
        // The connection is opened only for the procedure call and closed again, so run() starts
        // without one.
        db.initialise_connection();
        db.executeStoredProcedure(init_data_proc_name, params);
        db.close_connection();
    }
    
    /**
     * Method stopProducer sets the status of stopProducer to true signalling
     * DbReader to wind up
     */
    public static void stopProducer()
    {
    	log.info(gt.getDateTime()+"|"+"Received stopProducer request...");
		stopProducer = true;
	}
    
    /**
     * Runnable's run() method
     */
    public void run()
    {      
        ResultSet rs = null;
        int jobCount = 0;
        int maxSmsId = 0;
        // Adds this pass's row count to the stats row, matching the table name case-insensitively
        // because upper() is applied to both sides.
        String updateQuery = "update queuing_stats set current_record = current_record + ? where upper(table_name) = upper('"+smsTable+"')";
        String requeueProc = "requeue_sms";
        /*
         * Fetch queued messages and add sms objects to smsQueue
         */
        while(!stopProducer)
        {
        	db.initialise_connection();//get db connection        	
        	// Sleeps until at least 5000 slots are free: with a capacity of 10000, 6000 queued
        	// leaves 4000 free and it waits, while 4000 queued leaves 6000 free and it fetches.
        	while( (repopulateQueueThreshold > (smsQueue.remainingCapacity())) && (!stopProducer))//repopulate queue in sleepTime intervals, as long as not past threshold
            {            	         	
                try
                {
                	log.warn(gt.getDateTime()+"|"+"populateSmsQueue: "+"sleeping "+(sleepTime/1000)+" secs; current size: "+ smsQueue.size());
                	Thread.sleep(sleepTime);
                }
                catch (InterruptedException ie)
                {                	              
                	log.warn(gt.getDateTime()+"|"+"populateSmsQueue: "+ie.toString());
                }
            }
        	
        	// The query is skipped when a stop arrived during the wait, so no new rows are read.
        	if(!stopProducer)//check if stopProducer request was sent at end of while loop above
			{
        		rs = db.get_records(sqlString);
				jobCount = 0;
			}
        	
        	try
            {
                while (rs.next() && !stopProducer)               
                {
                	// The queued date comes from the row's date_queued column.
                	Sms sms= new Sms(rs.getInt("id"), rs.getString("sender"), rs.getString("msisdn"), rs.getString("message"), rs.getString("service_type"), rs.getString("date_queued"),1);
                    jobCount++;
                    
                    maxSmsId = rs.getInt("id");
                    // Each row read counts, including rows later handed to requeue_sms.
                    tps++;tpm++;tph++;//transactions per sec/min/hour
                    
                    if (smsQueue.offer(sms))//try and add sms to queue
    				{
    					log.info(gt.getDateTime()+"|"+"populateSmsQueue|"+rs.getString("id")+"|"+rs.getString("msisdn"));             					
    				}
    				else//data was not added to queue
    				{
    					// After a rejected offer, waits while fewer than 5 slots are free, then
    					// tries once more.
    					while(smsQueue.remainingCapacity() < 5 && !stopProducer)
    					{
    						log.warn(gt.getDateTime()+"|"+"populateSmsQueue: "+"smsQueue at max capacity!"+smsQueue.size()+" "+"elements|Sleeping for "+(sleepTime/1000)+" secs...");
	    					Thread.sleep(sleepTime);//too many elements to process at a time - sleep for sleepTime secs
    					}
    					
    					if(smsQueue.offer(sms))
						{                				
                			log.info(gt.getDateTime()+"|"+"populateSmsQueue|"+rs.getString("id")+"|"+rs.getString("msisdn"));                 				
						}
						else
						{
                			// The second offer also failed, so the message id goes back to the
                			// database through requeue_sms instead of being dropped.
                			log.error(gt.getDateTime()+"|"+"populateSmsQueue: Failed to add message_id: "+rs.getString("message_id")+"|"+rs.getString("msisdn"));                					
        					ArrayList<Object> params = new ArrayList<Object>();
        					params.add(sms.getMessageId());
        					db.executeStoredProcedure(requeueProc, params);
						}
    				}                    
                }
                
                ArrayList<Object> params = new ArrayList<Object>();
        		params.add(jobCount);
        		// Runs after the loop, so a batch cut short by a stop still records the rows read.
        		db.generic_sql_prepared(updateQuery, params);
        		
        		log.info(gt.getDateTime()+"|"+"populateSmsQueue|"+"Added "+jobCount+" elements to smsQueue");
        		// A fixed 2 s pause before the connection closes and the next pass begins.
        		Thread.sleep(2000);//wait for 2 secs                
            }
            catch (SQLException se)
            {
            	log.error(gt.getDateTime()+"|"+"populateSmsQueue: " + se.toString());
            }
            catch (NullPointerException ne)
            {
            	log.error(gt.getDateTime()+"|"+"populateSmsQueue: " + ne.toString());
            }
            catch (InterruptedException ie)
            {
            	log.error(gt.getDateTime()+"|"+"populateSmsQueue: " + ie.toString());
            }
            finally
            {
            	// Runs after every pass, whether it succeeded or failed, so each pass opens a new
            	// connection.
            	db.close_connection();
            }
    	}
        
        // cancel(true) interrupts a logger that is running, and shutdown() then lets the scheduler
        // thread end.
        tpsHandle.cancel(true);
    	tpmHandle.cancel(true);
    	tphHandle.cancel(true);
    	scheduler.shutdown();
    }
    
    /**
     * Resets the count every second, so each line shows the rows read in roughly the last second.
     */
    Runnable tpsCalculator = new Runnable(){
    	
        public void run() 
        {
        	log.info(gt.getDateTime()+"|"+"Transactions per second: "+tps);
            tps = 0;
        }
    };
    
    Runnable tpmCalculator = new Runnable(){
    	
        public void run() 
        {
        	log.info(gt.getDateTime()+"|"+"Total Transactions per min: "+tpm);
        	// For example, 1200 rows in a minute logs 1200.0 / 60 = 20.0 per second.
        	log.info(gt.getDateTime()+"|"+"Avg Transactions per sec: "+(double)tpm/60);            
            tpm = 0;
        }
    };
    
    Runnable tphCalculator = new Runnable(){
    	
        public void run() 
        {
        	log.info(gt.getDateTime()+"|"+"Total Transactions per hour: "+tph);
        	// For example, 72000 rows in an hour gives 1200.0 per minute and 20.0 per second.
        	log.info(gt.getDateTime()+"|"+"Avg Transactions per min: "+(double)tph/60);
        	log.info(gt.getDateTime()+"|"+"Avg Transactions per sec: "+(double)tph/3600);
            tph = 0;
        }
    };
}
