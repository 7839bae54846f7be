/*
 * Turns incoming JSON requests into a_2 "call" messages and runs them on the Android main thread,
 * where only the function "toast" has an effect. a(String) parses a request, a(a_2) validates it
 * and posts an e, e calls b(), and b() passes toasts to c(), which schedules f once the toast's
 * display time has passed. Failures go back as a "callback" message that carries the clientId and
 * the error's ordinal under "error".
 */
package com.alipay.sdk.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class d
{
	/**
	 * Receives callbacks that are sent directly.
	 */
	c a;
	private Context context;

	public d(Context context, c bridge)
	{
		this.context = context;
		this.a = bridge;
	}

	/**
	 * Runs the task inline when already on the main thread and otherwise posts it to the main
	 * looper; null is ignored.
	 */
	private static void a(Runnable runnable)
	{
		if (runnable != null)
			if (Looper.getMainLooper() != Looper.myLooper())
				new Handler(Looper.getMainLooper()).post(runnable);
			else
				runnable.run();
	}

	/**
	 * An empty clientId gets no reply. With direct false, the overload picked for an a_2 argument
	 * is a(a_2), so the callback takes the same validation and main-thread path as a call.
	 */
	final void a(String clientId, b error, boolean direct)
			throws JSONException
	{
		if (!TextUtils.isEmpty(clientId))
		{
			JSONObject json = new JSONObject();
			json.put("error", error.ordinal());
			a_2 callback = new a_2("callback");
			callback.a(json);
			callback.a(clientId);
			if (direct)
				this.a.a(callback);
			else
				a(callback);
		}
	}

	final b b(a_2 message)
	{
		// Returns NONE_ERROR whatever the function name is.
		if ((message != null) && ("toast".equals(message.b())))
			c(message);
		return b.NONE_ERROR;
	}

	private void c(a_2 message)
	{
		// Example: a duration of 3000 gives LENGTH_LONG and a 3.5 s delay; a missing duration
		// reads as 0 and gives a short toast.
		JSONObject json = message.c();
		String content = json.optString("content");
		int duration = json.optInt("duration");
		// 0 is a short toast, 1 a long one
		if (duration < 2500)
			duration = Toast.LENGTH_SHORT;
		else
			duration = Toast.LENGTH_LONG;
		Toast.makeText(this.context, content, duration).show();
		// the answer follows once the toast is gone: a short one shows 2 s, a long one 3.5 s
		new Timer().schedule(new f(this, message), duration == Toast.LENGTH_SHORT ? 2000 : 3500);
	}

	public void a(a_2 message)
			throws JSONException
	{
		// A null message is dropped, and an empty function name is answered at once with
		// INVALID_PARAMETER.
		if (message != null)
			if (TextUtils.isEmpty(message.b()))
				a(message.a(), b.INVALID_PARAMETER, true);
			else
				a(new e(this, message));
	}

	public void a(String json)
	{
		String clientId = null;
		try
		{
			JSONObject request = new JSONObject(json);
			clientId = request.getString("clientId");
			// An empty clientId ends here without a reply, because every reply is keyed on it.
			if (TextUtils.isEmpty(clientId))
				return;
			Object value = request.getJSONObject("param");
			JSONObject param = null;
			if ((value instanceof JSONObject))
				param = (JSONObject)value;
			value = request.getString("func");
			String bundleName = request.getString("bundleName");
			a_2 call = new a_2("call");
			call.b(bundleName);
			call.c((String)value);
			call.a(param);
			call.a(clientId);
			a(call);
		}
		catch (Exception ex)
		{
			// A missing key or bad JSON lands here, and a RUNTIME_ERROR reply goes out only if
			// clientId had already been read.
			ex.printStackTrace();
			if (!TextUtils.isEmpty(clientId))
			{
				try
				{
					a(clientId, b.RUNTIME_ERROR, true);
				}
				catch (JSONException jsonException)
				{
					jsonException.printStackTrace();
				}
			}
		}
	}
}
