/*
 * Builds SOAP envelopes that add a subscriber or change one of its attributes, posts them through
 * a SendRequest bound to a URI read from a properties file, and pulls ResultCode, ResultMessage
 * and ResultFlag out of the reply text. The constructor must run first: it sets the date helper,
 * may replace the transport and service settings, and creates the sender that both request methods
 * use. Those settings are static, so a second client built from another file changes the scheme
 * the first client checks when it picks its send call.
 */
package ralravan.util;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/* Client that adds and modifies subscribers on the PCRF over SOAP */

public class PCRFSubscriberClient 
{
 private static Log log = LogFactory.getLog(PCRFSubscriberClient.class.getName());
 private static Properties properties  = new Properties();
 
 private static GetDate gt;
 private static String xml_body_header = "<?xml version='1.0' encoding='UTF-8'?>"+
      "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:saf='http://www.openet.com/SAFSubscriberProvision/'>"+
      "<soapenv:Header/>"+
      "<soapenv:Body>";
	
  private static String xml_body_footer = "</soapenv:Body>"+"</soapenv:Envelope>";
   
  
  private static String transport = "http";
  private static String soap_service = "10.65.43.131:18821/axis/safsp";
  
  
  /**
   * Initialised from the statics before the constructor body runs, then rebuilt there once the
   * file is loaded.
   */
  private String soap_uri = transport+"://"+soap_service;
  private SendRequest urlconn = null;
   
   /**
    * If the file cannot be read, the built-in defaults stay in place and only an error is logged.
    * An empty or missing path takes this route.
    */
   public PCRFSubscriberClient(String configFile)
   {
	      // A null path also ends in the catch, because FileInputStream throws
	      // NullPointerException for it.
	      gt = new GetDate();
	      try {
	             FileInputStream confFile = new FileInputStream(configFile);
               try {
                 properties.load(confFile);
               } finally {
                 confFile.close();
               }
               // Keys absent from the file keep the current value; the Properties object is
               // shared, so keys loaded for an earlier client still apply.
               transport = properties.getProperty("transport",transport);
	             soap_service = properties.getProperty("soap_service", soap_service);
	             soap_uri = transport +"://"+soap_service;
	      }
        catch(Exception e)
        {
          	log.error(gt.getDateTime()+"|PCRFSubscriberClient|"+e.toString());
        }
        finally
        {
          	// Runs on success and failure alike, so the sender exists and is bound to either the
          	// default or the loaded URI.
          	urlconn = new SendRequest(soap_uri);
        }
        
   
   }

   // Escapes a value for use inside a single-quoted XML attribute
   private static String escapeXml(String value)
   {
       if(value == null)
           return null;
       // Ampersand goes first; if it were replaced later it would rewrite the entities just
       // produced, turning < into &amp;lt;.
       return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("'","&apos;").replace("\"","&quot;");
   }

   
   public String[] addSubscriber(String msisdn,String payMode)
   {
    	 String response = "";
    	 String xml_body="";
    	 String[] status = new String[3];
    	 String soap_action ="";
    	 String ResultMessage = "";
   	   String ResultFlag = "";
   	   String ResultCode = "";
   	   
   	   // The subscriber id joins pay mode and number with a hyphen: PRE and 254700000000 give
   	   // PRE-254700000000.
   	   xml_body = "<saf:SubscriberInfo MSISDN='"+escapeXml(msisdn)+"'> "+
       "<AttributeList Name='PAYMENT_TYPE' Value='"+ escapeXml(payMode) +"'/> "+
       "<AttributeList Name='STATUS' Value='ACTIVE'/> "+ 
       "<AttributeList Name='CRM_SUBSCRIBER_ID' Value='"+escapeXml(payMode)+"-"+escapeXml(msisdn)+"'/>"+ 
       "<AttributeList Name='ROAMING_ALLOWED' Value='1'/>"+
       "</saf:SubscriberInfo>";
       xml_body = xml_body_header + xml_body + xml_body_footer;
   	   
   	   log.info(gt.getDateTime()+"|================= AddSubscriber XML Request ====================");
   	   log.info(xml_body);
   	   // Any transport other than exactly http, including HTTP, uses the HTTPS call.
   	   if(transport.equals("http"))    
    		   response = urlconn.sendHttpRequest(soap_action,xml_body);
   	   else
   		    response = urlconn.sendHttpsRequest(soap_action,xml_body);                    
   	   log.info(gt.getDateTime()+"|----------------- AddSubscriber XML Response -------------------");
   	   log.info(response);
   	   
   	  try
   	  {
 	      // The offsets are the opening tag lengths, 15 and 12: in
 	      // <ResultMessage>OK</ResultMessage> the tag starts at 0, so substring(15, 17) gives OK.
 	      // A missing closing tag makes the end index -1, substring throws, and the catch leaves
 	      // that field and the ones parsed after it empty; a null response fails the same way.
 	      // Only the first occurrence of each tag is read.
 	      ResultMessage = response.substring(response.indexOf("<ResultMessage>")+15,response.indexOf("</ResultMessage>")); 
 	      ResultFlag = response.substring(response.indexOf("<ResultFlag>")+12,response.indexOf("</ResultFlag>")); 
 	      ResultCode = response.substring(response.indexOf("<ResultCode>")+12,response.indexOf("</ResultCode>"));
 	     
 	     
 	      
 	      log.info("Status is: "+ResultMessage);
   	  }
   	  catch(Exception e)
   	  {
   		  log.error(gt.getDateTime()+"|addSubscriber|"+e);
   	  }
   	
   	 // Returned as code, message, flag, which is not the parse order; fields that failed to parse
   	 // are empty strings.
   	 status[0] = ResultCode;
   	 status[1] = ResultMessage;
   	 status[2] = ResultFlag;
   	 
   	 return status;
   
   }
   
   public String[] modifySubscriber(String msisdn,String attributeName,String attributeValue)
   {
    	 String response = "";
    	 String xml_body="";
    	 String[] status = new String[3];
    	 String soap_action ="";
    	 String ResultMessage = "";
   	   String ResultFlag = "";
   	   String ResultCode = "";
   	   
   	   xml_body = "<saf:ModifySubscriberInfo MSISDN='"+escapeXml(msisdn)+"'>"+
       "<AttributeList Name='"+ escapeXml(attributeName) +"' Value='"+ escapeXml(attributeValue) +"'/>"+
       "</saf:ModifySubscriberInfo>";
       
       xml_body = xml_body_header + xml_body + xml_body_footer;
   	   
   	   log.info(gt.getDateTime()+"|================= ModifySubscriber XML Request ====================");
   	   log.info(xml_body);
   	   if(transport.equals("http"))    
    		   response = urlconn.sendHttpRequest(soap_action,xml_body);
   	   else
   		    response = urlconn.sendHttpsRequest(soap_action,xml_body);                    
   	   log.info(gt.getDateTime()+"|----------------- ModifySubscriber XML Response -------------------");
   	   log.info(response);
   	   
   	  try
   	  {
 	      // Same parsing and the same fallbacks as in addSubscriber.
 	      ResultMessage = response.substring(response.indexOf("<ResultMessage>")+15,response.indexOf("</ResultMessage>")); 
 	      ResultFlag = response.substring(response.indexOf("<ResultFlag>")+12,response.indexOf("</ResultFlag>")); 
 	      ResultCode = response.substring(response.indexOf("<ResultCode>")+12,response.indexOf("</ResultCode>"));
 	      
 	      
 	      
 	      log.info("Status is: "+ResultMessage);
   	  }
   	  catch(Exception e)
   	  {
   		  log.error(gt.getDateTime()+"|modifySubscriber|"+e);
   	  }
   	
   	 status[0] = ResultCode;
   	 status[1] = ResultMessage;
   	 status[2] = ResultFlag;
   	 
   	 return status;
   
   }
   
   public static void main(String[] args)
   {
    	
	   PCRFSubscriberClient psc = new PCRFSubscriberClient("pcrfsubscriberclient.cfg");
	   psc.addSubscriber("254700000000", "PRE");
   }

}
