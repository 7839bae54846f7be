/*
 * Feedback screen: the user types a message, and submit sends it together with the logged-in user
 * as one signed request. The reply comes back through the Handler created with this activity, in
 * handleMessage. The request object's pending index doubles as a busy flag: -1 means idle and 0
 * means a submit is in flight, so repeated taps send only once. A reply of 1 shows a success
 * dialog that clears the input and closes the screen; any other value shows a failure notice. The
 * typed draft is kept in a static field across pauses.
 */
package com.dralanor.huipinyouxuan.myshop;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;

import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.R;
import com.net.SignedRequest;

import java.util.Vector;

public class UserMessageController extends BaseActivity implements Handler.Callback {
	private SignedRequest mRequest = new SignedRequest();
	private Handler mHandler = new Handler(this);

	final void submitMessage() {
		if (mRequest.getPendingRequest() == -1) {
			mRequest.setPendingRequest(0);
			Vector<String[]> vals = new Vector<String[]>();
			vals.add(new String[] { "27", "0" });
			vals.add(new String[] { AppState.loggedInUser, "45" });
			vals.add(new String[] { messageInput.getText().toString(), "54" });
			mRequest.send("http://shop-api.example/Home", vals, mHandler);
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.user_leave_message_layout);

		((Button) findViewById(R.id.navigation_left_button))
				.setOnClickListener(new UserMessageBackListener(this));

		((Button) findViewById(R.id.submit))
				.setOnClickListener(new SubmitMessageListener(this));

		messageInput = (EditText) findViewById(R.id.leave_message);
		messageInput.setSingleLine(false);
	}

	@Override
	protected void clearNavigating() {
		super.clearNavigating();
		messageInput.setText(savedMessage);
	}

	@Override
	protected void onPauseHook() {
		super.onPauseHook();
		savedMessage = messageInput.getText().toString();
	}

	@Override
	public boolean handleMessage(Message msg) {
		byte[] data = msg.getData().getByteArray("data");
		StringBuffer pos = new StringBuffer("0");
		int pendingRequest = mRequest.getPendingRequest();
		// The index is reset before the switch, so the user can submit again after either outcome.
		mRequest.setPendingRequest(-1);
		switch (pendingRequest) {
		case 0:
			if (AppUtils.readInt(data, pos) == 1) {
				new ConfirmDialog(this, new ClearMessageDialogListener(this),
						null, "提交成功，感谢你的反馈", new String[] { "确定" }).show();
			} else {
				new ConfirmDialog(this, null, null, "提交失败，请换个时间再试",
						new String[] { "确定" }).show();
			}
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		mRequest.cancel();
		super.onDestroy();
	}

	EditText messageInput;

	/**
	 * Static, so the draft outlives this activity instance and is restored into a new one by
	 * clearNavigating.
	 */
	private static String savedMessage;
}
