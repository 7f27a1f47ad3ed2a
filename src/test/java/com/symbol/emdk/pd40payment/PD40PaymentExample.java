/*
 * Runs one pass from start to finish and prints each result. It shadows the Bluetooth adapter,
 * wires PaymentDeviceStandIn to a socket's streams, then opens PD40Payment. It reads versions,
 * battery, date and configuration, reads a presented card and closes. Asynchronous results arrive
 * through the data listener on another thread and reach the test thread through the delivered
 * queue. Nothing is asserted; the output is for reading.
 */
package com.symbol.emdk.pd40payment;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.symbol.emdk.paymentframework.CardData;
import com.symbol.emdk.paymentframework.IPaymentFramework;
import com.symbol.emdk.paymentframework.InterfaceConfig;
import com.symbol.emdk.paymentframework.PaymentConfig;
import com.symbol.emdk.paymentframework.PaymentData;
import com.symbol.emdk.paymentframework.TagData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import paymentdevice.PaymentDeviceStandIn;

/** Does the payment framework's part with the plug-in, against the payment device's stand-in, and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class PD40PaymentExample
{
	@Test
	public void run() throws Exception
	{
		String address = "00:11:22:33:AA:BB";
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without this, BluetoothComm.connect returns false at once.
		shadowOf(adapter).setEnabled(true);
		// Built with the same serial-port UUID that BluetoothComm.connect uses; the device is
		// wired to this socket's output sink and input feeder.
		BluetoothSocket socket = adapter.getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		PaymentDeviceStandIn device = new PaymentDeviceStandIn(shadowOf(socket).getOutputStreamSink(),
				shadowOf(socket).getInputStreamFeeder()).start();

		IPaymentFramework payment = new PD40Payment();
		payment.initialize(new InterfaceConfig(address));
		BlockingQueue<PaymentData> delivered = new LinkedBlockingQueue<PaymentData>();
		payment.setOnDataListener(data ->
		{
			System.out.println("listener: " + data.getClass().getSimpleName() + " " + data.getResult()
					+ (data.mDataType == null ? "" : " " + data.mDataType));
			delivered.add(data);
		});

		payment.open("ExampleApp", 0);
		// Waits for the result that open delivers; its value is only printed by the listener.
		delivered.poll(20, TimeUnit.SECONDS);
		System.out.println("library " + payment.getLibraryVersion() + ", application " + payment.getApplicationVersion()
				+ ", firmware " + payment.getFirmwareVersion());
		System.out.println("battery level: " + payment.getBatteryLevel().mvalue + "%");
		System.out.println("date and time: " + payment.getDateTime().dateTime);
		PaymentConfig config = payment.getConfig();
		System.out.println("config: " + config.getmResult() + ", idle message " + config.idleMessage + ", sleep after "
				+ config.sleepModeTimeout + " s, mask first " + config.maskFirstDigits + " digits");

		// Presented first, so the card is there when the read request arrives.
		device.presentCard(new PaymentDeviceStandIn.Card("4761739001010119", "2812", "DOE/JANE"));
		payment.readCardData(12.50, 0, 1, 10000);
		// The card read comes back through the listener as a CardData, after readCardData itself
		// has returned.
		CardData card = (CardData) delivered.poll(20, TimeUnit.SECONDS);
		System.out.println("card: " + card.maskedPAN + " of " + card.cardHolderName + ", expires " + card.expiryDate
				+ ", track 2 " + card.track2Data);
		for (TagData tag : card.tagData)
		{
			System.out.println("  tag " + tag.tag + " = " + tag.value);
		}

		payment.close();
		// Printed to show that close leaves the plug-in not opened.
		System.out.println("opened after close: " + payment.isOpened());
		device.stop();
	}
}
