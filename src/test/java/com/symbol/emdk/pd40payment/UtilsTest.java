/*
 * Pins down how Utils checks dates and maps device result words; words are case-sensitive, and an
 * unknown word gives FAILURE.
 */
package com.symbol.emdk.pd40payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symbol.emdk.paymentframework.PaymentResults;

import org.junit.Test;

public class UtilsTest
{
	@Test
	public void datesAreStrict()
	{
		// Dates must exist on the calendar: 2028 is a leap year but 2027 is not, and there is no
		// hour 24.
		assertTrue(Utils.isValidDate("2028-02-29 23:59:59"));
		assertFalse(Utils.isValidDate("2026-02-30 10:00:00"));
		assertFalse(Utils.isValidDate("2026-02-28 24:00:00"));
		assertFalse(Utils.isValidDate("2026-2-28 10:00:00"));
		assertFalse(Utils.isValidDate("2026-02-28T10:00:00"));
		assertTrue(Utils.isValidDateFormat2("2026-02-28T10:00:00"));
		assertFalse(Utils.isValidDateFormat2("2027-02-29T10:00:00"));
		assertFalse(Utils.isValidDateFormat2("2026-02-28 10:00:00"));
	}

	@Test
	public void unknownResultWordIsAFailure()
	{
		assertEquals(PaymentResults.TIMED_OUT, Utils.getResult("timeout"));
		assertEquals(PaymentResults.FAILURE, Utils.getResult("Timeout"));
	}
}
