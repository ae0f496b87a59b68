/*
 * Fills the shared sms queue with rows from the database in repeated passes until the static stop
 * flag is set. Construction runs INIT_DATA once on a private copy of the connection settings and
 * schedules three throughput loggers on one scheduler thread. Each pass waits for enough free
 * space, queries, wraps each row as an Sms stamped with the time it was read, offers it to the
 * queue, requeues by sequence number any that cannot be placed, records the count in queuing_stats
 * and closes the connection. After the loop ends, the loggers are cancelled and the scheduler is
 * shut down.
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
 * 
 * Name          : DbReader4Transmitter.java
 * Description   : Fetches queued sms from the database and places them in a
 * thread-safe queue
 * 
 */
class DbReader4Transmitter implements Runnable
{
	private static Log log= LogFactory.getLog(DbReader4Transmitter.class.getName());
	private Database db= null;
	/**
	 * Static and overwritten by each constructor, so every instance and stopProducer() log through
	 * the latest GetDate.
	 */
	private static GetDate gt;
	SimpleDateFormat  sdf = new SimpleDateFormat("HHmmssSS");
	String uri = "";
	private int sleepTime = 5000;
	/**
	 * The free-slot threshold checked against remainingCapacity() before each query.
	 */
	private int repopulateQueueThreshold = 5000;
	private ArrayBlockingQueue<Sms> smsQueue;
	/**
	 * One static volatile flag, so stopProducer() stops the fetch loop of all instances.
	 */
	private static volatile boolean stopProducer = false;
	private String sqlString, smsTable;
	/**
	 * These counters are incremented in run() and zeroed by the scheduled loggers.
	 */
	private int tps, tpm, tph;
	final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	final ScheduledFuture<?> tpsHandle, tpmHandle, tphHandle;

    /**
     * Constructor; copies the db settings, initialises data and schedules the
     * transaction rate loggers
     */
    public DbReader4Transmitter(Database db, String sqlString, ArrayBlockingQueue<Sms> smsQueue, String smsTable)
    {
    	gt= new GetDate();
		// A new Database with the same settings, giving this thread a connection separate from the
		// caller's.
		this.db = new Database(db.getDbType(), db.getDbName(), db.getHost(), db.getUsername(), db.getPassword());        
        this.sqlString = sqlString;
        this.smsQueue = smsQueue;
        this.smsTable = smsTable;
        log.debug(gt.getDateTime()+"|"+"Initialising data...");
    	// Must run before the loggers and the fetch loop; the call opens and closes its own
    	// connection.
    	initialise();
    	log.debug(gt.getDateTime()+"|"+"Done with data initialisation");
        
    	// One-second, one-minute and one-hour rates, each first run one period after construction.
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
        // table_name is compared with the uppercased smsTable, so only stats rows stored in
        // uppercase are updated.
        String updateQuery = "update queuing_stats set current_record = current_record + ? where table_name = upper('"+smsTable+"')";
        String requeueProc = "requeue_sms";
    	/*
    	 * Fetch queued messages
    	 */
    	while(!stopProducer)
    	{    		
    		db.initialise_connection();//get database connection
    		
    		// Each pass waits in 5 s steps until at least 5000 slots are free; an interrupt is
    		// logged and the check repeats.
    		while( (repopulateQueueThreshold > (smsQueue.remainingCapacity())) && (!stopProducer))//repopulate queue in sleepTime intervals, as long as not past threshold
            {            	         	
                try
                {
                	log.warn(gt.getDateTime()+"|"+"populateSmsQueue: "+"sleeping "+(sleepTime/1000)+" secs; current size: "+ smsQueue.size());
                	Thread.sleep(sleepTime);//sleep for sleepTime secs
                }
                catch (InterruptedException ie)
                {                	              
                	log.warn(gt.getDateTime()+"|"+"populateSmsQueue: "+ie.toString());
                }
            }
    		
    		// The stop flag is checked again because it may have been set while waiting.
    		if(!stopProducer)//check if stopProducer request was sent at end of while loop above
			{
    			rs = db.get_records(sqlString);
				jobCount = 0;
			}   		
    		
    		try
            {
                while (rs.next() && !stopProducer)
                {
                	// The queued date is the time this row is read, not a database column.
                	Sms sms = new Sms(rs.getInt("id"), rs.getString("sender"), rs.getString("msisdn"), rs.getString("message"), rs.getString("service_type"), gt.getDateTime(),1);
                	jobCount++;
                    
                    // Every row read is counted, whether it is queued or requeued.
                    tps++;tpm++;tph++;//transactions per sec/min/hr counter
                    
                    if (smsQueue.offer(sms))//try adding data to queue
    				{
    					log.info(gt.getDateTime()+"|"+"populateSmsQueue|"+rs.getString("id")
    												+"|"+rs.getString("msisdn"));
    				}
    				else//data was not added to queue
    				{
    					// Retries only after at least 5 slots are free or a stop is requested.
    					while(smsQueue.remainingCapacity() < 5 && !stopProducer)
    					{
    						log.warn(gt.getDateTime()+"|"+"populateSmsQueue: "
						    			+"smsQueue at max capacity!"+smsQueue.size()+" "
						    			+"elements|Sleeping for "+(sleepTime/1000)+" secs...");
	    					Thread.sleep(sleepTime);//too many elements to process at a time - sleep for sleepTime secs
    					}
    					
    					// This is the single retry; there is no further loop.
    					if(smsQueue.offer(sms))
						{                				
                			log.info(gt.getDateTime()+"|"+"populateSmsQueue|"+rs.getString("id")
                					+"|"+rs.getString("msisdn"));                 				
						}
						else
						{
                			log.error(gt.getDateTime()+"|"+"populateSmsQueue: "
							    			+"Failed to add message_id: "
							    			+rs.getString("message_id")+"|"
					    			+rs.getString("msisdn"));                					
        					ArrayList<Object> params = new ArrayList<Object>();
        					// The row is handed back to the database by its sequence number.
        					params.add(sms.getSequenceNumber());
        					db.executeStoredProcedure(requeueProc, params);
						}
    				}
                    
                }
                
                ArrayList<Object> params = new ArrayList<Object>();
        		params.add(jobCount);
        		// The count includes requeued rows and any rows read before a stop broke the loop.
        		db.generic_sql_prepared(updateQuery, params);
        		
        		log.info(gt.getDateTime()+"|"+"populateSmsQueue|"+"Added "+jobCount+" elements to smsQueue");
        		// A 2 s gap between passes, which is spent holding the connection.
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
            	// Always closes the connection, including after an exception caught above.
            	db.close_connection();
            }
    	}
    	
        // Runs only once the stop flag ends the outer loop.
        tpsHandle.cancel(true);
    	tpmHandle.cancel(true);
    	tphHandle.cancel(true);
    	scheduler.shutdown();
    }
    
    /**
     * Logs the per-second count and zeroes it for the next second.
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
        	log.info(gt.getDateTime()+"|"+"Avg Transactions per sec: "+(double)tpm/60);            
            // Zeroed after logging, so each minute's total stands alone; for example, 600 rows
            // logs an average of 10.0 per second.
            tpm = 0;
        }
    };
    
    Runnable tphCalculator = new Runnable(){
    	
        public void run() 
        {
        	log.info(gt.getDateTime()+"|"+"Total Transactions per hour: "+tph);
        	log.info(gt.getDateTime()+"|"+"Avg Transactions per min: "+(double)tph/60);
        	log.info(gt.getDateTime()+"|"+"Avg Transactions per sec: "+(double)tph/3600);
            // For example, 36000 rows in an hour logs 600.0 per minute and 10.0 per second before
            // the count is zeroed.
            tph = 0;
        }
    };
}
