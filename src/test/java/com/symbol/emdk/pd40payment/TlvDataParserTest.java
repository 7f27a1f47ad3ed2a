/*
 * Checks that TlvDataParser turns hex-text TLV strings into TagData items and back unchanged.
 * Malformed text or non-hex values must fail with a PaymentException whose result is
 * INVALID_VALUE.
 */
package com.symbol.emdk.pd40payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.symbol.emdk.paymentframework.PaymentException;
import com.symbol.emdk.paymentframework.PaymentResults;
import com.symbol.emdk.paymentframework.TagData;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class TlvDataParserTest
{
	@Test
	public void readsSeveralItemsWithMultiByteTagsAndLongLengths() throws Exception
	{
		String longValue = "AB".repeat(300);
		// 9F and DF end in five set bits, and 81 has its top bit set, so 9F02, 9F7F and DF8101 are
		// multi-byte tags. 81 81 means one length byte follows: 129 bytes, or 258 hex characters.
		// 82 012C means two follow: 300 bytes.
		String tlv = "9F02060000000012505A0847617390010101199F7F8181" + "CD".repeat(129) + "DF810182012C" + longValue;
		List<TagData> items = TlvDataParser.parseTLVData(tlv);
		assertEquals(4, items.size());
		assertEquals("9F02", items.get(0).tag);
		assertEquals("000000001250", items.get(0).value);
		assertEquals("5A", items.get(1).tag);
		assertEquals("4761739001010119", items.get(1).value);
		assertEquals("9F7F", items.get(2).tag);
		assertEquals(258, items.get(2).value.length());
		assertEquals("DF8101", items.get(3).tag);
		assertEquals(longValue, items.get(3).value);
		assertEquals(tlv, TlvDataParser.createTLVDataString(items));
	}

	@Test
	public void refusesMalformedText()
	{
		// The cases are: a value shorter than its length; a cut-off tag; a tag with no length; 83
		// claiming three length bytes and more value than follows; non-hex digits; an odd count of
		// hex characters.
		for (String malformed : Arrays.asList("5A0847617390", "9F", "9F02", "5A", "5A83010203", "5A02ZZ01", "5A0"))
		{
			try
			{
				TlvDataParser.parseTLVData(malformed);
				fail(malformed);
			} catch (PaymentException e)
			{
				assertEquals(PaymentResults.INVALID_VALUE, e.getResult());
			}
		}
	}

	@Test
	public void refusesToWriteWhatIsNotHex()
	{
		try
		{
			// The text ends in G and H, which are not hex digits, so writing must throw rather
			// than output them.
			TlvDataParser.createTLVDataString(Arrays.asList(new TagData("5F2004ABCDEFGH")));
			fail();
		} catch (PaymentException e)
		{
			assertEquals(PaymentResults.INVALID_VALUE, e.getResult());
		}
	}
}
