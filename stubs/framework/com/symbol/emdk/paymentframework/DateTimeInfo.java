/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

public class DateTimeInfo extends PaymentData
{
	public String dateTime;

	public DateTimeInfo(PaymentResults result)
	{
		super(result);
	}
}
