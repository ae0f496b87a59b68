package ralravan.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.smpp.Data;

class ReceiverDbWriter implements Runnable {

	private static Log log = LogFactory.getLog(ReceiverDbWriter.class.getName()); 
	private static GetDate dateHelper;
	private static PooledDatabase db;
	private String storedProcedure;
	private String threadName;
	
	private int threadArraySize = 250;
	private ArrayBlockingQueue<Sms> dbWriterQueue;
	private ArrayList<Sms> data = null;
	
	private static int threadCount = 0;
	private static volatile boolean stopReceiverDbWriter = false;
	
	private int sleepTime = 5 * 1000;
	
	public static final int SUBMIT_SM_PDU = 1;
	public static final int DELIVER_SM_PDU_MO = 2;
	public static final int DELIVER_SM_PDU_DR  = 3;
	
	public ReceiverDbWriter(String threadName, String storedProcedure, ArrayBlockingQueue<Sms> dbWriterQueue) {
		
		this.threadName = threadName;
		this.storedProcedure = storedProcedure;
		this.dbWriterQueue = dbWriterQueue;
		dateHelper = new GetDate();
		
		threadCount++;
	}
	
	public static void setDbConnection(PooledDatabase pdb, int maxActive) {
			
		db = new PooledDatabase(pdb.getDbType(), pdb.getDbName(), pdb.getHost(), pdb.getUsername(), pdb.getPassword());
		db.initialiseConnPool(maxActive+2);
	}
	
	public static void stopReceiverDbWriter() {
		
		log.info(dateHelper.getDateTime()+"|Received stopConsumer request...");
		stopReceiverDbWriter = true;
	}
	
	private ArrayList getData() {
		
		data = new ArrayList<>(threadArraySize);
		
		// acquire data if data is still available
		if(dbWriterQueue.size() > 0) {
			
			dbWriterQueue.drainTo(data, threadArraySize);
			
			log.debug(dateHelper.getDateTime()+"|"+threadName+"|getQueuedData|Assigned new data batch");
		}
		else {
			
			try {
				
				log.debug(dateHelper.getDateTime()+"|"+threadName+"|getQueuedData|sleeping; queue is empty; current size: "+dbWriterQueue.size());
				Thread.sleep(sleepTime);
			}
			catch(InterruptedException ie) {
				log.warn(dateHelper.getDateTime()+"|"+threadName+"|getQueuedData|" + ie.toString());
			}
		}
		
		return data;
	}
	
	public int getQueueSize() {
		
		if(data != null) {
			
			return data.size();
		}
		return 0;
	}
	
	public static int getThreadCount() {
		
		return threadCount;
	}
	
	public void run() {
		
		int insertStatus = -1;
		String smsLogRecord = "";
		
		while(!stopReceiverDbWriter || (stopReceiverDbWriter && dbWriterQueue.size() > 0) ) {
			
			getData(); // assign a new ArrayList of data to this.data if available
				
			Iterator<Sms> dataQueueIterator = data.iterator();
							
			if (data.isEmpty()) {
				// if data is not available because the queue is empty, sleep for sleepTime secs before trying the queue again
				try {
					
					log.debug(
							dateHelper.getDateTime()+"|Empty dbWriterQueue"+
							"|Sleeping for "+(sleepTime/1000)+" secs");
					
					Thread.sleep(sleepTime);
				}
				catch(InterruptedException ie) {
					log.warn(dateHelper.getDateTime()+"|retrieveSms: " + ie.toString());
				}
				
				continue;
			}
			
			// if data has items in the queue then understand what type of sms we have so as to process the next action accordingly.
			
			while(dataQueueIterator.hasNext()) {
		
				Sms sms = dataQueueIterator.next();										
			
				try {
					
					insertStatus = -1; // no outcome yet for this item
					
					if(sms.getCommandId() == Data.DELIVER_SM) { // a deliver_sm can either be an MO or a DR
							
						if(sms.getMessageType() == DELIVER_SM_PDU_MO) {
							
							ArrayList<Object> params = new ArrayList<>();
							params.add(sms.getSender().substring(3)); // correcting the origin address
							params.add(sms.getReceiver());
							params.add(sms.getMessage().replaceAll("\\p{Cntrl}",""));
						
							// prepare for logging
							smsLogRecord = "deliver_sm|mo|"+sms.getCommandId()+"|"+sms.getSequenceNumber()+"|"+sms.getSender()+"|"+sms.getReceiver()+"|"+sms.getMessage();
						
							log.debug(
									dateHelper.getDateTime()+"|"+smsLogRecord);
						
							insertStatus = db.executeStoredProcedure(storedProcedure, params);
						}
						else if(sms.getMessageType() == DELIVER_SM_PDU_DR) {
									
		    				ArrayList<Object> params = new ArrayList<>();
		    				params.add(sms.getSender().substring(3)); // correcting the origin address on DRs
		    				params.add(sms.getReceiver());
		    				params.add(sms.getMessage().replaceAll("\\p{Cntrl}",""));
		    				params.add(sms.getSequenceNumber());
		    				params.add(sms.getMessageId());
		    				params.add(sms.getDeliveryStatus());
	    				
		    				// prepare for logging
							smsLogRecord = "deliver_sm|dr|"+sms.getCommandId()+"|"+sms.getSequenceNumber()+"|"+sms.getMessageId()+"|"+sms.getSender()+"|"+sms.getReceiver()+"|"+sms.getMessage();
						
		    				log.debug(
									dateHelper.getDateTime()+"|"+smsLogRecord);
	    						    				
		    				// update the delivery receipt
		    				String deliverSmDrStoredProcedure = "UPDATE_DELIVERY_RECEIPT";
		    				insertStatus = db.executeStoredProcedure(deliverSmDrStoredProcedure, params);
						
	    				
						}
					}
				
					else if(sms.getCommandId() == Data.SUBMIT_SM_RESP) {	
				
						ArrayList<Object> params = new ArrayList<>();
						params.add(sms.getSequenceNumber());
						params.add(sms.getMessageId());
					
						// prepare for logging
						smsLogRecord = "submit_sm_resp|"+sms.getCommandId()+"|"+sms.getSequenceNumber()+"|"+sms.getMessageId();
	    			
		    			String submitSmRespStoredProcedure = "UPDATE_SMS_SUBMITTED_RESP";
						insertStatus = db.executeStoredProcedure(submitSmRespStoredProcedure, params);
					}
				
					// log the outcome of the insert
					if(insertStatus == 0) {
					
						log.debug(
								dateHelper.getDateTime()+"|Success|"+smsLogRecord);
					}
					else if(insertStatus == 1) { // will be a db error
					
						log.error(
								dateHelper.getDateTime()+"|Fail|"+smsLogRecord);
					}
				
				}
				catch(Exception e) {
					
					// e.g. a sender shorter than the three characters stripped: this item is not stored, the rest of the batch is
					log.error(
							dateHelper.getDateTime()+"|Fail|"+sms.getCommandId()+"|"+sms.getSequenceNumber()+"|"+sms.getSender()+"|"+e.toString());
				}
			}
		}
		
		if(stopReceiverDbWriter) {
			log.info(dateHelper.getDateTime()+"|Stopped dbWriter|"+threadName);
		}
	}
}
