package ralravan.util;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.smpp.Data;
import org.smpp.debug.Debug;
import org.smpp.debug.Event;
import org.smpp.debug.FileDebug;
import org.smpp.debug.FileEvent;

public class SMPPClientReceiver implements Runnable 
{
	private static Log log = LogFactory.getLog(SMPPClientReceiver.class.getName());
	static final String dbgDir = "logs/";
	static final String cdrDir = "logs/";
	static final String cdrFilePrefix = "SMSRECV_";
	static final String cdr_date_format = "yyyyMMddHH";

	static Debug debug = new FileDebug(dbgDir, "smppClient.dbg");
	static Event event = new FileEvent(dbgDir, "smppClient.evt");
	
	private static GetDate gt;
	private Database db;
	private String proc_name;
	
    //References a Client object; this allows the Client methods to be called.
    SMPPClient smppClient;
    
    // Incoming string parameters 
    String strDa="";
    String strCli="";
    String strMsg="";
    String strSender="";

	/** Construct the Client */
    public SMPPClientReceiver(String configFile, Database db_, String procedure_name)
    {
    	// Instantiate Client object
    	smppClient = new SMPPClient(configFile);
		gt = new GetDate();
		db = db_;
		proc_name = procedure_name;
	}

 	/** Main entry point for Client application.
     * @param args an array of command-line arguments
     */

	public static void main(String args[])
	{
		SMPPClientReceiver smppClientReceiver = null;
		// Database settings come from the SMPP settings file; only type and name have written defaults
		Properties properties = new Properties();
		try
		{
			FileInputStream confFile = new FileInputStream("smppclientreceiver.cfg");
			properties.load(confFile);
			confFile.close();
		}
		catch(Exception e)
		{
			log.error("Error reading smppclientreceiver.cfg: " + e);
		}
		String db_type = properties.getProperty("db_type", "oracle");
		String db_name = properties.getProperty("db_name", "resdev");
		String db_host = properties.getProperty("db_host");
		String db_username = properties.getProperty("db_username");
		String db_password = properties.getProperty("db_password");
		
		Database mdb = new Database(db_type, db_name, db_host, db_username, db_password);
		try
		{
			smppClientReceiver = new SMPPClientReceiver("smppclientreceiver.cfg", mdb, "process_request");
		}
		catch(Exception exn)
		{
			event.write(exn, "");
			log.warn("Exception initialising smppClient " + exn);
		}
		
		System.out.println("Starting this client!");
		
		if (smppClientReceiver != null)
		{
			smppClientReceiver.run();
		}
		else
		{
			log.error("Error : Unable to launch the Client!!!");
		}
    }

	public void run()
	{
		String date = gt.getDateTime();
		String recv_msg = "";
		int insert = 1;
		int db_result = 1;
		//create file on current logs directory
		String cdrFile = cdrFilePrefix;
		WriteFile wf = null;
		String tempFile = "";
		
		if (db.initialise_connection() == 0)
		{
			log.info(date + " | connected to database!");
			db.close_connection();
		}
		else
		{
			log.error(date + " | Error connecting to database!");
			return;
		}
		
		smppClient.bind();
		if (!smppClient.bound)
			log.error(date + " Can't bind, so exiting execution");
			
		while (smppClient.bound)
		{
			date = gt.getDateTime();
			smppClient.enquireLink();
			
			try
			{
				//receive all SMS from SMPP and db them accordingly
				Sms sms = smppClient.receiveSms();
				if (sms != null)
				{
					// deliver_sm
					if (sms.getCommandId() == Data.DELIVER_SM)
					{
						sms.setMessage( (sms.getMessage() != null) ? sms.getMessage() : "");
						recv_msg = "deliver_sm|" + sms.getCommandId() +
							"|" + sms.getSequenceNumber() +
							"|" + sms.getSender() + "|" + sms.getReceiver() + "|" + sms.getMessage();
					}
					// submit_sm_resp
					else if (sms.getCommandId() == Data.SUBMIT_SM_RESP)
					{
						recv_msg = "submit_sm_resp|" + sms.getCommandId() +
							"|" + sms.getSequenceNumber() + "|"+ sms.getMessageId();
					}

					log.info(gt.getDateTime() + "|" + recv_msg);

    					SimpleDateFormat sdf = new SimpleDateFormat(cdr_date_format);
					tempFile = cdrFilePrefix + sdf.format(new Date());

					if (cdrFile.equals(tempFile))
					{
						wf.write(date + "|" + recv_msg, true);
					}
					else
					{
						if (wf != null)
							wf.close();
						cdrFile = tempFile;
						wf = new WriteFile(cdrDir, cdrFile, true);
						wf.write(date + "|" + recv_msg, true);
					}

					// Only a deliver_sm carries a message to store
					if (sms.getCommandId() != Data.DELIVER_SM)
						continue;

					// Execute store procedure
					ArrayList<Object> params = new ArrayList<Object>();
					params.add(sms.getSender().substring(3));
					params.add(sms.getReceiver());
					params.add(sms.getMessage());
					
					//------------------ check database connection before saving the msg ----------------------------
					db_result = db.initialise_connection();
					//since you don't know the db connection status, first initialise connection 
					//to db then execute insert query
					if (db_result == 1 && smppClient.bound)
					{
						date = gt.getDateTime();
						log.info(date +" | Unbinding due to db connection failure ...");
						smppClient.unbind();
						return;
					}
					
					insert = db.executeStoredProcedure(proc_name, params);
					
					//always close connection for every insert
					db.close_connection();
					
					// if the insert failed, unbind from the SMSC
				    if (insert == 1)
					{
						log.warn(date + " Error inserting into db: " + recv_msg);
						if (smppClient.bound)
						{
							log.info(date + " Unbinding...");
							smppClient.unbind();
						}
					}
				}
			}
			catch(Exception exn)
			{
				log.warn(date + " Error : "+ exn.getMessage());

			} 

		}	// end of while 
	}
}
