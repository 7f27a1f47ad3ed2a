/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

import java.util.ArrayList;
import java.util.List;

public class CardData extends PaymentData
{
	public int readMode;
	public String accountNumber;
	public String expiryDate;
	public int cardEncodeType;
	public boolean track1Status;
	public boolean track2Status;
	public boolean track3Status;
	public String track1Data;
	public String track2Data;
	public String track3Data;
	public String keySerialNumber;
	public String maskedPAN;
	public int dataEncryptionType;
	public String cardHolderName;
	public List<TagData> tagData = new ArrayList<TagData>();

	public CardData(PaymentResults result)
	{
		super(result);
	}
}
