/*
 * Password-reset screen for a phone number stored through the static setPhoneNumber before the
 * screen opens; initViews displays the number, and both server requests send it. The user asks for
 * a security code, then submits the code and a new password. requestClient holds one
 * pending-request id (-1 idle, 0 code, 1 reset) that blocks overlapping sends;
 * handleServerResponse reads it, resets it to -1 and branches on it. Countdown ticks, server
 * replies and the delayed focus request arrive on three handlers that share this activity as
 * callback, and handleMessage dispatches them by target. A successful reset sets a static flag,
 * which LoginController consumes once.
 */
package com.dralanor.huipinyouxuan.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.net.SignedRequest;
import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.R;

import java.util.Timer;
import java.util.Vector;

public class TakebackPasswordController extends BaseActivity implements Handler.Callback, View.OnTouchListener {
	/**
	 * Not validated on this screen; LoginController.openTakebackPassword checks the number before
	 * setting it.
	 */
	private static String phoneNumber;
	private Timer countdownTimer;
	/**
	 * Package-visible; read by focusCodeField and submitNewPassword.
	 */
	EditText securityCodeInput;
	private Button securityCodeButton, doneButton;
	/**
	 * Static, so it outlives this activity; it is set only on a reset result of 1 and cleared by
	 * consumePasswordReset.
	 */
	private static boolean passwordReset = false; // 重设状态
	private SignedRequest requestClient = new SignedRequest(); // 网络请求
	/**
	 * Package-visible so TakebackCountdownTask and TakebackFocusTask can post to them; all three
	 * handlers share this activity as callback.
	 */
	Handler countdownHandler = new Handler(this);
	Handler focusHandler = new Handler(this);
	private Handler responseHandler = new Handler(this);
	private InputMethodManager inputMethodManager; // 软件盘管理器
	
	/*********************************************************************************************
	 * @return boolean
	 * 
	 * 更新倒计时按钮
	 *********************************************************************************************/
	private boolean updateCountdown(Message msg) {
		// The button text holds the remaining seconds and must parse as an integer on every tick;
		// 60 becomes 59 on the first tick, and the tick that reads 0 cancels the timer and
		// restores the label.
		int countdown = Integer.valueOf(securityCodeButton.getText().toString());
		if(countdown == 0) {
			// 停止计时器，按钮复原（可点击，字符串恢复）
			countdownTimer.cancel();
			securityCodeButton.setEnabled(true);
			securityCodeButton.setText("获取验证码");
		}
		else {
			// 动画：倒计时
			securityCodeButton.setText(Integer.valueOf(countdown - 1).toString());
		}
		return true;
	}
	
	public static void setPhoneNumber(String number){
		phoneNumber = number;
	}

	/*********************************************************************************************
	 * @return boolean
	 * 
	 * 处理申请到的数据
	 *********************************************************************************************/
	private boolean handleServerResponse(Message msg) {
		byte[] data = msg.getData().getByteArray("data");
		// Read position handed to AppUtils.readInt, starting at 0.
		StringBuffer index = new StringBuffer("0");
		// The id is taken and reset to -1 before branching, so the next tap can send again
		// whatever the server returned.
		int pendingRequest = requestClient.getPendingRequest();
		requestClient.setPendingRequest(-1);
		
		switch(pendingRequest) {
		case 0: // 发送验证码
			// Only 0 shows a failure dialog; the countdown keeps running either way.
			if(AppUtils.readInt(data, index) == 0) {
				// 申请验证码：失败
				new ConfirmDialog(this, null, "警告", "获取验证码失败,请稍后再试", new String[] {"确定"}).show();
			}
			break;
		case 1: // 修改密码
			// Unlike registration, every result other than 1 is reported as a wrong code.
			int resetResult = AppUtils.readInt(data, index);
			if(resetResult == 1) {
				// 重设成功
				passwordReset = true;
				// The flag is set before closing so that LoginController.clearNavigating can show
				// its toast and clear the old password.
				closeSelf();
			}
			else {
				// 验证码错误
				new ConfirmDialog(this, null, "警告", "验证码错误", new String[] {"确定"}).show();
			}
			break;
		}
		
		return false;
	}

	/*********************************************************************************************
	 * @return boolean
	 * 
	 * 弹出软件盘
	 *********************************************************************************************/
	private boolean focusCodeField(Message msg) {
		// Focus goes to the code field because the phone number is only displayed as text; the
		// cursor moves to the end, for example index 6 for six digits.
		securityCodeInput.requestFocus();
		securityCodeInput.setSelection(securityCodeInput.getText().length()); // 光标移到末尾
		return true;
	}

	/*********************************************************************************************
	 * @return boolean
	 * 
	 * 静态，返回密码重设状态
	 *********************************************************************************************/
	public static boolean consumePasswordReset() {
		// Read and clear: the first call after a success returns true, and later calls return
		// false until the next success.
		boolean result = passwordReset;
		passwordReset = false;
		return result;
	}

	/*********************************************************************************************
	 * 申请验证码
	 *********************************************************************************************/
	final void requestSecurityCode() {
		// 保证在发送数据的过程中不会再点击
		if(requestClient.getPendingRequest() == -1) {
			// 启动计时器
			securityCodeButton.setEnabled(false);
			// Reached only when no request is pending; the phone is not re-validated here, and the
			// text 60 seeds the countdown that updateCountdown parses.
			securityCodeButton.setText("60");
			countdownTimer = new Timer();
			// Ticks start after 1000 ms and repeat every 1000 ms, so the button shows 59 one
			// second after the tap and returns to its label about 61 s after it.
			countdownTimer.schedule(new TakebackCountdownTask(this), 1000, 1000); /* interval: 1s */
			// 连接
			requestClient.setPendingRequest(0);
			// The pending id set to 0 just above makes handleServerResponse treat the reply as a
			// code request; each pair goes to requestClient.send.
			Vector<String[]> data = new Vector<String[]>();
			data.add(new String[] { "17", "0" });
			data.add(new String[] { phoneNumber, "45" });
			requestClient.send("http://app-server.example/Home", data, responseHandler);
		}
	}
	
	/*********************************************************************************************
	 * 修改密码
	 *********************************************************************************************/
	final void submitNewPassword() {
		// 保证在发送数据的过程中不会再点击
		if(requestClient.getPendingRequest() == -1) {
			// The code only has to be non-empty and the password must pass AppUtils.isLongEnough;
			// the first failure shows a dialog and nothing is sent.
			String securityCode = securityCodeInput.getText().toString();
			String password = ((TextView)findViewById(R.id.password)).getText().toString();
			
			if(securityCode.length()==0){
				new ConfirmDialog(this,null,"警告","请输入验证码",new String[]{"确定"}).show();
			}
			else if(AppUtils.isLongEnough(password)==false){
				new ConfirmDialog(this,null,"警告","密码最少要6位数",new String[]{"确定"}).show();
			}
			else{
				// 连接
				requestClient.setPendingRequest(1);
				// Pending id 1 routes the reply to the reset branch; the phone comes from the
				// static field, not from an input.
				Vector<String[]> data = new Vector<String[]>();
				data.add(new String[] { "19", "0" });
				data.add(new String[] { phoneNumber, "45" });
				data.add(new String[] { securityCode, "71" });
				data.add(new String[] { password, "46" });
				requestClient.send("http://app-server.example/Home", data, responseHandler);
			}
		}
	}
	
	/*********************************************************************************************
	 * 收起软键盘
	 *********************************************************************************************/
	private void hideKeyboard() {
		// Does nothing when no view has focus; otherwise it clears focus and hides the keyboard
		// using that view's window token.
		View v = getCurrentFocus();
		if (v != null) {
			v.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/*********************************************************************************************
	 * 初始化
	 *********************************************************************************************/
	@Override
	public void initViews() {
		super.initViews();
		setContentView(R.layout.takeback_password_layout);
		
		// 软件盘管理器
		inputMethodManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// 点击空白处收起软键盘
		findViewById(R.id.background_view).setOnTouchListener(this);
		// Both views get this activity as touch listener; onTouch returns false, so they still
		// handle the touch after the keyboard is hidden.
		findViewById(R.id.scroll_view).setOnTouchListener(this);
		
		// 导航栏
		((Button)findViewById(R.id.navigation_left_button)).setOnClickListener(new TakebackBackClickListener(this));
		
		// 输入框
		((TextView)findViewById(R.id.dest_phonenumber)).setText(phoneNumber);
		securityCodeInput = (EditText) findViewById(R.id.security_code); // 验证码输入框
		securityCodeButton = (Button) findViewById(R.id.get_security_code); // 验证码按钮
		securityCodeButton.setOnClickListener(new TakebackSecurityCodeClickListener(this)); // 点击按钮则请求验证码
		doneButton = (Button) findViewById(R.id.done); // 完成按钮
		doneButton.setOnClickListener(new TakebackDoneClickListener(this)); // 点击按钮则修改密码
	}
	
	@Override
	public void clearNavigating(){
		super.clearNavigating();
		// 弹出验证码输入栏
		Timer timer = new Timer();
		// TakebackFocusTask posts to focusHandler after 500 ms, which focuses the code field; each
		// call creates a new Timer.
		timer.schedule(new TakebackFocusTask(this), 500);
	}

	@Override
	public void onPauseHook() {
		super.onPauseHook();
		hideKeyboard();
	}
	
	/*********************************************************************************************
	 * @return boolean
	 * 
	 * 同步各计时器
	 *********************************************************************************************/
	@Override
	public boolean handleMessage(Message msg) {
		// Dispatches by the handler the message was sent to, since all three share this callback;
		// a message for any other handler returns false.
		if(msg.getTarget() == countdownHandler) {
			return updateCountdown(msg);
		}
		else if(msg.getTarget() == responseHandler) {
			return handleServerResponse(msg);
		}
		else if(msg.getTarget() == focusHandler) {
			return focusCodeField(msg);
		}
		return false;
	}
	
	/*********************************************************************************************
	 * 关闭时取消联机
	 *********************************************************************************************/
	@Override
	protected void onDestroy() {
		// Cancels the outstanding request and the countdown timer, so no further ticks are posted;
		// countdownTimer is null if no code was requested.
		requestClient.cancel();
		if(countdownTimer != null) {
			countdownTimer.cancel();
		}
		super.onDestroy();
	}
	
	/*********************************************************************************************
	 * @return boolean
	 * 
	 * 点击空白处收起软键盘
	 *********************************************************************************************/
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN hides the keyboard; returning false leaves the touch unconsumed, so the
		// views still handle it.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			hideKeyboard();
		}
		return false;
	}
}
