/*
 * Exercises PD40Payment from start to finish over Robolectric's shadowed Bluetooth, with
 * PaymentDeviceStandIn serving the socket. setUp gives every test a fresh device, plug-in and
 * InterfaceConfig, and the data listener pushes each asynchronous result into the delivered queue
 * that next() takes from. A test first scripts the device (present a card, enter a PIN, press a
 * key, corrupt answers), then calls the plug-in. It checks both the value the call returns at once
 * and the PaymentData delivered later. Most tests call open() first, since requests before open
 * are refused.
 */
package com.symbol.emdk.pd40payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.symbol.emdk.paymentframework.AdditionalData;
import com.symbol.emdk.paymentframework.AuthorizeCardData;
import com.symbol.emdk.paymentframework.BatteryData;
import com.symbol.emdk.paymentframework.CardData;
import com.symbol.emdk.paymentframework.EmvData;
import com.symbol.emdk.paymentframework.InterfaceConfig;
import com.symbol.emdk.paymentframework.MacData;
import com.symbol.emdk.paymentframework.MenuData;
import com.symbol.emdk.paymentframework.PaymentConfig;
import com.symbol.emdk.paymentframework.PaymentData;
import com.symbol.emdk.paymentframework.PaymentData.DataType;
import com.symbol.emdk.paymentframework.PaymentException;
import com.symbol.emdk.paymentframework.PaymentResults;
import com.symbol.emdk.paymentframework.PinData;
import com.symbol.emdk.paymentframework.PromptPinMessage;
import com.symbol.emdk.paymentframework.ReadCardMessage;
import com.symbol.emdk.paymentframework.TagData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import paymentdevice.PaymentDeviceStandIn;
import paymentdevice.PaymentDeviceStandIn.Card;

@RunWith(RobolectricTestRunner.class)
public class PD40PaymentTest
{
	/**
	 * setUp looks up the device by this value and puts the same value into the InterfaceConfig, so
	 * connect asks for the device whose socket the test wired up.
	 */
	private static final String ADDRESS = "00:11:22:33:AA:BB";
	private static final String PAN = "4761739001010119";

	/**
	 * Filled on the listener's thread and drained by next() on the test thread; a blocking queue
	 * lets next() wait for results that arrive later.
	 */
	private final BlockingQueue<PaymentData> delivered = new LinkedBlockingQueue<PaymentData>();
	/**
	 * JUnit builds a new test object for each test, so the track3 change in one test never carries
	 * into another.
	 */
	private final Card card = new Card(PAN, "2812", "DOE/JANE");
	private PaymentDeviceStandIn device;
	private InterfaceConfig config;
	private PD40Payment payment;

	@Before
	public void setUp() throws Exception
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// BluetoothComm.connect returns false while the adapter is disabled.
		shadowOf(adapter).setEnabled(true);
		BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		device = new PaymentDeviceStandIn(shadowOf(socket).getOutputStreamSink(),
				shadowOf(socket).getInputStreamFeeder()).start();
		payment = new PD40Payment();
		config = new InterfaceConfig(ADDRESS);
		payment.initialize(config);
		payment.setOnDataListener(delivered::add);
	}

	@After
	public void tearDown()
	{
		device.stop();
	}

	/**
	 * Waits up to 10 seconds and fails with "nothing delivered" if nothing came, instead of
	 * handing back a null for a later cast.
	 */
	private PaymentData next() throws InterruptedException
	{
		PaymentData data = delivered.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing delivered", data);
		return data;
	}

	/**
	 * Consumes the ENABLE result of open, so the next() calls that follow see the test's own
	 * results.
	 */
	private void open() throws Exception
	{
		payment.open("TestApp", 0);
		PaymentData enable = next();
		assertEquals(DataType.ENABLE, enable.mDataType);
		assertEquals(PaymentResults.SUCCESS, enable.getResult());
	}

	/**
	 * fail() throws AssertionError, which the PaymentException catch does not take, so a call that
	 * returns normally still fails the test.
	 */
	private static void assertThrows(PaymentResults expected, ThrowingCall call)
	{
		try
		{
			call.run();
			fail("no exception");
		} catch (PaymentException e)
		{
			assertEquals(expected, e.getResult());
		}
	}

	/**
	 * Needed because Runnable cannot throw the checked PaymentException; the lambdas and method
	 * references below fit this instead.
	 */
	private interface ThrowingCall
	{
		void run() throws PaymentException;
	}

	@Test
	public void openEnablesTheDeviceAndReadsItsVersions() throws Exception
	{
		open();
		assertTrue(payment.isOpened());
		assertEquals(PaymentDeviceStandIn.APPLICATION_VERSION, payment.getApplicationVersion());
		assertEquals(PaymentDeviceStandIn.FIRMWARE_VERSION, payment.getFirmwareVersion());
		// isPaymentDeviceInUse reports the application name that opened the device.
		assertEquals("TestApp", payment.isPaymentDeviceInUse());
		// The key the device holds after open differs from this constant, so open set a key of its
		// own.
		assertNotEquals("PD40EMDK012345", device.sessionKey);
	}

	@Test
	public void openClosesTheDeviceWhenTheSessionKeyFails() throws Exception
	{
		// With the device set this way, open delivers CONNECTION_ERROR through the listener,
		// leaves the plug-in not opened and still sends close to the device.
		device.corruptAnswerAfter(1);
		payment.open("TestApp", 0);
		assertEquals(PaymentResults.CONNECTION_ERROR, next().getResult());
		assertFalse(payment.isOpened());
		assertTrue(device.requests.contains("close"));
	}

	@Test
	public void openWhileAnotherApplicationHoldsTheDevice() throws Exception
	{
		device.heldBy("OtherApp");
		// forceEnable is set, yet a device held by another application still gives DEVICE_IN_USE,
		// and the holder's name is reported.
		config.forceEnable = true;
		payment.open("TestApp", 0);
		assertEquals(PaymentResults.DEVICE_IN_USE, next().getResult());
		assertFalse(payment.isOpened());
		assertEquals("OtherApp", payment.isPaymentDeviceInUse());
	}

	@Test
	public void closeEndsTheSessionAndTheLink() throws Exception
	{
		open();
		payment.close();
		assertFalse(payment.isOpened());
		// Versions read at open are not kept after close.
		assertEquals("", payment.getFirmwareVersion());
		// A second close throws instead of returning a result.
		assertThrows(PaymentResults.ALREADY_CLOSED, payment::close);
	}

	@Test
	public void releaseClosesTheDevice() throws Exception
	{
		open();
		payment.release();
		assertFalse(payment.isOpened());
		assertTrue(device.requests.contains("close"));
	}

	@Test
	public void batteryLevelAndLowBatteryThreshold() throws Exception
	{
		open();
		BatteryData level = payment.getBatteryLevel();
		assertEquals(PaymentResults.SUCCESS, level.getResult());
		assertEquals(device.batteryLevel, level.mvalue);
		// The threshold set here, sent along with a message, is what getLowBatteryThreshhold reads
		// back.
		assertEquals(PaymentResults.SUCCESS, payment.setLowBatteryThreshold(30, "Charge me"));
		BatteryData threshold = payment.getLowBatteryThreshhold();
		assertEquals(PaymentResults.SUCCESS, threshold.getResult());
		assertEquals(30, threshold.mvalue);
	}

	@Test
	public void dateAndTimeInBothFormats() throws Exception
	{
		open();
		payment.setDateTime("2026-03-04 05:06:07");
		assertEquals("2026-03-04 05:06:07", payment.getDateTime().dateTime);
		payment.setDateTime("2027-12-31T23:59:58");
		// The T form is accepted too, but the value reads back in the space-separated form.
		assertEquals("2027-12-31 23:59:58", payment.getDateTime().dateTime);
		// February 30 does not exist, so setDateTime throws INVALID_VALUE.
		assertThrows(PaymentResults.INVALID_VALUE, () -> payment.setDateTime("2026-02-30 10:00:00"));
	}

	@Test
	public void singleParameter() throws Exception
	{
		open();
		payment.setParameter("sleepModeTimeout", "120");
		assertEquals("120", payment.getParameter("sleepModeTimeout"));
		// A non-numeric value for this parameter is thrown as INVALID_VALUE.
		assertThrows(PaymentResults.INVALID_VALUE, () -> payment.setParameter("sleepModeTimeout", "soon"));
	}

	@Test
	public void setConfigSendsOnlyWhatGetConfigFound() throws Exception
	{
		open();
		PaymentConfig changed = new PaymentConfig();
		changed.sleepModeTimeout = 99;
		// A fresh PaymentConfig changes nothing: the device keeps its 300 for sleepModeTimeout,
		// since setConfig sends only what a getConfig found.
		payment.setConfig(changed);
		assertEquals("300", device.parameter("sleepModeTimeout"));

		PaymentConfig config = payment.getConfig();
		assertEquals(PaymentResults.SUCCESS, config.getmResult());
		assertEquals("Welcome", config.idleMessage);
		assertEquals(6, config.maskFirstDigits);
		assertTrue(config.enableSwipeOnNoAID);
		config.idleMessage = "Hello";
		config.sleepModeTimeout = 99;
		config.enableBTDiscoverableMode = true;
		// After getConfig, the changed fields reach the device as parameter strings; the boolean
		// is sent as 1.
		payment.setConfig(config);
		assertEquals("Hello", device.parameter("idleMsg"));
		assertEquals("99", device.parameter("sleepModeTimeout"));
		assertEquals("1", device.parameter("BTDiscoveryAllowedFlag"));

		// 6 came from the device and is accepted; 7 is refused with INVALID_VALUE.
		config.maskFirstDigits = 7;
		assertThrows(PaymentResults.INVALID_VALUE, () -> payment.setConfig(config));
	}

	@Test
	public void keypadOnAndOff() throws Exception
	{
		open();
		assertEquals(PaymentResults.SUCCESS, payment.enableKeypad(0, true));
		assertTrue(device.keypadEnabled);
		assertEquals(PaymentResults.SUCCESS, payment.disableKeypad());
		assertFalse(device.keypadEnabled);
	}

	@Test
	public void interfaceConfigIsTheOneGiven() throws Exception
	{
		// getInterfaceConfig gives back the same object that was passed to initialize.
		assertEquals(config, payment.getInterfaceConfig());
	}

	@Test
	public void requestsBeforeOpenAreRefused() throws Exception
	{
		// Each style of call refuses in its own way: data objects carry DEVICE_NOT_ENABLED,
		// asynchronous calls return it, and getParameter throws it.
		assertEquals(PaymentResults.DEVICE_NOT_ENABLED, payment.getBatteryLevel().getResult());
		assertEquals(PaymentResults.DEVICE_NOT_ENABLED, payment.readCardData(1, 0, 0, 1000));
		assertThrows(PaymentResults.DEVICE_NOT_ENABLED, () -> payment.getParameter("idleMsg"));
	}

	@Test
	public void requestWhileAnotherIsPending() throws Exception
	{
		open();
		// With no card presented, readCardData returns SUCCESS and stays pending, so every further
		// request, asynchronous or not, gets PREVIOUS_COMMAND_PENDING.
		assertEquals(PaymentResults.SUCCESS, payment.readCardData(1, 0, 0, 5000));
		assertEquals(PaymentResults.PREVIOUS_COMMAND_PENDING, payment.promptMenu("a", "b", "1", "2", "", "", 1000));
		assertEquals(PaymentResults.PREVIOUS_COMMAND_PENDING, payment.getBatteryLevel().getResult());
	}

	@Test
	public void noAnswerInTimeIsTimedOut() throws Exception
	{
		open();
		device.presentCard(card);
		// Changed on the config object after open; the TIMED_OUT below shows the 300 ms is used,
		// as BluetoothComm reads the timeout from its config at each sendRecv.
		config.setReceiveTimeout(300);
		// The card stays in, so removeCard gets no answer: the call returns SUCCESS and TIMED_OUT
		// is delivered later.
		assertEquals(PaymentResults.SUCCESS, payment.removeCard("Take", "card"));
		assertEquals(PaymentResults.TIMED_OUT, next().getResult());
	}

	@Test
	public void corruptedAnswerIsAConnectionError() throws Exception
	{
		open();
		device.corruptNextAnswer();
		// Corrupted answers come back as CONNECTION_ERROR for every kind of call. The link stays
		// usable afterwards, as the final getBatteryLevel shows.
		assertEquals(PaymentResults.CONNECTION_ERROR, payment.getBatteryLevel().getResult());
		device.corruptNextAnswer();
		assertEquals(PaymentResults.CONNECTION_ERROR, payment.enableKeypad(0, true));
		device.corruptNextAnswer();
		assertEquals(PaymentResults.CONNECTION_ERROR, payment.disableKeypad());
		device.corruptNextAnswer();
		assertEquals(PaymentResults.CONNECTION_ERROR, payment.createMac("0102AB").getResult());
		device.corruptNextAnswer();
		assertEquals(PaymentResults.CONNECTION_ERROR, payment.setEmvTags(Arrays.asList("9F1A020840")));
		assertEquals(PaymentResults.SUCCESS, payment.getBatteryLevel().getResult());
	}

	@Test
	public void readCardDataShortForm() throws Exception
	{
		open();
		device.presentCard(card);
		// The amount goes into tag 9F02 as 12 digits of minor units: 12.50 × 100 = 1250,
		// zero-padded to 000000001250.
		assertEquals(PaymentResults.SUCCESS, payment.readCardData(12.5, 0, 1, 5000));
		CardData data = (CardData) next();
		assertEquals(PaymentResults.SUCCESS, data.getResult());
		assertEquals(1, data.readMode);
		assertEquals(PAN, data.accountNumber);
		assertEquals("2812", data.expiryDate);
		assertEquals("DOE/JANE", data.cardHolderName);
		// The card has tracks 1 and 2 but no track 3.
		assertTrue(data.track1Status && data.track2Status && !data.track3Status);
		assertEquals(card.track2, data.track2Data);
		// The masked number keeps the first six and the last four digits and stars the six
		// between; six is the maskFirstDigits value getConfig reports.
		assertEquals("476173******0119", data.maskedPAN);
		assertEquals(PAN, tag(data.tagData, "5A"));
		assertEquals("000000001250", tag(data.tagData, "9F02"));
	}

	@Test
	public void readCardDataFetchesTheEncryptedData() throws Exception
	{
		open();
		PaymentConfig config = payment.getConfig();
		// Encryption is switched on through the getConfig then setConfig path, which setConfig
		// requires before it sends anything.
		config.dataEncryptionType = 1;
		config.getAllEncryptedData = true;
		payment.setConfig(config);
		// Gives the card a third track, so track3Data comes back, encrypted, as 32 hex characters.
		card.track3 = "011234567890";
		device.presentCard(card);
		ReadCardMessage message = new ReadCardMessage();
		message.messageTitle = "Sale";

		payment.readCardData(5, 0, 0, message, 5000);
		CardData tracks = (CardData) next();
		assertEquals(PaymentResults.SUCCESS, tracks.getResult());
		assertNotEquals(card.track1, tracks.track1Data);
		assertTrue(tracks.track3Data.matches("[0-9A-F]{32}"));
		payment.readCardData(5, 0, 1, message, 5000);
		// With encryption on, tag 5A holds 64 hex characters instead of the number in the clear.
		assertEquals(64, tag(((CardData) next()).tagData, "5A").length());
		payment.readCardData(5, 0, 3, message, 5000);
		CardData account = (CardData) next();
		assertTrue(account.accountNumber.matches("[0-9A-F]{64}"));
		// The three reads together made four getEncryptedData requests.
		assertEquals(4, device.requests.stream().filter("getEncryptedData"::equals).count());
	}

	@Test
	public void promptPinBothForms() throws Exception
	{
		open();
		device.enterPin("1234");
		// The call returns SUCCESS, and the PIN block arrives later as 16 hex characters, that is
		// 8 bytes.
		assertEquals(PaymentResults.SUCCESS, payment.promptPin(PAN, 4, 6, false, 5000));
		PinData pin = (PinData) next();
		assertEquals(PaymentResults.SUCCESS, pin.getResult());
		assertTrue(pin.isPinEntered());
		assertTrue(pin.getPinBlockString().matches("[0-9A-F]{16}"));
		assertNotNull(pin.getSerialNumber());

		PromptPinMessage message = new PromptPinMessage();
		message.messageTitle = "Enter PIN";
		// Two digits is under the minimum of 4: the call returns SUCCESS and INVALID_PIN_LENGTH is
		// delivered.
		device.enterPin("12");
		assertEquals(PaymentResults.SUCCESS, payment.promptPin(PAN, 4, 6, false, 5000, message));
		assertEquals(PaymentResults.INVALID_PIN_LENGTH, next().getResult());
		// A maximum of 13 is refused by the call's own return value instead of a later delivery.
		assertEquals(PaymentResults.INVALID_PIN_LENGTH, payment.promptPin(PAN, 4, 13, false, 5000, message));
	}

	@Test
	public void promptMenuGivesTheChosenItem() throws Exception
	{
		open();
		device.chooseMenuItem(2);
		// The second item is chosen, so the choice is Debit.
		assertEquals(PaymentResults.SUCCESS, payment.promptMenu("Pay by", "", "Credit", "Debit", "", "", 5000));
		MenuData menu = (MenuData) next();
		assertEquals(PaymentResults.SUCCESS, menu.getResult());
		assertEquals("Debit", menu.getChoice());
	}

	@Test
	public void promptMessageWithAndWithoutConfirmation() throws Exception
	{
		open();
		// Without confirmation nothing is delivered: the next result taken is the PROMPTMESSAGE
		// for the OK key.
		assertEquals(PaymentResults.SUCCESS, payment.promptMessage("Hello", "", "", "", false, 0));
		device.pressKey("OK");
		payment.promptMessage("Total 5.00", "OK?", "", "", true, 5000);
		PaymentData ok = next();
		assertEquals(DataType.PROMPTMESSAGE, ok.mDataType);
		assertEquals(PaymentResults.OK_KEY_PRESSED, ok.getResult());
		device.pressKey("CANCEL");
		payment.promptMessage("Total 5.00", "OK?", "", "", true, 5000);
		assertEquals(PaymentResults.CANCEL_KEY_PRESSED, next().getResult());
		// No key is pressed, so the 200 ms runs out and TIMED_OUT is delivered.
		payment.promptMessage("Total 5.00", "OK?", "", "", true, 200);
		assertEquals(PaymentResults.TIMED_OUT, next().getResult());
	}

	@Test
	public void promptAdditionalInfo() throws Exception
	{
		open();
		device.enterAmounts(2.5, 20);
		// Tip and cash back come back as the amounts entered on the device, 2.5 and 20.
		assertEquals(PaymentResults.SUCCESS, payment.promptAdditionalInfo(30, 0, true, true, 1.5, 5000));
		AdditionalData data = (AdditionalData) next();
		assertEquals(PaymentResults.SUCCESS, data.getResult());
		assertEquals(2.5, data.tip, 0);
		assertEquals(20, data.cashBack, 0);
		assertTrue(data.surchargeIndicator);
	}

	@Test
	public void createAndValidateMac() throws Exception
	{
		open();
		MacData mac = payment.createMac("0102AB");
		assertEquals(PaymentResults.SUCCESS, mac.getResult());
		// The MAC made over 0102AB validates against the same data and fails for 0102AC, where one
		// digit differs.
		payment.validateMac(mac.macBlock, 0, "tpk", "tak", "Checking", "", "0102AB");
		PaymentData valid = next();
		assertEquals(DataType.VALIDATEMAC, valid.mDataType);
		assertEquals(PaymentResults.SUCCESS, valid.getResult());
		payment.validateMac(mac.macBlock, 0, "tpk", "tak", "Checking", "", "0102AC");
		assertEquals(PaymentResults.FAILURE, next().getResult());
	}

	@Test
	public void setAndGetEmvTags() throws Exception
	{
		open();
		assertEquals(PaymentResults.SUCCESS, payment.setEmvTags(Arrays.asList("9F1A020840", "5F2A020978")));
		// 9F99 was never set, so only two tags come back. 5F2A020978 parses as tag 5F2A (5F has
		// its five low bits set, 2A has bit 8 clear), length 02 and value 0978.
		assertEquals(PaymentResults.SUCCESS, payment.getEmvTags(Arrays.asList("9F1A", "5F2A", "9F99")));
		EmvData emv = (EmvData) next();
		assertEquals(DataType.GETEMVTAG, emv.mDataType);
		assertEquals(2, emv.emvList.size());
		assertEquals("0978", tag(emv.emvList, "5F2A"));
	}

	@Test
	public void authorizeCard() throws Exception
	{
		open();
		device.presentCard(card);
		device.enterPin("4321");
		assertEquals(PaymentResults.SUCCESS, payment.authorizeCard(10, 0, 0, Arrays.asList("9F02", "5A"),
				false, false, true, false, 5000));
		AuthorizeCardData data = (AuthorizeCardData) next();
		assertEquals(DataType.AUTHORIZECARD, data.mDataType);
		assertEquals(PaymentResults.SUCCESS, data.getResult());
		assertTrue(data.pinBlockString.matches("[0-9A-F]{16}"));
		assertNotNull(data.keySerialNumber);
		assertEquals("000000001000", tag(data.tagData, "9F02"));
		assertEquals(PAN, tag(data.tagData, "5A"));
	}

	@Test
	public void completeOnlineEmv() throws Exception
	{
		open();
		// 8A023030 is tag 8A with length 2 and value 3030; the second item is tag 91 with 8 bytes.
		List<TagData> host = Arrays.asList(new TagData("8A023030"), new TagData("9108A1B2C3D4E5F60708"));
		assertEquals(PaymentResults.SUCCESS, payment.completeOnlineEmv(0, true, host));
		EmvData emv = (EmvData) next();
		assertEquals(DataType.COMPLETEONLINEEMV, emv.mDataType);
		assertEquals("3030", tag(emv.emvList, "8A"));
		// The result carries the host's 8A back, plus a 9F27 of 40.
		assertEquals("40", tag(emv.emvList, "9F27"));
		assertEquals(PaymentResults.INVALID_VALUE,
				payment.completeOnlineEmv(0, true, Arrays.asList(new TagData("5F2004ABCDEFGH"))));
	}

	@Test
	public void removeCardWaitsForTheCard() throws Exception
	{
		open();
		device.presentCard(card);
		assertEquals(PaymentResults.SUCCESS, payment.removeCard("Please", "remove card"));
		// While removeCard waits, other requests get REMOVECARD_COMMAND_PENDING rather than
		// PREVIOUS_COMMAND_PENDING.
		assertEquals(PaymentResults.REMOVECARD_COMMAND_PENDING, payment.getBatteryLevel().getResult());
		// Makes sure the device has the removeCard request before the card comes out, so the
		// removal answers that request.
		assertTrue(device.awaitRequest("removeCard", 5000));
		device.takeCardOut();
		assertEquals(PaymentResults.SUCCESS, next().getResult());
	}

	@Test
	public void downloadFileFromPathAndBuffer() throws Exception
	{
		open();
		// Seeded, so the contents repeat from run to run; the three sizes fall under, at and over
		// 2048 bytes.
		Random random = new Random(7);
		byte[] small = new byte[100];
		byte[] exact = new byte[2048];
		byte[] large = new byte[5000];
		random.nextBytes(small);
		random.nextBytes(exact);
		random.nextBytes(large);
		File file = File.createTempFile("download", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), large);
		assertEquals(PaymentResults.SUCCESS, payment.downloadFile(0, file.getPath()));
		assertEquals(PaymentResults.SUCCESS, next().getResult());
		// The same file is overwritten between downloads; next() first waits for the previous
		// download's result.
		Files.write(file.toPath(), small);
		payment.downloadFile(2, file.getPath());
		assertEquals(PaymentResults.SUCCESS, next().getResult());
		Files.write(file.toPath(), exact);
		payment.downloadFile(1, file.getPath());
		assertEquals(PaymentResults.SUCCESS, next().getResult());
		payment.downloadFile(1, small);
		assertEquals(PaymentResults.SUCCESS, next().getResult());
		payment.downloadFile(2, large);
		assertEquals(PaymentResults.SUCCESS, next().getResult());
		payment.downloadFile(0, exact);
		assertEquals(PaymentResults.SUCCESS, next().getResult());

		assertEquals(6, device.downloads.size());
		// The calls in order were (0, large), (2, small), (1, exact) by path, then (1, small), (2,
		// large), (0, exact) by buffer. So type 0 is APP, 1 is EMVPARA and 2 is FONT, from a path
		// or a buffer alike.
		byte[][] sent = { large, small, exact, small, large, exact };
		String[] types = { "APP", "FONT", "EMVPARA", "EMVPARA", "FONT", "APP" };
		for (int i = 0; i < 6; i++)
		{
			assertEquals(types[i], device.downloads.get(i).type());
			assertTrue(Arrays.equals(sent[i], device.downloads.get(i).data()));
		}
		// A path with no file behind it is reported through the listener as FILE_NOT_FOUND.
		payment.downloadFile(0, file.getPath() + ".missing");
		assertEquals(PaymentResults.FILE_NOT_FOUND, next().getResult());
	}

	@Test
	public void downloadFailingPartwayIsReported() throws Exception
	{
		open();
		byte[] large = new byte[5000];
		// 3000 bytes of room for a 5000-byte download makes it end in FAILURE.
		device.room = 3000;
		payment.downloadFile(2, large);
		assertEquals(PaymentResults.FAILURE, next().getResult());
		device.room = Integer.MAX_VALUE;
		device.corruptAnswerAfter(1);
		payment.downloadFile(2, large);
		assertEquals(PaymentResults.CONNECTION_ERROR, next().getResult());
		// Neither failed download was recorded by the device.
		assertTrue(device.downloads.isEmpty());
	}

	@Test
	public void abortStopsAWaitingRequest() throws Exception
	{
		open();
		payment.readCardData(1, 0, 0, 10000);
		// Makes sure the device has the read request before abort, so there is something to abort.
		assertTrue(device.awaitRequest("readCardData", 5000));
		assertEquals(PaymentResults.SUCCESS, payment.abort());
		assertEquals(PaymentResults.SUCCESS, abortResult());
		assertEquals(PaymentResults.SUCCESS, payment.abort());
		// Nothing is waiting the second time, so the call still returns SUCCESS but the delivered
		// result is CANNOT_ABORT.
		assertEquals(PaymentResults.CANNOT_ABORT, abortResult());
	}

	/** abort's own result: the aborted request's own data may come too. */
	private PaymentResults abortResult() throws InterruptedException
	{
		PaymentData data = next();
		// Only a plain PaymentData ends the loop; CardData and other subclasses are skipped, and
		// next() fails the test if none comes within 10 seconds.
		while (data.getClass() != PaymentData.class)
		{
			data = next();
		}
		return data.getResult();
	}

	/**
	 * Returns the first item with that tag, or null when there is none, which assertEquals then
	 * reports as a mismatch.
	 */
	private static String tag(List<TagData> tags, String tag)
	{
		for (TagData item : tags)
		{
			if (item.tag.equals(tag))
			{
				return item.value;
			}
		}
		return null;
	}
}
