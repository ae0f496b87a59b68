/*
 * Formats a Calendar as zero-padded "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" text, padding each field
 * by hand. Every method stores the calendar it uses in the field now, so each call replaces the
 * previous one's value.
 */
package ralravan.util;

import java.util.Calendar;

public class GetDate {
	Calendar now;
	
	public String getDate(){
		now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so 1 is added: month index 2 becomes 3, then "03".
		int month = now.get(Calendar.MONTH) + 1;
		String _month = "";
		// A value below 10 gets a leading zero: 3 gives "03" and 11 stays "11".
		if (month < 10) {
			_month = "0" + month;
		} else {
			_month = "" + month;
		}
		String _day = "";
		if (now.get(Calendar.DAY_OF_MONTH) < 10) {
			_day = "0" + now.get(Calendar.DAY_OF_MONTH);
		} else {
			_day = "" + now.get(Calendar.DAY_OF_MONTH);
		}
		String date_string = now.get(Calendar.YEAR) + "-" + _month + "-"
				+ _day;
		return date_string;
	}
	
	public String getDateTime(){
		now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH) + 1;
		String _month = "" + month;
		if (month < 10) {
			_month = "0" + _month;
		}
		String _day = "" + now.get(Calendar.DAY_OF_MONTH);
		if (now.get(Calendar.DAY_OF_MONTH) < 10) {
			_day = "0" + _day;
		}
		// HOUR_OF_DAY is the 24-hour clock, so 3 pm gives "15" and 9 am gives "09".
		String _hour = "" + now.get(Calendar.HOUR_OF_DAY);
		if (now.get(Calendar.HOUR_OF_DAY) < 10) {
			_hour = "0" + _hour;
		}
		String _minute = "" + now.get(Calendar.MINUTE);
		if (now.get(Calendar.MINUTE) < 10) {
			_minute = "0" + _minute;
		}

		String _second = "" + now.get(Calendar.SECOND);
		if (now.get(Calendar.SECOND) < 10) {
			_second = "0" + _second;
		}
		String date_string = now.get(Calendar.YEAR) + "-" + _month + "-"
				+ _day;
		date_string = date_string + " " + _hour + ":" + _minute + ":" + _second;
		return date_string;
	}
	
	/**
	 * Formats the given calendar's own fields instead of the current time, and keeps a reference
	 * to it in now.
	 */
	public String getDateTime(Calendar c){
		now = c;
		int month = now.get(Calendar.MONTH) + 1;
		String _month = "" + month;
		if (month < 10) {
			_month = "0" + month;
		}
		String _day = "" + now.get(Calendar.DAY_OF_MONTH);
		if (now.get(Calendar.DAY_OF_MONTH) < 10) {
			_day = "0" + now.get(Calendar.DAY_OF_MONTH);
		}
		String _hour = "" + now.get(Calendar.HOUR_OF_DAY);
		if (now.get(Calendar.HOUR_OF_DAY) < 10) {
			_hour = "0" + now.get(Calendar.HOUR_OF_DAY);
		}
		String _minute = "" + now.get(Calendar.MINUTE);
		if (now.get(Calendar.MINUTE) < 10) {
			_minute = "0" + now.get(Calendar.MINUTE);
		}

		String _second = "" + now.get(Calendar.SECOND);
		if (now.get(Calendar.SECOND) < 10) {
			_second = "0" + now.get(Calendar.SECOND);
		}
		String date_string = now.get(Calendar.YEAR) + "-" + _month + "-"
				+ _day;
		date_string = date_string + " " + _hour + ":" + _minute + ":" + _second;
		return date_string;
	}

}
