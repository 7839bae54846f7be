/*
 * Lets the user pick one of two payment types with checkboxes and keeps the choice in a static
 * field that the order screen reads. The choice is also written as a single int to a per-user file
 * so loadSelectedPayType can restore it later; -1 means no choice. Picking a new type saves it and
 * starts a timer whose task closes the screen about 200 ms later, while tapping the current type
 * again only keeps its box checked.
 */
package com.dralanor.huipinyouxuan.placeorder;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Timer;

public class ChoosePayTypeController extends BaseActivity
		implements View.OnClickListener {
	
	Timer payTypeTimer;
	private CheckBox[] payTypeCheckBoxes;
	/**
	 * Index into payTypeCheckBoxes (0 or 1), or -1 when nothing is chosen; it is static, so it
	 * outlives the activity and is read by PlaceOrderController.
	 */
	private static int selectedPayType = -1;

	public static void resetSelectedPayType() {
		selectedPayType = -1;
	}
	
	/**
	 * A missing file resets the choice to -1, while a null file or a failed read leaves the
	 * current value untouched.
	 */
	public static void loadSelectedPayType() {
		File file = AppUtils.getSubFile(AppState.loggedInUser, "SelectedPayType");
		if (file != null) {
			if (file.exists()) {
				try (DataInputStream stream = new DataInputStream(
							new FileInputStream(file))) {
					file.createNewFile();
					selectedPayType = stream.readInt();				
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				selectedPayType = -1;
			}
		}
	}
	
	public static int getSelectedPayType() {
		return selectedPayType;
	}
	
	@Override
	public void initViews() {
		super.initViews();		
		setContentView(R.layout.choose_paytype_layout);
		Button navigationLeftButton = (Button) findViewById(
				R.id.navigation_left_button);
		navigationLeftButton.setOnClickListener(new ChoosePayTypeBackListener(this));
		
		payTypeCheckBoxes = new CheckBox[2];
		payTypeCheckBoxes[0] = (CheckBox) findViewById(R.id.zhifubao_client_checkbox);
		payTypeCheckBoxes[1] = (CheckBox) findViewById(R.id.daofu_checkbox);
		for (int i = 0; i < payTypeCheckBoxes.length; ++i) {
			payTypeCheckBoxes[i].setOnClickListener(this);
		}
	}
	
	@Override
	public void clearNavigating() {
		super.clearNavigating();
		// Re-checks the stored choice whenever clearNavigating runs; with -1 both boxes are left
		// as they are.
		if (selectedPayType != -1) {
			payTypeCheckBoxes[selectedPayType].setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		int newPayType = -1;
		for (int i = 0; i < payTypeCheckBoxes.length; ++i) {
			if (v == payTypeCheckBoxes[i]) {
				newPayType = i;
				break;
			}
		}
		// Tapping the already-chosen box would toggle it off, so it is forced back on and the
		// choice stays exclusive.
		if (selectedPayType == newPayType) {
			((CheckBox) v).setChecked(true);
		} else {
			if (selectedPayType != -1) {
				payTypeCheckBoxes[selectedPayType].setChecked(false);
			} 
			selectedPayType = newPayType;
 
			// The old file is removed and rewritten with one int, the new index.
			File file = AppUtils.getSubFile(AppState.loggedInUser, "SelectedPayType");
			if (file != null) {
				if (file.exists()) {
					file.delete();
				}
				try (DataOutputStream stream = new DataOutputStream(
							new FileOutputStream(file))) {
					file.createNewFile();					
					stream.writeInt(selectedPayType);				
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The task closes the screen on its first run, 200 ms from now, and cancels this timer
			// at the same time.
			payTypeTimer = new Timer();
			payTypeTimer.schedule(new PayTypeHideTask(this), 200, 200);	
		}
	}

}
