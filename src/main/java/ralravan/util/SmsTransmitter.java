/*
 * Runs a consumer thread that takes batches of Sms items from a shared queue, checks each receiver
 * according to the validator mode, and submits the message over an SMPP session. It records each
 * outcome by posting a new status Sms onto dbWriterQueue. The outer loop binds the session, and
 * the inner loop keeps processing while the session is bound. After a failed bind the thread
 * sleeps b_sleep_time seconds and then binds again. The static stopConsumer flag is shared by
 * every instance, and once it is set the thread keeps working until the queue is empty. The strDa
 * field is shared between run and isValidMSISDN, which may rewrite it in place.
 */
package ralravan.util;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.smpp.debug.Debug;
import org.smpp.debug.Event;
import org.smpp.debug.FileDebug;
import org.smpp.debug.FileEvent;

/*
 *    SMPP GSM Transmitter
 */

class SmsTransmitter implements Runnable{
	
	final static String dbgDir = "logs/";
	/**
	 * Static, so every transmitter instance writes to the same debug and event files under logs/.
	 */
	static Debug debug = new FileDebug(dbgDir,"smppClient.dbg");
        static Event event  = new FileEvent(dbgDir, "smppClient.evt");
        private static Log log = LogFactory.getLog(SmsTransmitter.class.getName());
        /**
         * Static and reassigned by each constructor; stopConsumer and loadProperties log through
         * it, so a constructor must have run before either is used.
         */
        static GetDate gt;
        private String threadName;       
        /**
         * Upper bound on how many items one getData call moves out of smsQueue.
         */
        private int threadArraySize = 500;
        private final ArrayBlockingQueue<Sms> smsQueue;
        private final ArrayBlockingQueue<Sms> dbWriterQueue;
        private ArrayList<Sms> data = null;        
        /**
         * Volatile so that a stop request made from another thread is seen by every running
         * transmitter loop.
         */
        private static volatile boolean stopConsumer = false;
        /**
         * Milliseconds slept by getData when the queue is empty and by updateSMSSubmitted while
         * dbWriterQueue is nearly full.
         */
        private int sleepTime = 1000;        
        
        final static String cdrDir = "tickets/"; 
        String cdrFilePrefix = "SMS_";
        static final String cdr_date_format = "yyyyMMddHH";
        static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");        
        Database db = null;   
        SMPPClient smppClient;        
        String strDa = "";
        /**
         * Selects the receiver check in run: 0 accepts all, 1 uses isValidMSISDN and 2 uses
         * ifValidShortCode; any other value rejects every message as BAD_FORMAT.
         */
        private int validator = 1;
        private String proc_update_queued = "UPDATE_SMS_QUEUED";
        private String proc_update_submitted="UPDATE_SMS_SUBMITTED";
        private String proc_update_delivered="UPDATE_SMS_DELIVERED";        
        Properties properties = new Properties();

        /*Seconds to wait after a failed bind / when the queue is empty*/
        private String b_sleep_time="300";
        private String r_sleep_time="15";

	/**
	 * Submit status codes written into the status Sms that is queued for the database writer.
	 */
	private static final int BAD_FORMAT = -3;
        private static final int SUBMIT_SUCCESSFUL = 1;
        private static final int SUBMIT_FAILED = -1;

	public SmsTransmitter(Database db, String threadName, ArrayBlockingQueue<Sms> smsQueue, ArrayBlockingQueue<Sms> dbWriterQueue, String smppClientcfgFile, String smppClientSendercfgFile, int validator){
            smppClient = new SMPPClient(smppClientcfgFile);
            this.threadName = threadName;
            this.smsQueue = smsQueue;            
            this.dbWriterQueue=dbWriterQueue;
            // Builds a separate Database from the caller's connection settings, so this thread
            // does not share the caller's instance.
            this.db = new Database(db.getDbType(),db.getDbName(),db.getHost(),db.getUsername(),db.getPassword());           
            this.validator=validator;
            // gt must be set before loadProperties runs, because the error path in loadProperties
            // logs through gt.
            gt = new GetDate();
            loadProperties(smppClientSendercfgFile);
	}
        
        
        /**
         * Overrides the sleep times and procedure names from the sender config file. Keys that are
         * missing keep their field defaults. If the file cannot be opened or read, all five values
         * keep their defaults and only an error is logged.
         */
        private void loadProperties(String configFile){
            try {
                FileInputStream confFile = new FileInputStream(configFile);
                properties.load(confFile);
                confFile.close();     
                b_sleep_time = properties.getProperty("b_sleep_time",b_sleep_time);
                r_sleep_time = properties.getProperty("r_sleep_time", r_sleep_time);
                proc_update_queued = properties.getProperty("proc_update_queued", proc_update_queued);
                proc_update_submitted = properties.getProperty("proc_update_submitted", proc_update_submitted);
                proc_update_delivered = properties.getProperty("proc_update_delivered", proc_update_delivered);
            } catch(Exception e){
                log.error(gt.getDateTime()+"|SmsTransmitter: "+ e.toString());
            }
        }
        
	/**
	 * Static, so a single call stops all transmitter instances. Each one drains the remaining
	 * queue before it exits.
	 */
	public static void stopConsumer() {
            log.info(gt.getDateTime()+"|Received stopConsumer request...");
            stopConsumer = true;
	}
        
        /**
         * Replaces the data field with a new list and moves up to 500 items into it. run ignores
         * the return value and reads the data field instead. When the queue is empty it sleeps for
         * one second and leaves data empty, which makes run take its idle branch.
         */
        private ArrayList getData(){    
            data = new ArrayList(threadArraySize);        
            if(smsQueue.size()>0){
                smsQueue.drainTo(data, threadArraySize);
                log.debug(gt.getDateTime()+"|"+threadName+"|Assigned new data batch");
            }
            else{
                try{
                    log.debug(gt.getDateTime()+"|"+threadName+"|"+"no items to process; Queue size: "+smsQueue.size());
                    Thread.sleep(sleepTime);
                } catch(InterruptedException ie){
                    log.warn(gt.getDateTime()+"|"+threadName+"|"+ie.toString());
                }            
            }        
        return data;
        }
        
        
	public void run(){    
            Iterator<Sms> smsQueueIterator = null;
            Sms dataElement = null;
            // Both values stay at -1 and are passed unchanged to every submit call.
            byte senderTon = -1;
            byte senderNpi = -1;            
            // Parsed once per run; a non-numeric r_sleep_time makes this line throw before any
            // loop starts.
            int r_sleep_counter = Integer.parseInt(r_sleep_time);
            boolean validated = false;    
            String serviceType=null;
            String strMsg = "";
            String strSender = null;
            int x=0;
            int smsId = 0;
            // Equivalent to "not stopping, or queue still has items", so pending messages are
            // still sent after a stop request.
            while(!stopConsumer || (stopConsumer && smsQueue.size() > 0)){
                smppClient.bind();
                while(smppClient.bound && (!stopConsumer || (stopConsumer && smsQueue.size() > 0))){
                    // Sent on every pass of the inner loop, so the link is refreshed before each
                    // batch.
                    smppClient.enquireLink();
                    x=0;
                    smsId=0;                    
                    try{                                                                                          
			// Fills the data field; the iterator below reads that field.
			getData();
                        smsQueueIterator = data.iterator();
                        while (smsQueueIterator.hasNext()){                            
                            dataElement = smsQueueIterator.next();                            
                            try {                                                                       
				smsId = dataElement.getSequenceNumber();
                                log.debug(gt.getDateTime()+"|Processing: "+smsId);
                                strDa=dataElement.getReceiver();                                
                                validated = false;
                                // validated is reset to false for each message, so only a matching
                                // case can accept it.
                                switch(validator){
                                    case 0:
					validated = true;
					break;
                                    case 1:
					// isValidMSISDN may rewrite strDa, so the submit call and the status update
					// use the normalised number.
					if(isValidMSISDN(strDa))
                                            validated = true;
                                        break;
                                    case 2:                                        
					if(ifValidShortCode(strDa))
                                            validated = true;                                    
					break;                                        
                                }                                    
				if(validated){                                    
                                    strMsg = dataElement.getMessage();
                                    // A null message body is sent as an empty string.
                                    strMsg = (strMsg != null) ? strMsg : "";
                                    strSender = dataElement.getSender();                                    
                                    serviceType = dataElement.getServiceType();
                                    log.info(gt.getDateTime()+"|"+smsId+"|"+strDa+"|"+strMsg);
                                    String[] resp = smppClient.submit(smsId,strDa,strMsg,strSender,senderTon,senderNpi,serviceType);        
                                    // Any non-null first element of the response counts as a
                                    // successful submit.
                                    if(resp[0] != null){
                                        updateSMSSubmitted(smsId, strDa, SUBMIT_SUCCESSFUL);                                        
                                    }
									else{
                                        log.error(gt.getDateTime()+"|"+smsId+"|"+strDa+"|Got incorrect response from SMPP Gateway!");
                                        updateSMSSubmitted(smsId, strDa, SUBMIT_FAILED);
                                    }
				}
				else{
                                        updateSMSSubmitted(smsId, strDa, BAD_FORMAT);
                                        log.warn(gt.getDateTime()+"|The msisdn: '"+strDa+"' is not a valid msisdn. Updating SMS_SUBMITTED to: "+BAD_FORMAT);
				}                                
                            }
                            catch(Exception se){
                                // A failure here skips only this message, which is queued as failed.
                                log.error(gt.getDateTime()+"|Error trying to send SMS. Specific error: "+se);
                                updateSMSSubmitted(smsId, strDa, SUBMIT_FAILED);
                            }
                            // Counts every message that was attempted, whether it was sent,
                            // rejected or failed.
                            x++;
                        }
                        log.debug(gt.getDateTime()+"|Got : "+x+" records!");
                            // An empty batch means getData already slept one second; this adds the
                            // longer idle wait.
                            if(x==0){
                                try{
                                    log.debug(gt.getDateTime()+"|Sleeping for "+r_sleep_time+" seconds since no records in db");
                                    // sleep in 5 second steps, keeping the link alive in between
                                    for(int j=0; j<r_sleep_counter/5;j++){
										Thread.sleep(5000);
										smppClient.enquireLink();                                             
                                    }
                                    log.debug(gt.getDateTime()+"|Finished sleeping for "+r_sleep_time+" seconds");
				} catch (InterruptedException ioe) {                             
                                    log.error(gt.getDateTime()+"|Got an interrupted exception "+ioe.toString());
                                }                                    
                        }
		   }
                   catch(Exception exn) {
                         debug.write("Error : " + exn.getMessage());
                         log.error("Error : " + exn.getMessage());					
                    }                    
                }
						  
                // Reached when the bind failed or the link dropped, or when a stop was requested
                // and the queue is empty; only the first two cases trigger the back-off before the
                // next bind.
                if(!smppClient.bound){
                   try{
			log.info(gt.getDateTime()+"|Sleeping: error on binding to smsc; "+b_sleep_time+" seconds");
                        int b_sleep_counter = Integer.parseInt(b_sleep_time);
			Thread.sleep(b_sleep_counter*1000);
                        log.info(gt.getDateTime()+"|Finished sleeping for "+b_sleep_time+" seconds");
                    } catch (InterruptedException ioe) {                             
                        log.error(gt.getDateTime()+"|Got an interrupted exception "+ioe.toString());
                    } 
			}                
		}
		// The session is unbound only after a stop request, and only if it is still bound.
		if (stopConsumer) {                
                    log.info(gt.getDateTime()+"|Stopped consumerThread|"+this.threadName);
                    if(smppClient.bound){			
			smppClient.unbind();
                    }
		}                
	}         
                
        // Accepts local formats and rewrites strDa to the international form
        private boolean isValidMSISDN(String str){
            // Example: "254712345678" has 12 characters and is accepted unchanged; "0712345678"
            // (10 characters) becomes "254" + "712345678"; "712345678" (9 characters) becomes
            // "254712345678". Anything else is rejected.
            if(str.startsWith("254") && (str.length() == 12))
                return true;                            
            else if(str.startsWith("07") && (str.length() == 10)){
		strDa = "254"+strDa.substring(1, strDa.length());
		return true;                            
            }
            else if(str.startsWith("7") && (str.length() == 9)){
		strDa = "254"+strDa;
                return true;
            }                        
            else
                return false;
        }

        /**
         * Accepts any string that parses as a Java int, so "-12" and "+12" pass, while digits
         * above 2147483647 fail.
         */
        private boolean ifValidShortCode(String str){           
            if(isNumeric(str))
                return true;
            else
                return false;
        }
        
        private boolean isNumeric(String str){
            try{
                Integer.parseInt(str);
                return true;
            }
            catch(NumberFormatException nfe) {
                return false;
            }
        }
        
        /**
         * Builds a fresh status record instead of changing the batch item, and queues it for the
         * database writer.
         */
        private void updateSMSSubmitted(int smsId, String msisdn, int status){            
        Sms sms = new Sms();
        sms.setSequenceNumber(smsId);
        sms.setReceiver(msisdn);
        sms.setSubmitStatus(status);
        sms.setMessageType(Sms.SUBMIT_SM_PDU);
        sms.setQueuedDate(gt.getDateTime());
		// If the queue is full, waits in 1-second steps until at least 5 slots are free and then
		// tries exactly once more. An interrupt only logs a warning and the wait continues. If the
		// second offer fails, the status is logged as an error and dropped.
		if(!dbWriterQueue.offer(sms)){
			while(dbWriterQueue.remainingCapacity()<5){
			try{
				log.warn(gt.getDateTime()+"|populatedbWriterQueue: dbWriterQueue at max capacity!"+dbWriterQueue.size()+" elements|Sleeping for "+(sleepTime/1000)+" secs...");
				Thread.sleep(sleepTime);
			} catch(InterruptedException ie){
				log.warn(gt.getDateTime()+"|"+threadName+"|"+ie.toString());
			}
		}
			if(dbWriterQueue.offer(sms)){
                            log.debug(gt.getDateTime()+"|populatedbWriterQueue: Added message_id: "+smsId+"|"+msisdn);
			}
			else{
                            log.error(gt.getDateTime()+"|populatedbWriterQueue: Failed to add message_id: "+smsId+"|"+msisdn);
			}
		}
		else{
                    log.debug(gt.getDateTime()+"|populatedbWriterQueue: Added message_id: "+smsId+"|"+msisdn);
		}                                                                            
	}

}
