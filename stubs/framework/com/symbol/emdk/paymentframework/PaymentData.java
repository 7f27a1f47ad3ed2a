/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

public class PaymentData
{
	public enum DataType
	{
		ENABLE, PROMPTMESSAGE, GETEMVTAG, AUTHORIZECARD, VALIDATEMAC, COMPLETEONLINEEMV
	}

	public DataType mDataType;
	private PaymentResults mResult;

	public PaymentData(PaymentResults result)
	{
		mResult = result;
	}

	public PaymentData(DataType dataType, PaymentResults result)
	{
		mDataType = dataType;
		mResult = result;
	}

	public PaymentResults getResult()
	{
		return mResult;
	}

	public void setResult(PaymentResults result)
	{
		mResult = result;
	}
}
