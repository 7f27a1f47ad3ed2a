/*
 * Frames requests for BluetoothComm and routes each answer back to its caller. sendRecv parks a
 * one-slot queue in waiting under the command code, writes the frame and blocks on that queue.
 * receive runs in a loop on BluetoothComm's receiver thread: it checks one incoming frame and
 * offers its response code and payload to the queue for that code. fail offers a PaymentException
 * to every parked queue. A second request under the same code replaces the first one's entry in
 * the map.
 */
package com.symbol.emdk.pd40payment;

import com.symbol.emdk.paymentframework.PaymentException;
import com.symbol.emdk.paymentframework.PaymentResults;
import com.symbol.emdk.pd40payment.PD40Cmd.CmdType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Frames the requests to the payment device and hands each answer to the request that waits for it.
 * A request: STX, command code, length (two bytes), payload, ETX, check byte.
 * An answer: STX, command code, response code, length (two bytes), payload, ETX, check byte.
 * The check byte is the XOR of every byte from the command code to the end of the payload.
 */
public class PD40Protocol
{
	static final int STX = 0x02;
	static final int ETX = 0x03;
	static final int MAX_PAYLOAD = 0xFFFF;

	public final BluetoothComm bluetoothComm = new BluetoothComm(this);

	/** The requests that wait for an answer, by command code: each gets an answer frame or an error. */
	private final Map<Byte, BlockingQueue<Object>> waiting = new ConcurrentHashMap<Byte, BlockingQueue<Object>>();

	public void sendRecv(CmdType cmdType, byte[] req, PD40ResponseCode responseCode, byte[] resp) throws PaymentException
	{
		if (req.length > MAX_PAYLOAD)
		{
			throw new PaymentException(PaymentResults.INVALID_VALUE);
		}
		BlockingQueue<Object> answer = new ArrayBlockingQueue<Object>(1);
		// Registered before the frame is written, so an answer that arrives at once still finds
		// its queue.
		waiting.put(cmdType.code, answer);
		try
		{
			// Six bytes of framing around the payload: payload 10 20 under code 09 gives 02 09 00
			// 02 10 20 03, then check 09^00^02^10^20 = 0x3B.
			byte[] frame = new byte[req.length + 6];
			frame[0] = STX;
			frame[1] = cmdType.code;
			frame[2] = (byte) (req.length >> 8);
			frame[3] = (byte) req.length;
			System.arraycopy(req, 0, frame, 4, req.length);
			frame[frame.length - 2] = ETX;
			frame[frame.length - 1] = check(frame, 1, frame.length - 2);
			bluetoothComm.write(frame);

			Object received = answer.poll(bluetoothComm.interfaceConfig.getReceiveTimeout(), TimeUnit.MILLISECONDS);
			if (received == null)
			{
				throw new PaymentException(PaymentResults.TIMED_OUT);
			}
			if (received instanceof PaymentException)
			{
				throw (PaymentException) received;
			}
			byte[] answerFrame = (byte[]) received;
			responseCode.code = answerFrame[0];
			// The first byte is the response code; the payload is cut to the shorter of itself and
			// resp, and the rest of resp is left as it was.
			System.arraycopy(answerFrame, 1, resp, 0, Math.min(answerFrame.length - 1, resp.length));
		} catch (InterruptedException e)
		{
			throw new PaymentException(PaymentResults.TIMED_OUT);
		} finally
		{
			// Removes only this call's own queue, so a newer request under the same code keeps its
			// entry.
			waiting.remove(cmdType.code, answer);
		}
	}

	/** Sends the abort request while another request may still wait for its own answer. */
	public void sendRecvAbort(CmdType cmdType, byte[] req, PD40ResponseCode responseCode, byte[] resp) throws PaymentException
	{
		sendRecv(cmdType, req, responseCode, resp);
	}

	/** Reads one answer frame and hands it on; a broken frame fails every waiting request. */
	void receive(InputStream input) throws IOException
	{
		DataInputStream in = new DataInputStream(input);
		if (in.readUnsignedByte() != STX)
		{
			fail(PaymentResults.CONNECTION_ERROR);
			return;
		}
		byte[] header = new byte[4];
		in.readFully(header);
		int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
		byte[] body = new byte[length + 2];
		in.readFully(body);
		// header holds command code, response code and the two length bytes; code 09, response 00,
		// length 0001, payload 50 gives 09^00^00^01^50 = 0x58. The cast back to byte keeps the low
		// eight bits, so sign extension does not matter.
		int check = header[0] ^ header[1] ^ header[2] ^ header[3] ^ check(body, 0, length);
		if (body[length] != ETX || (byte) check != body[length + 1])
		{
			fail(PaymentResults.CONNECTION_ERROR);
			return;
		}
		// An answer whose command code has no waiting request is read and dropped.
		BlockingQueue<Object> answer = waiting.get(header[0]);
		if (answer != null)
		{
			// response code, then the payload
			byte[] answerFrame = new byte[length + 1];
			answerFrame[0] = header[1];
			System.arraycopy(body, 0, answerFrame, 1, length);
			answer.offer(answerFrame);
		}
	}

	/** Fails every request that waits for an answer. */
	void fail(PaymentResults result)
	{
		for (BlockingQueue<Object> answer : waiting.values())
		{
			// offer never blocks: a queue that already holds an answer keeps it, and the error is
			// dropped.
			answer.offer(new PaymentException(result));
		}
	}

	private static byte check(byte[] bytes, int from, int to)
	{
		byte check = 0;
		for (int i = from; i < to; i++)
		{
			check ^= bytes[i];
		}
		return check;
	}
}
