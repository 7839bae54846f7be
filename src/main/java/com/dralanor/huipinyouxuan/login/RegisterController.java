/*
 * Registration screen that requests a security code for a phone number, then submits phone, code
 * and password to the server. requestClient holds one pending-request id (-1 idle, 0 code request,
 * 1 registration) that blocks new sends until handleServerResponse reads it, resets it to -1 and
 * branches on it. Three handlers use this activity as their callback, and handleMessage dispatches
 * by message target: countdown ticks from RegisterCountdownTask, replies to the responseHandler
 * given to requestClient.send, and a delayed focus request from RegisterFocusTask. A successful
 * registration sets a static flag, which LoginController consumes once to show a toast.
 */
package com.dralanor.huipinyouxuan.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.net.SignedRequest;
import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.R;

import java.util.Timer;
import java.util.Vector;

public class RegisterController extends BaseActivity implements Handler.Callback, View.OnTouchListener {
	private EditText phoneInput;
	private Timer countdownTimer;
	private Button securityCodeButton, registerButton;
	private CheckBox agreementCheckBox;
	/**
	 * Static, so it outlives this activity; it is set only on a registration result of 1 and
	 * cleared by consumeRegisterResult.
	 */
	private static boolean registerSucceeded = false; // 注册状态
	/**
	 * Its pending-request id is the only guard against overlapping sends; -1 means idle.
	 */
	private SignedRequest requestClient = new SignedRequest(); // 网络请求
	private Handler responseHandler = new Handler(this);
	/**
	 * Package-visible so the timer tasks can post to them; all three handlers share this activity
	 * as callback, so handleMessage tells them apart by message target.
	 */
	Handler countdownHandler = new Handler(this), focusHandler = new Handler(this);
	private InputMethodManager inputMethodManager; // 软件盘管理器
	
	/*********************************************************************************************
	 * @return boolean
	 * 
	 * 更新倒计时按钮
	 *********************************************************************************************/
	private boolean updateCountdown(Message msg) {
		// The button text itself holds the remaining seconds, so it must parse as an integer on
		// every tick. For example, 60 becomes 59 on the first tick; 60 ticks reach 0, and the tick
		// that reads 0 cancels the timer and restores the label.
		int countdown = Integer.valueOf(securityCodeButton.getText().toString());
		if(countdown == 0) {
			// 停止计时器，按钮复原（可点击，字符串恢复）
			countdownTimer.cancel();
			securityCodeButton.setEnabled(true);
			securityCodeButton.setText("获取验证码");
		}
		else {
			// 动画：倒计时
			securityCodeButton.setText(Integer.valueOf(countdown-1).toString());
		}
		return true;
	}

	/*********************************************************************************************
	 * @return boolean
	 * 
	 * 处理申请到的数据
	 *********************************************************************************************/
	private boolean handleServerResponse(Message msg) {
		// 接收
		byte[] data = msg.getData().getByteArray("data");
		// Read position handed to AppUtils.readInt, starting at 0.
		StringBuffer index = new StringBuffer("0");
		// The id is read and reset to -1 before branching, so another request can be sent once
		// this reply is handled, whatever result the server returned.
		int pendingRequest = requestClient.getPendingRequest();
		requestClient.setPendingRequest(-1);
		
		switch(pendingRequest) {
		case 0: // 申请验证码
			// Only 0 shows a failure dialog; any other value shows nothing, and the countdown
			// keeps running either way.
			if(AppUtils.readInt(data, index) == 0) {
				// 请求验证码：失败
				new ConfirmDialog(this, null, "警告", "验证码获取失败,请稍后再试", new String[] {"确定"}).show();
			}
			break;
		case 1: // 注册
			// The result is -1 for a number already registered, 0 for a wrong code and 1 for
			// success; any other value shows nothing.
			int registerResult = AppUtils.readInt(data, index);
			if(registerResult == -1) {
				// 电话号码已被注册
				new ConfirmDialog(this, null, "警告", "您输入的号码已经注册过了,请直接登录", new String[] {"确定"}).show();
			}
			else if(registerResult == 0) {
				// 验证码错误
				new ConfirmDialog(this, null, "警告", "验证码错误", new String[] {"确定"}).show();
			}
			else if(registerResult == 1) {
				// 注册成功
				registerSucceeded = true;
				// The flag is set before closing so that LoginController.clearNavigating can read
				// it through consumeRegisterResult.
				closeSelf(); // 关闭
			}
			break;
		}
		
		return false;
	}

	/**********************************************************************************************
	 * @return boolean
	 * 
	 * 弹出软键盘
	 **********************************************************************************************/
	private boolean focusPhoneField(Message msg) {
		// Runs when focusHandler delivers the delayed message from clearNavigating; it moves the
		// cursor to the end, for example index 11 for an 11-digit number.
		phoneInput.requestFocus();
		phoneInput.setSelection(phoneInput.getText().length()); // 光标移到末尾
		return true;
	}

	/*********************************************************************************************
	 * @return boolean
	 * 
	 * 静态，返回注册状态
	 *********************************************************************************************/
	public static boolean consumeRegisterResult() {
		// Read and clear: the first call after a success returns true, and later calls return
		// false until the next success.
		boolean result = registerSucceeded;
		registerSucceeded = false;
		return result;
	}

	/*********************************************************************************************
	 * 申请验证码
	 *********************************************************************************************/
	final void requestSecurityCode() {
		// Validates the text of R.id.phonenumber, the same view held in phoneInput, so the number
		// sent below is the one checked here.
		if(AppUtils.isPhoneNumber(((TextView)findViewById(R.id.phonenumber)).getText().toString())==false){
			new ConfirmDialog(this,null,"警告","请正确填写电话号码",new String[]{"确定"}).show();
		}
		else{
			// 保证在发送数据的过程中不会再点击
			if(requestClient.getPendingRequest() == -1) {
				// 启动计时器
				securityCodeButton.setEnabled(false);
				// Reached only when no request is pending; the text 60 is the starting value that
				// updateCountdown parses and decrements once per second.
				securityCodeButton.setText("60");
				// A new Timer is stored on each request; the first tick fires after 1000 ms and
				// then every 1000 ms, each posting to countdownHandler.
				countdownTimer = new Timer();
				countdownTimer.schedule(new RegisterCountdownTask(this), 1000, 1000); /* interval: 1s */
				// 连接
				requestClient.setPendingRequest(0);
				// The pending id set to 0 just above makes handleServerResponse treat the reply as
				// a code request; each pair below goes to requestClient.send.
				Vector<String[]> data = new Vector<String[]>();
				data.add(new String[]{"17", "0"});
				data.add(new String[]{phoneInput.getText().toString(), "45"});
				requestClient.send("http://app-server.example/Home", data, responseHandler);
			}
		}
	}
	
	/*********************************************************************************************
	 * 注册
	 *********************************************************************************************/
	final void submitRegistration() {
		// Taps are ignored entirely while a request is pending, so repeated taps send at most one
		// registration.
		if(requestClient.getPendingRequest() == -1) {
			// The keyboard is hidden even when a check below then fails.
			hideKeyboard();
			
			String phoneNumber = ((TextView)findViewById(R.id.phonenumber)).getText().toString();
			String password = ((TextView)findViewById(R.id.password)).getText().toString();
			String securityCode = ((TextView)findViewById(R.id.security_code)).getText().toString();
			
			// Checks run in the order phone, code, password, agreement; the first failure shows
			// its dialog and stops, and the code only has to be non-empty.
			if(AppUtils.isPhoneNumber(phoneNumber)==false){
				new ConfirmDialog(this,null,"警告","请正确填写电话号码",new String[]{"确定"}).show();
			}
			else if(securityCode.length()==0){
				new ConfirmDialog(this,null,"警告","请输入验证码",new String[]{"确定"}).show();
			}
			else if(AppUtils.isLongEnough(password)==false){
				new ConfirmDialog(this,null,"警告","密码最少要6位数",new String[]{"确定"}).show();
			}
			else if(agreementCheckBox.isChecked()==false){
				new ConfirmDialog(this,null,"警告","请阅读并同意用户协议",new String[]{"确定"}).show();
			}
			else{
				// Pending id 1 routes the reply to the registration branch; the phone is read from
				// phoneInput, the same view validated above.
				requestClient.setPendingRequest(1);
				Vector<String[]> data = new Vector<String[]>();
				data.add(new String[]{"16", "0"});
				data.add(new String[]{phoneInput.getText().toString(), "45"});
				data.add(new String[]{securityCode, "71"});
				data.add(new String[]{password, "46"});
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
		setContentView(R.layout.register_layout);

		// 软件盘管理器
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// 点击空白处收起软键盘
		findViewById(R.id.background_view).setOnTouchListener(this);
		// Both views get this activity as touch listener; onTouch returns false, so they still
		// handle the touch after the keyboard is hidden.
		findViewById(R.id.scroll_view).setOnTouchListener(this);

		// 导航栏
		((Button)findViewById(R.id.navigation_left_button)).setOnClickListener(new RegisterBackClickListener(this)); // 关闭

		// 输入框
		phoneInput = (EditText) findViewById(R.id.phonenumber); // 电话号码输入框
		securityCodeButton = (Button) findViewById(R.id.get_security_code); // 验证码按钮
		securityCodeButton.setOnClickListener(new RegisterSecurityCodeClickListener(this)); // 点击按钮则请求验证码
		registerButton = (Button) findViewById(R.id.register); // 注册按钮
		registerButton.setOnClickListener(new RegisterSubmitClickListener(this)); // 点击按钮则注册
		
		// 同意协议
		agreementCheckBox = (CheckBox) findViewById(R.id.agreement_checkbox);
		TextView agreementLink = (TextView) findViewById(R.id.agreement);
		agreementLink.setOnClickListener(new RegisterAgreementClickListener(this));
	}

	@Override
	public void clearNavigating(){
		super.clearNavigating();
		
		// 打开软键盘
		Timer timer = new Timer();
		// Focus is requested 500 ms later through RegisterFocusTask and focusHandler; a new Timer
		// is created on each call.
		timer.schedule(new RegisterFocusTask(this), 500);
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
			return focusPhoneField(msg);
		}
		return false;
	}
	
	/*********************************************************************************************
	 * 关闭时取消联机
	 *********************************************************************************************/
	@Override
	protected void onDestroy() {
		// Cancels the outstanding request and the countdown timer, so no further ticks are posted;
		// countdownTimer is null if no code was ever requested.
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
