/*
 * Account hub screen: initViews inflates the layout and gives each row and button its own small
 * listener, and each listener calls back into one package-private method here. The open methods
 * start the matching screen through openActivity. clearNavigating refreshes the account label from
 * AppState.loggedInUser, and refreshView closes the screen once the session has ended. Logout asks
 * for confirmation only when the cart still holds items.
 */
package com.dralanor.huipinyouxuan.myshop;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.address.AddressController;
import com.dralanor.huipinyouxuan.myshop.favorite.FavoriteController;
import com.dralanor.huipinyouxuan.myshop.orderform.OrderFormsController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;

public class MyShopController extends BaseActivity {
	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.myshop_layout);

		((Button) findViewById(R.id.navigation_left_button))
				.setOnClickListener(new MyShopBackListener(this));

		((RelativeLayout) findViewById(R.id.orderforms))
				.setOnClickListener(new OrderFormsClickListener(this));
		((RelativeLayout) findViewById(R.id.favorite))
				.setOnClickListener(new FavoriteClickListener(this));
		((RelativeLayout) findViewById(R.id.addresses))
				.setOnClickListener(new AddressClickListener(this));
		((RelativeLayout) findViewById(R.id.leave_message))
				.setOnClickListener(new LeaveMessageClickListener(this));

		((Button) findViewById(R.id.logout))
				.setOnClickListener(new LogoutClickListener(this));
	}

	@Override
	public void clearNavigating() {
		super.clearNavigating();
		((TextView) findViewById(R.id.account)).setText("账号 "
				+ AppState.loggedInUser);
	}

	public void refreshView() {
		if (!LoginSessionManager.getInstance().isLoggedIn()) {
			// Keeps a logged-out user from seeing a stale account page.
			closeSelf();
		}
	}

	final void openOrderForms() {
		openActivity(OrderFormsController.class);
	}

	final void openFavorites() {
		openActivity(FavoriteController.class);
	}

	final void openAddresses() {
		openActivity(AddressController.class);
	}

	final void openLeaveMessage() {
		openActivity(UserMessageController.class);
	}

	final void logout() {
		// a non-empty cart is cleared on logout, so ask first
		if (ShopCartController.getItemTypeCount() > 0) {
			new ConfirmDialog(this, new LogoutConfirmListener(this), "警告",
					"退出将清空购物车中的物品，继续吗？", new String[] { "取消", "确定" }).show();
		} else {
			// With an empty cart nothing would be lost, so the session ends at once without a
			// dialog.
			LoginSessionManager.getInstance().logout(this);
		}
	}
}
