/*
 * Hands JSON calls to the bridge object and checks that each one is answered once with its error
 * code, which is 0 for a toast call that shows a long toast. Answers go into a
 * CopyOnWriteArrayList so the test can read the list while the callback appends to it.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;

import android.widget.Toast;

import com.alipay.sdk.a.a_2;
import com.alipay.sdk.a.d;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PayBridgeTest extends AppTestBase {
	private final List<a_2> answers = new CopyOnWriteArrayList<>();
	private final d bridge = new d(RuntimeEnvironment.getApplication(), answers::add);

	/**
	 * Expects the answer's first value to be c plus the number of answers already received, so
	 * calls must use clientIds c0, c1 and so on, in order.
	 */
	private int call(String json) throws Exception {
		int before = answers.size();
		bridge.a(json);
		waitUntil(() -> answers.size() > before);
		a_2 answer = answers.get(before);
		assertEquals("c" + before, answer.a());
		return answer.c().getInt("error");
	}

	@Test
	public void toastCallIsShownAndAnswered() throws Exception {
		assertEquals(0, call("{\"clientId\":\"c0\",\"func\":\"toast\",\"bundleName\":\"pay\",\"param\":{\"content\":\"支付处理中\",\"duration\":3000}}"));
		assertEquals("支付处理中", lastToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void badCallsAreAnsweredWithTheirError() throws Exception {
		assertEquals(1, call("{\"clientId\":\"c0\",\"func\":\"\",\"bundleName\":\"pay\",\"param\":{}}"));
		assertEquals(2, call("{\"clientId\":\"c1\",\"func\":\"toast\",\"bundleName\":\"pay\",\"param\":\"oops\"}"));
		settle(200);
		assertEquals(2, answers.size());
	}
}
