/*
 * Splits the raw string on ';' and unwraps the field wrapped as resultStatus={…}. For example,
 * "resultStatus={ok};memo={}" gives "ok". With no such field, resultStatus stays null.
 */
package com.dralanor.huipinyouxuan.placeorder;

/**
 * 支付结果，从支付SDK返回的 resultStatus={…};memo={…};result={…} 中取出 resultStatus
 */
public class PayResult {
	public String resultStatus;

	public PayResult(String rawResult) {
		for (String field : rawResult.split(";")) {
			if (field.startsWith("resultStatus={") && field.endsWith("}")) {
				resultStatus = field.substring("resultStatus={".length(), field.length() - 1);
			}
		}
	}
}
