/*
 * Owns the RFCOMM socket to the payment device on behalf of PD40Protocol. connect opens the socket
 * at the configured address and starts a daemon receiver thread that calls protocol.receive on the
 * input stream, one frame at a time. write sends whole frames from the requesting threads, and
 * close tears everything down. The volatile connected flag is the state they share: it ends the
 * receiver loop, makes write refuse with CONNECTION_ERROR, and tells the receiver whether a read
 * failure was expected. Whenever the receiver stops, it marks the link down and fails every
 * request still waiting in the protocol.
 */
package com.symbol.emdk.pd40payment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.symbol.emdk.paymentframework.InterfaceConfig;
import com.symbol.emdk.paymentframework.PaymentException;
import com.symbol.emdk.paymentframework.PaymentResults;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** The Bluetooth serial link to the payment device: one thread reads it for as long as it is connected. */
public class BluetoothComm
{
	private static final String TAG = BluetoothComm.class.getCanonicalName();
	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Read at connect for the address and by PD40Protocol.sendRecv for the receive timeout, so
	 * initialize must run before either.
	 */
	public InterfaceConfig interfaceConfig;

	private final PD40Protocol protocol;
	private BluetoothSocket socket;
	private OutputStream output;
	private Thread receiver;
	private volatile boolean connected = false;

	BluetoothComm(PD40Protocol protocol)
	{
		this.protocol = protocol;
	}

	public void initialize(InterfaceConfig config)
	{
		interfaceConfig = config;
	}

	public void setInterfaceConfig(InterfaceConfig config)
	{
		interfaceConfig = config;
	}

	/** Connects to the device at the config's address, unless connected already; false when it can't. */
	public synchronized boolean connect()
	{
		if (connected)
		{
			return true;
		}
		try
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null || !adapter.isEnabled())
			{
				return false;
			}
			socket = adapter.getRemoteDevice(interfaceConfig.getBluetoothAddress())
					.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
			socket.connect();
			output = socket.getOutputStream();
			final InputStream input = socket.getInputStream();
			// Set before the thread starts; otherwise its while (connected) loop would end at once
			// and fail every waiting request.
			connected = true;
			receiver = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						while (connected)
						{
							protocol.receive(input);
						}
					} catch (IOException e)
					{
						// close clears connected before closing the socket, so the read error that
						// close causes is not logged; only an unexpected break is.
						if (connected)
						{
							Log.d(TAG, "link broken: " + e.getMessage());
						}
					}
					connected = false;
					protocol.fail(PaymentResults.CONNECTION_ERROR);
				}
			});
			receiver.setDaemon(true);
			receiver.start();
			return true;
		} catch (IOException | RuntimeException e)
		{
			Log.d(TAG, "connect failed: " + e.getMessage());
			// Drops a socket created before the failure, so a later connect starts from scratch.
			close();
			return false;
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Synchronized so two request threads cannot interleave the bytes of their frames on the
	 * stream.
	 */
	synchronized void write(byte[] frame) throws PaymentException
	{
		if (!connected)
		{
			throw new PaymentException(PaymentResults.CONNECTION_ERROR);
		}
		try
		{
			output.write(frame);
			output.flush();
		} catch (IOException e)
		{
			throw new PaymentException(PaymentResults.CONNECTION_ERROR);
		}
	}

	public synchronized void close()
	{
		connected = false;
		if (receiver != null)
		{
			receiver.interrupt();
			receiver = null;
		}
		if (socket != null)
		{
			try
			{
				socket.close();
			} catch (IOException e)
			{
				Log.d(TAG, "close failed: " + e.getMessage());
			}
			socket = null;
		}
	}
}
