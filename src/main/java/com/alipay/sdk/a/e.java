/*
 * Runs one message through d.b() on the main thread and reports any returned error directly under
 * the message's clientId.
 */
package com.alipay.sdk.a;

import org.json.JSONException;

class e
	implements Runnable
{
	final a_2 a;
	final d b_2;

	e(d dispatcher, a_2 message) {
		this.b_2 = dispatcher;
		this.a = message;
	}

	public void run()
	{
		b error = this.b_2.b(this.a);
		if (error != b.NONE_ERROR)
			try
			{
				this.b_2.a(this.a.a(), error, true);
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}
	}
}
