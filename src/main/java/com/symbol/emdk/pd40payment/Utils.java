/*
 * Small static helpers for the plug-in: request sequence numbers, mapping the device's result
 * words to PaymentResults, and strict checks of two date-time formats.
 */
package com.symbol.emdk.pd40payment;

import com.symbol.emdk.paymentframework.PaymentResults;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

public class Utils
{
	private static final SecureRandom random = new SecureRandom();

	/** A positive number for a request's sequence id. */
	public static int getRandomNumber()
	{
		// nextInt gives 0 to MAX_VALUE - 2, so the sum runs from 1 to MAX_VALUE - 1 and is never
		// zero or negative.
		return random.nextInt(Integer.MAX_VALUE - 1) + 1;
	}

	/** The device's result word as a result. */
	public static PaymentResults getResult(String word)
	{
		switch (word)
		{
			case "success":
				return PaymentResults.SUCCESS;
			case "alreadyEnabled":
				return PaymentResults.ALREADY_ENABLED;
			case "enableFailed":
				return PaymentResults.ENABLE_FAILED;
			case "notEnabled":
				return PaymentResults.DEVICE_NOT_ENABLED;
			case "timeout":
				return PaymentResults.TIMED_OUT;
			case "invalidValue":
				return PaymentResults.INVALID_VALUE;
			case "invalidPinLength":
				return PaymentResults.INVALID_PIN_LENGTH;
			// Any word not listed maps to FAILURE; a null word throws NullPointerException, as a
			// switch on a null String does.
			default:
				return PaymentResults.FAILURE;
		}
	}

	/** Whether the text is a real date and time as yyyy-MM-dd HH:mm:ss. */
	public static boolean isValidDate(String dateTime)
	{
		return isValid(dateTime, "uuuu-MM-dd HH:mm:ss");
	}

	/** Whether the text is a real date and time as yyyy-MM-dd'T'HH:mm:ss. */
	public static boolean isValidDateFormat2(String dateTime)
	{
		return isValid(dateTime, "uuuu-MM-dd'T'HH:mm:ss");
	}

	private static boolean isValid(String dateTime, String pattern)
	{
		try
		{
			// STRICT rejects dates that do not exist, such as 2026-02-30. The patterns use uuuu
			// because under STRICT a yyyy year-of-era needs an era field the text lacks, which
			// would fail every date.
			LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT));
			return true;
		} catch (DateTimeParseException e)
		{
			return false;
		}
	}
}
