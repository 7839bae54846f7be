/*
 * Covers registration, its refusal dialogs, and the password reset reached from the login screen.
 * The @Before method opens home and the login screen and keeps both the controller and the
 * activity in fields; the helpers use these fields and resume the controller when a child screen
 * closes. freshPhone gives a number that is not registered yet. requestCode drives the SMS step
 * and returns the code the server recorded, and register runs the whole sign-up and returns to
 * login. Local checks show their dialog at once, while server answers are waited for.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dralanor.huipinyouxuan.login.AgreementController;
import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.login.RegisterController;
import com.dralanor.huipinyouxuan.login.TakebackPasswordController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import shopserver.ShopServer;

public class RegisterTest extends AppTestBase {
	private ActivityController<LoginController> loginController;
	private LoginController login;

	@Before
	public void openLogin() {
		openHome();
		click(home, R.id.login_myshop_tab);
		loginController = next(home, LoginController.class);
		login = loginController.get();
	}

	private static String freshPhone() {
		// Adding 100000000 and dropping the leading 1 keeps exactly eight digits, including
		// leading zeros: a remainder of 42 gives 100000042, then 00000042, then 13900000042.
		return "139" + String.valueOf(System.nanoTime() % 100000000 + 100000000).substring(1);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Asks for the SMS code and waits until the server has sent it and the screen has its reply. */
	private String requestCode(Activity activity, String phone) throws InterruptedException {
		click(activity, R.id.get_security_code);
		// The tap starts a countdown from 60 and disables the button at once; finishReplies then
		// lets the screen take the server's reply before the code is used.
		assertEquals("60", text(activity, R.id.get_security_code));
		assertFalse(activity.findViewById(R.id.get_security_code).isEnabled());
		waitUntil(() -> ShopServer.smsCode(phone) != null);
		finishReplies();
		return ShopServer.smsCode(phone);
	}

	private RegisterController openRegister() {
		click(login, R.id.navigation_right_button);
		return next(login, RegisterController.class).get();
	}

	private void fill(RegisterController register, String phone, String code, String password, boolean agree) {
		type(register, R.id.phonenumber, phone);
		type(register, R.id.security_code, code);
		type(register, R.id.password, password);
		// performClick toggles the box, so it is clicked only when its state differs from agree.
		if (((CheckBox) register.findViewById(R.id.agreement_checkbox)).isChecked() != agree) {
			register.findViewById(R.id.agreement_checkbox).performClick();
		}
		click(register, R.id.register);
	}

	/** Registers the phone with the password and returns to the login screen. */
	private void register(String phone, String password) throws InterruptedException {
		RegisterController register = openRegister();
		type(register, R.id.phonenumber, phone);
		String code = requestCode(register, phone);
		// Submits only after the countdown's first tick to 59.
		waitUntil(() -> "59".equals(text(register, R.id.get_security_code)));
		fill(register, phone, code, password, true);
		waitUntil(() -> register.isFinishing());
		// Resuming the login controller brings the login screen back to the front after the
		// register screen closes.
		loginController.pause().resume();
	}

	private void logsIn(String phone, String password) {
		LoginTest.submit(login, phone, password);
		waitUntil(() -> "登录成功".equals(lastToast()));
		assertTrue(login.isFinishing() && LoginSessionManager.getInstance().isLoggedIn());
	}

	@Test
	public void registersANewUser() throws InterruptedException {
		RegisterController register = openRegister();
		click(register, R.id.agreement);
		AgreementController agreement = next(register, AgreementController.class).get();
		click(agreement, R.id.navigation_left_button);
		assertTrue(agreement.isFinishing());
		click(register, R.id.navigation_left_button);
		assertTrue(register.isFinishing());
		loginController.pause().resume();

		String phone = freshPhone();
		register(phone, "secret1");
		assertEquals("注册成功", lastToast());
		assertEquals("", text(login, R.id.password));
		logsIn(phone, "secret1");
	}

	@Test
	public void registrationRefusals() throws InterruptedException {
		RegisterController register = openRegister();
		// The local checks run in the order phone, code, password length, agreement; each fill
		// here breaks only one of them.
		fill(register, "1390000", "1234", "secret1", true);
		assertEquals("请正确填写电话号码", dialogMessage());
		click(register, R.id.get_security_code);
		assertEquals("请正确填写电话号码", dialogMessage());
		// A bad phone refuses the code request without starting the countdown, so the button stays
		// enabled.
		assertTrue(register.findViewById(R.id.get_security_code).isEnabled());
		String phone = freshPhone();
		fill(register, phone, "", "secret1", true);
		assertEquals("请输入验证码", dialogMessage());
		fill(register, phone, "1234", "12345", true);
		assertEquals("密码最少要6位数", dialogMessage());
		fill(register, phone, "1234", "secret1", false);
		assertEquals("请阅读并同意用户协议", dialogMessage());

		String code = requestCode(register, phone);
		// Appending 9 makes the code wrong and the server rejects it; the next fill is rejected
		// because USER is already registered.
		fill(register, phone, code + "9", "secret1", true);
		waitUntil(() -> "验证码错误".equals(dialogMessage()));
		fill(register, LoginTest.USER, code, "secret1", true);
		waitUntil(() -> "您输入的号码已经注册过了,请直接登录".equals(dialogMessage()));
		assertFalse(register.isFinishing());
	}

	@Test
	public void resetsThePassword() throws InterruptedException {
		String phone = freshPhone();
		register(phone, "secret1");
		// The reset screen needs a valid phone in the login field, and it shows that phone as its
		// target.
		type(login, R.id.phonenumber, "1390");
		click(login, R.id.takebackpassword);
		assertEquals("请正确填写电话号码", dialogMessage());
		type(login, R.id.phonenumber, phone);
		click(login, R.id.takebackpassword);
		TakebackPasswordController reset = next(login, TakebackPasswordController.class).get();
		assertEquals(phone, text(reset, R.id.dest_phonenumber));

		String code = requestCode(reset, phone);
		type(reset, R.id.security_code, code + "9");
		type(reset, R.id.password, "secret2");
		click(reset, R.id.done);
		waitUntil(() -> "验证码错误".equals(dialogMessage()));
		type(reset, R.id.security_code, code);
		// "short" has five characters, under the six-character minimum, so it is refused locally
		// without a wait.
		type(reset, R.id.password, "short");
		click(reset, R.id.done);
		assertEquals("密码最少要6位数", dialogMessage());
		type(reset, R.id.password, "secret2");
		click(reset, R.id.done);
		waitUntil(() -> reset.isFinishing());
		loginController.pause().resume();
		// A finished reset returns to login with the password field cleared, and the new password
		// then works.
		assertEquals("密码修改成功，请登录", lastToast());
		assertEquals("", text(login, R.id.password));
		logsIn(phone, "secret2");
	}
}
