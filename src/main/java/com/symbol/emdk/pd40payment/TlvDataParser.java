/*
 * Converts between a hex string of BER-TLV items placed one after another and a list of TagData.
 * parseTLVData walks the string two hex characters per byte, decoding each tag and length to find
 * where the item ends, and builds each TagData from that item's whole text. createTLVDataString
 * writes each item's tag, a computed length field and the value. readByte and isHex do all the
 * checking, so malformed input always ends in INVALID_VALUE.
 */
package com.symbol.emdk.pd40payment;

import com.symbol.emdk.paymentframework.PaymentException;
import com.symbol.emdk.paymentframework.PaymentResults;
import com.symbol.emdk.paymentframework.TagData;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes EMV BER-TLV data objects as hex text. */
public class TlvDataParser
{
	/** Every item of the hex text, in order; INVALID_VALUE for text that is not whole items. */
	public static ArrayList<TagData> parseTLVData(String tlvData) throws PaymentException
	{
		ArrayList<TagData> items = new ArrayList<TagData>();
		int position = 0;
		while (position < tlvData.length())
		{
			int start = position;
			// a first tag byte with its low five bits set goes on while bit 8 of the next is set
			int tagByte = readByte(tlvData, position);
			position += 2;
			// All five low bits set mean a multi-byte tag: for 9F02, 9F & 1F = 1F, then 02 has bit
			// 8 clear, so the tag ends there.
			if ((tagByte & 0x1F) == 0x1F)
			{
				do
				{
					tagByte = readByte(tlvData, position);
					position += 2;
				} while ((tagByte & 0x80) != 0);
			}
			int length = readByte(tlvData, position);
			position += 2;
			if (length == 0x81 || length == 0x82)
			{
				// Long form: 81 is followed by one length byte, 82 by two; 82 01 2C gives 0x012C =
				// 300 bytes.
				int lengthBytes = length - 0x80;
				length = 0;
				for (int i = 0; i < lengthBytes; i++, position += 2)
				{
					length = (length << 8) | readByte(tlvData, position);
				}
			}
			else if (length > 0x80)
			{
				throw new PaymentException(PaymentResults.INVALID_VALUE);
			}
			position += 2 * length;
			// Checks that the item fits in the text and that its value characters, which readByte
			// never saw, are hex.
			if (position > tlvData.length() || !isHex(tlvData.substring(start, position)))
			{
				throw new PaymentException(PaymentResults.INVALID_VALUE);
			}
			items.add(new TagData(tlvData.substring(start, position)));
		}
		return items;
	}

	/** The items as one hex string; INVALID_VALUE for a tag or value that is not whole hex bytes. */
	public static String createTLVDataString(List<TagData> tagData) throws PaymentException
	{
		StringBuilder tlv = new StringBuilder();
		for (TagData item : tagData)
		{
			if (item.tag.isEmpty() || !isHex(item.tag) || !isHex(item.value))
			{
				throw new PaymentException(PaymentResults.INVALID_VALUE);
			}
			// The length counts bytes, two hex characters each; 200 bytes is above 0x7F, so it is
			// written as 81C8.
			int length = item.value.length() / 2;
			tlv.append(item.tag);
			if (length > 0xFF)
			{
				tlv.append(String.format("82%04X", length));
			}
			else if (length > 0x7F)
			{
				tlv.append(String.format("81%02X", length));
			}
			else
			{
				tlv.append(String.format("%02X", length));
			}
			tlv.append(item.value);
		}
		return tlv.toString();
	}

	private static int readByte(String hex, int position) throws PaymentException
	{
		if (position + 2 > hex.length() || !isHex(hex.substring(position, position + 2)))
		{
			throw new PaymentException(PaymentResults.INVALID_VALUE);
		}
		return Integer.parseInt(hex.substring(position, position + 2), 16);
	}

	private static boolean isHex(String text)
	{
		return text.length() % 2 == 0 && text.matches("[0-9A-Fa-f]*");
	}
}
