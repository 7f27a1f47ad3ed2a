/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

public enum PaymentResults
{
	SUCCESS("Success"),
	FAILURE("Failure"),
	NO_DATA_LISTENER("No data listener is registered"),
	PREVIOUS_COMMAND_PENDING("A previous request is still pending"),
	REMOVECARD_COMMAND_PENDING("A remove card request is still pending"),
	CONNECTION_ERROR("The link to the payment device failed"),
	ALREADY_ENABLED("The payment device is already enabled"),
	DEVICE_IN_USE("The payment device is in use by another application"),
	ALREADY_CLOSED("The payment device is already closed"),
	ENABLE_FAILED("Enabling the payment device failed"),
	DISABLE_FAILED("Disabling the payment device failed"),
	DEVICE_NOT_ENABLED("The payment device is not enabled"),
	CANNOT_ABORT("The request cannot be aborted"),
	INVALID_VALUE("Invalid value"),
	OK_KEY_PRESSED("OK key pressed"),
	CANCEL_KEY_PRESSED("Cancel key pressed"),
	TIMED_OUT("Timed out"),
	INVALID_PIN_LENGTH("Invalid PIN length"),
	FILE_NOT_FOUND("File not found");

	private final String description;

	PaymentResults(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}
}
