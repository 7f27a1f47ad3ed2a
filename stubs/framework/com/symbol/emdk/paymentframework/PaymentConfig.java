/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

public class PaymentConfig
{
	public String idleMessage;
	public int sleepModeTimeout;
	public int dataEncryptionType;
	public int dataEncryptionKeySlot;
	public int maskFirstDigits;
	public int languageCode;
	public boolean enableSwipeOnNoAID;
	public boolean enableBTDiscoverableMode;
	public boolean getAllEncryptedData;
	private PaymentResults mResult;

	public PaymentConfig()
	{
	}

	public PaymentConfig(PaymentResults result)
	{
		mResult = result;
	}

	public void setmResult(PaymentResults result)
	{
		mResult = result;
	}

	public PaymentResults getmResult()
	{
		return mResult;
	}
}
