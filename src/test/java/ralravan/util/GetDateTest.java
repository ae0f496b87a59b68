package ralravan.util;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class GetDateTest {

	@Test
	public void zeroPaddedDateText() {
		GetDate gt = new GetDate();
		assertEquals("2024-03-05 09:07:03", gt.getDateTime(new GregorianCalendar(2024, Calendar.MARCH, 5, 9, 7, 3)));
		assertEquals("2024-12-25 21:45:59", gt.getDateTime(new GregorianCalendar(2024, Calendar.DECEMBER, 25, 21, 45, 59)));
		assertTrue(gt.getDateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(gt.getDate().matches("\\d{4}-\\d\\d-\\d\\d"));
	}
}
