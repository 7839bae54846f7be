/*
 * Reads a whole stream into a new array, using one shared buffer that grows as needed. readAll is
 * synchronized, so concurrent calls cannot overlap in that buffer.
 */
package com.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

class StreamReader {
	private static final int BUFFER_SIZE = 1024 * 1024;
	private static StreamReader instance = null;

	// Starts at BUFFER_SIZE and doubles whenever a reply outgrows it.
	private static byte[] buffer = new byte[BUFFER_SIZE];

	private StreamReader() {
		super();
	}

	public static synchronized StreamReader getInstance() {
		if (instance == null) {
			instance = new StreamReader();
		}

		return instance;
	}

	public synchronized byte[] readAll(DataInputStream is) throws IOException {
		int len = 0;
		int count = 0;

		// Each read asks for 1024 bytes at offset len, and the check below keeps at least 1024
		// bytes free, so no read runs past the end.
		while ((count = is.read(buffer, len, 1024)) > 0) {
			len += count;
			if (len + 1024 > buffer.length) {
				buffer = Arrays.copyOf(buffer, buffer.length * 2);
			}
		}

		// Copies out exactly len bytes, because the next call reuses the shared buffer.
		byte[] outBuffer = new byte[len];

		System.arraycopy(buffer, 0, outBuffer, 0, len);
		return outBuffer;
	}
}
