/*
 * Screen that shows the agreement layout and wires its left navigation button to an
 * AgreementBackClickListener, which closes the screen when tapped.
 */
package com.dralanor.huipinyouxuan.login;

import android.widget.Button;

import com.zentelin.BaseActivity;
import com.dralanor.huipinyouxuan.R;

public class AgreementController extends BaseActivity {
	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.agreement_layout);
		
		// 导航栏
		
		Button button = (Button) findViewById(R.id.navigation_left_button);
		button.setOnClickListener(new AgreementBackClickListener(this));
	}
}
