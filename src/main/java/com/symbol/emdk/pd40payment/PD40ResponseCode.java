/*
 * Filled by sendRecv from the answer's response-code byte, sign-extended.
 */
package com.symbol.emdk.pd40payment;

/** The response code of the device's answer frame: 0 is a good answer. */
public class PD40ResponseCode
{
	public int code;
}
