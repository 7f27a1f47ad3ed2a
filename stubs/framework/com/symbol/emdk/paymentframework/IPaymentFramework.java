/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

import java.util.List;

/** What the payment framework calls on a payment device plug-in. */
public interface IPaymentFramework
{
	/** Takes each result that the plug-in delivers on its own thread. */
	interface PaymentDataListener
	{
		void onData(PaymentData data);
	}

	void setInterfaceConfig(InterfaceConfig interfaceConfig);

	void initialize(InterfaceConfig config) throws PaymentException;

	void release();

	void setOnDataListener(PaymentDataListener listener);

	String getLibraryVersion();

	String getApplicationVersion();

	String getFirmwareVersion();

	boolean isOpened();

	void open(String applicationName, int securityMode) throws PaymentException;

	void close() throws PaymentException;

	PaymentResults abort();

	PaymentResults promptMenu(String messageline1, String messageline2, String choice1, String choice2,
			String choice3, String choice4, int readTimeout);

	PaymentResults promptMessage(String messageLine1, String messageLine2, String messageLine3,
			String messageLine4, Boolean getUserConfirmation, int timeout);

	PaymentResults promptPin(String accountNumber, int minPinLength, int maxPinLength, boolean isPinOptional,
			int readTimeOut, PromptPinMessage promptPinMsg);

	PaymentResults promptPin(String accountNumber, int minPinLength, int maxPinLength, boolean isPinOptional,
			int readTimeOut);

	PaymentResults enableKeypad(int timeOut, boolean defaultTimeout);

	PaymentResults disableKeypad();

	PaymentResults readCardData(double amount, double otherAmount, int readMode, int readTimeOut);

	PaymentResults readCardData(double amount, double otherAmount, int readMode, ReadCardMessage readCardMsg,
			int readTimeOut);

	BatteryData getBatteryLevel();

	BatteryData getLowBatteryThreshhold();

	PaymentResults setLowBatteryThreshold(int lowThreshold, String lowBatterMessage);

	PaymentResults promptAdditionalInfo(double amount, int langCode, boolean promptForTip, boolean cashBack,
			double surcharge, int timeOut);

	MacData createMac(String u8MacData);

	PaymentResults getEmvTags(List<String> emvTags);

	PaymentResults setEmvTags(List<String> emvTagData);

	PaymentResults authorizeCard(double amount, double otherAmount, int merchantDecision, List<String> tags,
			boolean displayResult, boolean pinTryExceedStatus, boolean displayAmount, boolean displayAppExpired,
			int timeOut);

	PaymentResults validateMac(String u8MacBlock, int langCode, String u8TpkKey, String u8TakKey,
			String message1, String message2, String u8MacData);

	PaymentResults completeOnlineEmv(int hostDecision, boolean displayResult, List<TagData> tagData);

	void setParameter(String paramName, String paramValue) throws PaymentException;

	String getParameter(String paramName) throws PaymentException;

	void setConfig(PaymentConfig paymentconfig) throws PaymentException;

	PaymentConfig getConfig();

	InterfaceConfig getInterfaceConfig() throws PaymentException;

	PaymentResults removeCard(String message1, String message2);

	PaymentResults downloadFile(int type, String fileLocation);

	PaymentResults downloadFile(int type, byte[] fileBuffer);

	String isPaymentDeviceInUse();

	void setDateTime(String dateTime) throws PaymentException;

	DateTimeInfo getDateTime();
}
