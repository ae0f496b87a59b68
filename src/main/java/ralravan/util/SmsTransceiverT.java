/*
 * Sends queued SMS messages through its own SMPP client. Each pass binds, then, while bound,
 * drains a batch of up to 500 messages from the shared queue and submits each one. If the link
 * drops after a failed submit, that message goes back on the queue. Idle and rebind waits come
 * from a properties file. After the static stop flag is set, the loops keep running until the
 * queue is empty, and only then does the thread unbind.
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

class SmsTransceiverT implements Runnable {
  static final String dbgDir = "logs/";
  static Debug debug = new FileDebug(dbgDir, "smppClient.dbg");
  static Event event = new FileEvent(dbgDir, "smppClient.evt");
  private static Log log = LogFactory.getLog(SmsTransceiverT.class.getName());
  static GetDate gt;
  private String threadName;
  private int threadArraySize = 500;
  private final ArrayBlockingQueue transmitterQueue;
  private ArrayList data = null;
  /**
   * Shared by all sender threads; a stop still lets them drain whatever is left in the queue.
   */
  private static volatile boolean stopSmsTransceiverT = false;
  private int sleepTime = 1000;
  static final String cdrDir = "tickets/";
  String cdrFilePrefix = "SMS_";
  static final String cdr_date_format = "yyyyMMddHH";
  static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
  Database db = null;
  SMPPClient smppClient;
  String strDa = "";
  private int validator = 1;
  Properties properties;
  private String b_sleep_time;
  private String r_sleep_time;

  public SmsTransceiverT(Database db, String threadName, ArrayBlockingQueue transmitterQueue, 
      String smppClientcfgFile, String smppClientSendercfgFile, int validator) {
    properties = new Properties();
    //To be overidden by properties in file provided
    b_sleep_time = "300";
    r_sleep_time = "15";
    
    smppClient = new SMPPClient(smppClientcfgFile);
    this.threadName = threadName;
    this.transmitterQueue = transmitterQueue;
    // Builds a separate Database from the given one's settings, so each sender thread holds its
    // own instance.
    this.db = new Database(db.getDbType(), db.getDbName(), db.getHost(), db.getUsername(), db.getPassword());
    this.validator = validator;
    gt = new GetDate();
    // Runs after gt is set, because the error path in loadProperties logs through gt.
    this.loadProperties(smppClientSendercfgFile);
  }
  
  /*
   * Read in all the configuration parameters from the supplied file
   */
  private void loadProperties(String configFile) {
    // A missing or unreadable file is logged and the defaults set in the constructor stay in
    // force.
    try {
      FileInputStream confFile = new FileInputStream(configFile);
      properties.load(confFile);
      confFile.close();
      b_sleep_time = properties.getProperty("b_sleep_time", b_sleep_time);
      r_sleep_time = properties.getProperty("r_sleep_time", r_sleep_time);
    } catch (Exception e) {
      log.error(gt.getDateTime() + "|SmsTransceiverT: " + e.toString());
    }
  }

  public static void stopSmsTransceiverT() {
    log.info(gt.getDateTime() + "|Received stopSmsTransceiverT request...");
    stopSmsTransceiverT = true;
  }

  /**
   * Replaces the data field on each call, and run reads that field rather than the return value. A
   * non-empty queue yields up to 500 drained messages; an empty one yields an empty list after a
   * one-second sleep.
   */
  private ArrayList getData() {
    data = new ArrayList(this.threadArraySize);
    if (transmitterQueue.size() > 0) {
      // More data to process
      transmitterQueue.drainTo(data, this.threadArraySize);
      log.debug(gt.getDateTime() + "|" + this.threadName
              + "|Assigned new data batch");
    } else {
      try {
        log.debug(gt.getDateTime() + "|" + threadName + "|"
                + "no items to process; Queue size: " + transmitterQueue.size());
        Thread.sleep(sleepTime);
      } catch (InterruptedException ie) {
        log.warn(gt.getDateTime() + "|" + threadName + "|"
                + ie.toString());
      }
    }
    return data;
  }

  public void run() {
    Iterator transmitterQueueIterator = null;
    Sms dataElement = null;
    byte senderTon = 1;
    byte senderNpi = 1;
    // Parsed once per thread. The idle wait below runs r_sleep_counter / 5 five-second naps, so 15
    // gives 3 naps, and any value under 5 gives none.
    int r_sleep_counter = Integer.parseInt(r_sleep_time);
    String serviceType = null;
    String strMsg = "";
    String strSender = null;
    int x = 0;
    int smsId = 0;
    // Runs while not stopped, or while stopped and the queue still holds messages; this equals
    // "not stopped or queue non-empty".
    while (!stopSmsTransceiverT || stopSmsTransceiverT &&  transmitterQueue.size() > 0) {
      smppClient.bind();
      // This loop ends when the bind drops, or when stop is set and the queue is empty.
      while (smppClient.bound && (!stopSmsTransceiverT || stopSmsTransceiverT &&  transmitterQueue.size() > 0)) {

        smppClient.enquireLink();
        // Both counters are reset per batch; x counts every message attempted, failed ones
        // included.
        x = 0;
        smsId = 0;
        try {
          /*
           * Get a snapshot of what's in the queue to avoid concurrency
           * issues
           */
          this.getData();
          transmitterQueueIterator = data.iterator();
          while (transmitterQueueIterator.hasNext()) {
            dataElement = (Sms) transmitterQueueIterator.next();
            try {
              smsId = dataElement.getSequenceNumber();
              log.debug(gt.getDateTime() + "|Processing: " + smsId);                         
              strDa = dataElement.getReceiver();
              strMsg = dataElement.getMessage();
              strMsg = (strMsg != null) ? strMsg : "";
              strSender = dataElement.getSender();
              serviceType = dataElement.getServiceType();
              log.info(gt.getDateTime() + "|" + smsId + "|" + strDa + "|" + strMsg);
              String[] resp = smppClient.submit(smsId, strDa, strMsg, strSender, senderTon, senderNpi, serviceType);
              // A null first field means no valid gateway reply. If the link has dropped, the
              // message goes back on the queue to be sent after the next bind.
              if (resp[0] == null) {
                log.error(gt.getDateTime() + "|" + smsId + "|" + strDa + "|Got incorrect response from SMPP Gateway!");
                smppClient.enquireLink();
                if (!smppClient.bound) transmitterQueue.offer(dataElement);
              } else {
                log.info(gt.getDateTime() + "|" + smsId + "|" + strDa + "|Submitted successfully!");
              }
            } catch (Exception se) {
              log.error(gt.getDateTime() + "|Error trying to send SMS. Specific error: " + se);
            }
            x++;
          }
          log.debug(gt.getDateTime() + "|Got : " + x + " records!");
          // Reached only for an empty batch, which getData has already followed with one second of
          // sleep. The link is checked after each five-second nap.
          if (x == 0) {
            try {
              log.debug(gt.getDateTime() + "|Sleeping for " + r_sleep_time + " seconds since no records in db");
              for (int j = 0; j < r_sleep_counter / 5; j++) {
                Thread.sleep(5000);
                smppClient.enquireLink();
              }
              log.debug(gt.getDateTime() + "|Finished sleeping for " + r_sleep_time + " seconds");
            } catch (InterruptedException ioe) {
              log.error(gt.getDateTime() + "|Got an interrupted exception " + ioe.toString());
            }
          }
        } catch (Exception exn) {
          debug.write("Error : " + exn.getMessage());
          log.error("Error : " + exn.getMessage());
        }
      }
      // Skipped when the inner loop ended because of a stop while still bound. Otherwise it waits
      // b_sleep_time seconds before the outer loop binds again, so 300 gives a 300000 ms sleep.
      if (!smppClient.bound) {
        try {
          log.info(gt.getDateTime() + "|Sleeping: error on binding to smsc; " + b_sleep_time + " seconds");
          int b_sleep_counter = Integer.parseInt(b_sleep_time);
          Thread.sleep(b_sleep_counter * 1000);
          log.info(gt.getDateTime() + "|Finished sleeping for " + b_sleep_time + " seconds");
        } catch (InterruptedException ioe) {
          log.error(gt.getDateTime() + "|Got an interrupted exception " + ioe.toString());
        }
      }
    }
    // Only the stop path unbinds, and only if the client is still bound.
    if (stopSmsTransceiverT) {
      log.info(gt.getDateTime() + "|Stopped consumerThread|" + threadName);
      if (smppClient.bound) {
        smppClient.unbind();
      }
    }
  }
}
