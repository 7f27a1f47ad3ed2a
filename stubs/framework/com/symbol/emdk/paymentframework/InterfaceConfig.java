/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

public class InterfaceConfig
{
	private static final int DEFAULT_RECEIVE_TIMEOUT = 5000;

	private final String bluetoothAddress;
	public boolean forceEnable;
	private int receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;

	public InterfaceConfig(String bluetoothAddress)
	{
		this.bluetoothAddress = bluetoothAddress;
	}

	public String getBluetoothAddress()
	{
		return bluetoothAddress;
	}

	/** How long, in ms, the link waits for the device's answer to a request. */
	public void setReceiveTimeout(int receiveTimeout)
	{
		this.receiveTimeout = receiveTimeout;
	}

	public void resetReceiveTimeout()
	{
		receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
	}

	public int getReceiveTimeout()
	{
		return receiveTimeout;
	}
}
