/*
 * Runs a payment through the Alipay SDK's PayTask with the given order string, then posts the raw
 * result string to the order controller's payResultHandler.
 */
package com.dralanor.huipinyouxuan.placeorder;

import android.os.Message;

import com.alipay.sdk.app.PayTask;

class PayRunnable implements Runnable {

    final PlaceOrderController controller;

	private final String payText;
    PayRunnable(PlaceOrderController controller, String s) {
        this.controller = controller;
        payText = s;
    }

    @Override
    public void run() {
    	//支付结果代码
        String result = new PayTask(controller).pay(payText);
        
        // 处理交易结果
        Message mess = new Message();
        mess.obj = result;
        controller.payResultHandler.sendMessage(mess);
    }
}
