/*
 * Carries one message, outgoing or received, between the SMPP threads and the database writer.
 * SmppTransmitter reads the routing fields and fills submitStatus and submitDate; SmsReceiver
 * reads commandId, sequenceNumber and messageId. Each instance is changed by whichever thread
 * holds it and passed on through blocking queues.
 */
package ralravan.util;

public class Sms {
	
	/**
	 * Message kind codes; messageType defaults to 0, which matches none of them.
	 */
	public static final int SUBMIT_SM_PDU = 1;
	public static final int DELIVER_SM_PDU_MO = 2;
	public static final int DELIVER_SM_PDU_DR = 3;
	
	//System fields
	private int sequenceNumber;
	/**
	 * SMPP command id; SmsReceiver compares it against Data.DELIVER_SM and Data.SUBMIT_SM_RESP.
	 */
	private int commandId;
	
	
    //MT/MO fields
    private String sender;
    private String receiver;
    private String message;
    /**
     * Filled for submit_sm_resp records, which SmsReceiver logs with it.
     */
    private String messageId;
    
    private String serviceType;
    private String queuedDate;
    private int queuedStatus;
    
    private int messageType = 0;
    
    /**
     * Starts at 1, the value SmppTransmitter uses for a successful submit, until
     * updateSmsSubmitted sets the real outcome.
     */
    private int submitStatus = 1;
    /**
     * GetDate timestamp, set together with submitStatus.
     */
    private String submitDate;
    private String deliveryStatus;

	public Sms() {
	}

	/**
	 * Leaves sequenceNumber 0 and serviceType, dates and statuses unset.
	 */
	public Sms(String sender, String receiver, String message) {
		this.sender = sender;
		this.receiver = receiver;
		this.message = message;
	}

	/**
	 * The only constructor that sets sequenceNumber, which SmppTransmitter uses as the message id
	 * for submit and logging.
	 */
	public Sms(int sequenceNumber, String sender, String receiver,
			String message, String serviceType, String queuedDate,
			int queuedStatus) {
		this.sequenceNumber = sequenceNumber;
		this.sender = sender;
		this.receiver = receiver;
		this.message = message;
		this.queuedDate = queuedDate;
		this.queuedStatus = queuedStatus;
		this.serviceType = serviceType;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getQueuedDate() {
		return queuedDate;
	}

	public void setQueuedDate(String queuedDate) {
		this.queuedDate = queuedDate;
	}

	public int getQueuedStatus() {
		return queuedStatus;
	}

	public void setQueuedStatus(int queuedStatus) {
		this.queuedStatus = queuedStatus;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getSubmitStatus() {
		return submitStatus;
	}

	public void setSubmitStatus(int submitStatus) {
		this.submitStatus = submitStatus;
	}

	public int getCommandId() {
		return commandId;
	}

	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	public String getDeliveryStatus() {
		return deliveryStatus;
	}

	public void setDeliveryStatus(String deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}

	public String getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(String submitDate) {
		this.submitDate = submitDate;
	}
    
    
}
