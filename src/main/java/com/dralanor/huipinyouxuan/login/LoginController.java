/*
 * Login screen that reads the phone and password fields and checks them with AppUtils, showing a
 * warning dialog on bad input and otherwise passing both to LoginSessionManager. Static fields
 * hold prefilled credentials and a navigation flag, which other code sets before this screen
 * opens; initViews copies the credentials into the inputs. Each time clearNavigating runs, it
 * reads the one-shot success flags of TakebackPasswordController and RegisterController to show a
 * toast and clear the password. It then schedules LoginFocusTask, which posts to focusHandler so
 * that handleMessage focuses the phone field. Touching the background or scroll view, or pausing
 * the screen, hides the soft keyboard.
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
import android.widget.Toast;

import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;

import java.util.Timer;

public class LoginController extends BaseActivity implements Handler.Callback, View.OnTouchListener {
	/**
	 * Handler whose callback is this activity; LoginFocusTask sends to it from its Timer thread,
	 * so the focus change in handleMessage runs on the thread that created this handler.
	 */
	Handler focusHandler = new Handler(this);
	private EditText phoneInput;
	private EditText passwordInput;
	/**
	 * Static, so values given to setSavedCredentials before this screen starts are still there in
	 * initViews; only setSavedCredentials writes them.
	 */
	private static String savedPhone;
	private static String savedPassword;
	/**
	 * Passed unchanged to LoginSessionManager.login as its last argument.
	 */
	private static boolean navigateToMyShop;
	private InputMethodManager inputMethodManager; // 软件盘管理器
	
	public static void setSavedCredentials(String phone,String password){
		savedPhone = phone;
		savedPassword = password;
	}
	
	public static void setNavigateToMyShop(boolean navigate){
		navigateToMyShop = navigate;
	}
	
	final void submitLogin(){
		String phone = ((TextView)findViewById(R.id.phonenumber)).getText().toString();
		String password = ((TextView)findViewById(R.id.password)).getText().toString();
		
		// The phone is checked first; an invalid number shows its dialog and the password is not
		// checked, so at most one warning appears per tap.
		if(AppUtils.isPhoneNumber(phone)==false){
			new ConfirmDialog(this,null,"警告","请正确填写电话号码",new String[]{"确定"}).show();
		}
		else if(password.length()==0){
			new ConfirmDialog(this,null,"警告","密码不能为空",new String[]{"确定"}).show();
		}
		else{
			// Reads the same two fields again through phoneInput and passwordInput, which
			// initViews bound to the same view ids that were checked above.
			LoginSessionManager.getInstance().login(this, phoneInput.getText().toString(), passwordInput.getText().toString(),
					LoginSessionManager.MODE_NAVIGATE, navigateToMyShop);
		}
	}
	
	final void openRegister(){
		openActivity(RegisterController.class);
	}
	
	final void openTakebackPassword(){
		String phone = ((TextView)findViewById(R.id.phonenumber)).getText().toString();
		
		// Only a valid number is stored through the static setter before the reset screen opens,
		// so that screen's initViews can display it.
		if(AppUtils.isPhoneNumber(phone)==false){
			new ConfirmDialog(this,null,"警告","请正确填写电话号码",new String[]{"确定"}).show();
		}
		
		else{
			TakebackPasswordController.setPhoneNumber(phoneInput.getText().toString());
			openActivity(TakebackPasswordController.class);
		}
	}
	
	/*********************************************************************************************
	 * 收起软键盘
	 *********************************************************************************************/
	private void hideKeyboard() {
		// Does nothing when no view has focus; otherwise it clears that view's focus and hides the
		// keyboard using that view's window token.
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
		setContentView(R.layout.login_layout);
		
		// Must be set before any touch or pause reaches hideKeyboard, which uses it without a null
		// check.
		inputMethodManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		findViewById(R.id.background_view).setOnTouchListener(this);
		findViewById(R.id.scroll_view).setOnTouchListener(this);
		
		// 导航栏
		((Button)findViewById(R.id.navigation_left_button)).setOnClickListener(new LoginBackClickListener(this));
		((Button)findViewById(R.id.navigation_right_button)).setOnClickListener(new LoginRegisterClickListener(this));
		
		// 登录
		((Button)findViewById(R.id.login)).setOnClickListener(new LoginSubmitClickListener(this));
		((Button)findViewById(R.id.takebackpassword)).setOnClickListener(new LoginTakebackClickListener(this));
		
		phoneInput = (EditText) findViewById(R.id.phonenumber);
		passwordInput = (EditText) findViewById(R.id.password);
		// If setSavedCredentials was never called, both values are null here.
		phoneInput.setText(savedPhone);
		passwordInput.setText(savedPassword);
	}
	
	@Override
	public void clearNavigating(){
		super.clearNavigating();
		
		// Both flags are reset when read, so each message shows once; a password reset is checked
		// first, and when it is set the register flag is neither read nor cleared on this call.
		if(TakebackPasswordController.consumePasswordReset()==true){
			Toast.makeText(this, "密码修改成功，请登录", Toast.LENGTH_SHORT).show();
			passwordInput.setText(null);
		}
		
		else if(RegisterController.consumeRegisterResult()==true){
			Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
			passwordInput.setText(null);
		}
		
		// 弹出软键盘
		Timer timer = new Timer();
		// After 500 ms LoginFocusTask posts to focusHandler; a new Timer is created on every call.
		timer.schedule(new LoginFocusTask(this), 500);
	}

	@Override
	public void onPauseHook() {
		super.onPauseHook();
		hideKeyboard();
	}
	
	/*********************************************************************************************
	 * @return boolean
	 * 
	 * 弹出软键盘
	 *********************************************************************************************/
	@Override
	public boolean handleMessage(Message msg) {
		// Every message here comes from focusHandler; it focuses the phone field and puts the
		// cursor after the last character, for example at index 11 for an 11-digit number.
		phoneInput.requestFocus();
		phoneInput.setSelection(phoneInput.getText().length()); // 光标移到末尾
		return false;
	}
	
	/*********************************************************************************************
	 * @return boolean
	 * 
	 * 点击空白处收起软键盘
	 *********************************************************************************************/
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN hides the keyboard; returning false leaves the touch unconsumed, so the
		// views still handle it themselves.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			hideKeyboard();
		}
		return false;
	}
}
