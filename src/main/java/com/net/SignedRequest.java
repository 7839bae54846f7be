/*
 * Prepares and sends requests. It appends a formatted 1.0f, the channel id and a per-request id
 * (eid) under numeric keys. It then hides every other value with an XOR pad derived from the eid
 * plus Base64, and hides the eid by reordering its bytes. The eid counter is static, seeded once
 * per process from eid.bin under the base path (or at random when that file is absent), and
 * written back to the file by each nextEid(). SendThread does the network work and reports failure
 * through onConnectFailed() and setPendingRequest(-1).
 */
package com.net;

import android.os.Handler;

import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;

import it.sauronsoftware.base64.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SignedRequest {
	private SendThread sendThread;
	/**
	 * -1 means no pending request; SendThread writes it on failure.
	 */
	private int pendingRequest = -1;
	/**
	 * Zero means not loaded yet, so only the first instance in a process reads eid.bin.
	 */
	public static int eidCounter = 0;

	public SignedRequest() {
		super();
		if (eidCounter == 0) {
			try {
				File eidFile = new File(AppUtils.getBasePath() + "//eid.bin");

				if (eidFile != null && eidFile.exists()) {
					DataInputStream s = new DataInputStream(new FileInputStream(eidFile));

					try {
						// Starts 100 past the stored value.
						eidCounter = (s.readInt() + 100);
					} finally {
						s.close();
					}
				} else {
					eidCounter = (int) Math.abs(Math.random() * Integer.MAX_VALUE);

					// The file is created empty so that nextEid() has somewhere to write.
					eidFile.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * XORs each byte of the default-charset bytes with pad, then applies Base64; null stays null.
	 */
	private static String xorEncode(byte pad, String text) {
		if (text != null) {
			byte[] data = text.getBytes();

			for (int i = 0; i < data.length; i++) {
				data[i] ^= pad;
			}

			return new String(Base64.encode(data));
		}

		return null;
	}

	private void addDeviceParams(Vector params) {
		// SendThread writes each key before "="; key "70" marks the eid, which encryptParams looks
		// for.
		params.addElement(new String[] {AppUtils.formatFloat(1.0f, 1), "38"});
		params.addElement(new String[] { AppConstants.channelId, "40"});
		params.addElement(new String[] {Integer.valueOf(nextEid()).toString(), "70"});
	}

	private void encryptParams(Vector params) {
		String[] eid = null;

		// Takes the first entry keyed "70".
		for (int i = 0; i < params.size(); i++) {
			String[] p = (String[]) params.elementAt(i);

			if (p[1].equals("70")) {
				eid = p;

				break;
			}
		}

		if (eid != null) {
			byte pad = 0;
			int eidValue = Integer.valueOf(eid[0]);

			// the XOR pad is the XOR of the four bytes of the eid
			pad = (byte) (eidValue & 0xFF);

			byte byte1 = (byte) ((eidValue >> 8) & 0xFF);
			byte byte2 = (byte) ((eidValue >> 16) & 0xFF);
			byte byte3 = (byte) ((eidValue >> 24) & 0xFF);

			// Example: eid 0x04030201 gives pad 01^02^03^04 = 0x04.
			pad = (byte) (pad ^ byte1 ^ byte2 ^ byte3);

			for (int i = 0; i < params.size(); i++) {
				String[] p = (String[]) params.elementAt(i);

				if (!p[1].equals("70")) {
					p[0] = xorEncode(pad, p[0]);
				}
			}

			int hashCode = eidValue;

			// reorder the bytes of the eid before encoding it
			int shuffledEid = (hashCode >> 8 & 0xFF)
					| (hashCode << 8 & 0xFF000000 | 0 | hashCode << 16 & 0x00FF0000 | hashCode >> 16 & 0x0000FF00);

			eid[0] = new String(Base64.encode(Integer.valueOf(shuffledEid).toString()));
		} else {
			AppUtils.printThenCrash("wrong encryptIndex!");
		}
	}

	/**
	 * Returns the current counter, then saves the advanced value to eid.bin, which the constructor
	 * must already have created.
	 */
	public static int nextEid() {
		int currEid = eidCounter;

		eidCounter = (int) (eidCounter + (Math.abs(Math.random()) % 3 + 1));

		try {
			File eidFile = new File(AppUtils.getBasePath() + "//eid.bin");

			if (eidFile != null && eidFile.exists()) {
				DataOutputStream s = new DataOutputStream(new FileOutputStream(eidFile));

				s.writeInt(eidCounter);
				s.close();
			} else {
				AppUtils.printThenCrash("file not exists!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return currEid;
	}

	public int getPendingRequest() {
		return pendingRequest;
	}

	public void setPendingRequest(int pendingRequest) {
		this.pendingRequest = pendingRequest;
	}

	/**
	 * Changes params in place, so a reused Vector would get the entries again and have its values
	 * encoded twice.
	 */
	public void send(String url, Vector params, Handler h) {
		addDeviceParams(params);
		encryptParams(params);

		sendThread = new SendThread(this, url, params, h);
		sendThread.start();
	}

	public void onConnectFailed() {
		BaseActivity.sendDataMessage("网络无法连接，请稍后再试");
	}

	public void cancel() {
		// Only the latest thread's handler is cleared; its request still runs and the reply is
		// discarded.
		if (sendThread != null) {
			sendThread.clearHandler();
		}
	}
}
