/*
 * Stand-in for the Bluetooth card payment device, which can't be had here. Plain Java, built with the tests.
 * Given the two streams of the library's Bluetooth socket, it reads the request frames on a thread of its own
 * and answers each command in the fields and order that the library reads, from the request and its own state.
 * The caller plays the person at the device: it presents a card, enters a PIN, picks a menu item, presses a key,
 * enters amounts and takes the card out; a request that needs one of these waits for it until the request's
 * own timeout or an abort. No screens and no real payment cryptography: a random key of its own encrypts
 * (AES) and makes MACs and PIN blocks (HMAC-SHA256).
 */
package paymentdevice;

import com.symbol.emdk.paymentframework.PaymentException;
import com.symbol.emdk.paymentframework.TagData;
import com.symbol.emdk.pd40payment.PD40Cmd.CmdType;
import com.symbol.emdk.pd40payment.TlvDataParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PaymentDeviceStandIn implements Runnable
{
	public static final String APPLICATION_VERSION = "2.1.0";
	public static final String FIRMWARE_VERSION = "1.7.3";
	private static final String SERIAL_NUMBER = "0002117";
	private static final String HARDWARE_VERSION = "B";
	private static final String KEY_SERIAL_NUMBER = "FFFF" + SERIAL_NUMBER + "E00001";
	private static final int STX = 0x02;
	private static final int ETX = 0x03;

	/** A card that the person presents: its tracks and EMV tags follow from its fields; more tags can be added. */
	public static class Card
	{
		public final String accountNumber;
		public final String expiryDate;
		public final String holderName;
		public String track1;
		public String track2;
		public String track3 = "";
		public int encodeType = 0;
		public final Map<String, String> tags = new LinkedHashMap<String, String>();

		/** expiryDate as YYMM, as on the card's tracks. */
		public Card(String accountNumber, String expiryDate, String holderName)
		{
			this.accountNumber = accountNumber;
			this.expiryDate = expiryDate;
			this.holderName = holderName;
			track1 = "B" + accountNumber + "^" + holderName + "^" + expiryDate + "101";
			track2 = accountNumber + "=" + expiryDate + "101";
			tags.put("5A", padded(accountNumber));
			tags.put("5F24", expiryDate + "31");
			tags.put("5F20", hex(holderName.getBytes(StandardCharsets.US_ASCII)));
			tags.put("57", padded(accountNumber + "D" + expiryDate + "101"));
		}
	}

	/** A file that arrived whole through downloadFile. */
	public record Download(String type, byte[] data)
	{
	}

	private static class Pending
	{
		byte code;
		String seq;
		long deadline;
		String onTimeout;
		Supplier<String> reply;
	}

	private final InputStream fromLibrary;
	private final OutputStream toLibrary;
	private final Thread thread = new Thread(this, "payment device");
	private volatile boolean running = true;
	private final byte[] key = new byte[16];

	// the device's own state
	private String holder;
	public volatile int batteryLevel = 76;
	private int lowBatteryThreshold = 15;
	private String date;
	private String time;
	public volatile boolean keypadEnabled;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private final Map<String, String> setTags = new LinkedHashMap<String, String>();
	private final Map<String, String> transactionTags = new LinkedHashMap<String, String>();
	private final Map<String, ByteArrayOutputStream> files = new HashMap<String, ByteArrayOutputStream>();
	private final Map<String, Integer> announcedLengths = new HashMap<String, Integer>();
	private Card lastRead;
	private Pending pending;
	/** Counts down the answers to the one that goes out with a wrong check byte. */
	private volatile int answersTillCorrupt;
	/** The session key that the library set last. */
	public volatile String sessionKey;
	/** Bytes that a downloaded file may take on the device. */
	public volatile int room = Integer.MAX_VALUE;

	/** What the device saw: the command name of each request, and each file downloaded. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final List<Download> downloads = Collections.synchronizedList(new ArrayList<Download>());

	// what the person at the device does
	private volatile Card card;
	private volatile String pin;
	private volatile Integer menuChoice;
	private volatile String pressedKey;
	private volatile double[] amounts;

	public PaymentDeviceStandIn(InputStream fromLibrary, OutputStream toLibrary)
	{
		this.fromLibrary = fromLibrary;
		this.toLibrary = toLibrary;
		new SecureRandom().nextBytes(key);
		parameters.put("idleMsg", "Welcome");
		parameters.put("sleepModeTimeout", "300");
		parameters.put("dataEncryptionType", "0");
		parameters.put("dataEncryptionKeySlot", "0");
		parameters.put("maskFirstDigits", "6");
		parameters.put("beepVolume", "2");
		parameters.put("LanguageType", "0");
		parameters.put("FallbackAllowedFlag", "1");
		parameters.put("backlightLevel", "5");
		parameters.put("BTDiscoveryAllowedFlag", "0");
	}

	public PaymentDeviceStandIn start()
	{
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void stop()
	{
		running = false;
		thread.interrupt();
	}

	/** Another application holds the device open. */
	public void heldBy(String applicationName)
	{
		holder = applicationName;
	}

	public String parameter(String name)
	{
		synchronized (parameters)
		{
			return parameters.get(name);
		}
	}

	/** The next answer goes out with a wrong check byte. */
	public void corruptNextAnswer()
	{
		corruptAnswerAfter(0);
	}

	/** The answer that follows the next given number of answers goes out with a wrong check byte. */
	public void corruptAnswerAfter(int answers)
	{
		answersTillCorrupt = answers + 1;
	}

	/** Waits until a request with this command name has arrived. */
	public boolean awaitRequest(String command, long millis) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5))
		{
			if (requests.contains(command))
			{
				return true;
			}
		}
		return false;
	}

	public void presentCard(Card presented)
	{
		card = presented;
	}

	public void takeCardOut()
	{
		card = null;
	}

	public void enterPin(String entered)
	{
		pin = entered;
	}

	public void chooseMenuItem(int item)
	{
		menuChoice = item;
	}

	/** "OK" or "CANCEL". */
	public void pressKey(String pressed)
	{
		pressedKey = pressed;
	}

	public void enterAmounts(double tip, double cashBack)
	{
		amounts = new double[] { tip, cashBack };
	}

	public void run()
	{
		try
		{
			while (running)
			{
				String answer;
				if (fromLibrary.available() > 0)
				{
					readRequest();
				}
				else if (pending != null && (answer = pending.reply.get()) != null)
				{
					send(pending.code, 0, answer);
					pending = null;
				}
				else if (pending != null && System.currentTimeMillis() > pending.deadline)
				{
					send(pending.code, 0, pending.onTimeout);
					pending = null;
				}
				else
				{
					Thread.sleep(5);
				}
			}
		} catch (IOException | InterruptedException e)
		{
			// the link is gone or the device is stopped
		}
	}

	private void readRequest() throws IOException
	{
		DataInputStream in = new DataInputStream(fromLibrary);
		if (in.readUnsignedByte() != STX)
		{
			return;
		}
		byte code = in.readByte();
		byte[] payload = new byte[in.readUnsignedShort()];
		in.readFully(payload);
		int etx = in.readUnsignedByte();
		byte check = in.readByte();
		byte expected = (byte) (code ^ (payload.length >> 8) ^ payload.length);
		for (byte b : payload)
		{
			expected ^= b;
		}
		String[] f = new String(payload, StandardCharsets.UTF_8).split("\\|", -1);
		String seq = f.length > 1 ? f[1] : "";
		requests.add(f[0]);
		CmdType cmd = null;
		for (CmdType type : CmdType.values())
		{
			cmd = type.code == code ? type : cmd;
		}
		if (etx != ETX || check != expected || cmd == null)
		{
			send(code, 0, "failure|" + seq);
		}
		else if (cmd == CmdType.MTLA_ABORT)
		{
			if (pending == null)
			{
				send(code, -1, "failure|" + seq);
				return;
			}
			send(pending.code, 0, "failure|" + pending.seq);
			pending = null;
			send(code, 0, ok(seq));
		}
		else
		{
			String answer;
			try
			{
				answer = answer(cmd, f, payload);
			} catch (RuntimeException | PaymentException e)
			{
				answer = "failure|" + seq;
			}
			if (answer != null)
			{
				send(code, 0, answer);
			}
		}
	}

	/** The answer's text, or null when the request waits for the person at the device. */
	private String answer(CmdType cmd, final String[] f, byte[] payload) throws PaymentException
	{
		final String seq = f[1];
		if (holder == null && cmd != CmdType.MTLA_OPEN && cmd != CmdType.MTLA_CLOSE)
		{
			return "notEnabled|" + seq;
		}
		final boolean encrypted = !parameter("dataEncryptionType").equals("0");
		switch (cmd)
		{
			case MTLA_OPEN:
				String word = "success";
				if (holder != null && !holder.equals(f[2]))
				{
					word = "alreadyEnabled";
				}
				else
				{
					holder = f[2];
				}
				return String.join("|", word, seq, f[3], SERIAL_NUMBER, APPLICATION_VERSION, HARDWARE_VERSION,
						FIRMWARE_VERSION, holder);
			case MTLA_CLOSE:
				if (holder == null)
				{
					return "enableFailed|" + seq;
				}
				holder = null;
				return ok(seq);
			case MTLA_SETSESSION_KEY:
				sessionKey = f[2];
				return ok(seq);
			case MTLA_SETPARAMETER:
				return setParameters(f);
			case MTLA_GETPARAMETER:
				synchronized (parameters)
				{
					if (f.length < 4 || f[3].isEmpty())
					{
						return ok(seq, parameters.values().toArray());
					}
					String value = parameters.get(f[3]);
					return value == null ? "invalidValue|" + seq : ok(seq, value);
				}
			case MTLA_GETBATTERY_LEVEL:
				return ok(seq, batteryLevel);
			case MTLA_GETBATTERY_THRESHOLD:
				return ok(seq, lowBatteryThreshold);
			case MTLA_SETBATTERY_THRESHOLE:
				int threshold = Integer.parseInt(f[3]);
				if (threshold < 0 || threshold > 100)
				{
					return "invalidValue|" + seq;
				}
				lowBatteryThreshold = threshold;
				return ok(seq);
			case MTLA_SET_DATE_TIME:
				LocalDateTime.parse(f[3] + f[4], DateTimeFormatter.ofPattern("MMdduuuuHHmmss")
						.withResolverStyle(ResolverStyle.STRICT));
				date = f[3];
				time = f[4];
				return ok(seq);
			case MTLA_GET_DATE_TIME:
				if (date == null)
				{
					LocalDateTime now = LocalDateTime.now();
					return ok(seq, now.format(DateTimeFormatter.ofPattern("MMddyyyy")),
							now.format(DateTimeFormatter.ofPattern("HHmmss")));
				}
				return ok(seq, date, time);
			case MTLA_ENABLE_KEY:
				Integer.parseInt(f[3]);
				keypadEnabled = true;
				return ok(seq);
			case MTLA_DISABLE_KEY:
				keypadEnabled = false;
				return ok(seq);
			case MTLA_MESSAGE:
				if (!f[7].equals("TRUE"))
				{
					return ok(seq);
				}
				return waitFor(cmd, seq, f[8], ok(seq, "Timeout"), () ->
				{
					String pressed = pressedKey;
					pressedKey = null;
					return pressed == null ? null : ok(seq, pressed);
				});
			case MTLA_MENU:
				return waitFor(cmd, seq, f[9], "timeout|" + seq, () ->
				{
					Integer choice = menuChoice;
					if (choice == null)
					{
						return null;
					}
					menuChoice = null;
					String item = choice >= 1 && choice <= 4 ? f[4 + choice] : "";
					return item.isEmpty() ? "invalidValue|" + seq : ok(seq, item);
				});
			case MTLA_OTHERINFO:
				final boolean tipAsked = f[5].equals("TRUE");
				final boolean cashBackAsked = f[6].equals("TRUE");
				final String surcharge = new BigDecimal(f[7]).signum() > 0 ? "YES" : "NO";
				return waitFor(cmd, seq, f[8], "timeout|" + seq, () ->
				{
					double[] entered = amounts;
					if (entered == null && (tipAsked || cashBackAsked))
					{
						return null;
					}
					amounts = null;
					return ok(seq, tipAsked ? entered[0] : 0.0, cashBackAsked ? entered[1] : 0.0, surcharge);
				});
			case MTLA_GETPIN:
				final boolean optional = f[4].equals("1");
				final int min = Integer.parseInt(f[5]);
				final int max = Integer.parseInt(f[6]);
				return waitFor(cmd, seq, f[10], "timeout|" + seq, () ->
				{
					String entered = pin;
					pin = null;
					if (entered == null || (entered.isEmpty() && optional))
					{
						return entered == null ? null : ok(seq);
					}
					if (entered.length() < min || entered.length() > max)
					{
						return "invalidPinLength|" + seq;
					}
					return ok(seq, mac("PIN" + entered + f[3]), KEY_SERIAL_NUMBER);
				});
			case MTLA_READ_CARDDATA:
				transactionAmounts(f[4], f[5]);
				final int readMode = Integer.parseInt(f[6]);
				return waitFor(cmd, seq, f[7], "timeout|" + seq, () ->
				{
					Card presented = card;
					return presented == null ? null : readCard(seq, presented, readMode, encrypted);
				});
			case MTLA_GET_ENCRYPTED_DATA:
				if (lastRead == null || !encrypted)
				{
					return "failure|" + seq;
				}
				int flag = Integer.parseInt(f[3]);
				String[] values = { lastRead.track1, lastRead.track2, lastRead.track3, null, null,
						lastRead.accountNumber };
				String value = flag == 4 ? tlv("5A", encrypt(lastRead.accountNumber)) : encrypt(values[flag]);
				return ok(seq, flag, KEY_SERIAL_NUMBER, value);
			case MTLA_CREATMAC:
				return ok(seq, mac(f[3]));
			case MTLA_VALIDATE_MAC:
				return mac(f[9]).equals(f[3]) ? ok(seq) : "failure|" + seq;
			case MTLA_SETEMVTAG:
				List<TagData> items = new ArrayList<TagData>();
				for (int i = 3; i < f.length; i++)
				{
					items.addAll(TlvDataParser.parseTLVData(f[i]));
				}
				for (TagData item : items)
				{
					setTags.put(item.tag, item.value);
				}
				return ok(seq);
			case MTLA_GETEMVTAG:
				return ok(seq) + asked(f, 3);
			case MTLA_AUTHORIZE_CARD:
				transactionAmounts(f[3], f[4]);
				return waitFor(cmd, seq, f[10], "timeout|" + seq, () ->
				{
					Card presented = card;
					String entered = pin;
					if (presented == null || entered == null)
					{
						return null;
					}
					pin = null;
					String account = presented.accountNumber;
					return ok(seq, mac("PIN" + entered + account.substring(account.length() - 4)), KEY_SERIAL_NUMBER)
							+ asked(f, 11);
				});
			case MTLA_EMVOLINE_FINISH:
				// hostDecision 0: the host approved; the card's answer follows it in 9F27 (40 approves, 00 declines)
				int hostDecision = Integer.parseInt(f[3]);
				List<TagData> hostTags = TlvDataParser.parseTLVData(f.length > 5 ? f[5] : "");
				StringBuilder tlv = new StringBuilder();
				for (TagData item : hostTags)
				{
					transactionTags.put(item.tag, item.value);
					tlv.append(tlv(item.tag, item.value));
				}
				transactionTags.put("9F27", hostDecision == 0 ? "40" : "00");
				tlv.append(tlv("9F27", transactionTags.get("9F27")));
				return ok(seq, hostDecision, hostDecision == 0 ? "APPROVED" : "DECLINED", tlv);
			case MTLA_REMOVECARD:
				return waitFor(cmd, seq, "0", null, () -> card == null ? ok(seq) : null);
			case MTLA_DOWNLOAD_FILE:
				return download(f, payload);
			default:
				return "failure|" + seq;
		}
	}

	/** setParameter as name|value, or as name=value items. */
	private String setParameters(String[] f)
	{
		List<String[]> items = new ArrayList<String[]>();
		if (f.length == 5 && !f[3].contains("="))
		{
			items.add(new String[] { f[3], f[4] });
		}
		else
		{
			for (int i = 3; i < f.length; i++)
			{
				if (!f[i].isEmpty())
				{
					items.add(f[i].split("=", 2));
				}
			}
		}
		synchronized (parameters)
		{
			for (String[] item : items)
			{
				if (item.length != 2 || !parameters.containsKey(item[0])
						|| (!item[0].equals("idleMsg") && !item[1].matches("\\d+")))
				{
					return "invalidValue|" + f[1];
				}
			}
			for (String[] item : items)
			{
				parameters.put(item[0], item[1]);
			}
		}
		return ok(f[1]);
	}

	private String readCard(String seq, Card presented, int readMode, boolean encrypted)
	{
		lastRead = presented;
		String account = presented.accountNumber;
		int shown = Integer.parseInt(parameter("maskFirstDigits"));
		String masked = account.substring(0, shown) + "*".repeat(account.length() - shown - 4)
				+ account.substring(account.length() - 4);
		List<String> fields = new ArrayList<String>(Arrays.asList("success", seq, String.valueOf(readMode),
				encrypted ? masked : account, presented.expiryDate, String.valueOf(presented.encodeType),
				status(presented.track1) + status(presented.track2) + status(presented.track3),
				track(presented.track1, encrypted), track(presented.track2, encrypted),
				track(presented.track3, encrypted), encrypted ? KEY_SERIAL_NUMBER : "", masked,
				parameter("dataEncryptionType"), presented.holderName));
		if (readMode == 1 || readMode == 2)
		{
			fields.add(encrypted ? tlv("5A", encrypt(account)) : tlv("5A", presented.tags.get("5A")));
			StringBuilder tags = new StringBuilder();
			for (Map.Entry<String, String> tag : emvTags().entrySet())
			{
				tags.append(tag.getKey().equals("5A") ? "" : tlv(tag.getKey(), tag.getValue()));
			}
			fields.add(tags.toString());
		}
		return String.join("|", fields);
	}

	private String download(String[] f, byte[] payload)
	{
		// downloadFile|seq|key|type|mark|length| and then the file's bytes
		int start = 0;
		for (int bars = 0; bars < 6; start++)
		{
			bars += payload[start] == '|' ? 1 : 0;
		}
		String seq = f[1];
		String type = f[3];
		String mark = f[4];
		int length = Integer.parseInt(f[5]);
		if (!Arrays.asList("APP", "EMVPARA", "FONT").contains(type) || start + length != payload.length)
		{
			return "invalidValue|" + seq;
		}
		ByteArrayOutputStream file = files.computeIfAbsent(seq, s -> new ByteArrayOutputStream());
		if (file.size() + length > room)
		{
			return "failure|" + seq;
		}
		if (mark.startsWith("START"))
		{
			announcedLengths.put(seq, Integer.valueOf(mark.substring(5)));
		}
		file.write(payload, start, length);
		if (mark.equals("END"))
		{
			files.remove(seq);
			Integer announced = announcedLengths.remove(seq);
			if (announced == null || announced != file.size())
			{
				return "invalidValue|" + seq;
			}
			downloads.add(new Download(type, file.toByteArray()));
		}
		return ok(seq);
	}

	private String waitFor(CmdType cmd, String seq, String timeout, String onTimeout, Supplier<String> reply)
	{
		if (pending != null)
		{
			return "failure|" + seq;
		}
		pending = new Pending();
		pending.code = cmd.code;
		pending.seq = seq;
		long millis = Long.parseLong(timeout);
		pending.deadline = millis > 0 ? System.currentTimeMillis() + millis : Long.MAX_VALUE;
		pending.onTimeout = onTimeout;
		pending.reply = reply;
		return null;
	}

	private void send(byte code, int responseCode, String text) throws IOException
	{
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(STX);
		frame.write(code);
		frame.write(responseCode);
		frame.write(payload.length >> 8);
		frame.write(payload.length);
		frame.write(payload);
		frame.write(ETX);
		byte check = 0;
		for (byte b : Arrays.copyOfRange(frame.toByteArray(), 1, frame.size() - 1))
		{
			check ^= b;
		}
		frame.write(--answersTillCorrupt == 0 ? ~check : check);
		toLibrary.write(frame.toByteArray());
		toLibrary.flush();
	}

	private static String ok(String seq, Object... values)
	{
		StringBuilder text = new StringBuilder("success|").append(seq);
		for (Object value : values)
		{
			text.append('|').append(value);
		}
		return text.toString();
	}

	/** The card's tags, those set with setEmvTags and those of the transaction: later ones win. */
	private Map<String, String> emvTags()
	{
		Map<String, String> tags = new LinkedHashMap<String, String>();
		Card presented = card;
		if (presented != null)
		{
			tags.putAll(presented.tags);
		}
		tags.putAll(setTags);
		tags.putAll(transactionTags);
		return tags;
	}

	/** A field, one TLV item each, for each tag that the request asks for from index from on, when the device has it. */
	private String asked(String[] f, int from)
	{
		Map<String, String> tags = emvTags();
		StringBuilder items = new StringBuilder();
		for (int i = from; i < f.length; i++)
		{
			String value = tags.get(f[i].toUpperCase());
			items.append(value == null ? "" : "|" + tlv(f[i].toUpperCase(), value));
		}
		return items.toString();
	}

	private void transactionAmounts(String amount, String otherAmount)
	{
		transactionTags.put("9F02", String.format("%012d", new BigDecimal(amount).movePointRight(2).longValue()));
		transactionTags.put("9F03", String.format("%012d", new BigDecimal(otherAmount).movePointRight(2).longValue()));
	}

	private String track(String track, boolean encrypted)
	{
		return encrypted && !track.isEmpty() ? encrypt(track) : track;
	}

	private static String status(String track)
	{
		return track.isEmpty() ? "1" : "0";
	}

	private String encrypt(String text)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return hex(cipher.doFinal(text.getBytes(StandardCharsets.US_ASCII)));
		} catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private String mac(String text)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return hex(Arrays.copyOf(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), 8));
		} catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String tlv(String tag, String value)
	{
		int length = value.length() / 2;
		return tag + (length > 0x7F ? "81" : "") + String.format("%02X", length) + value;
	}

	private static String padded(String digits)
	{
		return digits.length() % 2 == 0 ? digits : digits + "F";
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
		{
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
