-- Tables, procedures and functions the programs call, for MariaDB.
-- Load with: mysql -h127.0.0.1 -uroot < db/schema.sql
-- sms_submitted: 0 waiting, 2 queued by TransmitterDbWriter, 1 submitted,
-- -1 not sent (REQUEUE_SMS), other values as the caller gives them (-3 bad format).

CREATE DATABASE IF NOT EXISTS backend;
-- SMPPClientSender's default procedure name RETAILPROMOPKG.UPDATE_SMS_SUBMITTED
CREATE DATABASE IF NOT EXISTS RETAILPROMOPKG;
USE backend;

CREATE TABLE IF NOT EXISTS sent_sms_t (
	id INT AUTO_INCREMENT PRIMARY KEY,
	sender VARCHAR(20),
	msisdn VARCHAR(20),
	message VARCHAR(640),
	service_type VARCHAR(6),
	date_queued DATETIME DEFAULT CURRENT_TIMESTAMP,
	sms_submitted INT NOT NULL DEFAULT 0,
	date_submitted DATETIME,
	message_id VARCHAR(65),
	delivery_status VARCHAR(10),
	date_delivered DATETIME
);

-- The readers' cursor: current_record is the last id read from table_name
CREATE TABLE IF NOT EXISTS queuing_stats (
	table_name VARCHAR(30) PRIMARY KEY,
	current_record INT NOT NULL DEFAULT 0
);

-- SMPPClientSender's table
CREATE TABLE IF NOT EXISTS SENT_SMS (
	ID INT AUTO_INCREMENT PRIMARY KEY,
	SERVICE_TYPE VARCHAR(6),
	SENDER VARCHAR(20),
	MSISDN VARCHAR(20),
	MESSAGE VARCHAR(640),
	SMSSUBMITTED INT,
	DATE_SUBMITTED DATETIME
);

-- Messages stored by process_request
CREATE TABLE IF NOT EXISTS received_sms (
	id INT AUTO_INCREMENT PRIMARY KEY,
	sender VARCHAR(20),
	receiver VARCHAR(20),
	message VARCHAR(640),
	date_received DATETIME DEFAULT CURRENT_TIMESTAMP
);

DELIMITER //

-- Oracle's to_date for the writers' direct update (yyyy, mm, dd, hh24, mi, ss)
CREATE OR REPLACE FUNCTION to_date(p_value VARCHAR(40), p_format VARCHAR(40)) RETURNS DATETIME DETERMINISTIC
	RETURN STR_TO_DATE(p_value, REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(p_format,
		'yyyy', '%Y'), 'hh24', '%H'), 'mi', '%i'), 'ss', '%s'), 'mm', '%m'), 'dd', '%d'))//

-- Puts each reader's cursor after the last row already handled
CREATE OR REPLACE PROCEDURE INIT_DATA()
BEGIN
	INSERT IGNORE INTO queuing_stats (table_name) VALUES ('SENT_SMS_T');
	UPDATE queuing_stats SET current_record =
		(SELECT COALESCE(MAX(id), 0) FROM sent_sms_t WHERE sms_submitted <> 0)
		WHERE table_name = 'SENT_SMS_T';
END//

CREATE OR REPLACE PROCEDURE REQUEUE_SMS(IN p_id INT)
	UPDATE sent_sms_t SET sms_submitted = -1, date_submitted = NOW() WHERE id = p_id//

CREATE OR REPLACE PROCEDURE UPDATE_SMS_SUBMITTED(IN p_id INT, IN p_receiver VARCHAR(20), IN p_message VARCHAR(640),
		IN p_queued_date VARCHAR(20), IN p_submit_date VARCHAR(20), IN p_status INT)
	UPDATE sent_sms_t SET sms_submitted = p_status, date_submitted = p_submit_date WHERE id = p_id//

CREATE OR REPLACE PROCEDURE UPDATE_SMS_SUBMITTED_RESP(IN p_id INT, IN p_message_id VARCHAR(65))
	UPDATE sent_sms_t SET sms_submitted = 1, message_id = p_message_id, date_submitted = NOW() WHERE id = p_id//

CREATE OR REPLACE PROCEDURE UPDATE_DELIVERY_RECEIPT(IN p_sender VARCHAR(20), IN p_receiver VARCHAR(20),
		IN p_message VARCHAR(640), IN p_id INT, IN p_message_id VARCHAR(65), IN p_delivery_status VARCHAR(10))
	UPDATE sent_sms_t SET delivery_status = p_delivery_status, date_delivered = NOW() WHERE message_id = p_message_id//

CREATE OR REPLACE PROCEDURE process_request(IN p_sender VARCHAR(20), IN p_receiver VARCHAR(20), IN p_message VARCHAR(640))
	INSERT INTO received_sms (sender, receiver, message) VALUES (p_sender, p_receiver, p_message)//

-- Marks a fetched row queued, unless its transmitter has already recorded it
CREATE OR REPLACE PROCEDURE UPDATE_SMS_QUEUED(IN p_id INT)
	UPDATE sent_sms_t SET sms_submitted = 2 WHERE id = p_id AND sms_submitted = 0//

-- SmsTransmitter's and TransmitterDbWriter's proc_update_submitted (the sample settings name it)
CREATE OR REPLACE PROCEDURE proc_update_submitted(IN p_id INT, IN p_status INT)
	UPDATE sent_sms_t SET sms_submitted = p_status, date_submitted = NOW() WHERE id = p_id//

CREATE OR REPLACE PROCEDURE RETAILPROMOPKG.UPDATE_SMS_SUBMITTED(IN p_id INT, IN p_status INT)
	UPDATE backend.SENT_SMS SET SMSSUBMITTED = p_status, DATE_SUBMITTED = NOW() WHERE ID = p_id//

DELIMITER ;
