/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

public class ReadCardMessage
{
	public String messageTitle = "";
	public Screen screen1 = new Screen();

	public static class Screen
	{
		public String message1 = "";
		public String message2 = "";
	}
}
