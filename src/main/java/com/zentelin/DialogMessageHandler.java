/*
 * Handler callback that shows the data string of each incoming message in one reusable dialog
 * owned by a screen.
 */
package com.zentelin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 将发送到顶层屏幕的字符串消息显示在对话框中。
 */
class DialogMessageHandler implements Handler.Callback {
    private BaseActivity activity;
    final ConfirmDialog dialog;

    public DialogMessageHandler(BaseActivity activity) {
        this.activity = activity;
        // One button and no listener, so pressing it only closes the dialog.
        this.dialog = new ConfirmDialog(this.activity, null, null, null, new String[] { "确定" });
    }

    public boolean handleMessage(Message msg) {
        if (BaseActivity.instance != null) {
            // Messages that arrive while the dialog is open are dropped, not queued.
            if (!dialog.isShowing()) {
                Bundle data = msg.getData();
                dialog.updateMessage(data.getString("data"));
                dialog.show();
            }
        }
        return false;
    }
}
