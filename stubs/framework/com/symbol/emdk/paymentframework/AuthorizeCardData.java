/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

import java.util.ArrayList;
import java.util.List;

public class AuthorizeCardData extends PaymentData
{
	public String pinBlockString;
	public String keySerialNumber;
	public List<TagData> tagData = new ArrayList<TagData>();

	public AuthorizeCardData(PaymentResults result)
	{
		super(result);
	}
}
