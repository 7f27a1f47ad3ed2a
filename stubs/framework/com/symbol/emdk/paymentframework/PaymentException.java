/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

public class PaymentException extends Exception
{
	private final PaymentResults result;

	public PaymentException(PaymentResults result)
	{
		super(result.getDescription());
		this.result = result;
	}

	public PaymentResults getResult()
	{
		return result;
	}
}
