// Stand-in for the payment SDK: the bridge to the payment page that d sends its answers through.
package com.alipay.sdk.a;

public interface c {
	void a(a_2 message);
}
