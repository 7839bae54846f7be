// Stand-in for the payment SDK: a billing service that takes the signed order and always answers unpaid
// (status 6001) in the SDK's "resultStatus={…};memo={…};result={…}" form.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={订单未支付};result={}";
	}
}
