// Stand-in for the payment SDK: a bridge message: its type, the caller's client id, the function called,
// the bundle it is in and its parameters.
package com.alipay.sdk.a;

import org.json.JSONObject;

public class a_2 {
	private final String type;
	private String clientId;
	private String func;
	private String bundleName;
	private JSONObject param;

	public a_2(String type) {
		this.type = type;
	}

	public String a() {
		return clientId;
	}

	public void a(String clientId) {
		this.clientId = clientId;
	}

	public String b() {
		return func;
	}

	public void c(String func) {
		this.func = func;
	}

	public void b(String bundleName) {
		this.bundleName = bundleName;
	}

	public JSONObject c() {
		return param;
	}

	public void a(JSONObject param) {
		this.param = param;
	}
}
