/*
 * Base for every screen. It keeps a static stack of live screens in creation order and passes data
 * stashed by one screen to the next screen created. String messages go to whichever screen resumed
 * last, which shows them in a one-button dialog. onCreate runs its hooks in a fixed order:
 * onReceiveData, initViews, onDataReady, and then the stash is emptied. A per-screen navigating
 * flag blocks repeated openActivity calls until the screen resumes.
 */
package com.zentelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import java.util.Hashtable;
import java.util.Stack;

/**
 * 基础屏幕组件，由此组件衍生出其他的屏幕。
 * 统一管理屏幕数据的获取和发送。
 */
public abstract class BaseActivity extends Activity {
	/**
	 * 屏幕栈，记录已创建的屏幕。
	 */
	private static Stack activityStack = new Stack();
	
	public static BaseActivity instance = null;
	
    /**
     * 表明当前是否正在进行导航，防止重复导航。
     */
    private boolean navigating = false;
    
    /**
     * Both are created in onCreate. The handler passes each message sent by sendDataMessage to
     * this callback, which shows it in its dialog.
     */
    private DialogMessageHandler messageCallback;
    private Handler handler;
    
	/**
	 * Static, so it outlives any screen. Its keys are the tags given to stashData, and onCreate
	 * clears it, so each stash reaches only the next screen created.
	 */
	private static Hashtable pendingData = new Hashtable();
	
	/**
	 * 当前处于前台的屏幕，用于接收字符串消息。
	 */
	private static BaseActivity topActivity = null;

	/**
	 * 关闭指定的屏幕。
	 * @param activity BaseActivity 要关闭的屏幕实例。
	 */
	public static void finishActivity(BaseActivity activity) {
		activity.finish();
	}
	
	/**
	 * 关闭当前屏幕，并关闭栈中位于目标屏幕之上的屏幕。
	 * @param activity BaseActivity 当前的屏幕。
	 * @param target BaseActivity 要到达的屏幕界面。
	 */
	public static void finishUntil(BaseActivity activity, BaseActivity target) {
		boolean found = false;
		// The loop stops at index 1, so the bottom screen is never matched or finished here.
		// Example: with stack A, B, C, D, current screen D and target B, B is found, and finish is
		// then called on D and C before the second loop stops at B.
		for (int i = activityStack.size() - 1; i >= 1; --i) {
			BaseActivity at = (BaseActivity) activityStack.elementAt(i);
			if (at == target) {
				found = true;
				break;
			}
		}
		activity.finish();
		if (found) {
			// finish() does not remove entries; onDestroy does that later, so indexes stay stable
			// while this loop walks down.
			for (int i = activityStack.size() - 1; i >= 1; --i) {
				BaseActivity at = (BaseActivity) activityStack.elementAt(i);
				if (at == target) {
					break;
				} else {
					at.finish();
				}
			}
		}
	}
	
	/**
	 * 暂存数据，在下一个屏幕创建时传递给onReceiveData()和onDataReady()。
	 * @param data Object 数据。
	 * @param tag int 作为数据 Hashtable 的键，不要使两个单例的键相同。
	 */
	public static void stashData(Object data, int tag) {
		// Null data is dropped, and a repeated tag replaces the earlier value.
		if (data != null) {
			pendingData.put(tag, data);
		}
	}
	
	/**
	 * 向顶层屏幕发送指定字符串，如果要传递大量数据，请使用stashData()方法。
	 * @param dataString String 要发送的字符串。
	 */
	public static void sendDataMessage(String dataString) {
		if (BaseActivity.instance != null) {
			// Posts through the handler of the last resumed screen; the Bundle's data string is
			// what DialogMessageHandler shows.
			Message message = topActivity.handler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("dataSize", dataString.length());
			data.putString("data", dataString);
			message.setData(data);
			topActivity.handler.sendMessage(message);
		}
	}
	
	/**
	 * 接收其余屏幕提交的数据，不要做UI工作。
	 * @param data Hashtable 提交的数据。key为其余屏幕提交数据时输入的tag。
	 */
	protected void onReceiveData(Hashtable data) {
		
	}
	
	/**
	 * 屏幕数据加载完毕。
	 * @param data Hashtable 提交的数据。key为其余屏幕提交数据时输入的tag。
	 */
	protected void onDataReady(Hashtable data) {
		
	}
	
	/**
	 * 在onCreate()中调用，执行控件的显示和监听器的注册。
	 */
	protected void initViews() {
		
	}
	
	/**
	 * 将当前导航功能取消。
	 */
	protected void clearNavigating() {
		navigating = false;
	}
	
	/**
	 * 屏幕恢复到前台时调用。
	 */
	protected void afterResume() {
		
	}
	
	/**
	 * 当此屏幕进入后台时。
	 */
	protected void onPauseHook() {
		
	}
	
	/**
	 * 在onPauseHook()之后调用。
	 */
	protected void onPauseEnd() {
		
	}
	
	/**
	 * 跳转到新的屏幕
	 * @param dest Class 目标屏幕类型。
	 */
	public void openActivity(Class dest) {
		// Stays set until onResume calls clearNavigating, so repeated taps during the transition
		// start only one screen.
		if (!navigating) {
			navigating = true;
			startActivity(new Intent(this, dest));
		}
	}
	
	/**
	 * 关闭当前屏幕。
	 */
	public void closeSelf() {
		BaseActivity.finishActivity(this);
	}
	
	/**
	 * 是否正在进行导航。
	 * @return boolean 正在跳转时返回 true 。
	 */
	public boolean isNavigating() {
		return this.navigating;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Entries follow creation order; onDestroy removes this screen's entry.
		activityStack.push(this);
		
		messageCallback = new DialogMessageHandler(this);
		handler = new Handler(messageCallback);
		
		// Android requires window features to be requested before content is set, so this call
		// comes before initViews.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		onReceiveData(pendingData);
		
		initViews();
		
		onDataReady(pendingData);
		
		// Cleared after both hooks, so data stashed while they run is discarded as well.
		pendingData.clear();
	}
	
	@Override
	protected void onDestroy() {
		activityStack.remove(this);
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		onPauseHook();
		onPauseEnd();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		topActivity = this;
		
		clearNavigating();
		
		afterResume();
	}
}
