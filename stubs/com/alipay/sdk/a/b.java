// Stand-in for the payment SDK: the error kinds a bridge call answers with; the ordinal is the code sent back.
package com.alipay.sdk.a;

public enum b {
	NONE_ERROR,
	INVALID_PARAMETER,
	RUNTIME_ERROR
}
