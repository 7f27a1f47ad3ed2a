/*
 * Drives a card-payment device over the Bluetooth channel owned by PD40Protocol and implements
 * IPaymentFramework for it. Every operation builds a pipe-separated text command: a name, a fresh
 * sequence id, usually the session key, then arguments. It sends the command with
 * pd40Protocol.sendRecv under a CmdType and splits the pipe-separated reply; field 0 becomes a
 * PaymentResults and later fields carry data. Long operations run on a new thread and report
 * through the registered PaymentDataListener, while short ones block and return or throw. Two
 * volatile flags, isPreviousRequestPending and isRemoveCardPending, keep one command in flight at
 * a time, and open must report a successful ENABLE before any other call is accepted.
 */
package com.symbol.emdk.pd40payment;

import android.util.Log;

import com.symbol.emdk.paymentframework.AdditionalData;
import com.symbol.emdk.paymentframework.AuthorizeCardData;
import com.symbol.emdk.paymentframework.BatteryData;
import com.symbol.emdk.paymentframework.CardData;
import com.symbol.emdk.paymentframework.DateTimeInfo;
import com.symbol.emdk.paymentframework.EmvData;
import com.symbol.emdk.paymentframework.IPaymentFramework;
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
import com.symbol.emdk.pd40payment.PD40Cmd.CmdType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PD40Payment implements IPaymentFramework
{
	private final String TAG = PD40Payment.class.getCanonicalName();
	
	/**
	 * Sent as the last field of the open and close commands, and replaced by asterisks before
	 * either command is logged.
	 */
	private final String SECRETCODE= "D180EMDK";
	private final String APPNAME="EMDKPD40Payment";	
	/**
	 * Fixed for the life of this object: "PD40" followed by Utils.getRandomNumber() zero-padded to
	 * at least ten characters with English digits. setSessionKey sends it once after open, and
	 * almost every later command carries it as its third field, so it must stay unchanged while
	 * the device is opened.
	 */
	private final String sessionKey = String.format(Locale.ENGLISH, "PD40%010d", Utils.getRandomNumber());
	private static final String PD40PAYMENT_LIBRARY_VERSION = "4.0.4.0"; 	
	/**
	 * Created by initialize. Only its getAllEncryptedData flag is used here: setConfig writes it,
	 * while getConfig and the card-read thread read it. It is null until initialize has run.
	 */
	private PaymentConfig paymentConfigCurrent;
	/**
	 * Field separator for both commands and replies. Replies are split on "\\" + DELIMITER because
	 * split takes a regular expression and a bare pipe would mean alternation. Text arguments are
	 * rejected where they contain a pipe, because an embedded pipe would shift every later field
	 * the device reads.
	 */
	static final String DELIMITER = "|";
	private String paymentApplicationName = null;
	/**
	 * Replaced with a new random number before each command is built. It is shared by every method
	 * and worker thread, so it only holds the id of the most recently built command; the download
	 * threads and readCardPrivate use their own local copy instead.
	 */
	private String sequenceId = null;
	private IPaymentFramework.PaymentDataListener dataListener = null;
	/**
	 * True from a successful abort() until its worker thread finishes. The other worker threads
	 * check it just before calling the listener, so a request that ends while an abort is running
	 * delivers no result.
	 */
	private volatile boolean abortRequested = false;
	private boolean isOpened = false;
	/**
	 * Set before a command is sent and cleared after its reply is handled, either on the caller's
	 * thread or at the end of a worker thread. The guard at the top of each public method reads it
	 * to reject overlapping commands with PREVIOUS_COMMAND_PENDING. It is volatile so that a
	 * worker thread's clear is seen by the caller.
	 */
	private volatile boolean isPreviousRequestPending = false;
	/**
	 * Tracked apart from isPreviousRequestPending because removeCard only sets this flag. Every
	 * other entry point also checks it, so nothing else can start until the removeCard thread has
	 * finished.
	 */
	private volatile boolean isRemoveCardPending = false;
	
	/**
	 * Owns the Bluetooth channel and its interfaceConfig. release sets it to null, after which
	 * isOpened() returns false and the guarded methods answer DEVICE_NOT_ENABLED.
	 */
	private PD40Protocol pd40Protocol = new PD40Protocol();
	/**
	 * Static, so it is shared by all instances. It is set from field 7 of a successful open reply,
	 * cleared by close and returned by isPaymentDeviceInUse.
	 */
	public static String pmtApplicationName="";
	
	/**
	 * Taken from fields 4 and 6 of the open reply. Both stay empty until then and are emptied
	 * again by close whatever its result.
	 */
	private String applicationVersion ="";
	private String firmwareVersion = "";
	
	/**
	 * Keys that setConfig writes as key=value fields of a single setParameter command. Some differ
	 * in spelling from the supportedParamList keys (idleMsg against idleMessage, LanguageType
	 * against languageType), because those keys only record which getConfig reply fields were
	 * present.
	 */
	final String IDLE_MSG_PARAM_NAME = "idleMsg";	  	
    final String SLEEP_MODE_PARAM_NAME = "sleepModeTimeout";
    final String DATA_ENCRYPTION_PARAM_NAME = "dataEncryptionType";
    final String DATA_ENCRYPTION_KEY_SLOT_PARAM_NAME = "dataEncryptionKeySlot";
    final String MASK_FIRST_DIGITS_PARAM_NAME = "maskFirstDigits";
    final String LANGUAGE_TYPE_PARAM_NAME = "LanguageType";
    final String FALLBACK_ALLOWED_FLAG_PARAM_NAME = "FallbackAllowedFlag";
    final String BT_DISCOVERY_ALLOWED_FLAG_PARAM_NAME = "BTDiscoveryAllowedFlag";
    final String EQUAL = "=";
    
    /**
     * Filled by getConfig with one key for each field the device's reply contained, and read by
     * setConfig so that it sends only those parameters; before any getConfig, setConfig sends
     * none. Only the keys matter, since every stored value is true. The map is cleared after a
     * successful close and on release.
     */
    private HashMap<String,Boolean> supportedParamList = new HashMap<String,Boolean>();
	/**
	 * Only logs the library version; no connection is made until initialize and open are called.
	 */
	public PD40Payment() 
	{
		Log.d(TAG, "PD40 payment library version=" + getLibraryVersion());		
	}
	
	public void setInterfaceConfig(InterfaceConfig interfaceConfig) 
	{
		pd40Protocol.bluetoothComm.setInterfaceConfig(interfaceConfig);
	}
	
	/**
	 * Passes config to the Bluetooth channel and creates paymentConfigCurrent. This must happen
	 * before setConfig, getConfig or a card read touch that object.
	 */
	public void initialize(InterfaceConfig config) throws PaymentException 
	{
		pd40Protocol.bluetoothComm.initialize(config);
		paymentConfigCurrent = new PaymentConfig();
	}

	/**
	 * Tries close first so that an opened device receives a close command. If close throws
	 * (already closed, or a command still pending), the exception is printed and ignored. The
	 * channel is then closed anyway, the supported-parameter record cleared and pd40Protocol
	 * dropped, so this object cannot be opened again. A second call skips the device steps because
	 * pd40Protocol is then null.
	 */
	public void release() 
	{
		if(pd40Protocol!= null)
		{
			try 
			{				
				close();
			} catch (PaymentException e) 
			{
				e.printStackTrace();
			}
			pd40Protocol.bluetoothComm.close();
		}			
		supportedParamList.clear();
		pd40Protocol = null;
	}
	
	public void setOnDataListener(PaymentDataListener listener) 
	{
		dataListener = listener;
	}

	public String getLibraryVersion() 
	{
		return PD40PAYMENT_LIBRARY_VERSION;
	}

	public String getApplicationVersion() 
	{		
		return applicationVersion;
	}

	public String getFirmwareVersion() 
	{
		return firmwareVersion;
	}
	
	/**
	 * All three conditions must hold: the object has not been released, the channel reports a
	 * connection, and an open has succeeded without a successful close since.
	 */
	public boolean isOpened() 
	{
		return ((pd40Protocol != null) && pd40Protocol.bluetoothComm.isConnected() && isOpened);
	}
	
	/**
	 * Checks the listener and the pending flags on the caller's thread, builds the command and
	 * returns at once. Connecting, the open exchange and the session-key step happen on a new
	 * thread. That thread always ends by sending one ENABLE PaymentData to the listener, unless an
	 * abort is running at that moment. Results reach the caller only through that event.
	 */
	public void open(final String applicationName, final int securityMode) throws PaymentException
	{
		//Application needs to register their dataListener before calling open, if their dataListener is null then we throw PaymentException
		if(dataListener == null)
		{
			throw new PaymentException(PaymentResults.NO_DATA_LISTENER);
		}
		// If previous request is pending then this would throw exception PaymentResults.PREVIOUS_COMMAND_PENDING
		if(isPreviousRequestPending)
		{
			throw new PaymentException(PaymentResults.PREVIOUS_COMMAND_PENDING);
		}	
		
		// pd40 app should wait till remove card is finished to send ENABLE complete event
		// else throw exception PaymentResults.REMOVECARD_COMMAND_PENDING;
		if(this.isRemoveCardPending)
		{
			Log.d(TAG, "THROW EXCEPTION : ");
			throw new PaymentException(PaymentResults.REMOVECARD_COMMAND_PENDING);
		}	  
		// A null name falls back to APPNAME. The chosen name is later compared with the name the
		// device reports to decide whether another application holds it.
		paymentApplicationName = (applicationName == null) ? APPNAME : applicationName;
		
		// prepare open command
		
		final String commandString;
        
        // Layout: open|sequence|application name|securityMode|SECRETCODE. There is no session-key
        // field, because the key is only sent after this command succeeds.
        sequenceId = Integer.toString(Utils.getRandomNumber());
		commandString = "open" + DELIMITER + sequenceId + DELIMITER +
						paymentApplicationName + DELIMITER + 
						securityMode +DELIMITER+ SECRETCODE;
		
		Thread openThread = new Thread(new Runnable()
		{
			public void run() 
			{				
				PaymentResults result = PaymentResults.FAILURE;
				try 
				{
					// Connecting and the open exchange get a 15-second receive window.
					// resetReceiveTimeout after the try restores the default whether the open
					// succeeded, failed or threw.
					pd40Protocol.bluetoothComm.interfaceConfig.setReceiveTimeout(15000);
					// connect with pd40 device
					if(!pd40Protocol.bluetoothComm.connect())
					{
						// connection failed.
						throw new PaymentException(PaymentResults.CONNECTION_ERROR);
					}

					Log.d(TAG, "open command : " + commandString.replace(SECRETCODE,"******"));
					// make open command
					byte[] resp = new byte[256];
					PD40ResponseCode responseCode = new PD40ResponseCode();
					byte[] req = commandString.getBytes();
					
					// send open command
					pd40Protocol.sendRecv(CmdType.MTLA_OPEN,req,responseCode,resp);
					
					// check response code
					if(responseCode.code == 0)	// success
					{
						// resp is a fixed 256-byte buffer, so unused bytes decode as NUL
						// characters. trim removes them, since it strips every character at or
						// below a space, before the reply is split.
						String responseStr = new String(resp);
						responseStr = responseStr.trim();
						
						// Fields used: 0 is the result, 4 the application version, 6 the firmware
						// version and 7 the name of the application holding the device. For
						// example, the fields success, 17, a, b, 1.2, c, 3.4 and App leave
						// applicationVersion "1.2", firmwareVersion "3.4" and pmtApplicationName
						// "App". A shorter reply leaves the missing values unchanged.
						String responseArray[] = responseStr.split("\\"+DELIMITER);														
						Log.d(TAG, "open response: " + responseStr);
						
						if (responseArray.length > 0)
						{
							result = Utils.getResult(responseArray[0]);																					
						}
						if(responseArray.length > 4)
						{
							applicationVersion = responseArray[4];
						}
						if(responseArray.length > 6)
						{
							firmwareVersion = responseArray[6];
						}
						// Defaults to this caller's own name, so a reply without field 7 is
						// treated as coming from the same application in the ALREADY_ENABLED test
						// below.
						String emdkApplicationName = paymentApplicationName; 
						if(responseArray.length > 7)
						{
							emdkApplicationName = responseArray[7];
							pmtApplicationName = emdkApplicationName;
						}
						// After a successful open, the session key must also be accepted before
						// isOpened becomes true. If it is refused, isOpened and
						// isPreviousRequestPending are forced so that close passes its guards and
						// really sends a close command. result then keeps the session-key failure.
						// If close throws instead, the catch below replaces result with the close
						// failure.
						if (result == PaymentResults.SUCCESS)
						{
							result = setSessionKey();
							if (result == PaymentResults.SUCCESS)
								isOpened = true;
							else
							{
								// close() ends only an opened device with no request pending
								isOpened = true;
								isPreviousRequestPending = false;
								close();
							}
						}
						
						// check if the device is already in use by EMDK app
						if((result == PaymentResults.ALREADY_ENABLED) && (!paymentApplicationName.equals(emdkApplicationName)))
						{
							if(!pd40Protocol.bluetoothComm.interfaceConfig.forceEnable)
							{
							//Call setSessionKey, after successful open to un-block the PaymentDevice.
								result = setSessionKey();
								if (result == PaymentResults.SUCCESS)
									isOpened = true;
							}
							else
							{
								result = PaymentResults.DEVICE_IN_USE;								
							}
						}						
					}
					else
					{	
						// A non-zero response code from the exchange is reported as a plain
						// FAILURE; the code itself is only logged.
						result = PaymentResults.FAILURE;
						Log.d(TAG,"open response : " + result.getDescription() + "Response code: "+responseCode.code);
					}
					
				} catch (PaymentException e) 
				{
					e.printStackTrace();
					result = e.getResult();
				} catch(Exception exception)
				{
					// Any other exception leaves result at its initial FAILURE.
					exception.printStackTrace();
				}
				pd40Protocol.bluetoothComm.interfaceConfig.resetReceiveTimeout();
				
				// Cleared before the listener is called, so the application may issue its next
				// command from inside onData without getting PREVIOUS_COMMAND_PENDING.
				isPreviousRequestPending = false;
				if(dataListener != null)
				{
					if(!abortRequested)
					{
						//Notify Enable success/failure to the application
						dataListener.onData(new PaymentData(DataType.ENABLE,result));
					}
				}							
				
	 			Thread.yield();				
			}
		});					
		// Set on the caller's thread before start, so a second call made before the thread
		// finishes is rejected, and the thread's own clear always comes after this set.
		isPreviousRequestPending = true;
		openThread.start();				
	}
		
	/**
	 * Synchronous. It throws ALREADY_CLOSED when not opened and throws when either pending flag is
	 * set. Only a SUCCESS reply marks the object closed and forgets the supported parameters. The
	 * version fields and pmtApplicationName are emptied whatever the outcome. CONNECTION_ERROR
	 * returns normally like SUCCESS but leaves isOpened set; every other result is thrown.
	 */
	public void close() throws PaymentException 
	{
		if(!isOpened) 
		{
			throw new PaymentException(PaymentResults.ALREADY_CLOSED);
		}
		// make sure no command is pending
		if(isPreviousRequestPending)
		{
			// cannot disable device while command execution in progress.
			throw new PaymentException(PaymentResults.PREVIOUS_COMMAND_PENDING);
		}
		if(this.isRemoveCardPending)
		{
			// cannot disable device while command execution in progress.
			Log.d(TAG, "THROW EXCEPTION : ");
			throw new PaymentException(PaymentResults.REMOVECARD_COMMAND_PENDING);
		}
		PaymentResults result = PaymentResults.FAILURE;
		try 
		{
			// prepare close command
			sequenceId = Integer.toString(Utils.getRandomNumber());
			// Layout: close|sequence|SECRETCODE. It carries no session key.
			String commandString = "close" + DELIMITER + sequenceId + DELIMITER +
											  SECRETCODE ;
			Log.d(TAG,"close command : " + commandString.replace(SECRETCODE,"******"));
			
			// make close command
			byte[] resp = new byte[256];
			PD40ResponseCode responseCode = new PD40ResponseCode();
			byte[] req = commandString.getBytes();					
			// Set only after the command is built, so the earlier guard is the only protection
			// against a concurrent caller; it is cleared after the catch blocks, whatever
			// happened.
			isPreviousRequestPending = true;
			// send close command
			pd40Protocol.sendRecv(CmdType.MTLA_CLOSE,req,responseCode,resp);
			
			// check response code
			if(responseCode.code == 0)	// success
			{
				String responseStr = new String(resp);
				responseStr = responseStr.trim();
				String responseArray[] = responseStr.split("\\"+DELIMITER);					
				Log.d(TAG,"close response : " + responseStr);
				
				if (responseArray.length > 0)
				{
					result = Utils.getResult(responseArray[0]);									
				}					
			}
			else
			{	
				result = PaymentResults.FAILURE;
				Log.d(TAG,"close response : " + result.getDescription() + "Response code: "+responseCode.code);
			}
			
			// Reached only when sendRecv did not throw, so a failed exchange skips closing the
			// channel here.
			pd40Protocol.bluetoothComm.close();
		} catch (PaymentException e) 
		{
			e.printStackTrace();
			result = e.getResult();
		} catch(Exception exception)
		{
			exception.printStackTrace();
		}
		
		// ENABLE_FAILED from the device is reported as DISABLE_FAILED, so the caller sees a
		// close-specific result.
		if(result == PaymentResults.ENABLE_FAILED)
		{
			result = PaymentResults.DISABLE_FAILED;
		}
		if(result == PaymentResults.SUCCESS)
		{
			isOpened = false;
			//set the all the parameters as supported for next enable			
			supportedParamList.clear();
		}			
		
		isPreviousRequestPending = false;
		
		this.applicationVersion = "";
		this.firmwareVersion = "";
		this.pmtApplicationName = "";
		
		if(result == PaymentResults.SUCCESS || result == PaymentResults.CONNECTION_ERROR)
		{
			// no error
		}
		else
		{
			// some pre-processing error or error sent by the PD40 device.
			throw new PaymentException(result);
		}
		
	}
	
	/**
	 * Sends setSessionKey|sequence|sessionKey with the key masked in the log. It returns the
	 * result instead of throwing, which is why the open thread can call it and branch on the
	 * outcome. It neither checks nor sets the pending flags.
	 */
	public PaymentResults setSessionKey()
	{			
		PaymentResults result = PaymentResults.FAILURE;
		sequenceId = Integer.toString(Utils.getRandomNumber());
		String commandString = "setSessionKey" + DELIMITER + sequenceId + DELIMITER +
										  sessionKey ;
		try
		{
			Log.d(TAG,"setSessionKey command : " + commandString.replace(sessionKey,"******"));
			
			// make setsessionkey command
			byte[] resp = new byte[256];
			PD40ResponseCode responseCode = new PD40ResponseCode();
			byte[] req = commandString.getBytes();
				
			// send setsessionkey command
			pd40Protocol.sendRecv(CmdType.MTLA_SETSESSION_KEY,req,responseCode,resp);
			
			// check response code
			if(responseCode.code == 0)	// success
			{
				String responseStr = new String(resp);
				responseStr = responseStr.trim();
				String responseArray[] = responseStr.split("\\"+DELIMITER);					
				Log.d(TAG,"setSessionKey response : " + responseStr);
					
				if (responseArray.length > 0)
				{
					result = Utils.getResult(responseArray[0]);									
				}					
			}
			else
			{	
				result = PaymentResults.FAILURE;
				Log.d(TAG,"setSessionKey response : " + result.getDescription() + "Response code: "+responseCode.code);
			}
			
		} catch (PaymentException e)
		{
			e.printStackTrace();
			result = e.getResult();
		} catch(Exception exception)
		{
			exception.printStackTrace();			
		}	
		return result;		
	}
	
	/**
	 * Unlike other commands, this may run while a request is pending: it needs only an opened
	 * device and no abort already running. It sets a 4-second receive window, sends through
	 * sendRecvAbort on a new thread and returns SUCCESS once started. The outcome arrives later as
	 * a PaymentData.
	 */
	public PaymentResults abort()
	{
		PaymentResults results = PaymentResults.FAILURE;
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else
		{
			// abortRequested is cleared by the abort thread itself, so a second abort is refused
			// until the first one's reply has been handled.
			if(abortRequested)
			{
				// only one abort can be pending
				// second onwards it cannot be accepted
				results = PaymentResults.PREVIOUS_COMMAND_PENDING;
			}
			else
			{
				sequenceId = Integer.toString(Utils.getRandomNumber());
				final String commandString = "abort" + DELIMITER + sequenceId + DELIMITER + sessionKey;			
				pd40Protocol.bluetoothComm.interfaceConfig.setReceiveTimeout(4000);
				
				Thread abortThread = new Thread(new Runnable()
				{
					public void run() 
					{							
						PaymentResults result = PaymentResults.FAILURE;
						PaymentData resultData = new PaymentData(PaymentResults.FAILURE);
						try 
						{
							Log.d(TAG,"abort command : " + commandString);
							
							// make abort command
							byte[] resp = new byte[256];
							PD40ResponseCode responseCode = new PD40ResponseCode();
							// Response code 0 means the reply is parsed, -1 becomes CANNOT_ABORT,
							// and any other code becomes FAILURE.
							byte[] req = commandString.getBytes();
													
							// send abort command
							pd40Protocol.sendRecvAbort(CmdType.MTLA_ABORT,req,responseCode,resp);
														
							// check response code
							if(responseCode.code == 0)	// success
							{
								String responseStr = new String(resp);
								responseStr = responseStr.trim();
								String responseArray[] = responseStr.split("\\"+DELIMITER);										
								Log.d(TAG,"abort command : " + responseStr);										
								if (responseArray.length > 0)
								{
									result = Utils.getResult(responseArray[0]);															
								}					
							}
							else if (responseCode.code == -1)
							{
								// the device could not abort the running request
								result = PaymentResults.CANNOT_ABORT;
							}
							else
							{	
								result = PaymentResults.FAILURE;
								Log.d(TAG,"abort response : " + result.getDescription() + "Response code: "+responseCode.code);											
							}														
						} catch (PaymentException e)
						{
							e.printStackTrace();
							result = e.getResult();
						} catch(Exception exception)
						{
							exception.printStackTrace();
						}
						//send result to application if data listener is not null
						resultData.setResult(result);
						pd40Protocol.bluetoothComm.interfaceConfig.resetReceiveTimeout();
						// Cleared before the listener check below, so the abort's own result
						// normally reaches the listener. The interrupted request's result is
						// withheld only if its thread finishes while this flag is still true.
						abortRequested = false;
						isPreviousRequestPending = false;
						if(dataListener != null)
						{
							if(!abortRequested)
							{
								dataListener.onData(resultData);
							}
						} 
			 			Thread.yield();
					}
				});
				// Both flags are set before start. Other commands are refused until the abort
				// thread ends, and its final clear of isPreviousRequestPending also releases the
				// flag the interrupted request had set.
				abortRequested = true;
				isPreviousRequestPending = true;
				abortThread.start();
				results = PaymentResults.SUCCESS;
			}				
		}			
		return results;
	}

	public PaymentResults promptMenu(final String messageline1, final String messageline2,
									 final String choice1, final String choice2,
									 final String choice3, final String choice4,
									 final int readTimeout)
	{
		// Returns SUCCESS when the prompt has started, or a refusal code without sending anything.
		// The chosen entry arrives later as MenuData. A null message or choice throws
		// NullPointerException from contains before any command is built.
		PaymentResults results = PaymentResults.SUCCESS;
		//Validate input
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(dataListener == null)
		{
			//Application needs to register their dataListener before calling this, if their dataListener is null then we return PaymentResults.NO_DATA_LISTENER
			results = PaymentResults.NO_DATA_LISTENER; 
		}
		else if(isPreviousRequestPending)
		{
			// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else if(messageline1.contains(DELIMITER) || messageline2.contains(DELIMITER) ||
				choice1.contains(DELIMITER) || choice2.contains(DELIMITER) || 
				choice3.contains(DELIMITER) || choice4.contains(DELIMITER) || readTimeout < 0)
		{		
			//If any of the parameter are invalid then we return PaymentResults.INVALID_VALUE
			//Also, if messageline1, messageline2, choice1, choice2, choice3 or choice4 contain "|"
			results = PaymentResults.INVALID_VALUE;
		}
		else
		{					
			sequenceId = Integer.toString(Utils.getRandomNumber());
			final String commandString = "promptMenu" + DELIMITER + sequenceId + DELIMITER +
										  sessionKey + DELIMITER +
										  messageline1 + DELIMITER +
										  messageline2 + DELIMITER + 
										  choice1 + DELIMITER +
										  choice2 + DELIMITER +
										  choice3 + DELIMITER +
										  choice4 + DELIMITER +
										  readTimeout;
				
			// The channel waits two seconds longer than the timeout sent to the device, so the
			// device's own timeout reply can still arrive; for example, 30000 gives 32000. It is
			// set on the caller's thread and reset by the worker when it ends.
			pd40Protocol.bluetoothComm.interfaceConfig.setReceiveTimeout(readTimeout + 2000);						
			
			Thread promptMenuThread = new Thread(new Runnable()
			{
				public void run() 
				{
					PaymentResults result = PaymentResults.FAILURE;
					MenuData resultData = new MenuData(result);
					try 
					{
						Log.d(TAG,"promptMenu command : " + commandString);
						
						// make promptMenu command
						byte[] resp = new byte[128];
						PD40ResponseCode responseCode = new PD40ResponseCode();
						byte[] req = commandString.getBytes();
												
						// send promptMenu command
						pd40Protocol.sendRecv(CmdType.MTLA_MENU,req,responseCode,resp);
						
						// check response code
						if(responseCode.code == 0)	// success
						{
							String responseStr = new String(resp);
							responseStr = responseStr.trim();
							String responseArray[] = responseStr.split("\\"+DELIMITER);												
							Log.d(TAG,"promptMenu response : " + responseStr);							
							if (responseArray.length > 0)
							{
								result = Utils.getResult(responseArray[0]);														
							}
							// The chosen entry is field 2 and is copied only when field 0 maps to
							// SUCCESS and the reply has at least three fields; otherwise the
							// MenuData carries the result alone.
							if((result == PaymentResults.SUCCESS) && (responseArray.length > 2))
							{
								resultData.setChoice(responseArray[2]);
							}														
						}
						else
						{	
							result = PaymentResults.FAILURE;
							Log.d(TAG,"promptMenu response : " + result.getDescription() + "Response code: "+responseCode.code);
						}
						
						} catch (PaymentException e) 
						{
							e.printStackTrace();
							result = e.getResult();
						} catch(Exception exception)
						{
							exception.printStackTrace();
						}
						pd40Protocol.bluetoothComm.interfaceConfig.resetReceiveTimeout();
						isPreviousRequestPending = false;
						
						//send result data to application
						if(dataListener != null)
						{
							if(!abortRequested)
							{
								// The result is stored only inside this check, so when an abort is
								// running the MenuData is neither updated nor sent.
								resultData.setResult(result);
								dataListener.onData(resultData);
							}
						}
			 			Thread.yield();
				}
			});
			isPreviousRequestPending = true;
			promptMenuThread.start();			
			results = PaymentResults.SUCCESS;										
		}
		return results;
	}

	
	/**
	 * Starts only when the device is opened, a listener is set, nothing is pending and no text
	 * contains a pipe. A null line throws NullPointerException from contains, and a null
	 * getUserConfirmation throws the same when it is unboxed while the command is built.
	 */
	public PaymentResults promptMessage(final String messageLine1, final String messageLine2, final String messageLine3,
			 final String messageLine4, final Boolean getUserConfirmation, final int timeout)
	{
		PaymentResults results = PaymentResults.SUCCESS;
		//Validate input
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(dataListener == null)
		{
			//Application needs to register their dataListener before calling this, if their dataListener is null then we return PaymentResults.NO_DATA_LISTENER
			results = PaymentResults.NO_DATA_LISTENER; 
		}
		else if(isPreviousRequestPending)
		{
			// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		
		// messageLine1, messageLine2, messageLine3, messageLine4 shall not contain |. 
		// If they do then parameter is considered invalid.
		// if timeout is less than 0 then it is invalid parameter.
		else if(messageLine1.contains(DELIMITER) || messageLine2.contains(DELIMITER) ||
			messageLine3.contains(DELIMITER) || messageLine4.contains(DELIMITER) || timeout < 0)
		{
			//If any of the parameter are invalid then we return PaymentResults.INVALID_VALUE
			results = PaymentResults.INVALID_VALUE;
		}
		else
		{					
			sequenceId = Integer.toString(Utils.getRandomNumber());
			final String commandString = "promptMessage" + DELIMITER + sequenceId + DELIMITER +
										  sessionKey + DELIMITER +
										  messageLine1 + DELIMITER +
										  messageLine2 + DELIMITER + 
										  messageLine3 + DELIMITER +
										  messageLine4 + DELIMITER +
										  ((getUserConfirmation?"TRUE":"FALSE")) + DELIMITER +
										  timeout;
			
			// Without confirmation, the exchange runs on the caller's thread and its result is
			// returned directly, with no listener call. Passing 0 makes the receive window two
			// seconds, while the command still carries the caller's timeout.
			if(getUserConfirmation == false)
			{
				// send prompt message command
				// receive prompt message response
				// return the result from here.
				results = promptMessageHelper(commandString, getUserConfirmation, 0);
			}
			else
			{
				// With confirmation, the helper runs on a new thread, the result reaches the
				// listener as a PROMPTMESSAGE event, and this method returns SUCCESS once started.
				Thread promptMessageThread = new Thread(new Runnable()
				{
					public void run() 
					{
						promptMessageHelper(commandString, getUserConfirmation, timeout);
			 			  
			 			Thread.yield();
					}
				});
				isPreviousRequestPending = true;
				promptMessageThread.start();			
				results = PaymentResults.SUCCESS;					
			}										
		}
		return results;
	}

	/**
	 * Shared by both promptMessage paths, so it sets and clears isPreviousRequestPending itself;
	 * the synchronous path has set nothing before this point. The receive window is timeout plus
	 * two seconds.
	 */
	private PaymentResults promptMessageHelper(final String commandString, final boolean userConfirmation, int timeout)
	{
		pd40Protocol.bluetoothComm.interfaceConfig.setReceiveTimeout(timeout + 2000);
		isPreviousRequestPending = true;
		PaymentResults result = PaymentResults.FAILURE;
		
		try 
		{
			Log.d(TAG,"promptMessage command : " + commandString);
			
			// make promptMessage command
			byte[] resp = new byte[128];
			PD40ResponseCode responseCode = new PD40ResponseCode();
			byte[] req = commandString.getBytes();
			
			// send promptMessage command
			pd40Protocol.sendRecv(CmdType.MTLA_MESSAGE,req,responseCode,resp);
			
			// check response code
			if(responseCode.code == 0)	// success
			{
				String responseStr = new String(resp);
				responseStr = responseStr.trim();
				String responseArray[] = responseStr.split("\\"+DELIMITER);
				Log.d(TAG,"promptMessage response : " + responseStr);							
				if (responseArray.length > 0)
				{
					result = Utils.getResult(responseArray[0]);
					// When field 0 maps to SUCCESS, field 2 names the key the user pressed. OK,
					// CANCEL and Timeout become OK_KEY_PRESSED, CANCEL_KEY_PRESSED and TIMED_OUT;
					// any other value leaves SUCCESS.
					if((result == PaymentResults.SUCCESS) && (responseArray.length > 2))
					{
						// map the key the user pressed to a result
						if(responseArray[2].equals("OK"))
						{
							result = PaymentResults.OK_KEY_PRESSED;
						}					
						else if(responseArray[2].equals("CANCEL"))
						{
							result = PaymentResults.CANCEL_KEY_PRESSED;
						}					
						else if(responseArray[2].equals("Timeout"))
						{
							result = PaymentResults.TIMED_OUT;
						}
					}												
				}												
			}
			else
			{	
				result = PaymentResults.FAILURE;
				Log.d(TAG,"promptMessage response : " + result.getDescription() + "Response code: "+responseCode.code);
			}
			
			
		} catch (PaymentException e) 
		{
			e.printStackTrace();
			result = e.getResult();
		} catch(Exception exception)
		{
			exception.printStackTrace();
		}
		
		pd40Protocol.bluetoothComm.interfaceConfig.resetReceiveTimeout();		
		isPreviousRequestPending = false;
		
		// Only the confirmation path notifies the listener, because in the other path the caller
		// already received this return value.
		if(userConfirmation)
		{
			//send result data to application
			if(dataListener != null)
			{
				if(!abortRequested)
				{
					dataListener.onData(new PaymentData(DataType.PROMPTMESSAGE,result));
				}
			}
		}				
		return result;
	}

	/**
	 * Checks the three message texts and the timeout before a sequence id is drawn.
	 * promptPINPrivate repeats the same checks along with the device-state guards. A null message
	 * object or text throws NullPointerException here.
	 */
	public PaymentResults promptPin(final String accountNumber, final int minPinLength, final int maxPinLength, final boolean isPinOptional, final int readTimeOut, final PromptPinMessage promptPinMsg)
	{
		PaymentResults results = PaymentResults.FAILURE;
		// promptPinMsg.messageTitle, promptPinMsg.screen1.message1 amd promptPinMsg.screen1.message2 shall not contain |. 
		// If they do then parameter is considered invalid.
		// if readTimeOut is less than 0 then it is invalid parameter.
		if(promptPinMsg.messageTitle.contains(DELIMITER) || promptPinMsg.screen1.message1.contains(DELIMITER) ||
				promptPinMsg.screen1.message2.contains(DELIMITER) || readTimeOut < 0)
		{
			//If any of the parameter are invalid we return PaymentResult 
			results = PaymentResults.INVALID_VALUE;
		}
		else
		{
			sequenceId = Integer.toString(Utils.getRandomNumber()); 
			results = promptPINPrivate(accountNumber, minPinLength, maxPinLength, isPinOptional, readTimeOut, promptPinMsg, sequenceId);
		}
		return results;
	}

	public PaymentResults promptPin(final String accountNumber, final int minPinLength, final int maxPinLength, final boolean isPinOptional, final int readTimeOut)
	{
		PaymentResults results = PaymentResults.FAILURE;
		// A blank message object with empty title and lines, so the command keeps its field
		// positions and passes the pipe check in promptPINPrivate.
		PromptPinMessage promptPinMsg = new PromptPinMessage();
		promptPinMsg.messageTitle = "";
		promptPinMsg.screen1.message1 = "";
		promptPinMsg.screen1.message2 = "";
		sequenceId = Integer.toString(Utils.getRandomNumber());
		results = promptPINPrivate(accountNumber, minPinLength, maxPinLength, isPinOptional, readTimeOut, promptPinMsg, sequenceId);
		return results;
	}

	/**
	 * Synchronous. With defaultTimeout true, 12000 is sent and timeOut is ignored. Otherwise
	 * timeOut is sent unchecked, and the receive window is left at its current value.
	 */
	public PaymentResults enableKeypad(final int timeOut, final boolean defaultTimeout)
	{
		int timeoutValue;
		PaymentResults result = PaymentResults.FAILURE;
		if(!isOpened())
		{
			result = PaymentResults.DEVICE_NOT_ENABLED;
		}
		// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
		else if(isPreviousRequestPending)
		{	
			result = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			result = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else
		{
			// If defaultTimeout is true then we use the default timeout, which is 12 seconds. Else, we use the user input timeout value.
			timeoutValue = (defaultTimeout? 12000 : timeOut);
			// Layout: enableKeypad|sequence|session key|timeout value. The device's answer decides
			// the returned result.
			sequenceId = Integer.toString(Utils.getRandomNumber());
			String commandString = "enableKeypad" + DELIMITER +	sequenceId + DELIMITER +
											  sessionKey + DELIMITER +
											  timeoutValue;
				
			try
			{
				Log.d(TAG,"enableKeypad command : " + commandString);
			
				// make enableKeypad command
				byte[] resp = new byte[128];
				PD40ResponseCode responseCode = new PD40ResponseCode();
				byte[] req = commandString.getBytes();		
				// Held only for the duration of the blocking exchange and cleared after the catch
				// blocks, so a failed exchange still releases it.
				isPreviousRequestPending = true;
				
				// send enableKeypad command
				pd40Protocol.sendRecv(CmdType.MTLA_ENABLE_KEY,req,responseCode,resp);
				
				// check response code
				if(responseCode.code == 0)	// success
				{
					String responseStr = new String(resp);
					responseStr = responseStr.trim();
					String responseArray[] = responseStr.split("\\"+DELIMITER);					
					Log.d(TAG,"enableKeypad response : " + responseStr);
					if (responseArray.length > 0)
					{
						result = Utils.getResult(responseArray[0]);									
					}																						
				}
				else
				{
					// failed with some other error
					result = PaymentResults.FAILURE;
					Log.d(TAG,"enableKeypad response : " + result.getDescription() + "Response code: "+responseCode.code);
				}
				
				
				
			} catch (PaymentException e)
			{
				e.printStackTrace();
				result = e.getResult();
			} catch(Exception exception)
			{
				exception.printStackTrace();
			}
			isPreviousRequestPending = false;
		}
		return result;
	}
	
	/**
	 * Synchronous counterpart of enableKeypad with no arguments. downloadFile(type, path) calls it
	 * before starting a transfer and does not use its result.
	 */
	public PaymentResults disableKeypad()
	{
		PaymentResults result = PaymentResults.FAILURE;
		if(!isOpened())
		{
			result = PaymentResults.DEVICE_NOT_ENABLED;
		}
		
		// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
		else if(isPreviousRequestPending)
		{	
			result = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			result = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else			
		{
			sequenceId = Integer.toString(Utils.getRandomNumber());
			String commandString = "disableKeypad" + DELIMITER + sequenceId + DELIMITER + sessionKey ;
				
			try
			{
				Log.d(TAG,"disableKeypad command : " + commandString);
			
				// make disableKeypad command
				byte[] resp = new byte[128];
				PD40ResponseCode responseCode = new PD40ResponseCode();
				byte[] req = commandString.getBytes();
				isPreviousRequestPending = true;
				
				// send disableKeypad command
				pd40Protocol.sendRecv(CmdType.MTLA_DISABLE_KEY,req,responseCode,resp);
				
				// check response code
				if(responseCode.code == 0)	// success
				{
					String responseStr = new String(resp);
					responseStr = responseStr.trim();
					String responseArray[] = responseStr.split("\\"+DELIMITER);					
					Log.d(TAG,"disableKeypad response : " + responseStr);
					if (responseArray.length > 0)
					{
						result = Utils.getResult(responseArray[0]);									
					}																						
				}
				else
				{
					// failed with some other error
					result = PaymentResults.FAILURE;
					Log.d(TAG,"disableKeypad response : " + result.getDescription() + "Response code: "+responseCode.code);
				}
				
				
				
			} catch (PaymentException e)
			{
				e.printStackTrace();
				result = e.getResult();
			} catch(Exception exception)
			{
				exception.printStackTrace();
			}
			isPreviousRequestPending = false;
		}		
		return result;
	}

	public PaymentResults readCardData(final double amount, final double otherAmount, final int readMode, final int readTimeOut)
	{
		// A new ReadCardMessage is sent as it comes, and this overload skips the pipe check the
		// other overload makes on it; readCardPrivate still checks readTimeOut and the device
		// state.
		ReadCardMessage readCardMsg = new ReadCardMessage();
		PaymentResults results = PaymentResults.FAILURE;
		sequenceId = Integer.toString(Utils.getRandomNumber());
		results = readCardPrivate(amount, otherAmount, readMode, readCardMsg, readTimeOut, sequenceId);
		return results;
	}

	/**
	 * Rejects pipes in the title or either screen line, and a negative timeout, before drawing a
	 * sequence id. Everything else is checked by readCardPrivate.
	 */
	public PaymentResults readCardData(final double amount, final double otherAmount, final int readMode, final ReadCardMessage readCardMsg, final int readTimeOut)
	{
		PaymentResults results = PaymentResults.FAILURE;
		// readCardMsg.messageTitle, readCardMsg.screen1.message1 amd readCardMsg.screen1.message2 shall not contain |. 
		// If they do then parameter is considered invalid.
		// Also readTimeOut is less than 0, then it is invalid parameter.
		if(readCardMsg.messageTitle.contains(DELIMITER) || readCardMsg.screen1.message1.contains(DELIMITER) ||
				readCardMsg.screen1.message2.contains(DELIMITER) || 
				readTimeOut < 0)
		{
			//If any of the parameter are invalid we return PaymentResult 
			results = PaymentResults.INVALID_VALUE;
		}
		else
		{
			sequenceId = Integer.toString(Utils.getRandomNumber());
			results = readCardPrivate(amount, otherAmount, readMode, readCardMsg, readTimeOut, sequenceId);
		}
		return results;
	}

	/**
	 * Synchronous and returns the level inside a BatteryData instead of throwing. It accepts the
	 * reply only when field 0 is exactly "success". In that case field 2 is parsed into mvalue;
	 * for example, the fields success, 9 and 80 give 80. Any other first field, or a non-zero
	 * response code, leaves FAILURE.
	 */
	public BatteryData getBatteryLevel()
	{
		BatteryData resultData = null;
		if(!isOpened())
		{
			resultData = new BatteryData(PaymentResults.DEVICE_NOT_ENABLED);				
		}
		
		// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
		else if(isPreviousRequestPending)
		{
			resultData = new BatteryData(PaymentResults.PREVIOUS_COMMAND_PENDING);				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			resultData = new BatteryData(PaymentResults.REMOVECARD_COMMAND_PENDING);				
		}
		else			
		{
			sequenceId = Integer.toString(Utils.getRandomNumber());
			String commandString = "getBatteryLevel" + DELIMITER + sequenceId + DELIMITER + sessionKey ;
			Log.d(TAG,"getBatteryLevel command : " + commandString);
			// Preset to FAILURE so that every path that does not reach setResult below still
			// returns a definite result.
			resultData = new BatteryData(PaymentResults.FAILURE);
			PaymentResults result = PaymentResults.FAILURE;
			try
			{				
				byte[] resp = new byte[64];
				PD40ResponseCode responseCode = new PD40ResponseCode();
				byte[] req = commandString.getBytes();
				isPreviousRequestPending = true;
				
				pd40Protocol.sendRecv(CmdType.MTLA_GETBATTERY_LEVEL,req,responseCode,resp);
				
				// check response code
				if(responseCode.code == 0)	// success
				{
					String responseStr = new String(resp);
					responseStr = responseStr.trim();
					String responseArray[] = responseStr.split("\\"+DELIMITER);					
					Log.d(TAG,"getBatteryLevel response : " + responseStr);
					// The literal comparison comes before Utils.getResult, so a reply whose first
					// field maps to some other result is still reported as FAILURE here.
					if(responseArray.length > 0 && responseArray[0].equals("success"))
					{
						result = Utils.getResult(responseArray[0]);
						if ((result == PaymentResults.SUCCESS) && (responseArray.length > 2))
						{
							resultData.mvalue =Integer.parseInt(responseArray[2]);						
						}						
					}				
				}
				else
				{
					Log.d(TAG,"close response : " + "Response code: "+responseCode.code);
				}
				
			} catch (PaymentException e)
			{
				e.printStackTrace();
				result = e.getResult();
			} catch(Exception exception)
			{
				exception.printStackTrace();
			}
			
			isPreviousRequestPending = false;
			
			resultData.setResult(result);
		}
		
		return resultData;
	}

	/**
	 * Same flow as getBatteryLevel, sent as MTLA_GETBATTERY_THRESHOLD with a 256-byte reply
	 * buffer. Field 2 is parsed into mvalue only when field 0 is exactly "success".
	 */
	public BatteryData getLowBatteryThreshhold()
	{
		BatteryData resultData;
		if(!isOpened())
		{
			resultData = new BatteryData(PaymentResults.DEVICE_NOT_ENABLED);				
		}
		
		// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
		else if(isPreviousRequestPending)
		{
			resultData = new BatteryData(PaymentResults.PREVIOUS_COMMAND_PENDING);				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			resultData = new BatteryData(PaymentResults.REMOVECARD_COMMAND_PENDING);				
		}
		else			
		{
	
			sequenceId = Integer.toString(Utils.getRandomNumber());
			// The command name is spelled exactly as the device receives it, and
			// setLowBatteryThreshold uses the matching spelling.
			String commandString = "getLowBatteryTRhreshold" + DELIMITER + sequenceId + DELIMITER + sessionKey ;
			Log.d(TAG,"getBatteryLevel command : " + commandString);
			resultData = new BatteryData(PaymentResults.FAILURE);
			PaymentResults result = PaymentResults.FAILURE;
			
			try
			{
				byte[] resp = new byte[256];
				PD40ResponseCode responseCode = new PD40ResponseCode();
				byte[] req = commandString.getBytes();		
				isPreviousRequestPending = true;
				
				// send getLowBatteryThreshold command
				pd40Protocol.sendRecv(CmdType.MTLA_GETBATTERY_THRESHOLD,req,responseCode,resp);
				
				// check response code
				if(responseCode.code == 0)	// success
				{
					String responseStr = new String(resp);
					responseStr = responseStr.trim();
					String responseArray[] = responseStr.split("\\"+DELIMITER);					
					Log.d(TAG,"getBatteryLevel response : " + responseStr);
					if(responseArray.length > 0 && responseArray[0].equals("success"))
					{
						result = Utils.getResult(responseArray[0]);
						if ((result == PaymentResults.SUCCESS) && (responseArray.length > 2))
						{
							resultData.mvalue =Integer.parseInt(responseArray[2]);						
						}						
					}				
				}
				else
				{
					Log.d(TAG,"close response : " + "Response code: "+responseCode.code);
				}
				
			} catch (PaymentException e)
			{
				e.printStackTrace();
				result = e.getResult();
			} catch(Exception exception)
			{
				exception.printStackTrace();
			}
			
			isPreviousRequestPending = false;
			
			resultData.setResult(result);
		}					
		
		return resultData;
	}

	/**
	 * Synchronous. It sends the threshold and the message text in one command and returns the
	 * device's result. Neither argument is checked here.
	 */
	public PaymentResults setLowBatteryThreshold(final int lowThreshold, final String lowBatterMessage)
	{
		PaymentResults result = PaymentResults.FAILURE;
		if(!isOpened())
		{	
			result = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(isPreviousRequestPending)
		{	
			result = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			result = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else			
		{
			sequenceId = Integer.toString(Utils.getRandomNumber());
			// Layout: command name|sequence|session key|threshold|message.
			String commandString = "setLowBatteryTRhreshold" + DELIMITER + sequenceId + DELIMITER +
									sessionKey  + DELIMITER + lowThreshold + DELIMITER + lowBatterMessage;
			try
			{
				Log.d(TAG,"setLowBatteryThreshold command : " + commandString);
			
				// make setLowBatteryThreshold command
				byte[] resp = new byte[128];
				PD40ResponseCode responseCode = new PD40ResponseCode();
				byte[] req = commandString.getBytes();
				isPreviousRequestPending = true;
				
				// send setLowBatteryThreshold command
				pd40Protocol.sendRecv(CmdType.MTLA_SETBATTERY_THRESHOLE,req,responseCode,resp);
				
				// check response code
				if(responseCode.code == 0)	// success
				{
					String responseStr = new String(resp);
					responseStr = responseStr.trim();
					String responseArray[] = responseStr.split("\\"+DELIMITER);					
					Log.d(TAG,"setLowBatteryThreshold response : " + responseStr);
					if(responseArray.length > 0)
					{
						result = Utils.getResult(responseArray[0]);																			
					}				
				}
				else
				{
					// failed with some other error
					result = PaymentResults.FAILURE;
					Log.d(TAG,"setLowBatteryThreshold response : " + result.getDescription() + "Response code: "+responseCode.code);
				}
			
			} catch (PaymentException e)
			{
				e.printStackTrace();
				result = e.getResult();
			} catch(Exception exception)
			{
				exception.printStackTrace();
			}
			
			isPreviousRequestPending = false;
		}
		
		return result;
	}

	/**
	 * Returns SUCCESS once the prompt has started. The tip, cash-back and surcharge answers arrive
	 * later as AdditionalData. Neither timeOut nor the amounts are range-checked.
	 */
	public PaymentResults promptAdditionalInfo(final double amount, final int langCode, final boolean promptForTip,
												final boolean cashBack, final double surcharge, final int timeOut)
	{
		PaymentResults results = PaymentResults.SUCCESS;
		//Validate input
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(dataListener == null)
		{
			//Application needs to register their dataListener before calling this, if their dataListener is null then we return PaymentResults.NO_DATA_LISTENER
			results = PaymentResults.NO_DATA_LISTENER; 
		}
		else if(isPreviousRequestPending)
		{
			// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else
		{
		    // Amounts are written with at most six decimals, truncated toward zero, without
		    // trailing zeros and always with a dot whatever the default locale. For example,
		    // 12.3456789 becomes 12.345678 and 10.0 becomes 10.
		    DecimalFormat formatter = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			formatter.setRoundingMode(RoundingMode.DOWN);

			sequenceId = Integer.toString(Utils.getRandomNumber());
			// Layout: promptAdditionalInfo|sequence|session key|amount|language code|tip
			// flag|cash-back flag|surcharge|timeout, with the flags written as TRUE or FALSE.
			final String commandString = "promptAdditionalInfo" + DELIMITER + sequenceId + DELIMITER + sessionKey + DELIMITER +
											  formatter.format(amount) + DELIMITER + langCode + DELIMITER + ((promptForTip?"TRUE":"FALSE")) + DELIMITER + 
											  ((cashBack?"TRUE":"FALSE")) + DELIMITER + formatter.format(surcharge) + DELIMITER + timeOut;
			
			// The receive window is the device timeout plus two seconds, set before the thread
			// starts and reset by the thread when it ends.
			pd40Protocol.bluetoothComm.interfaceConfig.setReceiveTimeout(timeOut + 2000);
			
			Thread promptAdditionalInfoThread = new Thread(new Runnable()
			{
				public void run() 
				{
					AdditionalData resultData = new AdditionalData(PaymentResults.FAILURE);
					PaymentResults result = PaymentResults.FAILURE;
					try 
					{
						Log.d(TAG,"promptAdditionalInfo command : " + commandString);
						
						// make promptAdditionalInfo command
						byte[] resp = new byte[512];
						PD40ResponseCode responseCode = new PD40ResponseCode();
						byte[] req = commandString.getBytes();																		
						// send promptAdditionalInfo command
						pd40Protocol.sendRecv(CmdType.MTLA_OTHERINFO,req,responseCode,resp);
						
						// check response code
						if(responseCode.code == 0)	// success
						{
							String responseStr = new String(resp);
							responseStr = responseStr.trim();
							String responseArray[] = responseStr.split("\\"+DELIMITER);						
							Log.d(TAG,"promptAdditionalInfo response : " + responseStr);
							if (responseArray.length > 0)
							{
								result = Utils.getResult(responseArray[0]);
								// Only on SUCCESS, the reply is read as field 2 tip, field 3 cash
								// back and field 4 surcharge indicator, which is true only for
								// exactly YES. The three fields are read without a length check.
								if(result == PaymentResults.SUCCESS)
								{
									resultData.tip = Double.valueOf(responseArray[2]);
									resultData.cashBack = Double.valueOf(responseArray[3]);
									resultData.surchargeIndicator = responseArray[4].equals("YES");
								}
							}
						}
						else
						{	
							result = PaymentResults.FAILURE;
							Log.d(TAG,"promptAdditionalInfo response : " + resultData.getResult().getDescription() + "Response code: "+responseCode.code);
						}
						
						} catch (PaymentException e) 
						{
							e.printStackTrace();
							result = e.getResult();
						} catch(Exception exception)
						{
							exception.printStackTrace();
						}
						
						// The result is written into the AdditionalData before the abort check,
						// unlike promptMenu and promptPin, which write it only when they notify.
						resultData.setResult(result);
						pd40Protocol.bluetoothComm.interfaceConfig.resetReceiveTimeout();
						
						isPreviousRequestPending = false;
						//send result data to application
						if(dataListener != null)
						{
							if(!abortRequested)
							{
								dataListener.onData(resultData);
							}
						}
			 			Thread.yield();
				}
			});								
			isPreviousRequestPending = true;
			promptAdditionalInfoThread.start();					
			results = PaymentResults.SUCCESS;																							
		}
		
		return results;	
	}

	/**
	 * Synchronous. u8MacData is sent as it is as the fourth field. On SUCCESS, field 2 of the
	 * reply becomes macBlock. The result is returned inside the MacData instead of being thrown.
	 */
	public MacData createMac(String u8MacData)
	{
		MacData resultData;
		if(!isOpened())
		{
			resultData = new MacData(PaymentResults.DEVICE_NOT_ENABLED);				
		}
		
		// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
		else if(isPreviousRequestPending)
		{
			resultData = new MacData(PaymentResults.PREVIOUS_COMMAND_PENDING);				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			resultData = new MacData(PaymentResults.REMOVECARD_COMMAND_PENDING);				
		}
		else			
		{
			sequenceId = Integer.toString(Utils.getRandomNumber());
			String commandString = "createMAC" + DELIMITER + sequenceId + DELIMITER + sessionKey + DELIMITER + u8MacData ;
			resultData = new MacData(PaymentResults.FAILURE);		
			PaymentResults result = PaymentResults.FAILURE;
			try
			{
				Log.d(TAG,"createMac command : " + commandString);
			
				// make createMac command
				byte[] resp = new byte[512];
				PD40ResponseCode responseCode = new PD40ResponseCode();
				byte[] req = commandString.getBytes();
				isPreviousRequestPending = true;
				
				// send createMac command
				pd40Protocol.sendRecv(CmdType.MTLA_CREATMAC,req,responseCode,resp);
				
				// check response code
				if(responseCode.code == 0)	// success
				{
					String responseStr = new String(resp);
					responseStr = responseStr.trim();
					String responseArray[] = responseStr.split("\\"+DELIMITER);					
					Log.d(TAG,"createMac response : " + responseStr);
					if(responseArray.length > 0)
					{
						result = Utils.getResult(responseArray[0]);
						// The 512-byte buffer bounds the reply. macBlock is read only when field 0
						// maps to SUCCESS, so any other result leaves it unset.
						if(result == PaymentResults.SUCCESS)
						{
							resultData.macBlock = responseArray[2];
						}																			
					}				
				}
				else
				{
					// failed with some other error
					result = PaymentResults.FAILURE;
					Log.d(TAG,"createMac response : " + resultData.getResult().getDescription() + "Response code: "+responseCode.code);
				}
				
				
			} catch (PaymentException e)
			{
				e.printStackTrace();
				result = e.getResult();
			} catch(Exception exception)
			{
				exception.printStackTrace();
			}					
			isPreviousRequestPending = false;
			resultData.setResult(result);
		}
		return resultData;
	}	

	/**
	 * Returns SUCCESS once started. The tags arrive later in an EmvData of type GETEMVTAG. A null
	 * list throws NullPointerException when its iterator is taken.
	 */
	public PaymentResults getEmvTags(final List<String> emvTags)
	{
		PaymentResults results = PaymentResults.SUCCESS;
		//Validate input
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(dataListener == null)
		{
			//Application needs to register their dataListener before calling this, if their dataListener is null then we return PaymentResults.NO_DATA_LISTENER
			results = PaymentResults.NO_DATA_LISTENER; 
		}
		else if(isPreviousRequestPending)
		{
			// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else
		{				
			sequenceId = Integer.toString(Utils.getRandomNumber());
			
			// Each requested tag becomes its own field. For example, the list A, B ends the
			// command with |A|B, and an empty list leaves the command ending in the pipe after the
			// session key. The separator is added only after something has been written, so an
			// empty first entry adds no field.
			StringBuffer tlvString = new StringBuffer();
			
			//create tlv data string
			for(Iterator<String> iterator = emvTags.iterator(); iterator.hasNext();)
			{
				if(tlvString.length() > 0)
				{
					tlvString.append(DELIMITER);
				}
				tlvString.append(iterator.next());
			}					
			
			
			final String commandString = "getEmvTags" + DELIMITER + sequenceId + DELIMITER + sessionKey + DELIMITER + tlvString ;
					
			// A fixed 4-second receive window, independent of any caller value, reset by the
			// worker when it ends.
			pd40Protocol.bluetoothComm.interfaceConfig.setReceiveTimeout(4000);
			
			Thread getEmvTagThread = new Thread(new Runnable()
			{
				public void run() 
				{
					EmvData resultData = new EmvData(PaymentResults.FAILURE);
					PaymentResults result = PaymentResults.FAILURE;
					resultData.mDataType = DataType.GETEMVTAG;
					try 
					{
						Log.d(TAG,"getEmvTags command : " + commandString);
						
						// make getEmvTags command
						byte[] resp = new byte[1024];
						PD40ResponseCode responseCode = new PD40ResponseCode();
						byte[] req = commandString.getBytes();
																				
						// send getEmvTags command
						pd40Protocol.sendRecv(CmdType.MTLA_GETEMVTAG,req,responseCode,resp);
						
						// check response code
						if(responseCode.code == 0)	// success
						{
							String responseStr = new String(resp);
							responseStr = responseStr.trim();
							String responseArray[] = responseStr.split("\\"+DELIMITER);						
							// Only field 0 is logged, so tag values do not reach the log.
							Log.d(TAG,"getEmvTags response : " + responseArray[0] + "**************");
							if (responseArray.length > 0)
							{
								result = Utils.getResult(responseArray[0]);
								if(result == PaymentResults.SUCCESS)
								{									
									// Every field from 2 on is parsed by
									// TlvDataParser.parseTLVData, and all the tags from every
									// field are appended in reply order.
									for(int index=2; index < responseArray.length; index++)
									{
										ArrayList<TagData> data = TlvDataParser.parseTLVData(responseArray[index]);
										
										for(TagData tagData: data)
										{
											resultData.emvList.add(tagData);
										}
									}
								}
							}
							else
							{
								result = PaymentResults.FAILURE;
							}
						}
						else
						{	
							result = PaymentResults.FAILURE;
							Log.d(TAG,"getEmvTags response : " + resultData.getResult().getDescription() + "Response code: "+responseCode.code);
						}
						
						} catch (PaymentException e) 
						{
							e.printStackTrace();
							result = e.getResult();
						} catch(Exception exception)
						{
							exception.printStackTrace();
						}
						
						resultData.setResult(result);
						pd40Protocol.bluetoothComm.interfaceConfig.resetReceiveTimeout();
						
						isPreviousRequestPending = false;
						//send result data to application
						if(dataListener != null)
						{
							// Application canceled this operation. Hence, return here without notifying application.
							if(!abortRequested)
							{
								dataListener.onData(resultData);
							}
						}
				 			
						Thread.yield();
					}
				});				
			isPreviousRequestPending = true;
			getEmvTagThread.start();			
			results = PaymentResults.SUCCESS;								
		}		
		return results;
	}

	/**
	 * Synchronous, with no listener needed. The caller's strings are joined into one command and
	 * the device's result is returned. A null list throws NullPointerException from iterator().
	 */
	public PaymentResults setEmvTags(List<String> emvTagData)
	{
		PaymentResults result = PaymentResults.FAILURE;		
		//Validate input
		if(!isOpened())
		{
			result = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(isPreviousRequestPending)
		{
			result = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			result = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else
		{		
			//create tlv data string
			StringBuffer tlvString = new StringBuffer();
			// A flag rather than the buffer length decides the separator, so every entry after the
			// first is preceded by a pipe even when earlier entries were empty: the entries "", A
			// give the fields "" and A.
			boolean addDelimiter = false;
			for(Iterator<String> iterator = emvTagData.iterator(); iterator.hasNext();)
			{
				if(addDelimiter)
				{
					tlvString.append(DELIMITER);						
				}
				
				tlvString.append(iterator.next());
				addDelimiter = true;
			}					
			sequenceId = Integer.toString(Utils.getRandomNumber());
			String commandString = "setEmvTags" + DELIMITER + sequenceId + DELIMITER +
											  sessionKey + DELIMITER + tlvString ;	
				
			try
			{
				Log.d(TAG,"setEmvTags command: " + commandString);
				
				// make setEmvTags command
				byte[] resp = new byte[128];
				PD40ResponseCode responseCode = new PD40ResponseCode();
				byte[] req = commandString.getBytes();		
				isPreviousRequestPending = true;
				
				// send setEmvTags command
				pd40Protocol.sendRecv(CmdType.MTLA_SETEMVTAG,req,responseCode,resp);
				
				// check response code
				if(responseCode.code == 0)	// success
				{
					String responseStr = new String(resp);
					responseStr = responseStr.trim();
					String responseArray[] = responseStr.split("\\"+DELIMITER);					
					Log.d(TAG,"setEmvTags response : " + responseStr);
					if (responseArray.length > 0)
					{
						result = Utils.getResult(responseArray[0]);									
					}					
						
				}
				else
				{
					// failed with some other error
					result = PaymentResults.FAILURE;
					Log.d(TAG,"setEmvTags response : " + result.getDescription() + "Response code: "+responseCode.code);
				}
				
				
			} catch (PaymentException e)
			{
				e.printStackTrace();
				result = e.getResult();
			} catch(Exception exception)
			{
				exception.printStackTrace();
			}			
			isPreviousRequestPending = false;
		}
			
		
		return result;
	}

	/**
	 * Returns SUCCESS once started. The PIN block, key serial number and returned tags arrive
	 * later in an AuthorizeCardData of type AUTHORIZECARD.
	 */
	public PaymentResults authorizeCard(final double amount, final double otherAmount, 
									  final int merchantDecision, final List<String> tags,
									  final boolean displayResult, final boolean pinTryExceedStatus,
									  final boolean displayAmount, final boolean displayAppExpired,
									  final int timeOut)
	{
		PaymentResults results = PaymentResults.SUCCESS;
		//Validate input
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(dataListener == null)
		{
			//Application needs to register their dataListener before calling this, if their dataListener is null then we return PaymentResults.NO_DATA_LISTENER
			results = PaymentResults.NO_DATA_LISTENER; 
		}
		else if(isPreviousRequestPending)
		{
			// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else if(timeOut < 0)
		{
			// Only a negative timeout is rejected. merchantDecision and the amounts are sent as
			// given.
			results = PaymentResults.INVALID_VALUE;
		}
		else
		{				
			// Requested tags are joined with pipes and placed at the end of the command, so each
			// becomes its own trailing field.
			StringBuffer tlvString = new StringBuffer();
			for(Iterator<String> iterator = tags.iterator(); iterator.hasNext();)
			{
				if(tlvString.length() > 0)
				{
					tlvString.append(DELIMITER);
				}
				tlvString.append(iterator.next());
			}					
			
			
			
		    // Same truncating six-decimal English format as promptAdditionalInfo; for example,
		    // 0.0000019 becomes 0.000001.
		    DecimalFormat formatter = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			formatter.setRoundingMode(RoundingMode.DOWN);
			sequenceId = Integer.toString(Utils.getRandomNumber());
			// Layout: authorizeCard|sequence|session key|amount|other amount|merchant
			// decision|display result|PIN try exceeded|display amount|display
			// expired|timeout|tags, with the four flags as TRUE or FALSE.
			final String commandString = "authorizeCard" + DELIMITER + sequenceId + DELIMITER +
											  sessionKey + DELIMITER +
											  formatter.format(amount) + DELIMITER + 
											  formatter.format(otherAmount) + DELIMITER +
											  merchantDecision + DELIMITER +
											  ((displayResult?"TRUE":"FALSE")) + DELIMITER +
											  ((pinTryExceedStatus?"TRUE":"FALSE")) + DELIMITER +
											  ((displayAmount?"TRUE":"FALSE")) + DELIMITER +
											  ((displayAppExpired?"TRUE":"FALSE")) + DELIMITER +
											  timeOut + DELIMITER + tlvString;
			// The receive window is timeOut plus two seconds, so a timeOut of 60000 waits 62000.
			pd40Protocol.bluetoothComm.interfaceConfig.setReceiveTimeout(timeOut + 2000);
			
			
			Thread authorizeCardThread = new Thread(new Runnable()
			{
				public void run() 
				{
					
					AuthorizeCardData resultData = new AuthorizeCardData(PaymentResults.FAILURE);
					resultData.mDataType = DataType.AUTHORIZECARD;
					PaymentResults result = PaymentResults.FAILURE;
					try 
					{
						Log.d(TAG,"authorizeCard command : " + commandString);
						
						// make authorizeCard command
						byte[] resp = new byte[512];
						PD40ResponseCode responseCode = new PD40ResponseCode();
						byte[] req = commandString.getBytes();																		
						// send authorizeCard command
						pd40Protocol.sendRecv(CmdType.MTLA_AUTHORIZE_CARD,req,responseCode,resp);
						
						// check response code
						if(responseCode.code == 0)	// success
						{
							String responseStr = new String(resp);
							responseStr = responseStr.trim();
							String responseArray[] = responseStr.split("\\"+DELIMITER);						
							// Only field 0 is logged, because later fields carry the PIN block and
							// tag data.
							Log.d(TAG,"authorizeCard response : " + responseArray[0] + "**************");
							if (responseArray.length > 0)
							{
								result = Utils.getResult(responseArray[0]);
								//If result is not success then we return result in resultData.
							}
							if(result == PaymentResults.SUCCESS)
							{
								// On SUCCESS, field 2 is the PIN block and field 3 the key serial
								// number, each copied only if present. Fields from 4 on are TLV
								// data, and null tags from the parser are skipped.
								if(responseArray.length > 2)
								{
									resultData.pinBlockString = responseArray[2];
								}
								if(responseArray.length > 3)
								{
									resultData.keySerialNumber = responseArray[3];
								}
								for (int index = 4; index < responseArray.length; index++)
								{
									ArrayList<TagData> data = TlvDataParser.parseTLVData(responseArray[index]);
									
									for(TagData tagData: data)
									{
										if (tagData != null)
										{
											resultData.tagData.add(tagData);											
										}
									}
								}
							}
						}
						else
						{	
							result = PaymentResults.FAILURE;
							Log.d(TAG,"authorizeCard response : " + result.getDescription() + "Response code: "+responseCode.code);
						}
						
						} catch (PaymentException e) 
						{
							e.printStackTrace();
							result = e.getResult();
						} catch(Exception exception)
						{
							exception.printStackTrace();
						}
						
						resultData.setResult(result);
						pd40Protocol.bluetoothComm.interfaceConfig.resetReceiveTimeout();
						
						isPreviousRequestPending = false;
						//send result data to application
						if(dataListener != null)
						{
							if(!abortRequested)
							{
								dataListener.onData(resultData);
							}
						}
			 			Thread.yield();
				}
			});								
			isPreviousRequestPending = true;
			authorizeCardThread.start();					
			results = PaymentResults.SUCCESS;																							
		}
		
		return results;	
	}

	/**
	 * Returns SUCCESS once started. The device's verdict arrives later as a PaymentData of type
	 * VALIDATEMAC, and only field 0 of its reply is used.
	 */
	public PaymentResults validateMac(final String u8MacBlock, final int langCode, final String u8TpkKey, final String u8TakKey,
									  final String message1, final String message2, final String u8MacData)
	{
		PaymentResults results = PaymentResults.SUCCESS;
		//Validate input
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(dataListener == null)
		{
			//Application needs to register their dataListener before calling this, if their dataListener is null then we return PaymentResults.NO_DATA_LISTENER
			results = PaymentResults.NO_DATA_LISTENER; 
		}
		else if(isPreviousRequestPending)
		{
			// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else
		{				
			sequenceId = Integer.toString(Utils.getRandomNumber());			
			// Layout: validateMAC|sequence|session key|MAC block|language code|TPK|TAK|message
			// 1|message 2|MAC data.
			final String commandString = "validateMAC" + DELIMITER + sequenceId + DELIMITER +
											  sessionKey + DELIMITER +
											  u8MacBlock + DELIMITER +
											  langCode + DELIMITER +
											  u8TpkKey + DELIMITER +
											  u8TakKey + DELIMITER +
											  message1 + DELIMITER + message2 + DELIMITER +
											  u8MacData;
			// Same fields as the command but with both key fields replaced by asterisks. Only this
			// string is logged, so the two keys never reach the log.
			final String logString = "validateMAC" + DELIMITER + sequenceId + DELIMITER +
											  sessionKey + DELIMITER +
											  u8MacBlock + DELIMITER +
											  langCode + DELIMITER +
											  "******" + DELIMITER +
											  "******" + DELIMITER +
											  message1 + DELIMITER + message2 + DELIMITER +
											  u8MacData;
					
			// A fixed 4-second receive window, restored by the worker thread when it ends.
			pd40Protocol.bluetoothComm.interfaceConfig.setReceiveTimeout(4000);
			
			Thread validateMacThread = new Thread(new Runnable()
			{
				public void run() 
				{
					PaymentData resultData = new PaymentData(PaymentResults.FAILURE);
					resultData.mDataType = DataType.VALIDATEMAC;
					PaymentResults result = PaymentResults.FAILURE;
					
					
					try 
					{
						Log.d(TAG,"validateMac command : " + logString);
						
						// make validateMac command
						byte[] resp = new byte[64];
						PD40ResponseCode responseCode = new PD40ResponseCode();
						byte[] req = commandString.getBytes();
																				
						// send validateMac command
						pd40Protocol.sendRecv(CmdType.MTLA_VALIDATE_MAC,req,responseCode,resp);
						
						// check response code
						if(responseCode.code == 0)	// success
						{
							String responseStr = new String(resp);
							responseStr = responseStr.trim();
							String responseArray[] = responseStr.split("\\"+DELIMITER);						
							Log.d(TAG,"validateMac response : " + responseStr);
							if (responseArray.length > 0)
							{
								result = Utils.getResult(responseArray[0]);
							}
						}
						else
						{	
							result = PaymentResults.FAILURE;
							Log.d(TAG,"validateMac response : " + resultData.getResult().getDescription() + "Response code: "+responseCode.code);
						}
						
						} catch (PaymentException e) 
						{
							e.printStackTrace();
							result = e.getResult();
						} catch(Exception exception)
						{
							exception.printStackTrace();
						}
						
						resultData.setResult(result);
						pd40Protocol.bluetoothComm.interfaceConfig.resetReceiveTimeout();
						
						isPreviousRequestPending = false;
						//send result data to application
						if(dataListener != null)
						{
							// Application canceled this operation. Hence, return here without notifying application.
							if(!abortRequested)
							{
								dataListener.onData(resultData);
							}
						}			 			
			 			Thread.yield();
					}
				});				
			isPreviousRequestPending = true;
			validateMacThread.start();			
			results = PaymentResults.SUCCESS;								
		}		
		return results;
	}

	
	/**
	 * Returns SUCCESS once started. The tags returned by the device arrive later in an EmvData of
	 * type COMPLETEONLINEEMV.
	 */
	public PaymentResults completeOnlineEmv(final int hostDecision, final boolean displayResult, final List<TagData> tagData)
	{
		PaymentResults results = PaymentResults.SUCCESS;
		//Validate input
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(dataListener == null)
		{
			//Application needs to register their dataListener before calling this, if their dataListener is null then we return PaymentResults.NO_DATA_LISTENER
			results = PaymentResults.NO_DATA_LISTENER; 
		}
		else if(isPreviousRequestPending)
		{
			// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else
		{				
			String tlvDataString = null;
			try
			{
				// The tags are encoded before any state changes. If encoding throws, INVALID_VALUE
				// is returned without drawing a sequence id or setting a flag.
				tlvDataString = TlvDataParser.createTLVDataString(tagData);
			} catch (PaymentException e)
			{
				return PaymentResults.INVALID_VALUE;
			}
			
			sequenceId = Integer.toString(Utils.getRandomNumber());			
			// Layout: completeOnLineEMV|sequence|session key|host decision|TRUE or FALSE|encoded
			// tags.
			final String commandString = "completeOnLineEMV" + DELIMITER + sequenceId + DELIMITER +
											  sessionKey + DELIMITER +
											  hostDecision + DELIMITER +
											  ((displayResult?"TRUE":"FALSE")) + DELIMITER + 
											  tlvDataString;
							
			pd40Protocol.bluetoothComm.interfaceConfig.setReceiveTimeout(4000);
			
			Thread completeOnlineEmvThread = new Thread(new Runnable()
			{
				public void run() 
				{
					EmvData resultData = new EmvData(PaymentResults.FAILURE);
					resultData.mDataType = DataType.COMPLETEONLINEEMV;
					PaymentResults result = PaymentResults.FAILURE;
					try 
					{
						Log.d(TAG,"completeOnlineEmv command : " + commandString);
						
						// make completeOnlineEmv command
						byte[] resp = new byte[512];
						PD40ResponseCode responseCode = new PD40ResponseCode();
						byte[] req = commandString.getBytes();																		
						// send completeOnlineEmv command
						pd40Protocol.sendRecv(CmdType.MTLA_EMVOLINE_FINISH,req,responseCode,resp);
						
						// check response code
						if(responseCode.code == 0)	// success
						{
							String responseStr = new String(resp);
							responseStr = responseStr.trim();
							String responseArray[] = responseStr.split("\\"+DELIMITER);						
							Log.d(TAG,"completeOnlineEmv response : " + responseArray[0] + "**************");
							if (responseArray.length > 0)
							{
								result = Utils.getResult(responseArray[0]);
								if(result == PaymentResults.SUCCESS)
								{									
									// Parsing starts at field 4, not field 2 as in getEmvTags, so
									// fields 1 to 3 of this reply are not used. Null tags from the
									// parser are skipped.
									for (int index = 4; index < responseArray.length; index++)
									{
										ArrayList<TagData> data = TlvDataParser.parseTLVData(responseArray[index]);
										
										for(TagData tagData: data)
										{
											if (tagData != null)
											{
												resultData.emvList.add(tagData);												
											}
										}
									}																						
								}
							}
						}
						else
						{	
							result = PaymentResults.FAILURE;
							Log.d(TAG,"completeOnlineEmv response : " + resultData.getResult().getDescription() + "Response code: "+responseCode.code);
						}
						
						} catch (PaymentException e) 
						{
							e.printStackTrace();
							result = e.getResult();
						} catch(Exception exception)
						{
							exception.printStackTrace();
						}
						
						resultData.setResult(result);
						pd40Protocol.bluetoothComm.interfaceConfig.resetReceiveTimeout();
						
						isPreviousRequestPending = false;
						//send result data to application
						if(dataListener != null)
						{
							if(!abortRequested)
							{
								dataListener.onData(resultData);
							}
						}			 			
			 			Thread.yield();
					}
				});
			isPreviousRequestPending = true;
			completeOnlineEmvThread.start();
			results = PaymentResults.SUCCESS;
		}
		
		return results;
	}

	
	/**
	 * Synchronous, and it throws rather than returning a result. The pending flags are neither
	 * checked nor set. Any result other than SUCCESS is thrown as a PaymentException.
	 */
	public void setParameter(final String paramName, final String paramValue) throws PaymentException
	{
		if(!isOpened())
		{
			throw new PaymentException(PaymentResults.DEVICE_NOT_ENABLED);
		}
		// The sequence id is drawn before the name check, so a rejected call still replaces it. A
		// null name throws NullPointerException from length().
		sequenceId = Integer.toString(Utils.getRandomNumber());
		if(paramName.length() == 0)
		{
			// throw exception if parmetername is blank("").
			throw new PaymentException(PaymentResults.INVALID_VALUE);
		}
		
		// Layout: setParameter|sequence|session key|name|value. The value is not checked for
		// pipes.
		String commandString = "setParameter" + DELIMITER + sequenceId + DELIMITER +
				sessionKey + DELIMITER + paramName + DELIMITER + paramValue;
		PaymentResults result = PaymentResults.FAILURE;
		try
		{
			Log.d(TAG,"setParameter command: " + commandString);
			
			// make setParameter command
			byte[] resp = new byte[128];
			PD40ResponseCode responseCode = new PD40ResponseCode();
			byte[] req = commandString.getBytes();
			
			// send setParameter command
			pd40Protocol.sendRecv(CmdType.MTLA_SETPARAMETER,req,responseCode,resp);
			
			// check response code
			if(responseCode.code == 0)	// success
			{
				String responseStr = new String(resp);
				responseStr = responseStr.trim();
				String responseArray[] = responseStr.split("\\"+DELIMITER);					
				Log.d(TAG,"setParameter response : " + responseStr);
				if(responseArray.length > 0)
				{
					result = Utils.getResult(responseArray[0]);																			
				}				
			}
			else
			{
				result = PaymentResults.FAILURE;
				Log.d(TAG,"setParameter response : " + result.getDescription() + "Response code: "+responseCode.code);
			}								
			
		} catch (PaymentException e)
		{
			e.printStackTrace();
			// set appropriate result and fall through.
			// Application will be notified finally at the end of this function.
			result = e.getResult();
		} catch(Exception exception)
		{
			exception.printStackTrace();
		}
		
		if(result == PaymentResults.SUCCESS)
		{
			// no error
		}
		else
		{
			// some pre-processing error or error sent by the PD40 device.
			throw new PaymentException(result);
		}
	}

	/**
	 * Synchronous. On SUCCESS with at least three fields it returns field 2. On SUCCESS with fewer
	 * fields it returns null. Every other result is thrown.
	 */
	public String getParameter(String paramName) throws PaymentException
	{
		if(!isOpened())
		{
			throw new PaymentException(PaymentResults.DEVICE_NOT_ENABLED);
		}
		PaymentResults result = PaymentResults.FAILURE;	
		
		sequenceId = Integer.toString(Utils.getRandomNumber());
		// Layout: getParameter|sequence|session key|name. getConfig sends the same command with an
		// empty name to read all settings at once.
		String commandString = "getParameter" + DELIMITER + sequenceId + DELIMITER +
										  sessionKey + DELIMITER + paramName ;							
		try
		{
			Log.d(TAG,"getParameter command: " + commandString);
		
			// make getParameter command
			byte[] resp = new byte[128];
			PD40ResponseCode responseCode = new PD40ResponseCode();
			byte[] req = commandString.getBytes();
			
			// send getParameter command
			pd40Protocol.sendRecv(CmdType.MTLA_GETPARAMETER,req,responseCode,resp);
			
			// check response code
			if(responseCode.code == 0)	// success
			{
				String responseStr = new String(resp);
				responseStr = responseStr.trim();
				String responseArray[] = responseStr.split("\\"+DELIMITER);					
				Log.d(TAG,"getParameter response : " + responseStr);
				if (responseArray.length > 0)
				{
					result = Utils.getResult(responseArray[0]);									
				}
				// Returning here skips the final check, so the only way to get a value is a
				// SUCCESS reply that has field 2.
				if((result == PaymentResults.SUCCESS) && (responseArray.length > 2))
				{
					return responseArray[2];
				}							
				
			}
			else
			{
				// failed with some other error
				result = PaymentResults.FAILURE;
				Log.d(TAG,"getParameter response : " + result.getDescription() + "Response code: "+responseCode.code);
			}
		
		} catch (PaymentException e)
		{
			e.printStackTrace();
			// set appropriate result and fall through.
			// Application will be notified finally at the end of this function.
			result = e.getResult();
		} catch(Exception exception)
		{
			exception.printStackTrace();
		}
		if(result == PaymentResults.SUCCESS)
		{
			// no error
		}
		else
		{
			// some pre-processing error or error sent by the pd40 device.
			throw new PaymentException(result);
		}		
		return null;
	}

	/**
	 * Synchronous. It needs an opened, idle device and a maskFirstDigits between 0 and 6
	 * inclusive, and otherwise throws. It sends one setParameter command that holds only the
	 * parameters getConfig found in the device's reply, and throws unless the device answers
	 * SUCCESS.
	 */
	public void setConfig(PaymentConfig paymentconfig) throws PaymentException
	{
		if(!isOpened())
		{
			throw new PaymentException(PaymentResults.DEVICE_NOT_ENABLED);
		}

		// make sure no command is pending
		if(isPreviousRequestPending)
		{
			throw new PaymentException(PaymentResults.PREVIOUS_COMMAND_PENDING);
		}

		if(this.isRemoveCardPending)
		{
			throw new PaymentException(PaymentResults.REMOVECARD_COMMAND_PENDING);
		}

		if(paymentconfig.maskFirstDigits > 6 || paymentconfig.maskFirstDigits < 0)
		{
			throw new PaymentException(PaymentResults.INVALID_VALUE);
		}

		sequenceId = Integer.toString(Utils.getRandomNumber());

		// Each included parameter adds a name=value field followed by a pipe. If getConfig saw
		// only the idle message and the mask, the command ends |idleMsg=Hello|maskFirstDigits=4|.
		// Boolean settings are written as 1 or 0.
		String commandString = "setParameter" + DELIMITER + sequenceId + DELIMITER +
				sessionKey + DELIMITER;

		// only send the parameters the device reported in getConfig
		if (supportedParamList.containsKey("idleMessage"))
		{
			commandString += IDLE_MSG_PARAM_NAME + EQUAL + paymentconfig.idleMessage + DELIMITER;
		}
		if (supportedParamList.containsKey("sleepModeTimeout"))
		{
			commandString += SLEEP_MODE_PARAM_NAME + EQUAL + paymentconfig.sleepModeTimeout + DELIMITER;
		}
		if (supportedParamList.containsKey("dataEncryptionType"))
		{
			commandString += DATA_ENCRYPTION_PARAM_NAME + EQUAL + paymentconfig.dataEncryptionType + DELIMITER;
		}
		if (supportedParamList.containsKey("dataEncryptionKeySlot"))
		{
			commandString += DATA_ENCRYPTION_KEY_SLOT_PARAM_NAME + EQUAL + paymentconfig.dataEncryptionKeySlot + DELIMITER;
		}
		if (supportedParamList.containsKey("maskFirstDigits"))
		{
			commandString += MASK_FIRST_DIGITS_PARAM_NAME + EQUAL + paymentconfig.maskFirstDigits + DELIMITER;
		}
		if (supportedParamList.containsKey("languageType"))
		{
			commandString += LANGUAGE_TYPE_PARAM_NAME + EQUAL + paymentconfig.languageCode + DELIMITER;
		}
		if (supportedParamList.containsKey("enableSwipeOnNoAID"))
		{
			commandString += FALLBACK_ALLOWED_FLAG_PARAM_NAME + EQUAL + (paymentconfig.enableSwipeOnNoAID? 1:0) + DELIMITER;
		}
		if (supportedParamList.containsKey("enableBTDiscoverableMode"))
		{
			commandString += BT_DISCOVERY_ALLOWED_FLAG_PARAM_NAME + EQUAL + (paymentconfig.enableBTDiscoverableMode? 1:0) + DELIMITER;
		}

		PaymentResults result = PaymentResults.FAILURE;
		try
		{
			Log.d(TAG, "setParameter command: " + commandString);

			// make setParameter command
			byte[] resp = new byte[256];
			PD40ResponseCode responseCode = new PD40ResponseCode();
			byte[] req = commandString.getBytes();
			isPreviousRequestPending = true;

			// send setParameter command
			pd40Protocol.sendRecv(CmdType.MTLA_SETPARAMETER, req, responseCode, resp);

			// check response code
			if (responseCode.code == 0) // success
			{
				String responseStr = new String(resp);
				responseStr = responseStr.trim();
				String responseArray[] = responseStr.split("\\" + DELIMITER);
				Log.d(TAG, "setParameter response : " + responseStr);
				if (responseArray.length > 0)
				{
					result = Utils.getResult(responseArray[0]);
					// getAllEncryptedData is never sent to the device. It is stored locally
					// whenever the exchange returns code 0, whatever field 0 maps to, and later
					// controls whether a card read fetches encrypted data.
					paymentConfigCurrent.getAllEncryptedData = paymentconfig.getAllEncryptedData; 
				}
			} else
			{
				// failed with some other error
				result = PaymentResults.FAILURE;
				Log.d(TAG,"setParameter response : " + result.getDescription() + "Response code: "+responseCode.code);
			}
		} catch (PaymentException e)
		{
			e.printStackTrace();
			// set appropriate result and fall through.
			// Application will be notified finally at the end of this function.
			result = e.getResult();
		} catch (Exception exception)
		{
			exception.printStackTrace();
		}

		isPreviousRequestPending = false;
		// The flag is cleared before the throw, so a failed setConfig still leaves the object
		// usable.
		if (result != PaymentResults.SUCCESS)
		{
			// some pre-processing error or error sent by the PD40 device.
			throw new PaymentException(result);
		}
	}

	/**
	 * Reads every setting with one getParameter command that has an empty name. Its result is
	 * returned inside the PaymentConfig instead of being thrown. Each reply field that is present
	 * also records a key in supportedParamList, which decides what a later setConfig sends.
	 */
	public PaymentConfig getConfig()
	{
		PaymentConfig config;		

		if(!isOpened())
		{
			config = new PaymentConfig(PaymentResults.DEVICE_NOT_ENABLED);		
		}
		// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
		else if(isPreviousRequestPending)
		{
			config = new PaymentConfig(PaymentResults.PREVIOUS_COMMAND_PENDING);					
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			config = new PaymentConfig(PaymentResults.REMOVECARD_COMMAND_PENDING);				
		}
		else
		{
			config = new PaymentConfig();
			PaymentResults result = PaymentResults.FAILURE;
			
			 sequenceId = Integer.toString(Utils.getRandomNumber());
		     // The empty name after the trailing pipe asks for all parameters at once.
		     String commandString = "getParameter" + DELIMITER + sequenceId + DELIMITER +
									  sessionKey +  DELIMITER;
			try
			{
				Log.d(TAG,"getParameter command: " + commandString);
			
				// make getParameter command
				byte[] resp = new byte[128];
				PD40ResponseCode responseCode = new PD40ResponseCode();
				byte[] req = commandString.getBytes();
				isPreviousRequestPending = true;
				
				// send getParameter command
				pd40Protocol.sendRecv(CmdType.MTLA_GETPARAMETER,req,responseCode,resp);
				
				// check response code
				if(responseCode.code == 0)	// success
				{
					String responseStr = new String(resp);
					responseStr = responseStr.trim();
					String responseArray[] = responseStr.split("\\"+DELIMITER);					
					Log.d(TAG,"getParameter response : " + responseStr);
					if (responseArray.length > 0)
					{
						result = Utils.getResult(responseArray[0]);									
					}
					
					// Reply positions: 2 idle message, 3 sleep timeout, 4 encryption type, 5 key
					// slot, 6 mask digits, 8 language code, 9 swipe flag and 11 discoverable flag;
					// fields 7 and 10 are skipped. A flag is true only for 1. A reply of ten
					// fields fills everything up to the swipe flag. These fields are parsed even
					// when field 0 does not map to SUCCESS.
					if(responseArray.length > 2)
					{
						config.idleMessage = responseArray[2];
						supportedParamList.put("idleMessage", true);
					}
					
					if(responseArray.length > 3)
					{
						config.sleepModeTimeout = Integer.parseInt(responseArray[3]);
						supportedParamList.put("sleepModeTimeout", true);
					}
					
					if(responseArray.length > 4)
					{
						config.dataEncryptionType = Integer.parseInt(responseArray[4]);
						supportedParamList.put("dataEncryptionType", true);
					}
					
					if(responseArray.length > 5)
					{
						config.dataEncryptionKeySlot = Integer.parseInt(responseArray[5]);
						supportedParamList.put("dataEncryptionKeySlot", true);
					}
					
					if(responseArray.length > 6)
					{
						config.maskFirstDigits = Integer.parseInt(responseArray[6]);
						supportedParamList.put("maskFirstDigits", true);
					}
					
					if(responseArray.length > 8)
					{
						config.languageCode = Integer.parseInt(responseArray[8]);
						supportedParamList.put("languageType", true);
					}
					
					if(responseArray.length > 9)
					{
						config.enableSwipeOnNoAID = Integer.parseInt(responseArray[9]) == 1;
						supportedParamList.put("enableSwipeOnNoAID", true);
					}
					
					if(responseArray.length > 11)
					{
						config.enableBTDiscoverableMode = Integer.parseInt(responseArray[11]) == 1;
						supportedParamList.put("enableBTDiscoverableMode", true);
					}
					
					// Not part of the device reply; it echoes the value the last setConfig stored,
					// so a read-modify-write through setConfig keeps it.
					config.getAllEncryptedData = paymentConfigCurrent.getAllEncryptedData;
				}
				else
				{
					result = PaymentResults.FAILURE;
					Log.d(TAG,"getParameter response : " + result.getDescription() + "Response code: "+responseCode.code);
				}
			
			} catch(PaymentException paymentException)
			{
				paymentException.printStackTrace();
				// set appropriate result and fall through.
				// Application will be notified finally at the end of this function.
				result = paymentException.getResult();
			}catch(NumberFormatException formatException)
			{
				// A non-numeric field stops parsing and reports FAILURE. Values and keys recorded
				// before that field remain in config and supportedParamList.
				formatException.printStackTrace();
				Log.d(TAG,"Incorrect response received from PD40: " + formatException.getMessage());
				result = PaymentResults.FAILURE;
			} catch(Exception exception)
			{
				exception.printStackTrace();
			}
			
			isPreviousRequestPending = false;
			config.setmResult(result);			
		}			
		return config;
	}

	/**
	 * Returns the channel's own InterfaceConfig object, so changes made to it affect later
	 * connections and receive windows.
	 */
	public InterfaceConfig getInterfaceConfig() throws PaymentException 
	{		
		return pd40Protocol.bluetoothComm.interfaceConfig;
	}

	/**
	 * Uses isRemoveCardPending instead of isPreviousRequestPending, so this may start without a
	 * listener and leaves the receive window unchanged. It returns SUCCESS once started, and the
	 * result arrives later as a PaymentData.
	 */
	public PaymentResults removeCard(final String message1,
			final String message2) 
	{
		PaymentResults results = PaymentResults.SUCCESS;
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(isPreviousRequestPending)
		{
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else			
		{
			sequenceId = Integer.toString(Utils.getRandomNumber());
			// Layout: removeCard|sequence|session key|message 1|message 2.
			final String commandString = "removeCard" + DELIMITER + sequenceId + DELIMITER +
			sessionKey + DELIMITER + message1 + DELIMITER + message2;
			
			Thread removeCardThread = new Thread(new Runnable()
			{
				public void run() 
				{
					PaymentResults result = PaymentResults.FAILURE;
					PaymentData resultData = new PaymentData(PaymentResults.FAILURE);
					try 
					{
						Log.d(TAG,"removeCard command : " + commandString);
						
						byte[] resp = new byte[256];
						PD40ResponseCode responseCode = new PD40ResponseCode();
						byte[] req = commandString.getBytes();
						
						pd40Protocol.sendRecv(CmdType.MTLA_REMOVECARD,req,responseCode,resp);
						
						// check response code
						if(responseCode.code == 0)	// success
						{
							String responseStr = new String(resp);
							responseStr = responseStr.trim();
							String responseArray[] = responseStr.split("\\"+DELIMITER);					
							Log.d(TAG,"removeCard response : " + responseStr);
							if (responseArray.length > 0)
							{
								result = Utils.getResult(responseArray[0]);									
							}					
						}
						else
						{	
							result = PaymentResults.FAILURE;
							Log.d(TAG,"removeCard response : " + result.getDescription() + "Response code: "+responseCode.code);
						}							
						
					} catch (PaymentException e)
					{
						e.printStackTrace();
						// set appropriate result and fall through.
						// Application will be notified finally at the end of this function.
						result = e.getResult();
					} catch(Exception exception)
					{
						exception.printStackTrace();
					}						
					resultData.setResult(result);
					// Cleared before notifying, so the listener may start the next command from
					// onData.
					isRemoveCardPending = false;
					//send result data to application
					if(dataListener != null)
					{
						if(!abortRequested)
						{
							dataListener.onData(resultData);
						}
					}
			 			
			 			Thread.yield();
					}
				});					
			// Set before start. The other methods refuse to start while it is set, until the
			// thread clears it.
			isRemoveCardPending = true;
			removeCardThread.start();			
			results = PaymentResults.SUCCESS;			
		}
		
		return results;	
	}
	
	/**
	 * Sends one chunk of a transfer. The header is downloadFile|sequence|session
	 * key|type|mark|length| and is immediately followed by lengthOfFile raw bytes taken from the
	 * start of file. A null file sends the header alone. The raw 128-byte reply buffer is returned
	 * without checking the response code. lengthOfFile must not exceed file.length, or arraycopy
	 * throws.
	 */
	private byte[] downloadFilePrivate(String sequenceId, String type, String fileMark, int lengthOfFile, byte[] file)throws PaymentException
	{
		String commandString = "downloadFile" + DELIMITER + sequenceId + DELIMITER +
											  sessionKey + DELIMITER + type + DELIMITER + 
											  fileMark + DELIMITER + 
											  lengthOfFile + DELIMITER;
		
		Log.d(TAG,"downloadFilePrivate command: " + commandString);
		
		// make downloadFile command, followed by the file data if any
		byte[] resp = new byte[128];
		PD40ResponseCode responseCode = new PD40ResponseCode();
		byte[] req = commandString.getBytes();
		byte[] request;
								
		// Header and payload share one request array, so the device receives them in a single
		// exchange.
		if(file != null)
		{
			request = new byte[req.length + lengthOfFile];
			System.arraycopy(req, 0, request, 0, req.length);
			System.arraycopy(file, 0, request, req.length, lengthOfFile);
		}
		else
		{
			request = new byte[req.length];
			System.arraycopy(req, 0, request, 0, req.length);
		}
		
		// send downloadFile command
		pd40Protocol.sendRecv(CmdType.MTLA_DOWNLOAD_FILE,request,responseCode,resp);
		return resp;
	}
	
	/**
	 * Calls disableKeypad first, then streams the file on a new thread in chunks of 2048 bytes and
	 * returns SUCCESS once started. Every chunk is marked START plus the total length, LOADING, or
	 * END. The final result always reaches the listener, with no abort check.
	 */
	public PaymentResults downloadFile(int type, String fileLocation)
	{
		PaymentResults results = PaymentResults.SUCCESS;
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(dataListener == null)
		{
			//Application needs to register their dataListener before calling this, if their dataListener is null then we return PaymentResults.NO_DATA_LISTENER
			results = PaymentResults.NO_DATA_LISTENER; 
		}
		// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
		else if(isPreviousRequestPending)
		{
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else
		{			
			// The path is not opened here, so a missing file is reported later through the
			// listener as FILE_NOT_FOUND.
			final File file = new File(fileLocation);
			disableKeypad();
			Thread downloadThread = new Thread(new Runnable()
			{
				public void run() 
				{							
					FileInputStream fileStream = null;
					PaymentResults result = PaymentResults.FAILURE;
					PaymentData resultData = new PaymentData(PaymentResults.FAILURE);
					String record = "";
					// One sequence id, local to the thread, is shared by every chunk of this
					// transfer; the sequenceId field is left untouched.
					String sequenceId = Integer.toString(Utils.getRandomNumber());
					int bufferlength = 2048;
					
					String fileType = "";
					
					// Type 0 is APP, 1 is EMVPARA and 2 is FONT. Any other value sends an empty
					// type field.
					if(type == 0)
					{
						fileType ="APP";
					}
					else if(type == 1)
					{
						fileType = "EMVPARA";
					}
					else if(type == 2)
					{
						fileType = "FONT";
					}
					
					try 
					{
						fileStream = new FileInputStream(file);
						
						// available() is taken as the total size for the START mark and the chunk
						// arithmetic.
						int length = fileStream.available();
						byte[] tempbytes = new byte[bufferlength];
						
						// number of full chunks and size of the trailing partial chunk
						int fullChunks = length / bufferlength;
						// For 5000 bytes: fullChunks is 2 and remainder is 904, so the chunks are
						// START5000 with 2048 bytes, LOADING with 2048 and END with 904. For 4096
						// bytes the remainder is 0, so the second full chunk is already marked
						// END.
						int remainder = length % bufferlength;
						int chunkNumber = 1;
						int byteread;
						while((byteread = fileStream.read(tempbytes)) != -1)
						{
							String status;
							int transferLength;
							// The first chunk is always START, even when it is also the whole
							// file; that case is finished after the loop.
							if(chunkNumber == 1)
							{
								// first chunk carries the total file length
								status = "START" + length;
								transferLength = byteread;
							}
							else if(byteread < bufferlength || (remainder == 0 && fullChunks == chunkNumber))
							{
								// last chunk of the file
								status = "END";
								transferLength = byteread;
							}
							else
							{
								status = "LOADING";
								transferLength = bufferlength;
							}
							
							// tempbytes is reused across reads. transferLength limits the bytes
							// sent, so leftovers from a longer earlier read are not sent after a
							// short one.
							byte[] answer = downloadFilePrivate(sequenceId, fileType, status, transferLength, tempbytes);
							String responseStr = new String(answer);
							// The returned buffer always has 128 characters, so substring(0, 7)
							// cannot fail. Any reply not starting with "success" ends the
							// transfer, and its field 0 becomes the result.
							if(!responseStr.substring(0, 7).equals("success"))
							{
								String responseArray[] = responseStr.trim().split("\\"+DELIMITER);
								if (responseArray.length > 0)
								{
									result = Utils.getResult(responseArray[0]);
								}
								break;
							}
							// Replies are concatenated, and the result is recomputed from field 0
							// of the trimmed record. Since every reply kept here starts with
							// "success", that field comes from the first one.
							record = record + new String(answer);
							
							chunkNumber++;
							String responseStr2 = record.trim();
							String responseArray2[] = responseStr2.split("\\"+DELIMITER);
							if (responseArray2.length > 0)
							{
								result = Utils.getResult(responseArray2[0]);									
							}
						}
						// chunkNumber 2 means the loop sent only the START chunk (files of up to
						// 2048 bytes), so an empty END is sent to finish the transfer and its
						// reply decides the result. An empty file sends nothing and reports
						// FAILURE.
						if(chunkNumber == 2 && result == PaymentResults.SUCCESS)
						{
							// a file of one chunk: START carried it, an empty END ends it
							record = new String(downloadFilePrivate(sequenceId, fileType, "END", 0, null)).trim();
							result = Utils.getResult(record.split("\\"+DELIMITER)[0]);
						}
						
					} catch (FileNotFoundException e)
					{
						e.printStackTrace();
						result = PaymentResults.FILE_NOT_FOUND;
					} catch (PaymentException e)
					{
						e.printStackTrace();
						result = e.getResult();
					} catch (Exception e) 
					{
						e.printStackTrace();
						result = PaymentResults.FAILURE;
					}
					finally
					{
						if(fileStream != null)
						{
							try 
							{
								fileStream.close();
							} catch (IOException e)
							{
								e.printStackTrace();
								// A failure to close the stream overrides any earlier result with
								// CONNECTION_ERROR.
								result = PaymentResults.CONNECTION_ERROR;
							}
						}
					}
					resultData.setResult(result);
					// Cleared before notifying. This thread calls the listener even while an abort
					// is running, unlike the other workers.
					isPreviousRequestPending = false;			
					
					//send result data to application
					if(dataListener != null)
					{
						dataListener.onData(resultData);
					}
				  Thread.yield();
				 }
			});
			isPreviousRequestPending = true;
			downloadThread.start();			
			results = PaymentResults.SUCCESS;
	   }
		return results;
	}

	/**
	 * Shared by both readCardData overloads. It validates the state and the timeout, sends the
	 * read command on a new thread and returns SUCCESS once started. The thread parses the card
	 * fields into a CardData and may make further getEncryptedData exchanges before notifying the
	 * listener.
	 */
	private PaymentResults readCardPrivate(final double amount, final double otherAmount, final int readMode, final ReadCardMessage readCardMsg, final int readTimeOut, String sequenceId)
	{
		PaymentResults results = PaymentResults.SUCCESS;
		//Validate input
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(dataListener == null)
		{
			//Application needs to register their dataListener before calling this, if their dataListener is null then we return PaymentResults.NO_DATA_LISTENER
			results = PaymentResults.NO_DATA_LISTENER; 
		}
		else if(isPreviousRequestPending)
		{
			// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else if(readTimeOut < 0)
		{
			results = PaymentResults.INVALID_VALUE;
		}
		else
		{
			// Same truncating six-decimal English format as the other amount commands; for
			// example, 5.9999999 becomes 5.999999.
			DecimalFormat formatter = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			formatter.setRoundingMode(RoundingMode.DOWN);
			
			final String commandString = "readCardData" + DELIMITER + sequenceId + DELIMITER +
										  sessionKey + DELIMITER + readCardMsg.messageTitle + DELIMITER +
										  formatter.format(amount) + DELIMITER +
										  formatter.format(otherAmount) + DELIMITER +
										  readMode + DELIMITER +
										  readTimeOut + DELIMITER +
										  readCardMsg.screen1.message1 + DELIMITER +
										  readCardMsg.screen1.message2 + DELIMITER;
		
			// The receive window is the read timeout plus two seconds.
			pd40Protocol.bluetoothComm.interfaceConfig.setReceiveTimeout(readTimeOut + 2000);
			
			Thread readCardThread = new Thread(new Runnable()
			{
				public void run() 
				{							
					CardData resultData = new CardData(PaymentResults.FAILURE);
					PaymentResults result = PaymentResults.FAILURE;
					try 
					{
						Log.d(TAG,"readCardData command : " + commandString);
						
						// make readCardData command
						byte[] resp = new byte[2048];
						PD40ResponseCode responseCode = new PD40ResponseCode();
						byte[] req = commandString.getBytes();																		
						// send readCardData command
						pd40Protocol.sendRecv(CmdType.MTLA_READ_CARDDATA,req,responseCode,resp);
						
						// check response code
						if(responseCode.code == 0)	// success
						{
							String responseStr = new String(resp);
							responseStr = responseStr.trim();
							String responseArray[] = responseStr.split("\\"+DELIMITER);						
							Log.d(TAG,"readCardData response : " + responseArray[0] + "**************");
							if (responseArray.length > 0)
							{
								// On SUCCESS, fields 2 to 13 are read in order when present: read
								// mode, account number, expiry, encode type, track status, tracks
								// 1 to 3, key serial number, masked PAN, encryption type and
								// cardholder name.
								result = Utils.getResult(responseArray[0]);
								if(result == PaymentResults.SUCCESS)	//parse further data
								{
									//parse record data
									if(responseArray.length > 2)
									{
										resultData.readMode = Integer.valueOf(responseArray[2]);
									}
									
									if(responseArray.length > 3)
									{
										resultData.accountNumber = responseArray[3];
									}
									
									if(responseArray.length > 4)
									{
										resultData.expiryDate = responseArray[4];
									}
									
									if(responseArray.length > 5)
									{
										resultData.cardEncodeType = Integer.valueOf(responseArray[5]);
									}
									
									if(responseArray.length > 6)
									{
										// One character per track, and '0' marks that track as
										// read. For example, 010 sets tracks 1 and 3 and leaves
										// track 2 false. A shorter string leaves the missing
										// tracks false.
										String trackStatus = responseArray[6];
										if(trackStatus.length() > 0 && trackStatus.charAt(0) == '0')
										{
											resultData.track1Status = true;
										}
										
										if(trackStatus.length() > 1 && trackStatus.charAt(1) == '0')
										{
											resultData.track2Status = true;
										}
										
										if(trackStatus.length() > 2 && trackStatus.charAt(2) == '0')
										{
										    resultData.track3Status = true;
										}												 
									}
									
									if(responseArray.length > 7)
									{
										resultData.track1Data = responseArray[7];
									}
									
									if(responseArray.length > 8)
									{
										resultData.track2Data = responseArray[8];
									}
									
									if(responseArray.length > 9)
									{
										resultData.track3Data = responseArray[9];
									}
									
									if(responseArray.length > 10)
									{
										resultData.keySerialNumber = responseArray[10];
									}
									
									if(responseArray.length > 11)
									{
										resultData.maskedPAN = responseArray[11];
									}
									
									if(responseArray.length > 12)
									{
										resultData.dataEncryptionType = Integer.valueOf(responseArray[12]);
									}
									
									if(responseArray.length > 13)
									{
										resultData.cardHolderName = responseArray[13];
									}
									
									for (int index = 14; index < responseArray.length; index++)
									{
										// Fields from 14 on are TLV data. When encryption is on,
										// fields starting with 5A are skipped, which leaves room
										// for the encrypted value fetched below in modes 1 and 2.
										if(resultData.dataEncryptionType ==0 || !responseArray[index].startsWith("5A"))
										{
											ArrayList<TagData> data = TlvDataParser.parseTLVData(responseArray[index]);
											
											for(TagData tagData: data)
											{
												if (tagData != null)
												{
													resultData.tagData.add(tagData);
												}
											}
											
										}
									}
									
									// Needs both the stored getAllEncryptedData flag and a
									// non-zero encryption type. The extra exchanges run on this
									// thread while isPreviousRequestPending is still set by the
									// caller, and each one replaces the sequenceId field.
									if(paymentConfigCurrent.getAllEncryptedData && resultData.dataEncryptionType != 0)
									{
										//Get Encrypted card holder data
										 try
										 {
											 // Mode 0 asks with flag 0 for track 1 and flag 2 for
											 // track 3, each only if that track was read. Modes 1
											 // and 2 add the flag 4 value as a new TagData. Mode 3
											 // replaces accountNumber with the flag 5 value.
											 if(resultData.readMode == 0) //read full track data
											 {
												 if(resultData.track1Status)
												 {
													 resultData.track1Data = PD40Payment.this.getEncryptedData(0);
												 }
												 
												 if(resultData.track3Status)
												 {
													 resultData.track3Data = PD40Payment.this.getEncryptedData(2);
												 }
												 
											 }
											 else if(resultData.readMode == 1 || resultData.readMode == 2)//Read PAN 
											 {
												 String value = PD40Payment.this.getEncryptedData(4);
												 TagData tag5AData = new TagData(value);
												 resultData.tagData.add(tag5AData);
											 }
											 else if(resultData.readMode == 3)
											 {												 
												 resultData.accountNumber = PD40Payment.this.getEncryptedData(5);
											 }
											 
										 }
										 catch (PaymentException e) 
										 {
											 // A failed fetch sets the result but keeps every
											 // field already parsed, and the remaining fetches of
											 // this read are skipped.
											 result = e.getResult();
										 }
									}																		
								}								
							}							
						}					
						else
						{	
							result = PaymentResults.FAILURE;
							Log.d(TAG,"readCardData response : " + resultData.getResult().getDescription() + "Response code: "+responseCode.code);
						}
						
						} catch (PaymentException e)
						{
							e.printStackTrace();
							// set appropriate result and fall through.
							// Application will be notified finally at the end of this function.
							result = e.getResult();
						} catch(Exception exception)
						{
							exception.printStackTrace();
						}
				
						resultData.setResult(result);
						pd40Protocol.bluetoothComm.interfaceConfig.resetReceiveTimeout();						
						// Cleared before notifying, so the listener may start the next command.
						// When an abort is running the CardData is not sent.
						isPreviousRequestPending = false;						
						//send result data to application
						if(dataListener != null)
						{
							// Application canceled this operation. Hence, return here without notifying application.
							if(!abortRequested)
							{
								dataListener.onData(resultData);
							}
						}
				 			
						Thread.yield();
					}
				});
				isPreviousRequestPending = true;
				readCardThread.start();			
			results = PaymentResults.SUCCESS;								
		}		
		
		return results;			
	}

	/**
	 * Shared by both promptPin overloads. It checks the state, the texts and the timeout, and
	 * requires each PIN length to be between 0 and 12, without comparing min with max. It starts
	 * the prompt on a new thread and returns SUCCESS. A PinData with the outcome arrives later.
	 */
	private PaymentResults promptPINPrivate(final String accountNumber, final int minPinLength, final int maxPinLength, final boolean isPinOptional, final int readTimeOut, final PromptPinMessage promptPinMsg, String sequenceId)
	{
		PaymentResults results =  PaymentResults.SUCCESS;
		//Validate the input 
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(dataListener == null)
		{
			//Application needs to register their dataListener before calling this, if their dataListener is null then we return PaymentResults.NO_DATA_LISTENER
			results = PaymentResults.NO_DATA_LISTENER; 
		}
		else if(isPreviousRequestPending)
		{
			// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		// promptPinMsg.messageTitle, promptPinMsg.screen1.message1 amd promptPinMsg.screen1.message2 shall not contain |. 
		// If they do then parameter is considered invalid.
		// Also if readTimeOut is less than 0, then it is invalid parameter.
		else if(promptPinMsg.messageTitle.contains(DELIMITER) || promptPinMsg.screen1.message1.contains(DELIMITER) ||
				promptPinMsg.screen1.message2.contains(DELIMITER) || readTimeOut < 0)
		{
			//If any of the parameter are invalid we return PaymentResult 
			results = PaymentResults.INVALID_VALUE;
		}
		else if(minPinLength < 0 || minPinLength > 12 || maxPinLength < 0 || maxPinLength > 12)
		{
			// Checked after the text and timeout checks, so a call failing both gets
			// INVALID_VALUE.
			results = PaymentResults.INVALID_PIN_LENGTH;

		}
		else
		{							
            String commandString;
			// Only the last four characters are sent; for example, 123456789 becomes 6789. Shorter
			// values are sent whole, and a null account number throws NullPointerException.
			String accountNum = accountNumber;
			// only the last four digits of the account number are sent
			if(accountNum.length() > 4)
			{
				accountNum = accountNum.substring(accountNum.length() - 4);  
			}
			
			String pinOptionString = "0";
			if(isPinOptional)
			{
				pinOptionString = "1";
			}		    		
			
		    commandString = "promptPIN" + DELIMITER + sequenceId + DELIMITER +
											  sessionKey + DELIMITER +
											  accountNum + DELIMITER +
											  pinOptionString + DELIMITER +
											  minPinLength + DELIMITER + maxPinLength + DELIMITER +
											  promptPinMsg.messageTitle + DELIMITER +
											  promptPinMsg.screen1.message1 + DELIMITER + 
											  promptPinMsg.screen1.message2 + DELIMITER + readTimeOut;
							
			pd40Protocol.bluetoothComm.interfaceConfig.setReceiveTimeout(readTimeOut + 2000);
			
			Thread promptPinThread = new Thread(new Runnable()
			{
				public void run() 
				{
					PinData pinData = new PinData(PaymentResults.FAILURE);	
					PaymentResults result = PaymentResults.FAILURE;
					try 
					{
						Log.d(TAG,"promptPin command : " + commandString);
						
						// make promptPIN command
						byte[] resp = new byte[128];
						PD40ResponseCode responseCode = new PD40ResponseCode();
						byte[] req = commandString.getBytes();
												
						// send promptPIN command
						pd40Protocol.sendRecv(CmdType.MTLA_GETPIN,req,responseCode,resp);
						
						// check response code
						if(responseCode.code == 0)	// success
						{
							String responseStr = new String(resp);
							responseStr = responseStr.trim();
							String responseArray[] = responseStr.split("\\"+DELIMITER);
							Log.d(TAG,"promptPin response : " + responseArray[0] + "**************");							
							if (responseArray.length > 0)
							{
								result = Utils.getResult(responseArray[0]);
								
								// PIN data counts as entered only when the result is SUCCESS and
								// both the PIN block (field 2) and the serial number (field 3) are
								// non-empty; otherwise the PinData carries the result alone.
								if((result == PaymentResults.SUCCESS) && (responseArray.length > 3) && 
										(responseArray[2].length() > 0) && (responseArray[3].length() > 0))
								{
									pinData.setPinBlockString(responseArray[2]);
									pinData.setSerialNumber(responseArray[3]);
									pinData.setPinEntered(true);
								} 
							}														
						}
						else
						{	
							result = PaymentResults.FAILURE;
							Log.d(TAG,"promptPin response : " + pinData.getResult().getDescription() + "Response code: "+responseCode.code);
						}
						
						} catch (PaymentException e) 
						{
							e.printStackTrace();
							result = e.getResult();
						} catch(Exception exception)
						{
							exception.printStackTrace();
						}
						
						pd40Protocol.bluetoothComm.interfaceConfig.resetReceiveTimeout();
						isPreviousRequestPending = false;
						//send result data to application
						if(dataListener != null)
						{
							// Application canceled this operation. Hence, return here without notifying application.
							if(!abortRequested)
							{
								// The result is stored only when notifying, so a PinData withheld
								// during an abort is not updated.
								pinData.setResult(result);
								dataListener.onData(pinData);
							}
						}			 			
			 			Thread.yield();
					}
				});				
			isPreviousRequestPending = true;
			promptPinThread.start();			
			results = PaymentResults.SUCCESS;								
		}
		
		return results;			
	}
	
	
	/**
	 * Synchronous fetch used by the card-read thread. It sends the flag, returns field 4 of a
	 * SUCCESS reply and throws for any other result. It neither checks nor sets the pending flags,
	 * because the caller already holds them.
	 */
	private String getEncryptedData(int dataFlag) throws PaymentException
	{
		PaymentResults result = PaymentResults.FAILURE;
		String encryptedString = "";
		{
			sequenceId = Integer.toString(Utils.getRandomNumber());
			String commandString = "getEncryptedData" + DELIMITER + sequenceId + DELIMITER +
												  sessionKey + DELIMITER + dataFlag;	
				
			try
			{
				Log.d(TAG,"getEncryptedData command : " + commandString);
			
				// make getEncryptedData command
				byte[] resp = new byte[1024];
				PD40ResponseCode responseCode = new PD40ResponseCode();
				byte[] req = commandString.getBytes();
				
				// send getEncryptedData command
				pd40Protocol.sendRecv(CmdType.MTLA_GET_ENCRYPTED_DATA,req,responseCode,resp);
				
				// check response code
				if(responseCode.code == 0)	// success
				{
					String responseStr = new String(resp);
					responseStr = responseStr.trim();
					String responseArray[] = responseStr.split("\\"+DELIMITER);					
					Log.d(TAG,"getEncryptedData response : " + responseArray[0] + "**************");
					if (responseArray.length > 0)
					{
						result = Utils.getResult(responseArray[0]);
					}
					
					// Field 4, not field 2, carries the value.
					if(result ==  PaymentResults.SUCCESS)
					{
						encryptedString = responseArray[4];
					}
				
				}
				else
				{
					// failed with some other error
					result = PaymentResults.FAILURE;
					Log.d(TAG,"getEncryptedData response : " + result.getDescription() + "Response code: "+responseCode.code);
				}
			
			} catch (PaymentException e)
			{
				e.printStackTrace();
				// set appropriate result and fall through.
				// Application will be notified finally at the end of this function.
				result = e.getResult();
			} catch(Exception exception)
			{
				exception.printStackTrace();
			}
			if(result ==  PaymentResults.SUCCESS)
			{
				// no error
			}
			else
			{
				// some pre-processing error or error sent by the PD40 device.
				throw new PaymentException(result);
			}
			return encryptedString;							
		}				
	}

	/**
	 * Returns the static name from the last successful open reply. It is empty before one and
	 * after close.
	 */
	@Override
	public String isPaymentDeviceInUse() {
		return pmtApplicationName;
		
	}
	
	/**
	 * Sends a buffer that is already in memory on a new thread, in 2048-byte chunks, without
	 * calling disableKeypad, and returns SUCCESS once started. Unlike the file version, a failed
	 * chunk does not stop the loop, so every chunk is sent. The result reaches the listener with
	 * no abort check.
	 */
	public PaymentResults downloadFile(int type , byte[] fileBuffer)
	{
		PaymentResults results = PaymentResults.SUCCESS;
		if(!isOpened())
		{
			results = PaymentResults.DEVICE_NOT_ENABLED;
		}
		else if(dataListener == null)
		{
			//Application needs to register their dataListener before calling this, if their dataListener is null then we return PaymentResults.NO_DATA_LISTENER
			results = PaymentResults.NO_DATA_LISTENER; 
		}
		// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
		else if(isPreviousRequestPending)
		{
			results = PaymentResults.PREVIOUS_COMMAND_PENDING;				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			results = PaymentResults.REMOVECARD_COMMAND_PENDING;				
		}
		else
		{	
			Thread downloadBufferThread = new Thread(new Runnable()
			{
				public void run() 
				{							
					PaymentResults result = PaymentResults.FAILURE;
					PaymentData resultData = new PaymentData(PaymentResults.FAILURE);
					String record = "";
					// As in the file version, this thread-local id is shared by every chunk of the
					// transfer.
					String sequenceId = Integer.toString(Utils.getRandomNumber());
					int bufferlength = 2048;
					
					String fileType = "";
					
					if(type == 0)
					{
						//application download
						fileType ="APP";
					}
					else if(type == 1)
					{
						//EMV parameter download.
						fileType = "EMVPARA";
					}
					else if(type == 2)
					{
						fileType = "FONT";
					}
					
					try 
					{
						// bytes of the buffer that are still to be sent
						int length = fileBuffer.length;
						// length counts the bytes still to send and j is the read position in
						// fileBuffer. The loop runs while length is at least 0, so an exact
						// multiple of 2048 ends with an empty END chunk.
						byte[] tempbytes = new byte[bufferlength];
						int chunkNumber = 1;
						// read position in fileBuffer
						int j = 0;
						result = PaymentResults.SUCCESS;
						while(length >= 0)
						{
							// The whole buffer fits in one chunk: it goes as START plus its
							// length, followed by an empty END. For 1000 bytes that is START1000
							// then END, and length drops to -1048, ending the loop. An empty
							// buffer sends START0 and END.
							if(1 == chunkNumber && length < bufferlength)
							{
								// whole buffer fits in one chunk: START with the data, then an empty END
								byte[] answer = downloadFilePrivate(sequenceId, fileType, "START" + length, length, fileBuffer);
								String statusStart = new String(answer).substring(0, 7);
								record = record + new String(answer);
								if(!statusStart.equals("success"))
								{
									result = PaymentResults.FAILURE;
								}
								byte[] endAnswer = downloadFilePrivate(sequenceId, fileType, "END", 0, null);
								String statusEnd = new String(endAnswer).substring(0, 7);
								record = record + new String(endAnswer);
								if(!statusEnd.equals("success"))
								{
									result = PaymentResults.FAILURE;
								}
							}
							else if(1 == chunkNumber && length >= bufferlength)
							{
								// First of several chunks: START plus the total length, carrying
								// 2048 bytes. For 5000 bytes, length then drops to 2952.
								for(int m = 0; m < bufferlength; m++, j++)
								{
									tempbytes[m] = fileBuffer[j];
								}
								byte[] answer = downloadFilePrivate(sequenceId, fileType, "START" + length, bufferlength, tempbytes);
								String statusStart = new String(answer).substring(0, 7);
								if(!statusStart.equals("success"))
								{
									result = PaymentResults.FAILURE;
								}
								record = record + new String(answer);
							}
							else if(length < bufferlength && chunkNumber > 1)
							{
								// Final partial chunk, marked END. For 5000 bytes this is 904
								// bytes; for 4096 it is 0 bytes after one LOADING chunk.
								for(int m = 0; m < length; m++, j++)
								{
									tempbytes[m] = fileBuffer[j];
								}
								byte[] answer = downloadFilePrivate(sequenceId, fileType, "END", length, tempbytes);
								String statusEnd = new String(answer).substring(0, 7);
								if(!statusEnd.equals("success"))
								{
									result = PaymentResults.FAILURE;
								}
								record = record + new String(answer);
							}
							else
							{
								// A full middle chunk, marked LOADING, that always carries 2048
								// bytes.
								for(int m = 0; m < bufferlength; m++, j++)
								{
									tempbytes[m] = fileBuffer[j];
								}
								byte[] answer = downloadFilePrivate(sequenceId, fileType, "LOADING", bufferlength, tempbytes);
								String statusLoading = new String(answer).substring(0, 7);
								record = record + new String(answer);
								if(!statusLoading.equals("success"))
								{
									result = PaymentResults.FAILURE;
								}
							}
							chunkNumber++;
							// The loop ends once length drops below zero. The final chunk leaves
							// it between -2048 and -1.
							length -= bufferlength;
							
							String responseStr2 = record.trim();
							String responseArray2[] = responseStr2.split("\\"+DELIMITER);
							Log.d(TAG,"downloadFile response : " + responseStr2);
							// the first answer's success does not undo a later chunk's failure
							if (responseArray2.length > 0 && (result != PaymentResults.FAILURE || Utils.getResult(responseArray2[0]) != PaymentResults.SUCCESS))
							{
								// The condition lets a failure stick: once result is FAILURE, a
								// SUCCESS read from field 0 of the record (the first reply's
								// status) does not overwrite it, while any other mapped value
								// still does.
								result = Utils.getResult(responseArray2[0]);									
							}
						}
				} catch (PaymentException e)
				{
					e.printStackTrace();
					result = e.getResult();
				} catch (Exception e) 
				{
					e.printStackTrace();
					result = PaymentResults.FAILURE;
				}
				resultData.setResult(result);
				// Cleared before notifying, so the listener may start another command.
				isPreviousRequestPending = false;			
				
				//send result data to application
				if(dataListener != null)
				{
					dataListener.onData(resultData);
				}
			  Thread.yield();
			 }
		});					
		isPreviousRequestPending = true;
		downloadBufferThread.start();			
		results = PaymentResults.SUCCESS;								
	   }
		return results;
	}
	
	/**
	 * Synchronous and throws on failure. The text must pass Utils.isValidDate or
	 * Utils.isValidDateFormat2. It is rebuilt as MMDDYYYY and hhmmss for the device. The pending
	 * flags are checked but never set. CONNECTION_ERROR returns normally like SUCCESS.
	 */
	public void setDateTime(final String dateTime) throws PaymentException 
	{
		if(!isOpened())
		{
			throw new PaymentException(PaymentResults.DEVICE_NOT_ENABLED);
		}
		
		// make sure no command is pending
		if(isPreviousRequestPending)
		{
			throw new PaymentException(PaymentResults.PREVIOUS_COMMAND_PENDING);
		}

		if(this.isRemoveCardPending)
		{
			throw new PaymentException(PaymentResults.REMOVECARD_COMMAND_PENDING);
		}

		// An input that passes neither check throws INVALID_VALUE before any field is built.
		if(!Utils.isValidDate(dateTime) && !Utils.isValidDateFormat2(dateTime))
		{
			throw new PaymentException(PaymentResults.INVALID_VALUE);
		}
		PaymentResults result = PaymentResults.FAILURE;
		// date and time are separated by 'T' or by a space depending on the format
		String delimit;
		// Inputs accepted by isValidDateFormat2 separate date and time with T; all others with a
		// space.
		if(Utils.isValidDateFormat2(dateTime))
		{
			delimit ="T";
		}
		else
		{
			delimit =" ";
		}
		String dateAndTime[] = dateTime.split(delimit);
		Log.d(TAG, "Date is"+ dateAndTime[0]);
		// The date part is split on hyphens as year, month and day, and sent month, day, year:
		// YYYY-MM-DD becomes MMDDYYYY.
		String dateArray[] = dateAndTime[0].split("\\-");
		// device expects MMDDYYYY and HHMMSS
		String date = dateArray[1] + dateArray[2] + dateArray[0];
		Log.d(TAG, "Date is"+ date);
		// The time part is split on colons, and its first three pieces are joined: hh:mm:ss
		// becomes hhmmss.
		String timeArray[] = dateAndTime[1].split("\\:");
		String time = timeArray[0] + timeArray[1] + timeArray[2];
		Log.d(TAG, "Time is"+ time);							
		sequenceId = Integer.toString(Utils.getRandomNumber());
		String commandString = "setDateTime" + DELIMITER + sequenceId + DELIMITER +	sessionKey + DELIMITER + date + DELIMITER + time;
		
		try
		{
			Log.d(TAG, "setDateTime command : " + commandString);

			// make setDateTime command
			byte[] resp = new byte[128];
			PD40ResponseCode responseCode = new PD40ResponseCode();
			byte[] req = commandString.getBytes();

			// send setDateTime command
			pd40Protocol.sendRecv(CmdType.MTLA_SET_DATE_TIME, req, responseCode,	resp);

			// check response code
			if (responseCode.code == 0) // success
			{
				String responseStr = new String(resp);
				responseStr = responseStr.trim();
				String responseArray[] = responseStr.split("\\" + DELIMITER);
				Log.d(TAG, "setDateTime response : " + responseStr);
				if (responseArray.length > 0) {
					result = Utils.getResult(responseArray[0]);
				}
			} else {
				// failed with some other error
				result = PaymentResults.FAILURE;
				Log.d(TAG,"setLowBatteryThreshold response : " + result.getDescription() + "Response code: "
						+ responseCode.code);
			}

		} catch (PaymentException e) 
		{
			e.printStackTrace();
			// set appropriate result and fall through.
			// Application will be notified finally at the end of this function.
			result = e.getResult();
		} 
		catch (Exception exception) 
		{
			exception.printStackTrace();
		}
		
		if (result == PaymentResults.SUCCESS	|| result == PaymentResults.CONNECTION_ERROR)
		{
			// no error
		} 
		else
		{
			// some pre-processing error or error sent by the PD40 device.
			throw new PaymentException(result);
		}
	}

	
	
	/**
	 * Synchronous. It returns the device clock inside a DateTimeInfo instead of throwing. It does
	 * not set isPreviousRequestPending around the exchange.
	 */
	public DateTimeInfo getDateTime() 
	{
		DateTimeInfo resultData;
		if(!isOpened())
		{
			resultData = new DateTimeInfo(PaymentResults.DEVICE_NOT_ENABLED);
		}
		
		// If previous request is pending then this would return PaymentResults.PREVIOUS_COMMAND_PENDING from here
		else if(isPreviousRequestPending)
		{
			resultData = new DateTimeInfo(PaymentResults.PREVIOUS_COMMAND_PENDING);				
		}
		else if(isRemoveCardPending)
		{
			// If removecard request is pending then this would return PaymentResults.REMOVECARD_COMMAND_PENDING from here
			resultData = new DateTimeInfo(PaymentResults.REMOVECARD_COMMAND_PENDING);				
		}
		else			
		{
			sequenceId = Integer.toString(Utils.getRandomNumber());
			String commandString = "getDateTime" + DELIMITER + sequenceId + DELIMITER +
									 sessionKey ;
			
			Log.d(TAG, "getDateTime command : " + commandString);
			
			resultData = new DateTimeInfo(PaymentResults.FAILURE);
			PaymentResults result = PaymentResults.FAILURE;
			try
			{				
				byte[] resp = new byte[64];
				PD40ResponseCode responseCode = new PD40ResponseCode();
				byte[] req = commandString.getBytes();

				// send getDateTime command
				pd40Protocol.sendRecv(CmdType.MTLA_GET_DATE_TIME, req, responseCode, resp);

				// check response code
				if (responseCode.code == 0) // success
				{
					String responseStr = new String(resp);
					responseStr = responseStr.trim();
					String responseArray[] = responseStr.split("\\" + DELIMITER);
					Log.d(TAG, "getDateTime response : " + responseStr);
					// Accepted only when field 0 is exactly "success"; any other reply leaves
					// FAILURE.
					if (responseArray.length > 0 && responseArray[0].equals("success")) 
					{
						result = Utils.getResult(responseArray[0]);
						if ((result == PaymentResults.SUCCESS) && (responseArray.length > 2)) 
						{
							// Field 2 is read as MMDDYYYY and rebuilt as YYYY-MM-DD. Shorter text
							// throws, and the generic catch then leaves whichever result was
							// already set.
							String month = responseArray[2].substring(0, 2);
							String day = responseArray[2].substring(2, 4);
							String year = responseArray[2].substring(4, 8);
							String date = year + "-" + month + "-" + day;
							Log.d(TAG, "getDateTime date : " + date);
							
							// Field 3 is read as hhmmss and rebuilt as hh:mm:ss. The value stored
							// in dateTime is the date, a space and the time, the same layout that
							// setDateTime accepts in its space-separated form.
							String hr = responseArray[3].substring(0, 2);
							String min = responseArray[3].substring(2, 4);
							String secs = responseArray[3].substring(4, 6);
							
							String time = hr + ":" + min + ":" + secs;
							Log.d(TAG, "getDateTime date : " + time);
							resultData.dateTime = date + " " + time;
						}
					}
				} 
				else 
				{
					Log.d(TAG,"close response : " + "Response code: " + responseCode.code);
				}

			} catch (PaymentException e) 
			{
				e.printStackTrace();
				// set appropriate result and fall through.
				// Application will be notified finally at the end of this function.
				result = e.getResult();
			} 
			catch (Exception exception) 
			{
				exception.printStackTrace();
			}
			
			resultData.setResult(result);
		}
		return resultData;
	}

}
