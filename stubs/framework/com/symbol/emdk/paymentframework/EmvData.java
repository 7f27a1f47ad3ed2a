/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

import java.util.ArrayList;
import java.util.List;

public class EmvData extends PaymentData
{
	public List<TagData> emvList = new ArrayList<TagData>();

	public EmvData(PaymentResults result)
	{
		super(result);
	}
}
