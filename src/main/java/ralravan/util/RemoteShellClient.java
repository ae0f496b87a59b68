/*
 * Opens rsh sessions to a list of CLI servers, each running a cli task for one HLR, and exchanges
 * text commands with that task. attemptConnection maps a number's NDC to an HLR name through
 * hmHlrs. It then tries the servers in order through connectToSwitchCommander and stops at the
 * first one whose reader thread queues a prompt ending in that HLR name followed by :CLI:>.
 * sendHLRCommand then writes commands to the open session and takes each prompt-terminated reply
 * from the same queue. enquiry builds one such query, and getMSIN, getMSISDN and subtype pick
 * fields out of the reply text. The server list, HLR map, current server and current HLR are
 * static, so all instances share them, and a session must be open before any command is sent.
 */
package ralravan.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.bsd.RCommandClient;

/**
 * Holds one rsh session at a time in client, and each new connection attempt disconnects the
 * previous one before connecting. Results travel as HLRResult pairs of a return code from the
 * constants below and a message text.
 */
public final class RemoteShellClient {
	
    public RCommandClient client;
    /**
     * instr and output are assigned only after rcommand succeeds, and output is what
     * sendHLRCommand writes to, so it stays null until a connection attempt gets that far.
     */
    public InputStream instr = null;
    DataOutputStream output = null;
    RemoteShellReaderThread reader;
    /**
     * Carries complete prompt-terminated replies from the reader thread to the waiting caller.
     * With capacity 4, the reader's put blocks once four replies sit unread, which pauses reading
     * from the remote stream.
     */
    private BlockingQueue<String> q = new LinkedBlockingQueue<String>(4);
    /**
     * Static and filled by every constructor through loadData; repeated loads put the same pairs
     * again, so the map does not change.
     */
    private static HashMap<String, String> hmHlrs = new HashMap<String,String>();
    private static Log log = LogFactory.getLog(RemoteShellClient.class.getName());
    /**
     * Reassigned by every constructor, so all instances use the last one made.
     */
    private static GetDate gt;
    /**
     * Server addresses, tried in list order; entries are read back with toString, and indexOf with
     * currServer finds the next one to fail over to.
     */
    private static Vector<Object> server = new Vector<Object>();
    
    //Return codes
    private static final int SWITCH_COMMANDER_UNAVAILABLE = 1;
    private static final int NDC_UNAVAILABLE = 2;
    private static final int HLR_UNAVAILABLE = 3;
    private static final int REMOTE_CLIENT_INPUT_ERROR = 4;
    private static final int HLR_SWITCH_COMMANDER_MISMATCH = 5; 
    private static final int MSIN_NOT_FOUND = 7;
    private static final int HLR_PROVISIONING_FAILED = 8;
    private static final int COMMAND_EXECUTION_FAILED = 9;
    private static final int SWITCH_COMMANDER_NOT_RESPONDING = 10;
    private static final int CONNECTED_SUCCESSFULLY_TO_SWITCH_COMMANDER = 11;
    private static final int CONNECTION_FAILED_TO_SWITCH_COMMANDER = 12;
    private static final int COMMAND_EXECUTION_SUCCESSFUL = 14;
    /**
     * currServer is set by the loops in attemptConnection and attemptReconnection. currHLR is set
     * by each lookup that resolves an HLR, so attemptReconnection can reopen the same HLR on
     * another server.
     */
    private static String currServer = "";
    private static String currHLR = "";
    
    /**
     * Each line returned by getLinesIgnoreComments becomes one server address in file order, which
     * is the order attemptConnection tries them.
     */
    public RemoteShellClient(String configFile){
    	client = new RCommandClient();
    	gt = new GetDate();
    	loadData();
    	
    	
    	ReadFile rf = new ReadFile(configFile);
    	Collection<String> serverList = rf.getLinesIgnoreComments();
    	Iterator<String> serverIterator = serverList.iterator();
    	// With no usable config lines, two built-in servers are used. The list is static: each
    	// instance built from a config file replaces the shared list.
    	server.clear();
    	if (serverList.isEmpty()){
    		server.add("10.21.0.59");
        	server.add("10.21.0.56");
    	} else {
    		while(serverIterator.hasNext()) {
    			server.add(serverIterator.next());
    		}
    	}
    }
    
    /**
     * Leaves the shared server list as it is: empty if no config constructor has run, in which
     * case attemptConnection tries nothing and returns false.
     */
    public RemoteShellClient(){
    	client = new RCommandClient();
    	gt = new GetDate();
    	loadData();
    }
    
    //maps NDC prefixes to the HLR serving them
    public static void loadData(){
    	
    	// Each HLR name is the value for two NDC keys, so NDC 711 resolves to HLR6. The cntdb key
    	// maps to itself so that the cntdb input passes the same containsKey test as a number.
    	hmHlrs.put("725", "HLR1N");
    	hmHlrs.put("729", "HLR1N");
    	
    	hmHlrs.put("721", "HLR2");
    	hmHlrs.put("724", "HLR2");
    	
    	hmHlrs.put("720", "HLR3");
    	hmHlrs.put("727", "HLR3");
    	
    	hmHlrs.put("723", "HLR4");       
    	hmHlrs.put("728", "HLR4");       
    	
    	hmHlrs.put("722", "HLR5");
    	hmHlrs.put("726", "HLR5");
    	
    	hmHlrs.put("710", "HLR6");
    	hmHlrs.put("711", "HLR6");
    	
    	hmHlrs.put("712", "HLR7");
    	hmHlrs.put("713", "HLR7");
    	
    	hmHlrs.put("714", "HLR8");
    	hmHlrs.put("715", "HLR8");
    	
    	hmHlrs.put("716", "HLR9");
    	hmHlrs.put("717", "HLR9");
    	
    	hmHlrs.put("718", "HLR10");
    	hmHlrs.put("719", "HLR10");
    	
    	hmHlrs.put("cntdb", "cntdb");
    }
    
    /**
     * Resolves connectionData to an HLR name, opens an rsh connection to server, starts an
     * interactive cli task for that HLR and waits for its first prompt. A 12-character input loses
     * its first three characters and a 9-character one is used whole; the first three characters
     * left are the NDC and the other six the serial number. Example: 711555010 gives NDC 711,
     * serial 555010 and HLR6.
     */
    private HLRResult connectToSwitchCommander(String server, String connectionData){
    	HLRResult pr = new HLRResult( -1,
                "Unprocessed request"
        );
    	String errStr = "";
    	String date = gt.getDateTime();
    	String msisdn = "";
    	String hlr = "";
    	String ndc = "";
    	String serialNo = "";
    	
    	// Length is tested before the prefixes, so a 9- or 12-character input is always split as a
    	// number, even if it starts with HLR or cntdb.
    	if (connectionData.length() == 12){
    		msisdn = connectionData.substring(3);
    		serialNo = msisdn.substring(3);
    		ndc = msisdn.substring(0, 3);
    		log.info(date + " | connectToSwitchCommander: NDC: " + ndc + "; Serial No: " + serialNo);
    	} else if ((connectionData.length() == 9)){
    		msisdn = connectionData;
    		serialNo = msisdn.substring(3);
    		ndc = msisdn.substring(0, 3);
    		log.info(date + " | connectToSwitchCommander: NDC: " + ndc + "; Serial No: " + serialNo);
    	} else if ((connectionData.startsWith("HLR"))){
    		// HLR name given directly, no NDC to look up
    	} else if ((connectionData.startsWith("cntdb"))){
    		ndc = "cntdb";
    	} else {
    		pr.rc = NDC_UNAVAILABLE;
    		pr.msg = "INVALID FORMAT";
    		return pr;
    	}
    	
    	// A direct HLR name leaves ndc empty, so it gets through on its own startsWith test rather
    	// than through the map.
    	if (hmHlrs.containsKey(ndc) || connectionData.startsWith("HLR")){
    		if (connectionData.startsWith("HLR")){
    			hlr = connectionData;
    		} else if (connectionData.startsWith("cntdb")){
    			hlr = connectionData;
    		} else {
    			hlr = hmHlrs.get(ndc);
    		}
    		currHLR = hlr;
    		log.info("HLR: "+hlr);
    		String localuser = "cli";
    		String remoteuser = "cli";
    		// Without -i the task stays open, and sendHLRCommand later writes commands to it. The
    		// name is quoted for the remote shell, so HLR6 gives cli task -n 'HLR6'.
    		String command = "cli task -n " + shellQuote(hlr);


			//connect to cli server
			try{
				// RCommandClient connects to the standard rsh port from a reserved local port,
				// which usually needs elevated privileges. A connection left by an earlier attempt
				// is closed first, which also ends its reader thread.
				if (client.isConnected())
					client.disconnect();
				client.connect(server);
				// This code is interim: every later path overwrites it before returning.
				pr.rc = CONNECTED_SUCCESSFULLY_TO_SWITCH_COMMANDER;
				pr.msg = "Connected successfully to switch commander: " + server;
				log.info(date + " | connectToSwitchCommander: Connected to CLI server: " + server);
			} catch (java.io.IOException e){
				log.error(date + " | connectToSwitchCommander error: Could not connect to CLI server: " + server);
				e.printStackTrace();
				pr.rc = SWITCH_COMMANDER_UNAVAILABLE;
				pr.msg = "Could not connect to CLI server: " + server;
				return pr; 
			}

			//execute command
			try{
				log.info(date + " | connectToSwitchCommander:  local user :" + localuser + " remote user: " + remoteuser +" command: " + command);

				// The three-argument rcommand opens no separate error stream, so remote standard
				// error arrives on the same input stream the reader thread consumes.
				client.rcommand(localuser, remoteuser, command);
				instr = client.getInputStream();
				output = new DataOutputStream(client.getOutputStream());

				if (instr == null) {
					errStr = "Can't read input stream. Its null!";
					log.error(date + " | connectToSwitchCommander error: " + errStr);
					pr.rc = REMOTE_CLIENT_INPUT_ERROR;
					pr.msg = errStr;
					return pr;
				}

				// The HLR name is the terminator: the reader queues text only once it contains
				// that name followed by :CLI:>, such as HLR6:CLI:>.
				reader = new RemoteShellReaderThread(instr, q, hlr);

				// we should now start a reader thread to monitor the remote output of this connection.
				(new Thread(reader)).start();

				String received = "";
				try {
					// The first queued message is the CLI prompt for the chosen HLR; null after 15
					// seconds means that prompt never came, which is reported as
					// HLR_SWITCH_COMMANDER_MISMATCH. The reader thread keeps running after this
					// returns, until the connection is closed.
					received = q.poll(15, TimeUnit.SECONDS);

				} catch(InterruptedException ie) {
					pr.rc = SWITCH_COMMANDER_NOT_RESPONDING;
					pr.msg = "Switch commander not responding";
					log.error(date + " | connectToSwitchCommander interrupted: " + ie.toString());
					return pr;
				}
				
				if (received != null) {
					log.info(received);
					// The first reply counts as success whatever its content; only its arrival
					// within the wait is checked.
					pr.rc = COMMAND_EXECUTION_SUCCESSFUL;
					pr.msg = received;
					log.info(date + " | connectToSwitchCommander: Command execution successful");
					return pr;
				} else {
					errStr = "HLR not connected to this switch commander";
					pr.msg = errStr;
					pr.rc = HLR_SWITCH_COMMANDER_MISMATCH;
					log.error(date + " | connectToSwitchCommander error: " + errStr);
					return pr;
				}
			}catch(java.io.IOException e){
				errStr = "Could not execute command.";
				log.error(date + " | connectToSwitchCommander error: " + errStr);
				pr.msg = errStr;
				pr.rc = COMMAND_EXECUTION_FAILED;
				e.printStackTrace();
				log.error(date + " | connectToSwitchCommander error: " + errStr);
				return pr;
			}    		
    	} else {
    		errStr = "Can't find HLR for the ndc " + ndc + "!"; 
    		pr.rc = HLR_UNAVAILABLE;
    		pr.msg = errStr;
    		log.error(date + " | connectToSwitchCommander error: " + errStr);
    		return pr;
    	}
    }
    
    /**
     * Uses the same resolution and connection steps as the two-argument form, but passes the
     * command to cli task with -i and logs in as a different remote user. The three-argument
     * attemptConnection calls it only for cntdb, which passes the containsKey test through its own
     * map entry.
     */
    private HLRResult connectToSwitchCommander(String server, String connectionData,String commandStr){
    	HLRResult pr = new HLRResult( -1,
                "Unprocessed request"
        );
    	String errStr = "";
    	String date = gt.getDateTime();
    	String msisdn = "";
    	String hlr = "";
    	String ndc = "";
    	String serialNo = "";
    	
    	if (connectionData.length() == 12){
    		msisdn = connectionData.substring(3);
    		serialNo = msisdn.substring(3);
    		ndc = msisdn.substring(0, 3);
    		log.info(date + " | connectToSwitchCommander: NDC: " + ndc + "; Serial No: " + serialNo);
    	} else if ((connectionData.length() == 9)){
    		msisdn = connectionData;
    		serialNo = msisdn.substring(3);
    		ndc = msisdn.substring(0, 3);
    		log.info(date + " | connectToSwitchCommander: NDC: " + ndc + "; Serial No: " + serialNo);
    	} else if ((connectionData.startsWith("HLR"))){
    		// HLR name given directly, no NDC to look up
    	} else if ((connectionData.startsWith("cntdb"))){
    		ndc = "cntdb";
    	} else {
    		pr.rc = NDC_UNAVAILABLE;
    		pr.msg = "INVALID FORMAT";
    		return pr;
    	}
    	
    	if (hmHlrs.containsKey(ndc)){
    		if (connectionData.startsWith("HLR")){
    			hlr = connectionData;
    		} else if (connectionData.startsWith("cntdb")){
    			hlr = connectionData;
    		} else {
    			hlr = hmHlrs.get(ndc);
    		}
    		currHLR = hlr;
    		log.info("HLR: "+hlr);
    		String localuser = "cli";
    		String remoteuser = "mpm";
    		// Both parts are quoted for the remote shell. For hlr cntdb and command X;, the line
    		// is cli task -n 'cntdb' -i 'X;' followed by a space and a newline.
    		String command = "cli task -n " + shellQuote(hlr) +" -i "+ shellQuote(commandStr) + " \n";

			//connect to cli server
			try{
				if (client.isConnected())
					client.disconnect();
				client.connect(server);
				pr.rc = CONNECTED_SUCCESSFULLY_TO_SWITCH_COMMANDER;
				pr.msg = "Connected successfully to switch commander: " + server;
				log.info(date + " | connectToSwitchCommander: Connected to CLI server: " + server);
			} catch (java.io.IOException e){
				log.error(date + " | connectToSwitchCommander error: Could not connect to CLI server: " + server);
				e.printStackTrace();
				pr.rc = SWITCH_COMMANDER_UNAVAILABLE;
				pr.msg = "Could not connect to CLI server: " + server;
				return pr; 
			}

			//execute command
			try{
				// The check only chooses which log line is written; rcommand is attempted either
				// way.
				if (client.isConnected()){
					log.info(date + " | connectToSwitchCommander:  local user :" + localuser + " remote user: " + remoteuser +" command: " + command);
					log.info(client.getRemotePort() +"; "+ client.getRemoteAddress().getHostAddress());
				} else {
					log.error("Not connected");
				}

				client.rcommand(localuser, remoteuser, command);
				log.info("got here");
				instr = client.getInputStream();
				output = new DataOutputStream(client.getOutputStream());

				if (instr == null) {
					errStr = "Can't read input stream. Its null!";
					log.error(date + " | connectToSwitchCommander error: " + errStr);
					pr.rc = REMOTE_CLIENT_INPUT_ERROR;
					pr.msg = errStr;
					return pr;
				}

				reader = new RemoteShellReaderThread(instr, q, hlr);

				// we should now start a reader thread to monitor the remote output of this connection.
				(new Thread(reader)).start();

				String received = "";
				try {
					received = q.poll(15, TimeUnit.SECONDS);

				} catch(InterruptedException ie) {
					pr.rc = SWITCH_COMMANDER_NOT_RESPONDING;
					pr.msg = "Switch commander not responding";
					log.error(date + " | connectToSwitchCommander interrupted: " + ie.toString());
					return pr;
				}
				
				if (received != null) {
					log.info(received);
					pr.rc = COMMAND_EXECUTION_SUCCESSFUL;
					pr.msg = received;
					log.info(date + " | connectToSwitchCommander: Command execution successful");
					return pr;
				} else {
					errStr = "HLR not connected to this switch commander";
					pr.msg = errStr;
					pr.rc = HLR_SWITCH_COMMANDER_MISMATCH;
					log.error(date + " | connectToSwitchCommander error: " + errStr);
					return pr;
				}
			}catch(java.io.IOException e){
				errStr = "Could not execute command.";
				log.error(date + " | connectToSwitchCommander error: " + errStr);
				pr.msg = errStr;
				pr.rc = COMMAND_EXECUTION_FAILED;
				e.printStackTrace();
				log.error(date + " | connectToSwitchCommander error: " + errStr);
				return pr;
			}    		
    	} else {
    		errStr = "Can't find HLR for the ndc " + ndc + "!"; 
    		pr.rc = HLR_UNAVAILABLE;
    		pr.msg = errStr;
    		log.error(date + " | connectToSwitchCommander error: " + errStr);
    		return pr;
    	}
    }
    /**
     * Wraps s in single quotes and turns each embedded quote into a closing quote, an escaped
     * quote and a reopening quote, so the remote shell sees s as one literal word. Example: ab'c
     * becomes 'ab'\''c'.
     */
    private static String shellQuote(String s){
    	return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Returns true even when the disconnect fails; the IOException is only logged.
     */
    public boolean disconnectRemoteShellClient(){
    	String date = gt.getDateTime();
    	try{
    		log.info(date + " | disconnectRemoteShellClient: Attempting to close the connection to "+ currServer +" ...");
    		client.disconnect();
    		log.info(date + " | disconnectRemoteShellClient: Closed the connection");
    	}catch(IOException ioe){
    		log.error(date + " | disconnectRemoteShellClient error: " +currServer +"; "+ ioe.toString());
    		ioe.printStackTrace();
    	}
    	
    	return true;
    }
    

    /**
     * Sends a switch commander command to the HLR and gets a response.
     * If the CLI server does not send a response within 19 secs a time out will occur.
     * @param commandStr switch commander command
     * @return <code>HLRResult</code> object.
     */
    public HLRResult sendHLRCommand(String commandStr){
    	// Needs an open session, since output is assigned only by a connection attempt. A failed
    	// write is logged, and the method still waits up to 19 seconds for a reply.
    	HLRResult pr = new HLRResult( -1, "Unprocessed request");
    	String errStr = "";
    	String date = gt.getDateTime();
    	log.info(date + "("+currServer+")" + " | sendHLRCommand: Command sent: \n" + commandStr);
    	try{
    		output.write(commandStr.getBytes());
        	output.flush();
    	} catch (java.io.IOException ioe){
    		log.error(date + " | sendHLRCommand: IO exception executing command; "+ ioe);
    	}
    	
    	
    	String received = "";
    	try {
			// Takes the next prompt-terminated reply from the reader thread. If the wait is
			// interrupted, received keeps its empty initial value, so it is not treated as a
			// timeout: it goes through checkResult and ends as COMMAND_EXECUTION_FAILED with an
			// empty message.
			received = q.poll(19, TimeUnit.SECONDS);
		} catch(InterruptedException ie) {
			log.error(date + " | sendHLRCommand interrupted!" + ie);
		}
		if (received == null){
	    	errStr = "Switch Commander did not send back a response"; 
	    	pr.msg = errStr;
	    	pr.rc = SWITCH_COMMANDER_NOT_RESPONDING;
	    	log.error(date + " | sendHLRCommand: " + errStr);
		} else {
			log.info(received);
			
			//check using checkResult
			if (checkResult(received)==0 || received.startsWith(">Number of CLI clients connected to CLIServer has execeeded the limit.")){
				// The client-limit reply is taken with or without the checkResult markers.
				if (received.startsWith(">Number of CLI clients connected to CLIServer has execeeded the limit.")){
			    	pr.rc = COMMAND_EXECUTION_FAILED;
			    	pr.msg = received;
			    	log.fatal(date + " | sendHLRCommand error: " + received);
			    	//current server has reached its client limit, move on to the next one
			    	int currServerIndex = server.indexOf(currServer);
			    	int nextServerIndex = currServerIndex + 1;
			    	if (nextServerIndex < server.size()){
			    		disconnectRemoteShellClient();
			    		// The failed command is not resent on the new connection, and this call
			    		// still returns COMMAND_EXECUTION_FAILED, so a caller that wants the
			    		// command run has to send it again.
			    		attemptReconnection(nextServerIndex);
			    	} else {
			    		log.warn(date + " | No more CLI servers to attempt to execute command on!");
			    	}
			    } else if (received.contains("execution FAILED") || received.contains("NO (MORE) DATA FOR DISPLAY AVAILABLE")){
					// These texts mark a failure even when all three checkResult markers are
					// present.
					pr.rc = COMMAND_EXECUTION_FAILED;
					pr.msg = received;
					log.fatal(date + " | sendHLRCommand error: " + received);
				} else {
			    	pr.rc = COMMAND_EXECUTION_SUCCESSFUL;
			    	pr.msg = received;
			    	log.info(date + " | sendHLRCommand: Command execution successful");
			    }
			} else {
		    	// Any reply missing one of the checkResult markers, other than the client-limit
		    	// message, is a failure.
		    	pr.rc = COMMAND_EXECUTION_FAILED;
		    	pr.msg = received;
		    	
		    	log.fatal(date + " | sendHLRCommand error: " + received);
		    }
		}
		return pr;
    }
    
    /**
     * Checks if HLR operation was successful. Does this by searching for
     * the following text: <BR>[Everything OK] 
     * <BR> - COMMAND SUBMITTED <BR> - EXEC'D <BR> - END JOB
     * @param CLIResponse The response from the Switch Commander
     * @return integer: <BR> 
     * <p>0 if everything is OK<BR>
     * -1 if one or more of the keywords not found</p>
     * 
     */
    public int checkResult(String CLIResponse){
    	// Searches case-sensitively for all three markers anywhere in the reply, without checking
    	// their order. Example: a reply with COMMAND SUBMITTED and END JOB but no EXEC'D returns
    	// -1.
    	int ret = -1;
    	String date = gt.getDateTime();
    	if (CLIResponse.contains("COMMAND SUBMITTED") && CLIResponse.contains("EXEC'D") && CLIResponse.contains("END JOB")){
    		log.info(date + " | checkResult: Everything OK!");
    		ret = 0;
    	} else {
    		log.error(date + " | checkResult error: Incorrect CLI response!!");
    	}
    	
    	return ret;
    }
    
    /**
     * This class reads remote messages and puts them on a blocking queue.
     *	
     */
    public class RemoteShellReaderThread implements Runnable{
        InputStream remoteOutput = null;
        /**
         * Holds the characters read since the last reply was queued.
         */
        StringBuffer sb = new StringBuffer();
        /**
         * HLR name passed in by the connection attempt; the reader looks for it followed by
         * :CLI:>.
         */
        String terminator = "";
        /**
         * The same queue as the outer q, passed in by the connection attempts.
         */
        private BlockingQueue<String> q;
        
        public RemoteShellReaderThread(InputStream in, BlockingQueue<String> qr, String t) {
            remoteOutput = in;
            q = qr;
            terminator = t;
        }
        /**
         * Runs until the stream ends, either when the connection is closed or on an IOException.
         * Each byte becomes one char, so multi-byte text is not decoded. Every log line carries
         * the time the thread started.
         */
        public void run(){
        	String date = gt.getDateTime();
            int ch;
            
            try {
            	log.info(date + " | Running RemoteShellReaderThread...");
            	if (remoteOutput != null){
            		while ((ch = remoteOutput.read()) != -1){
            			sb.append((char) ch);
            			// The whole buffer is converted and searched after every byte, so a reply
            			// is queued as soon as its final prompt is complete, together with all the
            			// text that came before it.
            			if (sb.toString().contains(terminator + ":CLI:>")){
            				String s = sb.toString();
            				try {
								// Blocks while four replies wait unread. If interrupted, this
								// reply is dropped after logging and reading goes on.
								q.put(s);
							} catch (InterruptedException ie) {
								log.error(date + " | RemoteShellReaderThread error: " + ie.toString());
							}
            				
                            sb=sb.delete(0, sb.length()-1);
                        }

                    }
            	} else {
                    log.error(date + " | RemoteShellReaderThread: This inputStream is null!");
                }
            } catch(java.io.IOException e){
                log.error(date + " | RemoteShellReaderThread: Problem doing io: " + e.toString());
                e.printStackTrace();
            }

            log.info(date + " | RemoteShellReaderThread: Closing the reading thread");
        
        }
    }
    
    /**
     * Tries the servers in list order and stops at the first COMMAND_EXECUTION_SUCCESSFUL; it
     * returns true only in that case, and false for an empty list. currServer is set after each
     * attempt, so it names the server that succeeded, or the last one tried. Lookup errors such as
     * NDC_UNAVAILABLE do not depend on the server, yet the loop repeats them on every server.
     */
    public boolean attemptConnection(String msisdn){
    	String date = gt.getDateTime();
    	HLRResult pr = null;
    	int continueLoop = 0;
    	for (int x = 0; x < server.size(); x++){
    		log.info(date + " | attemptConnection: Attempting connection on switch commander: " + server.get(x));
    		pr = connectToSwitchCommander(server.get(x).toString(), msisdn);
    		currServer = server.get(x).toString();
    		log.info("attemptConnection: Return code= "+pr.rc);
    		switch(pr.rc){
    			case RemoteShellClient.SWITCH_COMMANDER_UNAVAILABLE: case RemoteShellClient.NDC_UNAVAILABLE:
    			case RemoteShellClient.HLR_UNAVAILABLE: case RemoteShellClient.REMOTE_CLIENT_INPUT_ERROR: 
    			case RemoteShellClient.HLR_SWITCH_COMMANDER_MISMATCH: case RemoteShellClient.MSIN_NOT_FOUND:
    			case RemoteShellClient.HLR_PROVISIONING_FAILED: case RemoteShellClient.COMMAND_EXECUTION_FAILED:
    			case RemoteShellClient.SWITCH_COMMANDER_NOT_RESPONDING: case RemoteShellClient.CONNECTED_SUCCESSFULLY_TO_SWITCH_COMMANDER:
    				break;
    			case RemoteShellClient.COMMAND_EXECUTION_SUCCESSFUL:
    				log.info(date + " | attemptConnection: Will not try another switch commander: " + server.get(x));
    				continueLoop = 1;
    				break;
    			default:
    				log.info(date + " | attemptConnection: Unknown return code from connection attempt!!!");
    				break;
    		}
    		if (continueLoop == 1){
    			break;
    		}
    		log.info(date + " | attemptConnection: Connnection on " + server.get(x) + " failed. Trying another switch commmander...");
    			
    	}
    	if (pr != null && pr.rc==COMMAND_EXECUTION_SUCCESSFUL){
    		return true;
    	}else {
    		return false;
    	}
    }
    
    /**
     * Runs the same loop as attemptConnection, but starts at serverIndex and reopens currHLR
     * instead of resolving a number. Names from hmHlrs start with HLR and so are used directly:
     * currHLR HLR6 opens cli task -n 'HLR6' on each remaining server. An index at or past the list
     * size runs no attempt and returns false.
     */
    public boolean attemptReconnection(int serverIndex){
    	String date = gt.getDateTime();
    	HLRResult pr = null;
    	int continueLoop = 0;
    	for (int x = serverIndex; x < server.size(); x++){
    		log.info(date + " | attemptConnection: Attempting connection on switch commander: " + server.get(x));
    		pr = connectToSwitchCommander(server.get(x).toString(), currHLR);
    		currServer = server.get(x).toString();
    		log.info("attemptConnection: Return code= "+pr.rc);
    		switch(pr.rc){
    			case RemoteShellClient.SWITCH_COMMANDER_UNAVAILABLE: case RemoteShellClient.NDC_UNAVAILABLE:
    			case RemoteShellClient.HLR_UNAVAILABLE: case RemoteShellClient.REMOTE_CLIENT_INPUT_ERROR: 
    			case RemoteShellClient.HLR_SWITCH_COMMANDER_MISMATCH: case RemoteShellClient.MSIN_NOT_FOUND:
    			case RemoteShellClient.HLR_PROVISIONING_FAILED: case RemoteShellClient.COMMAND_EXECUTION_FAILED:
    			case RemoteShellClient.SWITCH_COMMANDER_NOT_RESPONDING: case RemoteShellClient.CONNECTED_SUCCESSFULLY_TO_SWITCH_COMMANDER:
    				break;
    			case RemoteShellClient.COMMAND_EXECUTION_SUCCESSFUL:
    				log.info(date + " | attemptConnection: Will not try another switch commander: " + server.get(x));
    				continueLoop = 1;
    				break;
    			default:
    				log.info(date + " | attemptConnection: Unknown return code from connection attempt!!!");
    				break;
    		}
    		if (continueLoop == 1){
    			break;
    		}
    		log.info(date + " | attemptConnection: Connnection on " + server.get(x) + " failed. Trying another switch commmander...");
    			
    	}
    	if (pr != null && pr.rc==COMMAND_EXECUTION_SUCCESSFUL){
    		return true;
    	}else {
    		return false;
    	}
    }
    
    /**
     * Tries one given server only and leaves currServer unchanged. For cntdb the command runs
     * through the -i form; any other HLR opens an interactive session and commandStr goes unused.
     * The switch only logs, and the result depends on COMMAND_EXECUTION_SUCCESSFUL alone.
     */
    public boolean attemptConnection(String serverIP, String HLR, String commandStr){
    	String date = gt.getDateTime();
    	HLRResult pr = null;
    		log.info(date + " | attemptConnection: Attempting connection on switch commander: " + serverIP);
    		if (HLR.equals("cntdb")){
    			pr = connectToSwitchCommander(serverIP, HLR, commandStr);
    		} else {
    			pr = connectToSwitchCommander(serverIP, HLR);
    		}

    		log.info("attemptConnection: Return code= "+pr.rc);
    		switch(pr.rc){
    			case RemoteShellClient.SWITCH_COMMANDER_UNAVAILABLE: case RemoteShellClient.NDC_UNAVAILABLE:
    			case RemoteShellClient.HLR_UNAVAILABLE: case RemoteShellClient.REMOTE_CLIENT_INPUT_ERROR: 
    			case RemoteShellClient.HLR_SWITCH_COMMANDER_MISMATCH: case RemoteShellClient.MSIN_NOT_FOUND:
    			case RemoteShellClient.HLR_PROVISIONING_FAILED: case RemoteShellClient.COMMAND_EXECUTION_FAILED:
    			case RemoteShellClient.SWITCH_COMMANDER_NOT_RESPONDING: case RemoteShellClient.CONNECTED_SUCCESSFULLY_TO_SWITCH_COMMANDER:
    				log.info(date + " | attemptConnection: Connnection on " + serverIP + " failed. Trying another switch commmander...");
    				break;
    			case RemoteShellClient.COMMAND_EXECUTION_SUCCESSFUL:
    				log.info(date + " | attemptConnection: Will not try another switch commander: " + serverIP);
    				break;
    			default:
    				log.info(date + " | attemptConnection: Unknown return code from connection attempt!!!");
    				break;
    		}
    		
    	if (pr.rc==COMMAND_EXECUTION_SUCCESSFUL){
    		return true;
    	}else {
    		return false;
    	}
    }

    /**
     * Needs an open session. A 12-character number loses its first three characters, and the rest
     * is split as in connectToSwitchCommander: 711555010 sends
     * dispmsub:sn=555010,datakd=diagdata,ndc=711; with a newline. Only the message text is
     * returned, so an error text such as the no-response message comes back in the same form as a
     * reply.
     */
    public String enquiry(String msisdn){
    	String date = gt.getDateTime();
    	if (msisdn.length()==12){
    		msisdn = msisdn.substring(3);
    	}
    	log.info(date+" | enquiry: Running enquiry on: "+msisdn);
        String serialNo = msisdn.substring(3);
        String ndc = msisdn.substring(0, 3);
        
        log.info("Serial No: "+serialNo);
        log.info("NDC: "+ndc);
        
        String commandStr = "dispmsub:sn="+serialNo+",datakd=diagdata,ndc="+ndc+";\n";

        HLRResult pr = sendHLRCommand(commandStr);
        String hlrResult = pr.msg;

		return hlrResult;
    		
    }
    
    /**
     * Returns the trimmed text between MSIN: and the next newline, or an empty string when the
     * label is absent. If no newline follows the label, end is -1 and substring throws.
     */
    public String getMSIN(String hlrResult){
    	String msin = "";
    	String msinLabel = "MSIN:";
    	int start = hlrResult.indexOf(msinLabel);
    	int end = -1;
    	if (start != -1){
    		end = hlrResult.indexOf("\n", start);
        	msin = hlrResult.substring(start+msinLabel.length(), end);
        	msin = msin.trim();
    	} else {
    		msin = "";
    	}
    	return msin;
    }
    /**
     * Joins the trimmed value after NDC: with the seven characters that follow TELEPHON, also
     * trimmed. With the sample in main, the NDC line gives 722, because trim also drops the
     * carriage return, and TELEPHON gives 555020, so the result is 722555020. Without an NDC label
     * the result is empty even when TELEPHON is present.
     */
    public String getMSISDN(String hlrResult){
    	String ndc = "";
    	String ndcLabel = "NDC:";
    	
    	String sn = "";
    	String snLabel = "TELEPHON";
    	
    	int start = hlrResult.indexOf(ndcLabel);
    	int end = -1;
    	if (start != -1){
    		end = hlrResult.indexOf("\n", start);
        	ndc = hlrResult.substring(start+ndcLabel.length(), end);
        	ndc = ndc.trim();
        	
        	end = -1;
        	start = hlrResult.indexOf(snLabel);
        	if (start!=-1){
        		// The fixed width covers one separator character and a six-digit serial number;
        		// fewer than seven characters after the label make substring throw.
        		end = start + snLabel.length() + 7;
        		sn = hlrResult.substring(start+snLabel.length(), end);
        		sn = sn.trim();
        	}
    	}
    	
    	return ndc+sn;
    }
    
    /**
     * Returns 0 when NUMTYP SINGLE or MULTI appears together with OCSI anywhere in the reply, 1
     * when NUMTYP appears without OCSI, and -1 otherwise. The NUMTYP strings must match the
     * reply's exact spacing after the colon.
     */
    public int subtype(String hlrResult){
    	int ret = -1;
    	if (hlrResult.contains("NUMTYP:      SINGLE") && hlrResult.contains("OCSI")){
			log.info(" - PREPAID SUB with 'NUMTYP: SINGLE'");
			ret = 0;
		} else if (hlrResult.contains("NUMTYP:      MULTI") && hlrResult.contains("OCSI")){
			log.info(" - PREPAID SUB with 'NUMTYP: MULTI'");
			ret = 0;
		} else if (hlrResult.contains("NUMTYP:      MULTI") || hlrResult.contains("NUMTYP:      SINGLE")){
			log.error(" - POSTPAID SUB");
			ret = 1;
		} else if (hlrResult.equals("") || hlrResult==null){
			log.error(" - NO DATA RETURNED");
			ret = -1;
		}
    	return ret;
    }
    
    /**
     * Builds a client without a config file and only prints getMSISDN for the fixed sample reply,
     * which gives 722555020; no connection is opened.
     */
    public static void main(String[] args){
    	String msisdn = "711555010";
    	RemoteShellClient rsc = new RemoteShellClient();
    	
    	String hlr = "cntdb";
    	String serverIP = "10.65.14.18";
    	String commandStr  = "DISPMSUB:SN=555010,DATAKD=ALLDATA,NDC=711;";
    	
    	String response = "NDC:       722    \r\n" +
    			"                 \r\n" +
    			"                \r\n" +
    			" \r\n" +
    			" \r\n" +
    			"BSV      SN               BCN      BCN \r\n" +
    			"--------+----------------+--------+-------- \r\n" +
    			"TELEPHON 555020                             \r\n" +
    			"TS21     555020                             \r\n" +
    			"TS22     555020                             \r\n" +
    			"BS26     555020                             \r\n" +
    			"GPRS     555020                             \r\n";
    	
    	System.out.println(rsc.getMSISDN(response));
    }
}
