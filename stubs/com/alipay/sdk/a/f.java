// Stand-in for the payment SDK: runs after d's toast and answers the caller through the bridge.
package com.alipay.sdk.a;

import java.util.TimerTask;

import org.json.JSONException;

class f extends TimerTask {
	final d a;
	final a_2 b_2;

	f(d dispatcher, a_2 message) {
		this.a = dispatcher;
		this.b_2 = message;
	}

	public void run() {
		try {
			this.a.a(this.b_2.a(), b.NONE_ERROR, true);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
}
