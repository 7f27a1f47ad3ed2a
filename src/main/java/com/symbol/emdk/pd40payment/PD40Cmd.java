/*
 * Lists the device commands, each with the one-byte code that a request frame carries in its
 * second byte; PD40Protocol also uses that code as the key that matches an answer to the request
 * waiting for it.
 */
package com.symbol.emdk.pd40payment;

/** The commands of the payment device's protocol. */
public class PD40Cmd
{
	public enum CmdType
	{
		MTLA_OPEN(0x01),
		MTLA_CLOSE(0x02),
		MTLA_SETSESSION_KEY(0x03),
		MTLA_ABORT(0x04),
		MTLA_MENU(0x05),
		MTLA_MESSAGE(0x06),
		MTLA_ENABLE_KEY(0x07),
		MTLA_DISABLE_KEY(0x08),
		MTLA_GETBATTERY_LEVEL(0x09),
		MTLA_GETBATTERY_THRESHOLD(0x0A),
		MTLA_SETBATTERY_THRESHOLE(0x0B),
		MTLA_OTHERINFO(0x0C),
		MTLA_CREATMAC(0x0D),
		MTLA_VALIDATE_MAC(0x0E),
		MTLA_GETEMVTAG(0x0F),
		MTLA_SETEMVTAG(0x10),
		MTLA_AUTHORIZE_CARD(0x11),
		MTLA_EMVOLINE_FINISH(0x12),
		MTLA_SETPARAMETER(0x13),
		MTLA_GETPARAMETER(0x14),
		MTLA_REMOVECARD(0x15),
		MTLA_DOWNLOAD_FILE(0x16),
		MTLA_READ_CARDDATA(0x17),
		MTLA_GETPIN(0x18),
		MTLA_GET_ENCRYPTED_DATA(0x19),
		MTLA_SET_DATE_TIME(0x1A),
		MTLA_GET_DATE_TIME(0x1B);

		/** The code that the command's frames carry. */
		public final byte code;

		CmdType(int code)
		{
			// Every code here is at most 0x1B, so the narrowing cast never changes the value.
			this.code = (byte) code;
		}
	}
}
