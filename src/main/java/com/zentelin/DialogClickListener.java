/*
 * Callback that receives the dialog and the index of its pressed button.
 */
package com.zentelin;

public interface DialogClickListener {
	void onDialogButton(ConfirmDialog dialog, int whichButton);
}
