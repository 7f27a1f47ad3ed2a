/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

public class MenuData extends PaymentData
{
	private String choice;

	public MenuData(PaymentResults result)
	{
		super(result);
	}

	public void setChoice(String choice)
	{
		this.choice = choice;
	}

	public String getChoice()
	{
		return choice;
	}
}
