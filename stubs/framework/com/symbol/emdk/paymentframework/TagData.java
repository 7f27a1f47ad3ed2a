/*
 * Stand-in for the payment framework's API, which loads this plug-in and can't be had here:
 * written from what the plug-in calls, nothing more.
 */
package com.symbol.emdk.paymentframework;

/** One EMV data object, its tag and value as hex text. */
public class TagData
{
	public final String tag;
	public final String value;

	/** Reads one BER-TLV item given as hex text: tag, length, value. */
	public TagData(String tlv)
	{
		int end = 2;
		if ((Integer.parseInt(tlv.substring(0, 2), 16) & 0x1F) == 0x1F)
		{
			do
			{
				end += 2;
			} while ((Integer.parseInt(tlv.substring(end - 2, end), 16) & 0x80) != 0);
		}
		tag = tlv.substring(0, end);
		int length = Integer.parseInt(tlv.substring(end, end + 2), 16);
		end += 2;
		if (length > 0x80)
		{
			int lengthBytes = length - 0x80;
			length = Integer.parseInt(tlv.substring(end, end + 2 * lengthBytes), 16);
			end += 2 * lengthBytes;
		}
		value = tlv.substring(end, end + 2 * length);
	}
}
