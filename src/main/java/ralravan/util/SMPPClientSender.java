package ralravan.util;

import java.io.FileInputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.smpp.debug.Debug;
import org.smpp.debug.Event;
import org.smpp.debug.FileDebug;
import org.smpp.debug.FileEvent;

/**
 * Single-threaded loop: binds once, then polls the database with sql and submits each row until
 * the session unbinds or a database connect fails.
 */
public class SMPPClientSender implements Runnable {
	private static Log log = LogFactory.getLog(SMPPClientSender.class.getName());
	static final String dbgDir = "logs/";
	static Debug debug = new FileDebug(dbgDir, "smppClient.dbg");
	static Event event = new FileEvent(dbgDir, "smppClient.evt");
	private static GetDate gt;
	private Database db;
	SMPPClient smppClient;
	String strDa = "";
	Properties properties = new Properties();
		
	//Sleep times configuration
	private String b_sleep_time = "300";
	/**
	 * Seconds, slept in 5-second steps: 15 gives 3 steps, 17 also 3, and anything below 5 gives
	 * none.
	 */
	private String r_sleep_time = "15";
	
	/**
	 * Status values passed to proc_update_submitted for each row.
	 */
	private final static int BAD_FORMAT = 3;
	private final static int SUBMITTED_SUCCESSFULLY = 1;
	
	private String sql = "";
	
	//Validator
	private int validator = 1; /* 0 - do not validate; 1 - validate msisdn; 2 - validate shortcode*/
	
	//Stored procedures
	private String proc_update_submitted = "RETAILPROMOPKG.UPDATE_SMS_SUBMITTED";
	private String proc_update_delivered = "RETAILPROMOPKG.UPDATE_SMS_DELIVERED";
	
	public SMPPClientSender (Database db_, String smppClientcfgFile, String smppClientSendercfgFile, String sqlString, int validate) {
		smppClient = new SMPPClient(smppClientcfgFile);
		gt = new GetDate();
		
		db = db_;
		sql = sqlString;
		validator = validate;
		
		loadProperties(smppClientSendercfgFile);
	}
	
	/**
	 * A missing or unreadable file keeps the field defaults. Values stay strings and are parsed
	 * only in run(), so a non-numeric sleep time fails there.
	 */
	private void loadProperties(String configFile){
		try{
			FileInputStream confFile = new FileInputStream(configFile);
			properties.load(confFile);
			confFile.close();	//close the file
			
			b_sleep_time = properties.getProperty("b_sleep_time", b_sleep_time);
			r_sleep_time = properties.getProperty("r_sleep_time", r_sleep_time);
				
			proc_update_submitted = properties.getProperty("proc_update_submitted", proc_update_submitted);
			proc_update_delivered = properties.getProperty("proc_update_delivered", proc_update_delivered);
		}catch(Exception e){
			log.error(gt.getDateTime() + " SMPPClientSender: " + e.toString());
		}
	}
	
	
	public static void main(String[] args){
		SMPPClientSender smppClientSender = null;
		
		// initialise the database connection
		// Database settings come from smppsender.cfg; only type and name have written defaults
		Properties properties = new Properties();
		try{
			FileInputStream confFile = new FileInputStream("smppsender.cfg");
			properties.load(confFile);
			confFile.close();
		}catch(Exception e){
			log.error("Error reading smppsender.cfg: " + e);
		}
		String db_type = properties.getProperty("db_type", "oracle");
		String db_name = properties.getProperty("db_name", "resdev");
		String db_host = properties.getProperty("db_host");
		String db_username = properties.getProperty("db_username");
		String db_password = properties.getProperty("db_password");
		
		Database mdb = new Database(db_type,db_name,db_host, db_username, db_password);
		String sql_ = "SELECT ID, SERVICE_TYPE, SENDER, MSISDN, MESSAGE FROM SENT_SMS WHERE ((SMSSUBMITTED IS NULL) OR (SMSSUBMITTED=0))";
		
		try{			
			smppClientSender = new SMPPClientSender( mdb, "smppclientsender.cfg", "smppsender.cfg", sql_, 1);
		}catch (Exception exn) {
			event.write(exn,"");
			log.warn("Exception initialising smppClient " + exn );
		}
		
		System.out.println("Starting this client!");
		// run() is called only if the constructor completed.
		if(smppClientSender != null)
			smppClientSender.run();
		else
			log.error("Error : Unable to launch the Client!!!");
	}
	
	public void run(){
		String date = "";
		ResultSet rs = null;
		byte senderTon = 1;
		byte senderNpi = 1;
		
		boolean db_connection = true;	//used when sleeping for re-connecting to the database
		int r_sleep_counter = Integer.parseInt(r_sleep_time);
		
		boolean validated = false;
		String serviceType=null;	
		String strMsg ="";
		String strSender=null;
		String strCli="";
		
		// bind to the smsc on creation
		smppClient.bind();
		
		// loop for as long as the client is bound to the smsc
		while(smppClient.bound){
			
			// Sent on every polling pass to keep the SMPP session alive.
			smppClient.enquireLink();	//send an enquire link message
			
			System.out.println("Connecting to db...");
			if(db.initialise_connection() == 0){
				date = gt.getDateTime();	
				
				log.info( date + " | Connected to DB ");
					
				int smsId = 0;
				int x = 0;
				try {  
					log.info( date + " | About to get records from Database..."); 
					rs = db.get_records(sql);
					// The query must yield id, service type, sender, destination and message in
					// columns 1 to 5.
					while(rs.next()){	//send all records to gateway
						date = gt.getDateTime();
					
						try {
							smsId = rs.getInt(1);	//get the sms id
							// Reset per row so the previous row's result does not carry over.
							validated = false;

							log.info("Processing : " + smsId );
							
							// Held in a field because isValidMSISDN rewrites it into the 254 form
							// that is then submitted.
							strDa = rs.getString(4);	//The destination msisdn or shortcode
							
							// Any other validator value leaves validated false, so every row is
							// marked BAD_FORMAT.
							switch(validator){
								case 0:
									//Do nothing; no validation done!
									validated = true;
									break;
								case 1:
									//Validate as a msisdn
									if(isValidMSISDN(strDa))
										validated = true;
									break;
								case 2:
									//validate as a shortcode
									if(ifValidShortCode(strDa))
										validated = true;
									break;
								default:
									break;
							}	
														
							/*Only one format of numbers will be used. i.e. 254xxxxxxxxx and shortcodes, if they maintain that format*/
							if(validated){
								strMsg = rs.getString(5);	//The content of the SMS
								if(strMsg == null)
									strMsg = "";

								strSender = rs.getString(3);	//The sender
								serviceType = rs.getString(2);	//The service type
								log.info(date + "|" + smsId + "|" + strDa);
								//Send to submit method of smppClient
								String[] resp = smppClient.submit(smsId, strDa, strMsg, strSender, senderTon, senderNpi, serviceType);
								// An empty first element unbinds, which also ends the outer loop.
								// This row is not marked submitted and the remaining rows are left
								// for a later run.
								if(resp[0].equals("")){
									log.error(date + " | Got incorrect response from SMPP Gateway!");   
									smppClient.unbind();	//unbind
									break;	//break out of the while loop
								}
								//Update sms_submitted
								this.updateSMSSubmitted( this.proc_update_submitted, smsId, SUBMITTED_SUCCESSFULLY);
							}else{
								this.updateSMSSubmitted( this.proc_update_submitted, smsId, BAD_FORMAT);
								log.warn(date + " | The msisdn: '" + strDa + "' is not a valid msisdn. Updating SMS_SUBMITTED to: " + BAD_FORMAT);
							}
							x++;	
						}catch (Exception se) {      
							log.error(date + " | Error trying to send SMS. Specific error: " + se);
						} 
					}
					log.info("Got : " + x + " records!");
					date = gt.getDateTime();
					// Sleeps only when a poll marked no rows (a row that failed comes back on the
					// next poll); otherwise the next poll starts at once.
					if(x == 0){
						//Sleep for r_sleep_time seconds, sending enquire links meanwhile
						try{	
							log.info(date + " | Sleeping for " + r_sleep_time + " seconds since no records in db");
							for(int j = 0; j < (r_sleep_counter/5); j++){
								Thread.sleep(5000); //Sleep for a small duration
								smppClient.enquireLink();	//send an enquire link message
							}
							log.info(date + " | Finished sleeping for " + r_sleep_time + " seconds");	
						}catch(InterruptedException ioe){   	
							log.error(date + " | Got an interrupted exception " + ioe.toString());   
						}
					}
				}catch(Exception exn) { 
					debug.write("Error : " + exn.getMessage());
					log.error( "Error : " + exn.getMessage());
				}
				// A connection is opened and closed on every pass.
				db.close_connection(); //close the database connection
			}else{
				log.error("Failed to connect to database! \n ============================================");
				db_connection = false;
				// Leaves with db_connection false, which skips the bind-failure sleep below.
				break;	//break out of the while loop
			}
		}
		System.out.println("Done processing");
		//Sleep for b_sleep_time seconds when binding to the smsc failed
		
		if((smppClient.bound == false) && (db_connection == true)){
			try{	
				log.info("");
				log.info(date + " | Sleeping: error on binding to smsc; " + b_sleep_time + " seconds");
				int b_sleep_counter = Integer.parseInt(b_sleep_time); 
				// Seconds to milliseconds: 300 gives 300000 ms.
				Thread.sleep(b_sleep_counter*1000);
				log.info(date + " | Finished sleeping for " + b_sleep_time + " seconds");	
			}catch(InterruptedException ioe){   
				log.error(date + " | Got an interrupted exception " + ioe.toString());     
			}
		}
		System.out.println("Done");
	}
	
	/**
	 * Checks only prefix and length, not that the rest are digits. The matching forms rewrite
	 * strDa, not the argument: 0712345678 and 712345678 both become 254712345678.
	 */
	private boolean isValidMSISDN(String msisdn){
		// number format should be 254xxxxxxxxx, 07xxxxxxxx or 7xxxxxxxx        
		if((msisdn.startsWith("254") ) && (msisdn.length() == 12))	
			return true;
		else if((msisdn.startsWith("07") ) && (msisdn.length() == 10)) {   
			strDa="254"+strDa.substring(1,strDa.length());
			return true;
		}else if((msisdn.startsWith("7")) && (msisdn.length() == 9) ) {   
			strDa="254"+strDa;
			return true;
		}else
			return false;
	}
	
	/**
	 * Integer.parseInt also accepts a leading sign and rejects null and values outside int range.
	 */
	private boolean ifValidShortCode(String shortCode){
		if(isNumeric(shortCode))
			return true;
		else return false;
	}
	private boolean isNumeric(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch( NumberFormatException nfe) {
			return false;
		}
	}
	private boolean updateSMSDelivery(String procedure_name, int smsId, int status){
		ArrayList<Object> params = new ArrayList<Object>();
		
		params.add(smsId);
		params.add(status);
		if(db.executeStoredProcedure(procedure_name, params) == 0)
			return true;
		else return false;
	}
	
	/**
	 * Returns true when the procedure call reports 0. run() ignores the result.
	 */
	private boolean updateSMSSubmitted(String procedure_name, int smsId, int status){
		ArrayList<Object> params = new ArrayList<Object>();
		
		params.add(smsId);
		params.add(status);
		if(db.executeStoredProcedure(procedure_name, params) == 0)
			return true;
		else return false;
	}
}
