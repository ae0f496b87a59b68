/*
 * Builds SOAP request envelopes by joining strings for two billing web services, one for business
 * management and one for account management. When transportProtocol is "http", it sends each
 * envelope through SendRequest and reads result fields out of the reply text at fixed character
 * offsets. Connection and session settings live in instance fields. They start from defaults and
 * can be replaced by constructors, a properties file or setters, and every request method copies
 * them into its RequestHeader. Each request method also rewrites the shared soapHeader and uri
 * fields before sending, so an instance holds the envelope and address of its latest call. Results
 * come back as String arrays that start with the result code and description and end with the raw
 * reply. isPrepaid wraps integrationInquiryRequest, and oneOffDeduction calls isPrepaid when asked
 * to adjust the amount.
 */
package ralravan.util;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 *
 * This class implements the CBS services
 */
public class CBSBusinessMgrClient {

	private static Logger log = Logger.getLogger(CBSBusinessMgrClient.class.getName());
	/**
	 * Shared by all instances: every constructor replaces it with a new GetDate, and every log
	 * line here uses its getDateTime as a timestamp prefix.
	 */
	private static GetDate gt;
	/**
	 * Opening of the business-management envelope. The request methods overwrite it on each call,
	 * and the account-management calls put in a different namespace set with no XML declaration,
	 * so its value after a call depends on which method ran last.
	 */
	private String soapHeader = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:bus1='http://www.huawei.com/bme/cbsinterface/cbs/businessmgr'><soap:Header/><soap:Body>";
	/**
	 * Closing tags appended after every request body; they match either header variant.
	 */
	private static String soapFooter = "</soap:Body></soap:Envelope>";
	
	/**
	 * Only the exact value "http" (compared with equals, so case matters) makes the request
	 * methods send anything. With any other value the reply stays empty, every parse step fails
	 * into its catch block, and the result fields stay empty.
	 */
	private String transportProtocol="http";
	/**
	 * Host and port in host:port form; the request methods place it between the protocol and the
	 * service path.
	 */
	private String endPointNode = "10.66.39.200:17782";

	/**
	 * Field initializers run before constructor bodies, so endPoint and uri are built from the
	 * default node; the constructors that set endPointNode do not change either of them.
	 */
	private String endPoint=endPointNode+"/services/CBSInterfaceBusinessMgrService";
	/**
	 * Each request method rebuilds this from transportProtocol and endPointNode. getOcsUri
	 * therefore returns the default-node address until the first call, and after that the address
	 * used by the most recent call.
	 */
	private String uri = transportProtocol+"://"+endPoint;
	
	//OCS login credentials
	private String ocsUsername = "ussdgw";
	/**
	 * Sent in clear text inside every request's SessionEntity. maskPassword hides it in logs by
	 * matching this exact string.
	 */
	private String ocsPassword = "CHANGE_ME";	
	
	/**
	 * These header values are copied into each request as they are. Unlike method arguments they
	 * do not pass through escapeXml, so they must already be valid XML element text.
	 */
	private String ocsVersionId = "1";
	private String ocsSequenceId = "1";
	private String ocsRequestType = "Event";
	private String ocsRemoteAddress = "127.1.1.1";
	/**
	 * biUserId and biTerminalId are not XML elements of their own. adjustAccount and
	 * oneOffDeduction join them into the AdditionalInfo string, and biTerminalId also goes into
	 * the additional-info transaction id.
	 */
	private String biUserId = "SFC_BUNDLES";
	private String biTerminalId = "0001";

	
	/**
	 * Keeps every default field value and only replaces the shared timestamp helper.
	 */
	public CBSBusinessMgrClient() {
		gt = new GetDate();
	}
	
	/**
	 * Overrides the credentials, node and BI user; uri keeps the default node until the first
	 * request rebuilds it.
	 */
	public CBSBusinessMgrClient(String ocsUsername, String ocsPassword, String endPointNode, String biUserId) {
		this.ocsUsername = ocsUsername;
		this.ocsPassword = ocsPassword;
		this.endPointNode = endPointNode;
		this.biUserId = biUserId;
		gt = new GetDate();
	}
	
	/**
	 * Same as the four-argument constructor, plus the terminal id that adjustAccount and
	 * oneOffDeduction embed in AdditionalInfo.
	 */
	public CBSBusinessMgrClient(String ocsUsername, String ocsPassword, String endPointNode, String biUserId, String biTerminalId) {
		this.ocsUsername = ocsUsername;
		this.ocsPassword = ocsPassword;
		this.endPointNode = endPointNode;
		this.biUserId = biUserId;
		this.biTerminalId = biTerminalId;
		gt = new GetDate();
	}
	
	/**
	 * Loads overrides from a Java properties file. Each key missing from the file keeps the
	 * field's current value, because getProperty is given that value as the fallback.
	 * transportProtocol is not read from the file, so it stays "http" unless setTransportProtocol
	 * is called.
	 */
	public CBSBusinessMgrClient(String configFile) {
		Properties properties = new Properties();
		// Created before the try block because the catch block logs through gt; assigning it
		// inside the try could leave it unset when opening the file fails.
		gt = new GetDate();
		try{
			// The inner finally closes the stream even when load throws. That exception then
			// reaches the outer catch, so none of the properties are applied and every field keeps
			// its default.
			FileInputStream confFile = new FileInputStream(configFile);
			try {
				properties.load(confFile);
			} finally {
				confFile.close();
			}

			ocsUsername = properties.getProperty("ocsUsername",ocsUsername);
			ocsPassword = properties.getProperty("ocsPassword",ocsPassword);
			ocsVersionId = properties.getProperty("ocsVersionId",ocsVersionId);
			ocsSequenceId = properties.getProperty("ocsSequenceId",ocsSequenceId);
			ocsRequestType = properties.getProperty("ocsRequestType",ocsRequestType);
			ocsRemoteAddress = properties.getProperty("ocsRemoteAddress",ocsRemoteAddress);
			endPointNode = properties.getProperty("endPointNode",endPointNode);
			biUserId = properties.getProperty("biUserId",biUserId);
			biTerminalId = properties.getProperty("biTerminalId",biTerminalId);

		} catch(Exception e) {
			// The error is logged and not rethrown, so a missing or unreadable file still yields a
			// usable instance running on defaults.
			log.error(gt.getDateTime()+"|"+"CBSBusinessMgrClient"+"|"+e.toString());
		}	
	}
	
	public String getOcsUri() {
		return uri;
	}
	
	public String getOcsEndPointNode() {
		return endPointNode;
	}
	
	public String getTransportProtocol() {
		return transportProtocol;
	}
	
	public String getOcsUsername() {
		return ocsUsername;
	}
	
	public String getOcsPassword() {
		return ocsPassword;
	}
	
	public String getOcsVersionId() {
		return ocsVersionId;
	}
	
	public String getOcsSequenceId() {
		return ocsSequenceId;
	}
	
	public String getOcsRequestType() {
		return ocsRequestType;
	}
	
	public String getOcsRemoteAddress() {
		return ocsRemoteAddress;
	}
	
	public String getBiUserId() {
		return biUserId;
	}
	
	public String getBiTerminalId() {
		return biTerminalId;
	}
	
	/**
	 * Takes effect at the next request, which rebuilds uri from this value; getOcsUri does not
	 * change until then.
	 */
	public void setOcsEndPointNode(String endPointNode) {
		this.endPointNode = endPointNode;
	}
	
	/**
	 * Any value other than "http" makes every request method skip sending and return empty parsed
	 * fields.
	 */
	public void setTransportProtocol(String transportProtocol) {
		this.transportProtocol = transportProtocol;
	}
	
	public void setOcsUsername(String ocsUsername) {
		this.ocsUsername = ocsUsername;
	}
	
	public void setOcsPassword(String ocsPassword) {
		this.ocsPassword = ocsPassword;
	}
	
	public void setOcsVersionId(String ocsVersionId) {
		this.ocsVersionId = ocsVersionId;
	}
	
	public void setOcsSequenceId(String ocsSequenceId) {
		this.ocsSequenceId = ocsSequenceId;
	}
	
	public void setOcsRequestType(String ocsRequestType) {
		this.ocsRequestType = ocsRequestType;
	}
	
	public void setOcsRemoteAddress(String ocsRemoteAddress) {
		this.ocsRemoteAddress = ocsRemoteAddress;
	}
	
	public void setBiUserId(String biUserId) {
		this.biUserId = biUserId;
	}
	
	public void setBiTerminalId(String biTerminalId) {
		this.biTerminalId = biTerminalId;
	}

	// Hides the OCS password when a request body is logged
	private String maskPassword(String body) {
		// Works by literal text replacement of the whole element, so it relies on the builders
		// writing <com:Password> with the unescaped field value and no whitespace around it. Every
		// occurrence in the body is replaced.
		return body.replace("<com:Password>"+ocsPassword+"</com:Password>", "<com:Password>****</com:Password>");
	}

	// Encodes a value for use as XML element content
	private static String escapeXml(String value) {
		// Null passes straight through, so string concatenation later writes a null argument into
		// the request as the text "null".
		if (value == null) {
			return null;
		}
		// & must be replaced first; otherwise the & in the entities added by the later
		// replacements would itself become &amp;. Example: a<b&c becomes a<b&amp;c and then
		// a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
			
	/**
	 * Subscribes a number to an add-on product with no dates and a fixed ValidMode. Returns
	 * {resultCode, resultDesc, effectiveDate, expireDate, raw reply}, and any field that cannot be
	 * parsed stays an empty string.
	 */
	public String[] subscribeAppendantProduct(String msisdn, String ocsProductId) {
		msisdn = escapeXml(msisdn);
		ocsProductId = escapeXml(ocsProductId);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "SubscribeAppendantProduct";
		String response = "";
		String requestBody = "";
		String status []= new String [5];
		String soapAction = "SubscribeAppendantProduct";
		String resultDesc = "";
		String resultCode = "";
		String effectiveDate = "";
		String expireDate = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		// The serial number is a timestamp followed by the escaped msisdn. "SS" prints the
		// milliseconds with at least two digits, so the length varies: 5 March 14:07:09.123 with
		// msisdn 710 gives 0503140709123710. The formatter is local, so no SimpleDateFormat, which
		// is not thread-safe, is shared between calls.
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		// Rewrites the shared header and address on every call, so concurrent calls on one
		// instance all write these same two fields.
		soapHeader = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:bus1='http://www.huawei.com/bme/cbsinterface/cbs/businessmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceBusinessMgrService";

		requestBody="<bus:SubscribeAppendantProductRequestMsg>"
				  +	"<RequestHeader>"
				  +		"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
				  +		"<com:Version>"+ocsVersionId+"</com:Version>"
				  +		"<com:TransactionId></com:TransactionId>"
				  +		"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
				  +		"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
				  +	  "<com:SessionEntity>" 
				  +		"<com:Name>"+ocsUsername+"</com:Name>"
				  +		"<com:Password>"+ocsPassword+"</com:Password>"
				  +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
				  +	  "</com:SessionEntity>"
                  + 	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                  +	"</RequestHeader>"
                  +	"<SubscribeAppendantProductRequest>"
                  +		"<bus1:SubscriberNo>"+msisdn+"</bus1:SubscriberNo>"
                  +		"<bus1:Product>"
                  +	    	"<bus1:Id>"+ocsProductId+"</bus1:Id>"
                  +			"<bus1:ValidMode>4050000</bus1:ValidMode>"
                  +   	"</bus1:Product>"
                  +	"</SubscribeAppendantProductRequest>"
                  +"</bus:SubscribeAppendantProductRequestMsg>";
		
		// The envelope is the header prefix, the body and the shared footer. The namespace
		// prefixes used in the body (bus, bus1, com) must be declared by the header set just
		// above.
		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= SubscribeAppendantProduct requestBody Request ====================");
		// Only the password element is masked; the msisdn, product id and serial number appear in
		// full in the log.
		log.info(maskPassword(requestBody));
		
		// SendRequest receives the freshly built uri before sending. If the protocol is not http,
		// response stays the empty string set above.
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- SubscribeAppendantProduct requestBody Response -------------------");
		log.info(response);
		
		try {
			// Each value starts a fixed 66 characters after the start of its opening tag, so the
			// tag and its attributes must have exactly that length in the reply; the value ends at
			// the closing tag. A missing closing tag makes indexOf return -1 and substring throw.
			// Values assigned before that point are kept and later ones stay empty, so a reply
			// without ResultDesc leaves both the description and the code empty.
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
			// The date tags have no attributes, so each offset is the plain tag length: 15 for
			// <EffectiveDate> and 12 for <ExpireDate>. The first occurrence in the reply is used.
			effectiveDate = response.substring(response.indexOf("<EffectiveDate>")+15, response.indexOf("</EffectiveDate>"));
			expireDate = response.substring(response.indexOf("<ExpireDate>")+12, response.indexOf("</ExpireDate>"));

		} catch (Exception e) {
			// Parse failures are logged with the escaped msisdn and product id and then swallowed;
			// the caller sees them only as empty entries.
			log.error(gt.getDateTime()+"|SubscribeAppendantProduct|"+msisdn+"|"+ocsProductId+"|"+e);
		}
		
		// Positions form the return contract: 0 code, 1 description, 2 and 3 dates, 4 raw reply.
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = effectiveDate;
		status[3] = expireDate;
		status[4] = response;
		
		return status;
	}
	
	
	/**
	 * Sends the same SubscribeAppendantProduct command and SOAP action as
	 * subscribeAppendantProduct and adds a SponsorNo element inside Product. Only the log banners
	 * use the SponsorAppendantProduct name. Returns the same five entries.
	 */
	public String[] sponsorAppendantProduct(String msisdn, String sponsorMsisdn, String ocsProductId) {
		msisdn = escapeXml(msisdn);
		sponsorMsisdn = escapeXml(sponsorMsisdn);
		ocsProductId = escapeXml(ocsProductId);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "SubscribeAppendantProduct";
		String response = "";
		String requestBody = "";
		String status []= new String [5];
		String soapAction = "SubscribeAppendantProduct";
		String resultDesc = "";
		String resultCode = "";
		String effectiveDate = "";
		String expireDate = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		soapHeader = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:bus1='http://www.huawei.com/bme/cbsinterface/cbs/businessmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceBusinessMgrService";
		
		
		// Inside Product the elements run Id, ValidMode, SponsorNo; the dated sponsor overloads
		// put ExpireDate, or EffectiveDate and ExpireDate, between Id and ValidMode.
		requestBody="<bus:SubscribeAppendantProductRequestMsg>"
				  +	"<RequestHeader>"
				  +		"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
				  +		"<com:Version>"+ocsVersionId+"</com:Version>"
				  +		"<com:TransactionId></com:TransactionId>"
				  +		"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
				  +		"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
				  +	  "<com:SessionEntity>" 
				  +		"<com:Name>"+ocsUsername+"</com:Name>"
				  +		"<com:Password>"+ocsPassword+"</com:Password>"
				  +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
				  +	  "</com:SessionEntity>"
                  + 	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                  +	"</RequestHeader>"
                  +	"<SubscribeAppendantProductRequest>"
                  +		"<bus1:SubscriberNo>"+msisdn+"</bus1:SubscriberNo>"
                  +		"<bus1:Product>"
                  +	    	"<bus1:Id>"+ocsProductId+"</bus1:Id>"
                  +			"<bus1:ValidMode>4050000</bus1:ValidMode>"
                  +			"<bus1:SponsorNo>"+sponsorMsisdn+"</bus1:SponsorNo>"
                  +   	"</bus1:Product>"
                  +	"</SubscribeAppendantProductRequest>"
                  +"</bus:SubscribeAppendantProductRequestMsg>";
		
		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= SponsorAppendantProduct requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- SponsorAppendantProduct requestBody Response -------------------");
		log.info(response);
		
		try {
			// Parsing matches subscribeAppendantProduct, including the 66-character offsets for
			// the two result tags.
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
			effectiveDate = response.substring(response.indexOf("<EffectiveDate>")+15, response.indexOf("</EffectiveDate>"));
			expireDate = response.substring(response.indexOf("<ExpireDate>")+12, response.indexOf("</ExpireDate>"));

		} catch (Exception e) {
			log.error(gt.getDateTime()+"|SponsorAppendantProduct|"+msisdn+"|"+ocsProductId+"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = effectiveDate;
		status[3] = expireDate;
		status[4] = response;
		
		return status;
	}
	
	/**
	 * Sends a caller-chosen ExpireDate in the request. The reply dates go into separate result
	 * variables, so the escaped input expireDate is never overwritten and both returned dates are
	 * empty when parsing fails.
	 */
	public String[] subscribeAppendantProduct(String msisdn, String ocsProductId, String expireDate) {
		msisdn = escapeXml(msisdn);
		ocsProductId = escapeXml(ocsProductId);
		expireDate = escapeXml(expireDate);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "SubscribeAppendantProduct";
		String response = "";
		String requestBody = "";
		String status []= new String [5];
		String soapAction = "SubscribeAppendantProduct";
		String resultDesc = "";
		String resultCode = "";
		String resultEffectiveDate = "";
		String resultExpireDate = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		soapHeader = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:bus1='http://www.huawei.com/bme/cbsinterface/cbs/businessmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceBusinessMgrService";
		
		requestBody="<bus:SubscribeAppendantProductRequestMsg>"
				  +	"<RequestHeader>"
				  +		"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
				  +		"<com:Version>"+ocsVersionId+"</com:Version>"
				  +		"<com:TransactionId></com:TransactionId>"
				  +		"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
				  +		"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
				  +	  "<com:SessionEntity>" 
				  +		"<com:Name>"+ocsUsername+"</com:Name>"
				  +		"<com:Password>"+ocsPassword+"</com:Password>"
				  +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
				  +	  "</com:SessionEntity>"
                  + 	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                  +	"</RequestHeader>"
                  +	"<SubscribeAppendantProductRequest>"
                  +		"<bus1:SubscriberNo>"+msisdn+"</bus1:SubscriberNo>"
                  +		"<bus1:Product>"
                  +	    	"<bus1:Id>"+ocsProductId+"</bus1:Id>"
                  +	    	"<bus1:ExpireDate>"+expireDate+"</bus1:ExpireDate>"
                  +			"<bus1:ValidMode>4050000</bus1:ValidMode>"
                  +   	"</bus1:Product>"
                  +	"</SubscribeAppendantProductRequest>"
                  +"</bus:SubscribeAppendantProductRequestMsg>";
		
		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= SubscribeAppendantProduct requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		// Same send path as the other overloads: the request goes out only over http, and
		// otherwise the reply is empty.
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- SubscribeAppendantProduct requestBody Response -------------------");
		log.info(response);
		
		try {
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
			resultEffectiveDate = response.substring(response.indexOf("<EffectiveDate>")+15, response.indexOf("</EffectiveDate>"));
			resultExpireDate = response.substring(response.indexOf("<ExpireDate>")+12, response.indexOf("</ExpireDate>"));

		} catch (Exception e) {
			log.error(gt.getDateTime()+"|SubscribeAppendantProduct|"+msisdn+"|"+ocsProductId+"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = resultEffectiveDate;
		status[3] = resultExpireDate;
		status[4] = response;
		
		return status;
	}
	
	/**
	 * Sponsor variant with an expiry date. The reply's ExpireDate is parsed back into the
	 * expireDate parameter, so if parsing stops earlier, entry 3 holds the escaped input date
	 * instead of an empty string.
	 */
	public String[] sponsorAppendantProduct(String msisdn, String sponsorMsisdn, String ocsProductId, String expireDate) {
		msisdn = escapeXml(msisdn);
		sponsorMsisdn = escapeXml(sponsorMsisdn);
		ocsProductId = escapeXml(ocsProductId);
		expireDate = escapeXml(expireDate);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "SubscribeAppendantProduct";
		String response = "";
		String requestBody = "";
		String status []= new String [5];
		String soapAction = "SubscribeAppendantProduct";
		String resultDesc = "";
		String resultCode = "";
		String effectiveDate = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		soapHeader = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:bus1='http://www.huawei.com/bme/cbsinterface/cbs/businessmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceBusinessMgrService";
		
		
		requestBody="<bus:SubscribeAppendantProductRequestMsg>"
				  +	"<RequestHeader>"
				  +		"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
				  +		"<com:Version>"+ocsVersionId+"</com:Version>"
				  +		"<com:TransactionId></com:TransactionId>"
				  +		"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
				  +		"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
				  +	  "<com:SessionEntity>" 
				  +		"<com:Name>"+ocsUsername+"</com:Name>"
				  +		"<com:Password>"+ocsPassword+"</com:Password>"
				  +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
				  +	  "</com:SessionEntity>"
                  + 	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                  +	"</RequestHeader>"
                  +	"<SubscribeAppendantProductRequest>"
                  +		"<bus1:SubscriberNo>"+msisdn+"</bus1:SubscriberNo>"
                  +		"<bus1:Product>"
                  +	    	"<bus1:Id>"+ocsProductId+"</bus1:Id>"
                  +	    	"<bus1:ExpireDate>"+expireDate+"</bus1:ExpireDate>"
                  +			"<bus1:ValidMode>4050000</bus1:ValidMode>"
                  +			"<bus1:SponsorNo>"+sponsorMsisdn+"</bus1:SponsorNo>"
                  +   	"</bus1:Product>"
                  +	"</SubscribeAppendantProductRequest>"
                  +"</bus:SubscribeAppendantProductRequestMsg>";
		
		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= SponsorAppendantProduct requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- SponsorAppendantProduct requestBody Response -------------------");
		log.info(response);
		
		try {
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
			effectiveDate = response.substring(response.indexOf("<EffectiveDate>")+15, response.indexOf("</EffectiveDate>"));
			expireDate = response.substring(response.indexOf("<ExpireDate>")+12, response.indexOf("</ExpireDate>"));

		} catch (Exception e) {
			log.error(gt.getDateTime()+"|SponsorAppendantProduct|"+msisdn+"|"+ocsProductId+"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = effectiveDate;
		status[3] = expireDate;
		status[4] = response;
		
		return status;
	}
	
	/**
	 * Sends both an EffectiveDate and an ExpireDate, escaped, with ValidMode still fixed. The
	 * reply dates go to separate variables, so entries 2 and 3 are empty when parsing fails.
	 */
	public String[] subscribeAppendantProduct(String msisdn, String ocsProductId, String effectiveDate, String expireDate) {
		msisdn = escapeXml(msisdn);
		ocsProductId = escapeXml(ocsProductId);
		effectiveDate = escapeXml(effectiveDate);
		expireDate = escapeXml(expireDate);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "SubscribeAppendantProduct";
		String response = "";
		String requestBody = "";
		String status []= new String [5];
		String soapAction = "SubscribeAppendantProduct";
		String resultDesc = "";
		String resultCode = "";
		String resultEffectiveDate = "";
		String resultExpireDate = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		soapHeader = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:bus1='http://www.huawei.com/bme/cbsinterface/cbs/businessmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceBusinessMgrService";
		
		
		requestBody="<bus:SubscribeAppendantProductRequestMsg>"
				  +	"<RequestHeader>"
				  +		"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
				  +		"<com:Version>"+ocsVersionId+"</com:Version>"
				  +		"<com:TransactionId></com:TransactionId>"
				  +		"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
				  +		"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
				  +	  "<com:SessionEntity>" 
				  +		"<com:Name>"+ocsUsername+"</com:Name>"
				  +		"<com:Password>"+ocsPassword+"</com:Password>"
				  +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
				  +	  "</com:SessionEntity>"
                  + 	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                  +	"</RequestHeader>"
                  +	"<SubscribeAppendantProductRequest>"
                  +		"<bus1:SubscriberNo>"+msisdn+"</bus1:SubscriberNo>"
                  +		"<bus1:Product>"
                  +	    	"<bus1:Id>"+ocsProductId+"</bus1:Id>"
                  +	    	"<bus1:EffectiveDate>"+effectiveDate+"</bus1:EffectiveDate>"
                  +	    	"<bus1:ExpireDate>"+expireDate+"</bus1:ExpireDate>"
                  +			"<bus1:ValidMode>4050000</bus1:ValidMode>"
                  +   	"</bus1:Product>"
                  +	"</SubscribeAppendantProductRequest>"
                  +"</bus:SubscribeAppendantProductRequestMsg>";
		
		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= SubscribeAppendantProduct requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- SubscribeAppendantProduct requestBody Response -------------------");
		log.info(response);
		
		try {
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
			resultEffectiveDate = response.substring(response.indexOf("<EffectiveDate>")+15, response.indexOf("</EffectiveDate>"));
			resultExpireDate = response.substring(response.indexOf("<ExpireDate>")+12, response.indexOf("</ExpireDate>"));

		} catch (Exception e) {
			log.error(gt.getDateTime()+"|SubscribeAppendantProduct|"+msisdn+"|"+ocsProductId+"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = resultEffectiveDate;
		status[3] = resultExpireDate;
		status[4] = response;
		
		return status;
	}
	
	/**
	 * The only subscribe overload that takes ValidMode from the caller and adds an IMSIList
	 * holding a single IMSI. The serial number is still built from the msisdn, not the imsi.
	 */
	public String[] subscribeAppendantProduct(String msisdn, String imsi, String ocsProductId, String effectiveDate, String expireDate, String validMode) {
		msisdn = escapeXml(msisdn);
		imsi = escapeXml(imsi);
		ocsProductId = escapeXml(ocsProductId);
		effectiveDate = escapeXml(effectiveDate);
		expireDate = escapeXml(expireDate);
		validMode = escapeXml(validMode);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "SubscribeAppendantProduct";
		String response = "";
		String requestBody = "";
		String status []= new String [5];
		String soapAction = "SubscribeAppendantProduct";
		String resultDesc = "";
		String resultCode = "";
		String resultEffectiveDate = "";
		String resultExpireDate = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		soapHeader = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:bus1='http://www.huawei.com/bme/cbsinterface/cbs/businessmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceBusinessMgrService";
		
		
		// ValidMode comes after ExpireDate and before IMSIList; a null validMode or imsi is
		// written as the text null.
		requestBody="<bus:SubscribeAppendantProductRequestMsg>"
				  +	"<RequestHeader>"
				  +		"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
				  +		"<com:Version>"+ocsVersionId+"</com:Version>"
				  +		"<com:TransactionId></com:TransactionId>"
				  +		"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
				  +		"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
				  +	  "<com:SessionEntity>" 
				  +		"<com:Name>"+ocsUsername+"</com:Name>"
				  +		"<com:Password>"+ocsPassword+"</com:Password>"
				  +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
				  +	  "</com:SessionEntity>"
                  + 	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                  +	"</RequestHeader>"
                  +	"<SubscribeAppendantProductRequest>"
                  +		"<bus1:SubscriberNo>"+msisdn+"</bus1:SubscriberNo>"
                  +		"<bus1:Product>"
                  +	    	"<bus1:Id>"+ocsProductId+"</bus1:Id>"
                  +	    	"<bus1:EffectiveDate>"+effectiveDate+"</bus1:EffectiveDate>"
                  +	    	"<bus1:ExpireDate>"+expireDate+"</bus1:ExpireDate>"
                  +			"<bus1:ValidMode>"+validMode+"</bus1:ValidMode>"
                  +			"<bus1:IMSIList>"
                  +				"<bus1:IMSI>"+imsi+"</bus1:IMSI>"
                  +			"</bus1:IMSIList>"
                  +   	"</bus1:Product>"
                  +	"</SubscribeAppendantProductRequest>"
                  +"</bus:SubscribeAppendantProductRequestMsg>";
		
		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= SubscribeAppendantProduct requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- SubscribeAppendantProduct requestBody Response -------------------");
		log.info(response);
		
		try {
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
			resultEffectiveDate = response.substring(response.indexOf("<EffectiveDate>")+15, response.indexOf("</EffectiveDate>"));
			resultExpireDate = response.substring(response.indexOf("<ExpireDate>")+12, response.indexOf("</ExpireDate>"));

		} catch (Exception e) {
			log.error(gt.getDateTime()+"|SubscribeAppendantProduct|"+msisdn+"|"+ocsProductId+"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = resultEffectiveDate;
		status[3] = resultExpireDate;
		status[4] = response;
		
		return status;
	}
	
	/**
	 * Sponsor variant with both dates. Both date parameters are overwritten by parsed reply
	 * values, so after a parse failure entries 2 and 3 may still echo the escaped input dates.
	 */
	public String[] sponsorAppendantProduct(String msisdn, String sponsorMsisdn, String ocsProductId, String effectiveDate, String expireDate) {
		msisdn = escapeXml(msisdn);
		sponsorMsisdn = escapeXml(sponsorMsisdn);
		ocsProductId = escapeXml(ocsProductId);
		effectiveDate = escapeXml(effectiveDate);
		expireDate = escapeXml(expireDate);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "SubscribeAppendantProduct";
		String response = "";
		String requestBody = "";
		String status []= new String [5];
		String soapAction = "SubscribeAppendantProduct";
		String resultDesc = "";
		String resultCode = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		soapHeader = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:bus1='http://www.huawei.com/bme/cbsinterface/cbs/businessmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceBusinessMgrService";
		
		
		requestBody="<bus:SubscribeAppendantProductRequestMsg>"
				  +	"<RequestHeader>"
				  +		"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
				  +		"<com:Version>"+ocsVersionId+"</com:Version>"
				  +		"<com:TransactionId></com:TransactionId>"
				  +		"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
				  +		"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
				  +	  "<com:SessionEntity>" 
				  +		"<com:Name>"+ocsUsername+"</com:Name>"
				  +		"<com:Password>"+ocsPassword+"</com:Password>"
				  +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
				  +	  "</com:SessionEntity>"
                  + 	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                  +	"</RequestHeader>"
                  +	"<SubscribeAppendantProductRequest>"
                  +		"<bus1:SubscriberNo>"+msisdn+"</bus1:SubscriberNo>"
                  +		"<bus1:Product>"
                  +	    	"<bus1:Id>"+ocsProductId+"</bus1:Id>"
                  +	    	"<bus1:EffectiveDate>"+effectiveDate+"</bus1:EffectiveDate>"
                  +	    	"<bus1:ExpireDate>"+expireDate+"</bus1:ExpireDate>"
                  +			"<bus1:ValidMode>4050000</bus1:ValidMode>"
                  +			"<bus1:SponsorNo>"+sponsorMsisdn+"</bus1:SponsorNo>"
                  +   	"</bus1:Product>"
                  +	"</SubscribeAppendantProductRequest>"
                  +"</bus:SubscribeAppendantProductRequestMsg>";
		
		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= SponsorAppendantProduct requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- SponsorAppendantProduct requestBody Response -------------------");
		log.info(response);
		
		try {
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
			effectiveDate = response.substring(response.indexOf("<EffectiveDate>")+15, response.indexOf("</EffectiveDate>"));
			expireDate = response.substring(response.indexOf("<ExpireDate>")+12, response.indexOf("</ExpireDate>"));

		} catch (Exception e) {
			log.error(gt.getDateTime()+"|SponsorAppendantProduct|"+msisdn+"|"+ocsProductId+"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = effectiveDate;
		status[3] = expireDate;
		status[4] = response;
		
		return status;
	}
	
	
	/**
	 * Removes an add-on product. The body names the product in a ProductID element, not the Id
	 * used by the subscribe requests, and ValidMode comes from the caller. Returns only {code,
	 * description, raw reply}.
	 */
	public String[] unsubscribeAppendantProduct(String msisdn, String ocsProductId, String validMode) {
		msisdn = escapeXml(msisdn);
		ocsProductId = escapeXml(ocsProductId);
		validMode = escapeXml(validMode);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "UnSubscribeAppendantProduct";
		String response = "";
		String requestBody = "";
		// Three entries, unlike the five returned by the subscribe methods; the raw reply is at
		// index 2.
		String status []= new String [3];
		String soapAction = "UnSubscribeAppendantProduct";
		String resultDesc = "";
		String resultCode = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		soapHeader = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:bus1='http://www.huawei.com/bme/cbsinterface/cbs/businessmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceBusinessMgrService";
		

		requestBody="<bus:UnSubscribeAppendantProductRequestMsg>"
				  +	"<RequestHeader>"
				  +		"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
				  +		"<com:Version>"+ocsVersionId+"</com:Version>"
				  +		"<com:TransactionId></com:TransactionId>"
				  +		"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
				  +		"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
				  +	  "<com:SessionEntity>" 
				  +		"<com:Name>"+ocsUsername+"</com:Name>"
				  +		"<com:Password>"+ocsPassword+"</com:Password>"
				  +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
				  +	  "</com:SessionEntity>"
                  + 	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                  +	"</RequestHeader>"
                  +	"<UnSubscribeAppendantProductRequest>"
                  +		"<bus1:SubscriberNo>"+msisdn+"</bus1:SubscriberNo>"
                  +		"<bus1:Product>"
                  +	    	"<bus1:ProductID>"+ocsProductId+"</bus1:ProductID>"
                  +			"<bus1:ValidMode>"+validMode+"</bus1:ValidMode>"
                  +   	"</bus1:Product>"
                  +	"</UnSubscribeAppendantProductRequest>"
                  +"</bus:UnSubscribeAppendantProductRequestMsg>";
		
		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= UnSubscribeAppendantProduct requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- UnSubscribeAppendantProduct requestBody Response -------------------");
		log.info(response);
		
		try {
			// Only the two result fields are read; any dates in the reply are left in the raw
			// reply.
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));

		} catch (Exception e) {
			log.error(gt.getDateTime()+"|UnSubscribeAppendantProduct|"+msisdn+"|"+ocsProductId+"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = response;
		
		return status;
	}
	
		
	/**
	 * Changes one balance account through the account-management service and returns {code,
	 * description, new balance, new expiry, raw reply}. All thirteen string arguments are escaped
	 * first, so the additional-info strings built below are made from escaped text.
	 */
	public String[] adjustAccount(String msisdn, String operateType, String accountType, String currAcctChgAmt, String expireTime,
							      String createAcctItem, String notifyFlag, String productId, String productName, String transactionId,
							      String channel, String cpId, String cpName) {
		msisdn = escapeXml(msisdn);
		operateType = escapeXml(operateType);
		accountType = escapeXml(accountType);
		currAcctChgAmt = escapeXml(currAcctChgAmt);
		expireTime = escapeXml(expireTime);
		createAcctItem = escapeXml(createAcctItem);
		notifyFlag = escapeXml(notifyFlag);
		productId = escapeXml(productId);
		productName = escapeXml(productName);
		transactionId = escapeXml(transactionId);
		channel = escapeXml(channel);
		cpId = escapeXml(cpId);
		cpName = escapeXml(cpName);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "AdjustAccount";
		String response = "";
		String requestBody = "";
		String status []= new String [5];
		String soapAction = "AdjustAccount";
		String resultDesc = "";
		String resultCode = "";
		String newAccountBal = "";
		String newAccountExpiryDate = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		// Built from the caller's transactionId before the next line appends the msisdn, so it
		// keeps the bare id. The second format call reads the clock again, so its stamp can differ
		// from the serial number's. Example: stamp 0503140709123, terminal 0001 and id T1 give
		// 0503140709123_0001_T1.
		String additionalInfoTransactionId = sdf.format(new Date())+"_"+biTerminalId+"_"+transactionId;
		String bIOperationType = "5";
		// Example: T1 with msisdn 710 becomes T1_710, which is the form written into
		// additionalInfo.
		transactionId = transactionId+"_"+msisdn;
		// Ten fields joined with "!" in a fixed order: additional-info id, msisdn, channel, cpId,
		// cpName, productId, productName, amount, expiry, account type. Empty or null arguments
		// still take their position, as "" or "null", so later fields do not shift.
		String operMsisdn = additionalInfoTransactionId+"!"+msisdn+"!"+channel+"!"+cpId+"!"+cpName+"!"+productId+"!"+productName+"!"+currAcctChgAmt+"!"+expireTime+"!"+accountType;
		// Eight fields joined with "+": operation type 5, BI user, BI terminal, the suffixed
		// transaction id, the "!" string, msisdn, account type and amount. escapeXml leaves "+"
		// and "!" untouched, so an argument that contains either character adds separators to this
		// string.
		String additionalInfo = bIOperationType+"+"+biUserId+"+"+biTerminalId+"+"+transactionId+"+"+operMsisdn+"+"+msisdn+"+"+accountType+"+"+currAcctChgAmt;
		
		
		// Account-management envelope with the acc and acc1 prefixes and no XML declaration; the
		// body's prefixes resolve only against this header.
		soapHeader = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:acc='http://www.huawei.com/bme/cbsinterface/cbs/accountmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:acc1='http://www.huawei.com/bme/cbsinterface/cbs/accountmgr'><soap:Header/><soap:Body>";
		// Account requests go to a different service path on the same node.
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceAccountMgrService";

		requestBody = "<acc:AdjustAccountRequestMsg>"
                    + "<RequestHeader>"
                    +	"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
                    +	"<com:Version>"+ocsVersionId+"</com:Version>"
                    +	"<com:TransactionId></com:TransactionId>"
                    +	"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
                    +	"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
                    +	"<com:SessionEntity>"
                    +		"<com:Name>"+ocsUsername+"</com:Name>"
                    +		"<com:Password>"+ocsPassword+"</com:Password>"
                    +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
                    +	"</com:SessionEntity>"
                    +	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                    +	"<com:Remark>String</com:Remark>"
                    + "</RequestHeader>"
                    + "<AdjustAccountRequest>"
                    +	"<acc1:SubscriberNo>"+msisdn+"</acc1:SubscriberNo>"
                    +	"<acc1:OperateType>"+operateType+"</acc1:OperateType>"
                    +	"<acc1:AdditionalInfo>"+additionalInfo+"</acc1:AdditionalInfo>"
                    + 	"<acc1:ModifyAcctFeeList>"
                    + 		"<acc1:ModifyAcctFee>"
                    +   		"<acc1:AccountType>"+accountType+"</acc1:AccountType>"
                    +   		"<acc1:CurrAcctChgAmt>"+currAcctChgAmt+"</acc1:CurrAcctChgAmt>"    
                    +   		"<acc1:ExpireTime>"+expireTime+"</acc1:ExpireTime>"
                    +   		"<acc1:CreateAcctItem>"+createAcctItem+"</acc1:CreateAcctItem>"
					+    	"</acc1:ModifyAcctFee>"
                    + 	"</acc1:ModifyAcctFeeList>"
                    + 	"<acc1:NotifyFlag>"+notifyFlag+"</acc1:NotifyFlag>"
                    + "</AdjustAccountRequest>"
                    +"</acc:AdjustAccountRequestMsg>";

		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= AdjustAccount requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- AdjustAccount requestBody Response -------------------");
		log.info(response);
		
		try {
			
			// Here the code is parsed before the description, the reverse of the subscribe
			// methods, so a reply missing ResultDesc still yields the code.
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			
			// The balance and expiry tags have no attributes; 13 is the length of both
			// <CurrAcctBal> and <CurrExpTime>.
			newAccountBal = response.substring(response.indexOf("<CurrAcctBal>")+13, response.indexOf("</CurrAcctBal>"));
			newAccountExpiryDate = response.substring(response.indexOf("<CurrExpTime>")+13, response.indexOf("</CurrExpTime>"));
		} catch (Exception e) {
			log.error(gt.getDateTime()+"|AdjustAccount|"+msisdn+"|"+accountType+"|"+currAcctChgAmt+"|"+e);
		}
		
		// Logged after parsing, so empty values here show that the reply could not be parsed.
		log.info(resultDesc+"|"+resultCode);
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = newAccountBal;
		status[3] = newAccountExpiryDate;
		status[4] = response;
		
		return status;
	}

	/**
	 * Sends QueryBalance for one subscriber on the account-management service and returns {code,
	 * description, raw reply}; balance details are read from the raw reply, entry 2.
	 */
	public String[] queryBalance(String msisdn) {
		msisdn = escapeXml(msisdn);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "QueryBalance";
		String response = "";
		String requestBody = "";
		String status []= new String [3];
		String soapAction = "QueryBalance";
		String resultDesc = "";
		String resultCode = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		soapHeader = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:acc='http://www.huawei.com/bme/cbsinterface/cbs/accountmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:acc1='http://www.huawei.com/bme/cbsinterface/cbs/accountmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceAccountMgrService";

		requestBody = "<acc:QueryBalanceRequestMsg>"
                    + "<RequestHeader>"
                    +	"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
                    +	"<com:Version>"+ocsVersionId+"</com:Version>"
                    +	"<com:TransactionId></com:TransactionId>"
                    +	"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
                    +	"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
                    +	"<com:SessionEntity>"
                    +		"<com:Name>"+ocsUsername+"</com:Name>"
                    +		"<com:Password>"+ocsPassword+"</com:Password>"
                    +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
                    +	"</com:SessionEntity>"
                    +	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                    +	"<com:Remark>String</com:Remark>"
                    + "</RequestHeader>"
                    + "<QueryBalanceRequest>"            
                    +	"<acc1:SubscriberNo>"+msisdn+"</acc1:SubscriberNo>" 
                    + "</QueryBalanceRequest>"
                    +"</acc:QueryBalanceRequestMsg>";

		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= QueryBalanceRequest requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- QueryBalanceRequest requestBody Response -------------------");
		log.info(response);
		
		try {
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
		} catch (Exception e) {
			log.error(gt.getDateTime()+"|QueryBalanceRequest|"+msisdn+"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = response;
		
		return status;
	}
	
	/**
	 * Sends IntegrationEnquiry on the business-management service with QueryType fixed at 4 and
	 * returns {code, description, raw reply}. isPrepaid reads the paid mode from entry 2.
	 */
	public String[] integrationInquiryRequest(String msisdn) {
		msisdn = escapeXml(msisdn);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "IntegrationEnquiry";
		String response = "";
		String requestBody = "";
		String status []= new String [3];
		String soapAction = "IntegrationEnquiry";
		String resultDesc = "";
		String resultCode = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		soapHeader = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:bus1='http://www.huawei.com/bme/cbsinterface/cbs/businessmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceBusinessMgrService";

		// Like the account requests, this header carries a Remark with the literal text String.
		requestBody = "<bus:IntegrationEnquiryRequestMsg>"
                    + "<RequestHeader>"
                    +	"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
                    +	"<com:Version>"+ocsVersionId+"</com:Version>"
                    +	"<com:TransactionId></com:TransactionId>"
                    +	"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
                    +	"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
                    +	"<com:SessionEntity>"
                    +		"<com:Name>"+ocsUsername+"</com:Name>"
                    +		"<com:Password>"+ocsPassword+"</com:Password>"
                    +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
                    +	"</com:SessionEntity>"
                    +	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                    +	"<com:Remark>String</com:Remark>"
                    + "</RequestHeader>"
                    + "<IntegrationEnquiryRequest>"
                    +		"<bus1:SubscriberNo>"+msisdn+"</bus1:SubscriberNo>"
                    +		"<bus1:QueryType>4</bus1:QueryType>"
                    +"</IntegrationEnquiryRequest>"
                    +"</bus:IntegrationEnquiryRequestMsg>";

		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= IntegrationEnquiryRequest requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- IntegrationEnquiryRequest requestBody Response -------------------");
		log.info(response);
		
		try {
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
		} catch (Exception e) {
			log.error(gt.getDateTime()+"|IntegrationEnquiryRequest|"+msisdn+"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = response;
		
		return status;
	}
	
	/**
	 * Decides the payment mode through integrationInquiryRequest, which makes one network request
	 * on every call.
	 */
	public boolean isPrepaid (String msisdn) {
		boolean prepaid = false;
		// msisdn goes in unescaped because integrationInquiryRequest escapes it itself; passing an
		// escaped value would escape it twice.
		String response[] = integrationInquiryRequest(msisdn);
		
		// 1 - PostPaid
		// 0 - PrePaid
		if (response[2].indexOf("PaidMode") != -1) {
			// Takes the text between <PaidMode> (10 characters) and </PaidMode>, and only the
			// value 0 counts as prepaid. Example: <PaidMode>1</PaidMode> yields 1, so the result
			// is false.
			String status = response[2].substring(response[2].indexOf("<PaidMode>") + 10, response[2].indexOf("</PaidMode>"));
			if (status.equalsIgnoreCase("0")) {
				prepaid = true;
			}
		} else {
			// A reply without PaidMode, including the empty reply from a skipped request, is
			// treated as prepaid.
			prepaid = true;
		}
		
		return prepaid;
	}
	
	/**
	 * Deducts an amount once through the account-management service and returns {code,
	 * description, raw reply}. deductAmt is a decimal string that is scaled by 10000 and rounded
	 * to a whole number before sending. With removeTax equal to 1, a payment-mode lookup can lower
	 * that figure.
	 */
	public String[] oneOffDeduction(String msisdn, String deductAmt, String productId, String productName, String transactionId,
									   String channel, String cpId, String cpName, int removeTax) {
		deductAmt = escapeXml(deductAmt);
		productId = escapeXml(productId);
		productName = escapeXml(productName);
		transactionId = escapeXml(transactionId);
		channel = escapeXml(channel);
		cpId = escapeXml(cpId);
		cpName = escapeXml(cpName);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "OneOffDeduction";
		String response = "";
		String requestBody = "";
		String status []= new String [3];
		String soapAction = "OneOffDeduction";
		String resultDesc = "";
		String resultCode = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		// The escaped copy goes into the XML. The raw msisdn is kept for isPrepaid, which escapes
		// on its own, and for the error log.
		String subscriberNo = escapeXml(msisdn);
		String ocsSerialNumber = sdf.format(new Date())+subscriberNo;
		// As in adjustAccount, built from the bare transaction id before the subscriber suffix is
		// added.
		String additionalInfoTransactionId = sdf.format(new Date())+"_"+biTerminalId+"_"+transactionId;
		String bIOperationType = "4";
		transactionId = transactionId+"_"+subscriberNo;
		// The account type is fixed at 1 and the expiry is empty, so operMsisdn ends with the
		// amount followed by "!!1".
		String accountType = "1";
		String expireTime = "";
		String operMsisdn = additionalInfoTransactionId+"!"+subscriberNo+"!"+channel+"!"+cpId+"!"+cpName+"!"+productId+"!"+productName+"!"+deductAmt+"!"+expireTime+"!"+accountType;
		// AdditionalInfo carries the amount exactly as the caller gave it, while DeductAmt below
		// carries the scaled figure; the operation type here is 4, against 5 in adjustAccount.
		String additionalInfo = bIOperationType+"+"+biUserId+"+"+biTerminalId+"+"+transactionId+"+"+operMsisdn+"+"+subscriberNo+"+"+accountType+"+"+deductAmt;
		String deductAmtStr = "";
		
		//Query for amount excl tax if defined
		if (removeTax == 1) {
			
			// Double.parseDouble throws NumberFormatException for non-numeric text and
			// NullPointerException for null. Neither is caught in this method, so in that case no
			// deduction request is sent.
			if (!isPrepaid(msisdn)) {
				
				// Example: 12.6 scales to 126000, and 126000 / 1.26 gives 100000 after Math.round,
				// which is sent as 100000.
				Double amount = Double.parseDouble(deductAmt)*10000/1.26;
				deductAmtStr = Long.toString(Math.round(amount));
			} else {
				// Prepaid subscribers get only the scaling: 12.6 is sent as 126000.
				deductAmtStr = Long.toString(Math.round(Double.parseDouble(deductAmt)*10000));
			}
			
		} else {
			// Any removeTax other than 1, including 0 and negative values, skips the payment-mode
			// lookup entirely.
			deductAmtStr = Long.toString(Math.round(Double.parseDouble(deductAmt)*10000));
		}
			
		// This rewrite has to come after the isPrepaid call, because that call's request sets the
		// business-management header and path on this same instance.
		soapHeader = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:acc='http://www.huawei.com/bme/cbsinterface/cbs/accountmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:acc1='http://www.huawei.com/bme/cbsinterface/cbs/accountmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceAccountMgrService";

		requestBody = "<acc:OneOffDeductionRequestMsg>"
                    + "<RequestHeader>"
                    +	"<com:CommandId>"+ocsCommandId+"</com:CommandId>"
                    +	"<com:Version>"+ocsVersionId+"</com:Version>"
                    +	"<com:TransactionId></com:TransactionId>"
                    +	"<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
                    +	"<com:RequestType>"+ocsRequestType+"</com:RequestType>"
                    +	"<com:SessionEntity>"
                    +		"<com:Name>"+ocsUsername+"</com:Name>"
                    +		"<com:Password>"+ocsPassword+"</com:Password>"
                    +		"<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
                    +	"</com:SessionEntity>"
                    +	"<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                    +	"<com:Remark>String</com:Remark>"
                    + "</RequestHeader>"
                    + "<OneOffDeductionRequest>"
                    +           "<acc1:SubscriberNo>"+subscriberNo+"</acc1:SubscriberNo>"
                    +           "<acc1:OperationID>4059999</acc1:OperationID>"
                    +           "<acc1:DeductAmt>"+deductAmtStr+"</acc1:DeductAmt>"
                    +           "<acc1:AdditionalInfo>"+additionalInfo+"</acc1:AdditionalInfo>"
                    +"</OneOffDeductionRequest>"
                    +"</acc:OneOffDeductionRequestMsg>";

		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= OneOffDeductionRequest requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- OneOffDeductionRequest requestBody Response -------------------");
		log.info(response);
		
		try {
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
		} catch (Exception e) {
			log.error(gt.getDateTime()+"|OneOffDeductionRequest|"+msisdn+"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = response;
		
		return status;
	}
	
	/**
	 * Recharges a subscriber with a voucher PIN on the account-management service and returns
	 * {code, description, raw reply}; LogID is sent empty.
	 */
	public String[] voucherRecharge(String msisdn, String cardPinNumber, String location, String comment) {
		msisdn = escapeXml(msisdn);
		cardPinNumber = escapeXml(cardPinNumber);
		location = escapeXml(location);
		comment = escapeXml(comment);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "VoucherRecharge";
		String response = "";
		String requestBody = "";
		String status []= new String [3];
		String soapAction = "VoucherRecharge";
		String resultDesc = "";
		String resultCode = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		soapHeader = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:acc='http://www.huawei.com/bme/cbsinterface/cbs/accountmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:acc1='http://www.huawei.com/bme/cbsinterface/cbs/accountmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceAccountMgrService";

		requestBody =  "<acc:VoucherRechargeRequestMsg>"
                    +  	 "<RequestHeader>"
                    +      "<com:CommandId>"+ocsCommandId+"</com:CommandId>"
                    +      "<com:Version>"+ocsVersionId+"</com:Version>"
                    +      "<com:TransactionId></com:TransactionId>"
                    +      "<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
                    +      "<com:RequestType>"+ocsRequestType+"</com:RequestType>"
                    +      "<com:SessionEntity>"
                    +        "<com:Name>"+ocsUsername+"</com:Name>"
                    +        "<com:Password>"+ocsPassword+"</com:Password>"
                    +        "<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
                    +      "</com:SessionEntity>"
                    +      "<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
                    +    "</RequestHeader>"
                    +    "<VoucherRechargeRequest>"
                    +      "<acc1:LogID></acc1:LogID>"         
                    +      "<acc1:SubscriberNo>"+msisdn+"</acc1:SubscriberNo>"
                    +      "<acc1:CardPinNumber>"+cardPinNumber+"</acc1:CardPinNumber>"
                    +      "<acc1:Location>"+location+"</acc1:Location>"
                    +      "<acc1:Comment>"+comment+"</acc1:Comment>"
                    +    "</VoucherRechargeRequest>"
                    +"</acc:VoucherRechargeRequestMsg>";

		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= VoucherRecharge requestBody Request ====================");
		// Masks the PIN in the log by replacing its escaped text inside the CardPinNumber element,
		// on top of the password mask; the request actually sent still carries both values.
		log.info(maskPassword(requestBody).replace("<acc1:CardPinNumber>"+cardPinNumber+"</", "<acc1:CardPinNumber>****</"));
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- VoucherRecharge requestBody Response -------------------");
		log.info(response);
		
		try {
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
		} catch (Exception e) {
			// The PIN is written as **** in the error log, while location and comment appear as
			// given.
			log.error(gt.getDateTime()+"|VoucherRecharge|"+msisdn+"|****|"+location+"|"+comment+"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = response;
		
		return status;
	}
	
	/**
	 * Adds or deducts points through the ManPoint command on the business-management service and
	 * returns four entries: {code, description, current point amount, raw reply}. The int
	 * arguments are written as decimal text and need no escaping.
	 */
	public String[] manPoint(String msisdn, int operateType, int resourceType, int pointAmount, String appName, String deviceName, String appUser) {
		msisdn = escapeXml(msisdn);
		appName = escapeXml(appName);
		deviceName = escapeXml(deviceName);
		appUser = escapeXml(appUser);
		SendRequest sendRequest = new SendRequest();
		String ocsCommandId = "ManPoint";
		String response = "";
		String requestBody = "";
		String status []= new String [4];
		String soapAction = "ManPoint";
		String resultDesc = "";
		String resultCode = "";
		String currPointAmount = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMHHmmssSS");
		String ocsSerialNumber = sdf.format(new Date())+msisdn;
		
		//AdditionalInfo2 (Points Add or Deduct)-
		//[APPNAME]+{Ext}+[DEVICENAME]+{Ext}+[OPERATORID]+{Ext}+[POINTS]+{Ext}+[RSRCDESC]+{Ext}+ [Reserved1]+{Ext}+ [Reserved2]+{Ext}+ [Reserved3]+{Ext}+ [Reserved4]+{Ext}+ [Reserved5]
		
		soapHeader = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg' xmlns:com='http://www.huawei.com/bme/cbsinterface/common' xmlns:bus1='http://www.huawei.com/bme/cbsinterface/cbs/businessmgr'><soap:Header/><soap:Body>";
		uri = transportProtocol+"://"+endPointNode+"/services/CBSInterfaceBusinessMgrService";

		String resourceTypeDesc = "";
		
		// Only resource types 4 and 5 get a description. Any other value leaves it empty, and the
		// empty value still keeps its slot in AdditionalInfo2.
		switch (resourceType) {
			case 4:
				resourceTypeDesc = "MERCHANDIZE";
				break;
			case 5:
				resourceTypeDesc = "FREE RESOURCES";
				break;
			default:
				break;
		}
		
		// The body element declares the bus namespace again itself. AdditionalInfo2 joins appName,
		// deviceName, appUser, pointAmount and the resource description with "!" and ends with
		// five more empty fields, ten in all. Example: app A, device D, user U, 50 points and type
		// 4 give A!D!U!50!MERCHANDIZE!!!!!.
		requestBody =  "<bus:ManPointRequestMsg xmlns:bus='http://www.huawei.com/bme/cbsinterface/cbs/businessmgrmsg'>"
				+ "<RequestHeader>"
                 +      "<com:CommandId>"+ocsCommandId+"</com:CommandId>"
				 +      "<com:Version>"+ocsVersionId+"</com:Version>"
				 +      "<com:TransactionId></com:TransactionId>"
				 +      "<com:SequenceId>"+ocsSequenceId+"</com:SequenceId>"
				 +      "<com:RequestType>"+ocsRequestType+"</com:RequestType>"
				 +      "<com:SessionEntity>"
				 +        "<com:Name>"+ocsUsername+"</com:Name>"
				 +        "<com:Password>"+ocsPassword+"</com:Password>"
				 +        "<com:RemoteAddress>"+ocsRemoteAddress+"</com:RemoteAddress>"
				 +      "</com:SessionEntity>"
				 +      "<com:SerialNo>"+ocsSerialNumber+"</com:SerialNo>"
				 +      "<com:Remark>String</com:Remark>"
				 +    "</RequestHeader>"
				 +   "<ManPointRequest>"
                 + 				"<bus1:SubscriberNo>"+msisdn+"</bus1:SubscriberNo>"
                 +             "<bus1:OperateType>"+operateType+"</bus1:OperateType>" 
                 +              "<bus1:ResourceType>"+resourceType+"</bus1:ResourceType>"
                 +        	 "<bus1:PointAmount>"+pointAmount+"</bus1:PointAmount>"
                 + 				"<bus1:AdditionalInfo2>"+appName+"!"+deviceName+"!"+appUser+"!"+pointAmount+"!"+resourceTypeDesc+"!!!!!</bus1:AdditionalInfo2>"
                 + 	  "</ManPointRequest>"
                 + "</bus:ManPointRequestMsg>";

		requestBody=soapHeader+requestBody+soapFooter;
		
		log.info(gt.getDateTime()+"|================= ManPoint requestBody Request ====================");
		log.info(maskPassword(requestBody));
		
		if (transportProtocol.equals("http")) {
			
			sendRequest.setUri(uri);
			response=sendRequest.sendHttpRequest(soapAction, requestBody);

		} 
		
		log.info(gt.getDateTime()+"|----------------- ManPoint requestBody Response -------------------");
		log.info(response);
		
		try {
			resultDesc = response.substring(response.indexOf("<ResultDesc")+66, response.indexOf("</ResultDesc>"));
			resultCode = response.substring(response.indexOf("<ResultCode")+66, response.indexOf("</ResultCode>"));
			// Uses an 80-character offset from the start of the opening tag, so the tag and its
			// attributes must be exactly that long in the reply. It is parsed last, so a failure
			// here still keeps the code and description.
			currPointAmount = response.substring(response.indexOf("<CurrPointAmount")+80, response.indexOf("</CurrPointAmount>"));
		} catch (Exception e) {
			log.error(gt.getDateTime()+"|ManPoint|"+msisdn+"|"+operateType+"|"+resourceType+"|"+pointAmount +"|"+e);
		}
		
		status[0] = resultCode;
		status[1] = resultDesc;
		status[2] = currPointAmount;
		status[3] = response;
		
		return status;
	}

	/**
	 * Builds a client from cbsclient.cfg in the working directory and sends one sponsor request
	 * with fixed sample values; the returned array is discarded.
	 */
	public static void main(String[] args) {
		
		CBSBusinessMgrClient cbsclient = new CBSBusinessMgrClient("cbsclient.cfg");
		cbsclient.sponsorAppendantProduct("710", "700000000", "887002");
	}
	
		
}
