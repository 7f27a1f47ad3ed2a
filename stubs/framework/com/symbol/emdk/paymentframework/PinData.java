/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

public class PinData extends PaymentData
{
	private String pinBlockString;
	private String serialNumber;
	private boolean pinEntered;

	public PinData(PaymentResults result)
	{
		super(result);
	}

	public void setPinBlockString(String pinBlockString)
	{
		this.pinBlockString = pinBlockString;
	}

	public String getPinBlockString()
	{
		return pinBlockString;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setPinEntered(boolean pinEntered)
	{
		this.pinEntered = pinEntered;
	}

	public boolean isPinEntered()
	{
		return pinEntered;
	}
}
