package com.net;

import java.io.DataInputStream;
import java.io.IOException;

class StreamReader {
	private static final int BUFFER_SIZE = 1024 * 1024;
	private static StreamReader instance = null;

	private static final byte[] buffer = new byte[BUFFER_SIZE];

	private StreamReader() {
		super();
	}

	public static StreamReader getInstance() {
		if (instance == null) {
			instance = new StreamReader();
		}

		return instance;
	}

	public synchronized byte[] readAll(DataInputStream is) throws IOException {
		int len = 0;
		int count = 0;

		while ((count = is.read(buffer, len, 1024)) > 0) {
			len += count;
		}

		byte[] outBuffer = new byte[len];

		System.arraycopy(buffer, 0, outBuffer, 0, len);
		return outBuffer;
	}
}
