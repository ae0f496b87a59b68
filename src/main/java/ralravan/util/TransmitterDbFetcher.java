/*
 * Runs the producer thread that feeds the transmitters. Each pass applies back-pressure, runs
 * sqlString, wraps each row in an Sms and places it on both smsQueue and dbWriterQueue. jobCount
 * counts the rows that reached both queues. The next pass waits until TransmitterDbWriter's static
 * counter has caught up with jobCount, and both counters are reset just before each new query. The
 * constructor runs the INIT_DATA procedure once, and the static stopProducer flag ends the loop
 * for every instance.
 */
package ralravan.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TransmitterDbFetcher implements Runnable{
    private static Log log = LogFactory.getLog(TransmitterDbFetcher.class.getName());
	private Database db = null;
        private static GetDate gt;
	SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSS");
        String uri = "";
	private int sleepTime = 5000;
	/**
	 * The minimum free smsQueue capacity needed before a new query is run.
	 */
	private int repopulateQueueThreshold = 5000;
	private ArrayBlockingQueue<Sms> smsQueue;
	private ArrayBlockingQueue<Sms> dbWriterQueue;
        /**
         * Volatile and static, so one stopProducer call is seen by every fetcher thread.
         */
        private static volatile boolean stopProducer = false;
    private String sqlString="";

	public TransmitterDbFetcher(Database db,
                                String sqlString,
			TransmitterDbWriter[] dbWriterThread,
			ArrayBlockingQueue<Sms> smsQueue,
			ArrayBlockingQueue<Sms> dbWriterQueue){
            gt = new GetDate();
            this.db = new Database(db.getDbType(),db.getDbName(),db.getHost(),db.getUsername(),db.getPassword());
            this.sqlString=sqlString;
            this.smsQueue = smsQueue;
            this.dbWriterQueue = dbWriterQueue;
            log.debug(gt.getDateTime()+"|Initialising data..."); 
            // Runs in the constructor, so INIT_DATA completes before the thread can be started.
            initialise();
            log.debug(gt.getDateTime()+"|Done with data initialisation");
        }

	final void initialise(){
		ArrayList<Object> params = new ArrayList<Object>();
		String init_data_proc_name = "INIT_DATA";
		db.initialise_connection();
		db.executeStoredProcedure(init_data_proc_name,params);
		db.close_connection();
	}

	public static void stopProducer(){
		log.info(gt.getDateTime()+"|Received stopProducer request...");
		stopProducer = true;
	}

    public void run(){

        ResultSet rs = null;
		Sms tempDataElement = null;
		int jobCount = 0;
		while(!stopProducer){
			// A connection is opened on each pass and closed in the finally block below.
			db.initialise_connection();
			// Waits while fewer than 5000 slots are free; for example, with capacity 10000 the
			// fetcher waits until smsQueue holds at most 5000 items.
			while((repopulateQueueThreshold>smsQueue.remainingCapacity()) && !stopProducer){
					try{
						log.warn(gt.getDateTime()+"|populateSmsQueue: "+"sleeping "+(sleepTime/1000)+" secs; current size: "+smsQueue.size());
						Thread.sleep(sleepTime);                        	
					} catch(InterruptedException ie){
						log.warn(gt.getDateTime()+"|populateSmsQueue: "+ie.toString());
					}
			}    	
			// Also waits until the writer has emptied dbWriterQueue.
			while(dbWriterQueue.size()>0 && !stopProducer){
					try{
						log.warn(gt.getDateTime()+"|populateSmsQueue: "+"sleeping "+(sleepTime/1000)+" secs; dbWriterQueue current size: "+dbWriterQueue.size());
						Thread.sleep(sleepTime);                        	
					} catch(InterruptedException ie){
						log.warn(gt.getDateTime()+"|populateSmsQueue: "+ie.toString());
					}
			}
			// wait until the writer has posted every item of the previous batch
			while(jobCount > TransmitterDbWriter.getFetcherJobCount()){
					try{					    
					    	Thread.sleep(sleepTime);                        	
						log.warn(gt.getDateTime()+"|populateSmsQueue: "+"sleeping "+(sleepTime/1000)+" secs; queued items: "+jobCount+"; posted items: "+TransmitterDbWriter.getFetcherJobCount());
					} catch(InterruptedException ie){
						log.warn(gt.getDateTime()+"|populateSmsQueue: "+ie.toString());
					}
			}
					try{
						// A fixed 5-second pause before every query, even when no waiting was
						// needed above.
						Thread.sleep(sleepTime);
					} catch(InterruptedException ie){
						log.warn(gt.getDateTime()+"|populateSmsQueue: "+ie.toString());
				}
				// The query runs only if no stop was requested. jobCount and the writer's counter
				// are reset together so the next batch is compared from zero.
				if(!stopProducer){
                                    rs = db.get_records(sqlString);
                                    jobCount=0;
                                    TransmitterDbWriter.resetFetcherJobCount();
				}
				try{
					while(rs.next() && !stopProducer){ 
						tempDataElement = new Sms(rs.getInt("id"), rs.getString("sender"),rs.getString("msisdn"), rs.getString("message"), rs.getString("service_type"), gt.getDateTime(),1);																				
							// An item goes to dbWriterQueue only after smsQueue has accepted it,
							// and jobCount grows only when both queues accepted it.
							if(smsQueue.offer(tempDataElement)){
                                                            log.info(gt.getDateTime()+"|populateSmsQueue|"+rs.getString("id")+"|"+rs.getString("msisdn"));
															if(dbWriterQueue.offer(tempDataElement)){
                                                                log.debug(gt.getDateTime()+"|populateDbWriterQueue|"+rs.getString("id")+"|"+rs.getString("msisdn"));
																jobCount++;
															}
															else{
                                                                log.error(gt.getDateTime()+"|populateDbWriterQueue: Failed to add message_id: "+rs.getString("id")+"|"+rs.getString("msisdn"));
															}
							}
							else{
							    // When smsQueue is full, waits until at least 5 slots are free and
							    // retries once. If that retry fails, the row is logged and
							    // skipped.
							    while(smsQueue.remainingCapacity()<5 && !stopProducer){
							    	log.warn(gt.getDateTime()+"|populateSmsQueue: smsQueue at max capacity!"+smsQueue.size()+" elements|Sleeping for "+(sleepTime/1000)+" secs...");
							    	Thread.sleep(sleepTime);
							    	
							    }
							    if(smsQueue.offer(tempDataElement)){
								 log.info(gt.getDateTime()+"|populateSmsQueue|"+rs.getString("id")+"|"+rs.getString("msisdn"));
								 if(dbWriterQueue.offer(tempDataElement)){
                                                                     log.debug(gt.getDateTime()+"|populateDbWriterQueue|"+rs.getString("id")+"|"+rs.getString("msisdn"));
																	jobCount++;
								 }
								 else{
                                                                     log.error(gt.getDateTime()+"|populateDbWriterQueue: Failed to add message_id: "+rs.getString("message_id")+"|"+rs.getString("msisdn"));
								 }
							    }
							    else{
                                                                log.error(gt.getDateTime()+"|populateSmsQueue: Failed to add message_id: "+rs.getString("message_id")+"|"+rs.getString("msisdn"));
							    }
							}
					}
					// Pause after a batch before the next pass.
					Thread.sleep(sleepTime);//Sleep for a while after getting a batch of data
				}
				catch(SQLException se){
                                    log.error(gt.getDateTime()+"|populateSmsQueue: "+se.toString());
				} catch (NullPointerException ne){
							log.error(gt.getDateTime()+"|populateSmsQueue: "+ne.toString());				
				}
				catch(InterruptedException ie){
                                    log.error(gt.getDateTime()+"|populateSmsQueue: "+ie.toString());
				}finally{
					// Closes the connection on every exit path of the pass.
					db.close_connection();
				}
		}
    }
}
