/*
 * Serves every path through one HttpServer context on "/", run on a cached thread pool. Each
 * request body is added to the per-path list that requests() copies, before the path is checked,
 * so 404 and unreadable requests are recorded too. The body is parsed with DOCTYPE declarations
 * refused. The operation is the first element child of the first element named Body, and the path
 * chooses its handler. Handlers run under a lock on the instance, so the balance, product, package
 * and subscriber maps change one request at a time. Elements are found by tag name less any
 * prefix, at any depth, and the first in document order wins. Any failed need() check throws
 * IllegalArgumentException, which handle() turns into a SOAP fault with status 500.
 */
package ralravan.stubs;

/*
 * Stands in for the operator's SOAP servers the project's clients call, all on one HTTP port on
 * 127.0.0.1, each under the path its client posts to, answering in the form the client parses:
 *
 *   /axis/services/Mediator               Mediator (MDClient): balanceAmount, authorizeAmount, chargeAmount,
 *                                         captureAmount, rechargeAmount, rechargeAmountSFC
 *   /axis/services/SubscriberIPD          SMAF subscriber data (SMAFClient)
 *   /axis/safpp                           PCRF package provisioning (PCRFClientLite)
 *   /axis/safsp                           PCRF subscriber provisioning (PCRFSubscriberClient)
 *   /SharedResources/Services/RCI_Service_SSL.serviceagent/RCISSL   real-time charging (RealTimeChargingClient)
 *   /services/CBSInterfaceBusinessMgrService, /services/CBSInterfaceAccountMgrService
 *                                         CBS business and account managers (CBSBusinessMgrClient)
 *   /SendSmsService/services/SendSms      SDP Parlay X sendSms (SdpTransmitter)
 *   /notificationmanager/ClientNotificationManager   Parlay X notifySmsReception (LoadTesterSoapClient)
 *
 * The billing servers are plain: the Mediator keeps a balance per msisdn and accountID (recharge adds,
 * charge and capture take the amount off when it is covered; status 0 done, 1 balance too low); the
 * real-time charging answers each reservation from its values; CBS keeps products, account balances
 * (per AccountType) and points per subscriber, OperateType 2 taking off and any other adding, and takes
 * a number as postpaid (PaidMode 1) when PCRF subscriber provisioning gave it PAYMENT_TYPE POST. CBS
 * result elements carry the request's xmlns:com namespace (ResultCode, ResultDesc) or its bus1 namespace
 * (CurrPointAmount), which puts their text where the client cuts it.
 * The provisioning servers keep what they were sent: SMAF stores the set values as
 * SubscriberData.ProviderID, SubscriberData.TariffModelNumber and SubscriberData.Free{SMS|GPRS}_V_ID.{Balance|ExpiryDate}
 * and getSubscriber returns "code"|"value"|... for the asked names; PCRF packages give the amount named in
 * their ID (20GB = 20480 MB) for 30 days, shown by ViewMSISDN; PCRF subscribers keep their attributes.
 * A request it can't read gets a SOAP fault with status 500; an unknown path gets 404.
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SoapStandIn {
	private static final String MEDIATOR = "/axis/services/Mediator", SMAF = "/axis/services/SubscriberIPD",
			PACKAGES = "/axis/safpp", SUBSCRIBERS = "/axis/safsp",
			RCI = "/SharedResources/Services/RCI_Service_SSL.serviceagent/RCISSL",
			CBS_BUSINESS = "/services/CBSInterfaceBusinessMgrService", CBS_ACCOUNT = "/services/CBSInterfaceAccountMgrService",
			SEND_SMS = "/SendSmsService/services/SendSms", NOTIFICATION = "/notificationmanager/ClientNotificationManager";
	private static final List<String> PATHS = List.of(MEDIATOR, SMAF, PACKAGES, SUBSCRIBERS, RCI, CBS_BUSINESS, CBS_ACCOUNT, SEND_SMS, NOTIFICATION);
	private static final Pattern PACKAGE_SIZE = Pattern.compile("(\\d+)(GB|MB)$", Pattern.CASE_INSENSITIVE);
	private static final long DAY = 24L * 3600 * 1000;

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, List<String>> received = new HashMap<String, List<String>>();
	private final Map<String, Long> mediatorBalances = new HashMap<String, Long>();
	private final Map<String, Map<String, String>> smafData = new HashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String[]>> packages = new HashMap<String, Map<String, String[]>>();
	private final Map<String, Map<String, String>> subscribers = new HashMap<String, Map<String, String>>();
	private final Map<String, Set<String>> products = new HashMap<String, Set<String>>();
	private final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
	private final Map<String, Long> points = new HashMap<String, Long>();
	private long sequence = 0;

	public SoapStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The request bodies received at a path, in order. */
	public List<String> requests(String path) {
		synchronized (received) {
			return new ArrayList<String>(received.getOrDefault(path, new ArrayList<String>()));
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new SoapStandIn(port);
		System.out.println("SOAP stand-in listening on 127.0.0.1:" + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (received) {
			received.computeIfAbsent(path, k -> new ArrayList<String>()).add(body);
		}
		int status = 200;
		String answer;
		if (!PATHS.contains(path)) {
			status = 404;
			answer = fault("No service at " + path);
		} else {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
				Element operation = firstChild(first(root, "Body"));
				need(operation != null, "No operation in the SOAP body");
				synchronized (this) {
					answer = envelope(answer(path, local(operation), operation, root));
				}
			} catch (Exception e) {
				status = 500;
				answer = fault(String.valueOf(e.getMessage()));
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String path, String op, Element e, Element root) {
		switch (path) {
		case MEDIATOR: return mediator(op, e);
		case SMAF: return smaf(op, e);
		case PACKAGES: return packages(op, e);
		case SUBSCRIBERS: return subscribers(op, e);
		case RCI: return reservation(op, e, root);
		case CBS_BUSINESS:
		case CBS_ACCOUNT: return cbs(path, op, e, root);
		case SEND_SMS: return sendSms(op, e);
		default:
			need(op.equals("notifySmsReception"), "Unknown operation " + op);
			return "<loc:notifySmsReceptionResponse xmlns:loc=\"http://www.csapi.org/schema/parlayx/sms/notification/v2_2/local\"/>";
		}
	}

	private String mediator(String op, Element e) {
		String key = need(e, "msisdn") + "/" + need(e, "accountID");
		long amount = amount(need(e, "amount"));
		long balance = mediatorBalances.getOrDefault(key, 0L);
		boolean covered = balance >= amount;
		if (op.equals("rechargeAmount") || op.equals("rechargeAmountSFC")) {
			balance += amount;
			covered = true;
		} else if (op.equals("chargeAmount") || op.equals("captureAmount")) {
			balance -= covered ? amount : 0;
		} else {
			need(op.equals("balanceAmount") || op.equals("authorizeAmount"), "Unknown operation " + op);
		}
		mediatorBalances.put(key, balance);
		return "<" + op + "Response><Response><status>" + (covered ? 0 : 1) + "</status><balance>" + balance
				+ "</balance><transactionID>" + esc(text(e, "transactionID")) + "</transactionID></Response></" + op + "Response>";
	}

	private String smaf(String op, Element e) {
		String subscriber = need(e, "in0");
		String value;
		if (op.equals("getSubscriber")) {
			Map<String, String> data = smafData.get(subscriber);
			StringBuilder b = new StringBuilder(quote(data == null ? "1" : "0"));
			for (String name : need(e, "in1").split("\\|")) {
				b.append('|').append(quote(data == null || data.get(name) == null ? "" : data.get(name)));
			}
			value = b.toString();
		} else {
			Map<String, String> data = smafData.computeIfAbsent(subscriber, k -> new HashMap<String, String>());
			if (op.equals("setSubscriberProvider")) {
				data.put("SubscriberData.ProviderID", need(e, "in1"));
			} else if (op.equals("setSubscriberTariff")) {
				data.put("SubscriberData.TariffModelNumber", need(e, "in1"));
			} else {
				need(op.matches("setSubscriberFree(SMS|GPRS)Balance"), "Unknown operation " + op);
				String counter = "SubscriberData.Free" + op.substring(17, op.length() - 7) + "_V_ID.";
				data.put(counter + "Balance", need(e, "in1"));
				data.put(counter + "ExpiryDate", need(e, "in2"));
			}
			value = quote("0");
		}
		return "<" + op + "Response><" + op + "Return>" + value + "</" + op + "Return></" + op + "Response>";
	}

	private String packages(String op, Element e) {
		String msisdn = need(e, "MSISDN");
		if (op.equals("ViewMSISDN")) {
			StringBuilder b = new StringBuilder("<ViewMSISDNResponse><MSISDN>" + esc(msisdn) + "</MSISDN>");
			for (Map.Entry<String, String[]> c : packages.getOrDefault(msisdn, new LinkedHashMap<String, String[]>()).entrySet()) {
				b.append("<BalanceCounters><BalanceType>").append(esc(c.getKey())).append("</BalanceType><Balance>")
						.append(c.getValue()[0]).append("</Balance><Unit>").append(c.getValue()[1]).append("</Unit></BalanceCounters>");
			}
			return b.append("</ViewMSISDNResponse>").toString();
		}
		need(op.equals("FreePackageID") || op.equals("PurchasePackageID"), "Unknown operation " + op);
		String id = need(e, "PackageID");
		Matcher size = PACKAGE_SIZE.matcher(id);
		if (!size.find()) {
			return result(op, "1", "Unknown package " + id);
		}
		long mb = Long.parseLong(size.group(1)) * (size.group(2).equalsIgnoreCase("GB") ? 1024 : 1);
		Map<String, String[]> held = packages.computeIfAbsent(msisdn, k -> new LinkedHashMap<String, String[]>());
		String[] old = held.get(id);
		String expiry = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 30 * DAY));
		held.put(id, new String[] { String.valueOf(mb + (old == null ? 0 : Long.parseLong(old[0]))), expiry });
		return result(op, "0", "Package " + id + (op.startsWith("Free") ? " given free to " : " sold to ") + msisdn);
	}

	private String subscribers(String op, Element e) {
		String msisdn = e.getAttribute("MSISDN");
		need(!msisdn.isEmpty(), "MSISDN missing");
		Map<String, String> attributes = subscribers.get(msisdn);
		if (op.equals("SubscriberInfo")) {
			if (attributes != null) {
				return result(op, "1", "Subscriber " + msisdn + " exists");
			}
			attributes = new LinkedHashMap<String, String>();
			subscribers.put(msisdn, attributes);
		} else {
			need(op.equals("ModifySubscriberInfo"), "Unknown operation " + op);
			if (attributes == null) {
				return result(op, "1", "Subscriber " + msisdn + " not found");
			}
		}
		String message = "Subscriber " + msisdn + (op.equals("SubscriberInfo") ? " added" : " modified");
		for (Element a : all(e, "AttributeList")) {
			attributes.put(a.getAttribute("Name"), a.getAttribute("Value"));
			message += "; " + a.getAttribute("Name") + "=" + a.getAttribute("Value");
		}
		return result(op, "0", message);
	}

	private static String result(String op, String code, String message) {
		return "<" + op + "Response><ResultCode>" + code + "</ResultCode><ResultMessage>" + esc(message) + "</ResultMessage><ResultFlag>"
				+ (code.equals("0") ? "SUCCESS" : "FAILURE") + "</ResultFlag></" + op + "Response>";
	}

	private String reservation(String op, Element e, Element root) {
		need(op.equals("RequestReservationRequest"), "Unknown operation " + op);
		String amount = need(e, "AMOUNT"), status = "0", description;
		if (!amount.matches("\\d+(\\.\\d+)?")) {
			status = "1";
			description = "Invalid AMOUNT " + amount;
		} else {
			description = "Reserved and confirmed " + amount + " " + text(e, "TAX_CODE") + " on " + need(e, "MSISDN") + " for "
					+ text(e, "CONTENT_PROVIDER_ID") + " " + text(e, "TRANSACTION_DETAIL");
			if (text(e, "FREE_SMS") != null) {
				description += "; " + text(e, "FREE_SMS") + " free SMS to " + text(e, "FREE_SMS_VALID_TO");
			}
			if (text(e, "FREE_MB") != null) {
				description += "; " + text(e, "FREE_MB") + " free MB to " + text(e, "FREE_MB_VALID_TO");
			}
		}
		return "<ns0:RequestReservationResponse xmlns:ns0=\"" + esc(root.getAttribute("xmlns:sch")) + "\"><ns0:STATUS>" + status
				+ "</ns0:STATUS><ns0:DESCRIPTION>" + esc(description) + "</ns0:DESCRIPTION></ns0:RequestReservationResponse>";
	}

	private String cbs(String path, String op, Element e, Element root) {
		boolean accountOp = op.matches("(AdjustAccount|QueryBalance|OneOffDeduction|VoucherRecharge)RequestMsg");
		need(op.endsWith("RequestMsg") && accountOp == path.equals(CBS_ACCOUNT), "Unknown operation " + op);
		String subscriber = need(e, "SubscriberNo"), code = "0", desc, result = "";
		SimpleDateFormat cbsDate = new SimpleDateFormat("yyyyMMddHHmmss");
		if (op.equals("SubscribeAppendantProductRequestMsg")) {
			String id = need(e, "Id"), sponsor = text(e, "SponsorNo");
			String effective = text(e, "EffectiveDate") != null ? text(e, "EffectiveDate") : cbsDate.format(new Date());
			String expire = text(e, "ExpireDate") != null ? text(e, "ExpireDate") : cbsDate.format(new Date(System.currentTimeMillis() + 30 * DAY));
			products.computeIfAbsent(subscriber, k -> new LinkedHashSet<String>()).add(id);
			desc = "Product " + id + " subscribed for " + subscriber + (sponsor != null ? ", sponsored by " + sponsor : "");
			result = "<Product><Id>" + esc(id) + "</Id><EffectiveDate>" + esc(effective) + "</EffectiveDate><ExpireDate>" + esc(expire) + "</ExpireDate></Product>";
		} else if (op.equals("UnSubscribeAppendantProductRequestMsg")) {
			String id = need(e, "ProductID");
			boolean held = products.containsKey(subscriber) && products.get(subscriber).remove(id);
			code = held ? "0" : "1";
			desc = "Product " + id + (held ? " unsubscribed for " : " not subscribed for ") + subscriber;
		} else if (op.equals("IntegrationEnquiryRequestMsg")) {
			Map<String, String> provisioned = subscribers.containsKey(subscriber) ? subscribers.get(subscriber) : subscribers.get("254" + subscriber);
			boolean postpaid = provisioned != null && "POST".equalsIgnoreCase(provisioned.get("PAYMENT_TYPE"));
			desc = "Subscriber " + subscriber + (postpaid ? " is postpaid" : " is prepaid");
			result = "<Subscriber><SubscriberNo>" + esc(subscriber) + "</SubscriberNo><PaidMode>" + (postpaid ? 1 : 0) + "</PaidMode><Products>"
					+ esc(String.join(",", products.getOrDefault(subscriber, new LinkedHashSet<String>()))) + "</Products></Subscriber>";
		} else if (op.equals("ManPointRequestMsg")) {
			long change = amount(need(e, "PointAmount")) * ("2".equals(text(e, "OperateType")) ? -1 : 1);
			long have = points.getOrDefault(subscriber, 0L);
			code = have + change < 0 ? "1" : "0";
			desc = code.equals("0") ? "Points of " + subscriber + " changed by " + change : "Only " + have + " points for " + subscriber;
			have += code.equals("0") ? change : 0;
			points.put(subscriber, have);
			result = "<CurrPointAmount xmlns=\"" + esc(root.getAttribute("xmlns:bus1")) + "\">" + have + "</CurrPointAmount>";
		} else if (op.equals("AdjustAccountRequestMsg")) {
			String type = need(e, "AccountType"), expire = text(e, "ExpireTime");
			long change = amount(need(e, "CurrAcctChgAmt")) * ("2".equals(text(e, "OperateType")) ? -1 : 1);
			String[] old = accounts.get(subscriber + "/" + type);
			long balance = (old == null ? 0 : Long.parseLong(old[0])) + change;
			code = balance < 0 ? "1" : "0";
			desc = code.equals("0") ? "Account " + type + " of " + subscriber + " changed by " + change : "Balance too low for " + subscriber;
			if (code.equals("0")) {
				accounts.put(subscriber + "/" + type, new String[] { String.valueOf(balance), expire });
			} else {
				balance -= change;
			}
			result = "<ModifyAcctFeeList><ModifyAcctFee><AccountType>" + esc(type) + "</AccountType><CurrAcctBal>" + balance
					+ "</CurrAcctBal><CurrExpTime>" + esc(expire) + "</CurrExpTime></ModifyAcctFee></ModifyAcctFeeList>";
		} else if (op.equals("QueryBalanceRequestMsg")) {
			desc = "Balances of " + subscriber;
			for (Map.Entry<String, String[]> a : accounts.entrySet()) {
				if (a.getKey().startsWith(subscriber + "/")) {
					result += "<BalanceRecord><AccountType>" + esc(a.getKey().substring(subscriber.length() + 1)) + "</AccountType><Amount>"
							+ a.getValue()[0] + "</Amount><ExpireTime>" + esc(a.getValue()[1]) + "</ExpireTime></BalanceRecord>";
				}
			}
		} else if (op.equals("OneOffDeductionRequestMsg")) {
			desc = "Deducted " + amount(need(e, "DeductAmt")) + " from " + subscriber;
		} else {
			String pin = need(e, "CardPinNumber");
			code = pin.matches("\\d+") ? "0" : "1";
			desc = code.equals("0") ? "Voucher " + pin + " recharged for " + subscriber : "Invalid card PIN " + pin;
		}
		String com = esc(root.getAttribute("xmlns:com")), name = op.substring(0, op.length() - "RequestMsg".length());
		return "<" + name + "ResultMsg><ResultHeader><ResultCode xmlns=\"" + com + "\">" + code + "</ResultCode><ResultDesc xmlns=\"" + com + "\">"
				+ esc(desc) + "</ResultDesc></ResultHeader><" + name + "Result>" + result + "</" + name + "Result></" + name + "ResultMsg>";
	}

	private String sendSms(String op, Element e) {
		need(op.equals("sendSms"), "Unknown operation " + op);
		List<Element> addresses = all(e, "addresses");
		need(!addresses.isEmpty(), "addresses missing");
		for (Element a : addresses) {
			need(a.getTextContent().trim().startsWith("tel:"), "Invalid address " + a.getTextContent());
		}
		need(e, "message");
		String id = Long.toString(System.currentTimeMillis(), 36) + "-" + (++sequence);
		return "<loc:sendSmsResponse xmlns:loc=\"http://www.csapi.org/schema/parlayx/sms/send/v2_2/local\"><loc:result>" + id
				+ "</loc:result></loc:sendSmsResponse>";
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>";
	}

	private static String fault(String reason) {
		return envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + esc(reason) + "</faultstring></soapenv:Fault>");
	}

	private static long amount(String value) {
		need(value.matches("\\d{1,18}"), "Invalid amount " + value);
		return Long.parseLong(value);
	}

	private static void need(boolean condition, String reason) {
		if (!condition) {
			throw new IllegalArgumentException(reason);
		}
	}

	private static String need(Element e, String name) {
		String value = text(e, name);
		need(value != null, name + " missing");
		return value;
	}

	private static String text(Element e, String name) {
		Element found = first(e, name);
		return found == null ? null : found.getTextContent();
	}

	private static Element first(Element e, String name) {
		List<Element> found = all(e, name);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The descendants whose name, less any prefix, is name. */
	private static List<Element> all(Element e, String name) {
		List<Element> found = new ArrayList<Element>();
		NodeList nodes = e.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			if (local((Element) nodes.item(i)).equals(name)) {
				found.add((Element) nodes.item(i));
			}
		}
		return found;
	}

	private static Element firstChild(Element e) {
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String local(Element e) {
		return e.getTagName().substring(e.getTagName().indexOf(':') + 1);
	}

	private static String quote(String value) {
		return "&quot;" + esc(value) + "&quot;";
	}

	private static String esc(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
