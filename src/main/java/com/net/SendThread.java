/*
 * Posts a parameter list as a form body on its own thread and hands the reply bytes to a Handler.
 * Each params entry is a String array with the value at 0 and the key at 1. On success the handler
 * gets a Message whose Bundle holds "data" and "dataSize". A non-200 status, an empty body or any
 * exception instead calls owner.onConnectFailed() and resets the owner's pending request to -1.
 */
package com.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

class SendThread extends Thread implements Runnable {
	private SignedRequest owner;
	private String url;
	private Handler handler;
	private Vector params;

	public SendThread(SignedRequest owner, String url, Vector params, Handler h) {
		this.owner = owner;
		this.url = url;
		this.params = params;
		this.handler = h;
	}

	/**
	 * Called by SignedRequest.cancel(), so a late reply is still read but not delivered.
	 */
	protected void clearHandler() {
		this.handler = null;
	}

	public void run() {
		try {
			StringBuffer sb = new StringBuffer();

			// Entries with a null value are left out. Example: {"1.0","38"} then {"ch","40"} give
			// "38=1.0&40=ch".
			for (int i = 0; i < params.size(); i++) {
				String[] p = (String[]) params.elementAt(i);

				if (p[0] != null) {
					sb.append(p[1] + "=" + p[0]);

					if (i != params.size() - 1) {
						sb.append("&");
					}
				}
			}

			URL url = new URL(this.url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Charset", "ascii");
			connection.setRequestProperty("contentType", "ascii");
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setConnectTimeout(5000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);

			// After SignedRequest.send every value is Base64 text, so ASCII covers it.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), "ascii"));

			out.write(sb.toString());
			out.flush();
			out.close();

			// Only status 200 counts as success.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				byte[] data;
				DataInputStream is = new DataInputStream(connection.getInputStream());
				data = StreamReader.getInstance().readAll(is);
				is.close();

				if (data.length > 0) {
					Message msg = null;

					// With no handler the data is dropped; cancel() relies on this to suppress a
					// reply.
					if (handler != null) {
						msg = handler.obtainMessage();
					}

					if (msg != null) {
						Bundle bundle = new Bundle();

						bundle.putInt("dataSize", data.length);
						bundle.putByteArray("data", data);
						msg.setData(bundle);
					}

					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					owner.onConnectFailed();
					owner.setPendingRequest(-1);
				}
			} else {
				owner.onConnectFailed();
				owner.setPendingRequest(-1);
			}

			connection.disconnect();
		} catch (Exception e) {
			// Network and stream errors get the same handling as a bad status.
			owner.onConnectFailed();
			owner.setPendingRequest(-1);
			e.printStackTrace();
		}
	}

}
