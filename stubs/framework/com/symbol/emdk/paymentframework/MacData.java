/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

public class MacData extends PaymentData
{
	public String macBlock;

	public MacData(PaymentResults result)
	{
		super(result);
	}
}
