/*
 * Encodes and decodes single WebSocket frames on byte streams. read parses the two header bytes,
 * any extended length, the optional 4-byte mask and the payload, then unmasks the payload in
 * place. write builds the whole frame in a memory buffer and sends it with one write and a flush.
 * A Frame only holds fin, opcode and payload between these two steps.
 */
package com.belrora.qahttpd.websocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * One WebSocket frame (RFC 6455): reads and writes masked or unmasked frames with 7-, 16- and
 * 64-bit payload lengths.
 */
public class Frame {

	public static final int OPCODE_CONTINUATION = 0;
	public static final int OPCODE_TEXT = 1;
	public static final int OPCODE_BINARY = 2;
	public static final int OPCODE_CLOSE = 8;
	public static final int OPCODE_PING = 9;
	public static final int OPCODE_PONG = 10;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final boolean fin;
	private final int opcode;
	private final byte[] payload;

	public Frame(boolean fin, int opcode, byte[] payload) {
		this.fin = fin;
		this.opcode = opcode;
		this.payload = payload;
	}

	/**
	 * Reads the next frame and unmasks its payload. Returns null when the stream ends before the
	 * first byte of a frame; throws IOException when the payload is longer than maxPayloadLength.
	 */
	public static Frame read(InputStream in, long maxPayloadLength) throws IOException {
		// Bit 7 of b0 is FIN and its low 4 bits are the opcode. End of stream here falls between
		// frames, so read returns null instead of throwing.
		int b0 = in.read();
		if (b0 < 0) {
			return null;
		}
		int b1 = readByte(in);
		long length = b1 & 0x7F;
		if (length == 126) {
			// Java evaluates the left readByte first, so the first byte is the high byte: bytes
			// 0x01 0x2C give 300.
			length = (readByte(in) << 8) | readByte(in);
		} else if (length == 127) {
			length = 0;
			// The 64-bit length is big-endian. If its top bit is set, the long goes negative, and
			// the check below rejects it.
			for (int i = 0; i < 8; i++) {
				length = (length << 8) | readByte(in);
			}
		}
		// The length is checked before the buffer is allocated, so a large declared length fails
		// here instead of reserving memory.
		if (length < 0 || length > maxPayloadLength) {
			throw new IOException("WebSocket frame payload too large: " + length);
		}
		byte[] mask = null;
		if ((b1 & 0x80) != 0) {
			mask = new byte[4];
			readFully(in, mask);
		}
		byte[] payload = new byte[(int) length];
		readFully(in, payload);
		if (mask != null) {
			for (int i = 0; i < payload.length; i++) {
				// The 4-byte mask repeats along the payload, so payload byte 5 is XORed with
				// mask[1].
				payload[i] ^= mask[i % 4];
			}
		}
		return new Frame((b0 & 0x80) != 0, b0 & 0x0F, payload);
	}

	/**
	 * Writes this frame and flushes; a client must mask its frames, a server must not.
	 */
	public void write(OutputStream out, boolean masked) throws IOException {
		// 14 is the largest header: 2 fixed bytes, 8 length bytes and 4 mask bytes.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(payload.length + 14);
		bout.write((fin ? 0x80 : 0) | (opcode & 0x0F));
		int maskBit = masked ? 0x80 : 0;
		// Lengths 0 to 125 fit in the 7-bit field. Up to 65535 uses marker 126 with 2 bytes, and
		// anything larger uses marker 127 with 8 bytes.
		if (payload.length < 126) {
			bout.write(maskBit | payload.length);
		} else if (payload.length <= 0xFFFF) {
			bout.write(maskBit | 126);
			// write(int) keeps only the low 8 bits, so each shift selects one byte of the length.
			bout.write(payload.length >> 8);
			bout.write(payload.length);
		} else {
			bout.write(maskBit | 127);
			for (int i = 7; i >= 0; i--) {
				bout.write((int) ((long) payload.length >> (8 * i)));
			}
		}
		if (masked) {
			byte[] mask = new byte[4];
			RANDOM.nextBytes(mask);
			bout.write(mask);
			for (int i = 0; i < payload.length; i++) {
				bout.write(payload[i] ^ mask[i % 4]);
			}
		} else {
			bout.write(payload);
		}
		// The frame is sent in one write so its bytes are not split across separate writes to the
		// stream.
		out.write(bout.toByteArray());
		out.flush();
	}

	public boolean isFin() {
		return fin;
	}

	public int getOpcode() {
		return opcode;
	}

	public byte[] getPayload() {
		return payload;
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException("WebSocket frame incomplete");
		}
		return b;
	}

	private static void readFully(InputStream in, byte[] data) throws IOException {
		int offset = 0;
		while (offset < data.length) {
			int n = in.read(data, offset, data.length - offset);
			if (n < 0) {
				throw new EOFException("WebSocket frame incomplete");
			}
			offset += n;
		}
	}
}
