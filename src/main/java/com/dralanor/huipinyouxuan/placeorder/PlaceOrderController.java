/*
 * Shows the items in the static cart list with their total and carriage fee, and drives order
 * submission through a chain of server requests. A tap on submit checks the address and pay type,
 * then asks for the shop's versions; if they match the stored ones, a stock check follows, and if
 * every item still has enough stock, the order itself is sent. Only one request is in flight at a
 * time: requestHelper's pending value names it and is reset to -1 when the reply reaches
 * handleOrderResponse. After a successful order, pay type 0 starts a signed payment on a worker
 * thread whose result is handled through payResultHandler, while pay type 1 reports success at
 * once.
 */
package com.dralanor.huipinyouxuan.placeorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.SignedRequest;
import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.GoodsItemView;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.address.Address;
import com.dralanor.huipinyouxuan.address.AddressController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.dralanor.huipinyouxuan.shopcategory.ShopRecommendationAndCategoryController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class PlaceOrderController extends BaseActivity
		implements Handler.Callback {
	
	private LayoutInflater layoutInflater;
	private ConfirmDialog savingDialog;
	private ConfirmDialog itemsChangedDialog;
	private LinearLayout itemsLayout;
	/**
	 * Tracks the one request in flight; getPendingRequest returns -1 when idle, and both the
	 * listeners and the request methods check this before acting.
	 */
	SignedRequest requestHelper = new SignedRequest();
	/** 和服务端交互返回的消息通过handler送达activity循环队列中处理 */
	private Handler requestHandler = new Handler(this);
	/**
	 * Receives payment results; handleMessage tells it apart from requestHandler by the message
	 * target, since both use this activity as their callback.
	 */
	Handler payResultHandler = new Handler(this);
	// 当前下单的购物车列表
	private static Vector cartItems = new Vector();
	// 当前购物session
	private static long shopVersion = 0;
	/**
	 * goodsVersion pairs with shopVersion above; both are compared with the server's reply in
	 * checkSessionChanged.
	 */
	private static long goodsVersion = 0;
	// 本次订单类型
	private static int orderType;
	
	
	/**
	 * Stored as the pending request so that handleOrderResponse knows how to parse each reply.
	 */
	private static final int VERSION_REQUEST = 0;
	private static final int SUBMIT_ORDER_REQUEST = 1;
	private static final int STOCK_CHECK_REQUEST = 2;
	
	public static void setOrderType(int orderType) {
		PlaceOrderController.orderType = orderType;
	}
	
	public static void setVersions(long shopVersion, long goodsVersion) {
		PlaceOrderController.shopVersion = shopVersion;
		PlaceOrderController.goodsVersion = goodsVersion;
	}
	/**
	 * Appends without checking for duplicates; entries stay until clearCartItems runs.
	 */
	public static void addCartItem(GoodsItemView item) {
		cartItems.addElement(item);
	}
	/**
	 * 检查原有购物车session是否变化。
	 * @return true:session已变化
	 */
	private boolean checkSessionChanged(long gotGoodsVersion, long gotShopVersion) {
		// Matching versions mean the cart still stands; otherwise the warning is shown only when
		// there are items, and its button closes this screen.
		if (goodsVersion == gotGoodsVersion && shopVersion == gotShopVersion) {
			return false;
		} else {
			if (cartItems.size() > 0) {
				itemsChangedDialog.show();
			}
			return true;
		}
	}
	
	public static void clearCartItems() {
		cartItems.removeAllElements();
	}
	
	/**
	 * 使用商品总价和邮费阀值计算邮费
	 * @param totalPrice 商品总价格
	 * @return 邮费
	 */
	private float calculateCarriageFee(float totalPrice) {
		// The fee applies only below the threshold: with a threshold of 50 and a fee of 5, a total
		// of 49.9 pays 5 while 50 pays 0.
		return (totalPrice < ShopRecommendationAndCategoryController.getFreeCarriageThreshold()
				? ShopRecommendationAndCategoryController.getCarriageFee() : 0);
	}
	
	/** 
	 * 提交订单按钮的处理函数。检查收货地址和付款方式后，先核对购物session，再核对库存，
	 * 最后请求下单；选择支付宝付款时在下单成功后拉起支付。
	 */
	final void submitOrder() {
		// These checks read the screen's address text; submitOrderRequest checks again against
		// AddressController's selected address.
		if (((TextView) findViewById(R.id.address)).getText().toString().length() == 0) {
			ConfirmDialog confirmDialog = new ConfirmDialog(this, null, "警告", "请选择收货地址", new String[] {"确定"});
			confirmDialog.show();	
		} else if (ChoosePayTypeController.getSelectedPayType() == -1) {
			new ConfirmDialog(this, null, "警告", "请选择付款方式", new String[] {"确定"}).show();
		} else {
			// Does nothing if a request is already pending or no shop is selected.
			requestVersions();
		}
	}
	
	/** 拉起支付宝支付 */
	private void startAlipayPay() {
		// 商户的私钥
		String privateKey = "YOUR_RSA_PRIVATE_KEY";
		// The string signed here is exactly the string sent, with sign and sign_type appended
		// after it.
		String orderInfo = buildOrderInfo();
		String sign = RsaSigner.sign(orderInfo, privateKey);
		try {
			/**
			 * 仅需对sign 做URL编码
			 */
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException | NullPointerException e) {
			// If encoding fails, the unencoded sign is used as it is.
			e.printStackTrace();
		}
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ "sign_type=\"RSA\"";
		// start the pay.
		
		Runnable payRunnable = new PayRunnable(this, payInfo);
		// PayRunnable gets this controller and the signed string; payment results are handled by
		// handleAlipayResult when they arrive on payResultHandler.
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	/**
	 * 请求提交后台订单
	 */
	private void submitOrderRequest() {
		// Guard shared by all three request methods: only one request may be pending, and a shop
		// must be selected.
		if (requestHelper.getPendingRequest() == -1 && AppState.selectedShopName != null) {
			Address address = AddressController.getSelectedAddress();
			if (address == null) {
				new ConfirmDialog(this, null, "警告", "请选择收货地址", new String[] {"确定"}).show();
				return;
			}
			if (ChoosePayTypeController.getSelectedPayType() == -1) {
				new ConfirmDialog(this, null, "警告", "请选择付款方式", new String[] {"确定"}).show();
				return; 
			}
			
			// The fee is worked out from the current cart total, the same way initViews and
			// buildOrderInfo do it.
			float carriageFee = calculateCarriageFee(LoginSessionManager.computeTotalPrice(cartItems));
			// Marked pending before sending, so the reply is parsed as an order result and further
			// taps are ignored.
			requestHelper.setPendingRequest(SUBMIT_ORDER_REQUEST);
			Vector params = new Vector();			
			params.add(new String[] {
					"24",
					"0"});
			params.add(new String[] {
					AppState.selectedShopName,
					"41"});		
			params.add(new String[] {
					AppState.loggedInUser,
					"45"});		
			params.add(new String[] {
					Integer.valueOf(ChoosePayTypeController.getSelectedPayType()).toString(),
					"51"});	
			params.add(new String[] {
					Float.valueOf(carriageFee).toString(),
					"52"});	
			params.add(new String[] {
					Integer.valueOf(address.id).toString(),
					"39"});		
			// Each item adds its id, count and discount price, each followed by a space: two items
			// give "7 2 9.5 3 1 4.0 ".
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < cartItems.size(); ++i) {
				GoodsItemView g = (GoodsItemView) cartItems.elementAt(i);
				sb.append(g.getID());
				sb.append(" ");
				sb.append(g.getCount());
				sb.append(" ");
				sb.append(g.getDiscountPrice());
				sb.append(" ");
			}	
			params.add(new String[] {
					sb.toString(),
					"53"});	
			requestHelper.send("http://order-server.example/Home", params, requestHandler);
			
			// Dismissed in handleOrderResponse when the order reply arrives.
			savingDialog.show();
		}
	}
	
	/**
	 * 请求服务端核对当前购物session
	 */
	private void requestVersions() {
		if (requestHelper.getPendingRequest() == -1 && AppState.selectedShopName != null) {
			// First step of submission; its reply leads to checkSessionChanged and then to
			// requestOrderItemCheck.
			requestHelper.setPendingRequest(VERSION_REQUEST);
			Vector params = new Vector();			
			params.add(new String[] {
					"2",
					"0"});
			params.add(new String[] {
					AppState.selectedShopName,
					"41"});		
			requestHelper.send("http://order-server.example/Home", params, requestHandler);
		}
	}
	
	/**
	 * 请求服务器商品还在库，数量足够才提交订单。
	 */
	private void requestOrderItemCheck() {
		// An empty cart sends nothing, so submission stops here without a message.
		if (requestHelper.getPendingRequest() == -1 && AppState.selectedShopName != null && cartItems.size() > 0) {
			// Item ids are joined with trailing spaces in cart order; the stock counts in the
			// reply are matched to items by this order.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < cartItems.size(); ++i) {
				sb.append(((GoodsItemView) cartItems.elementAt(i)).getID());
				sb.append(" ");							
			}			
			requestHelper.setPendingRequest(STOCK_CHECK_REQUEST);
			Vector params = new Vector();			
			params.add(new String[] {
					"8",
					"0"});
			params.add(new String[] {
					AppState.selectedShopName,
					"41"});		
			params.add(new String[] {
					sb.toString(),
					"39"});	
			requestHelper.send("http://order-server.example/Home", params, requestHandler);
		}
	}
	
	/**
	 * 弹框通知用户购货成功
	 */
	private void showPurchaseSuccess() {
		// Only orders of type 1 empty the shopping cart; the dialog's listener receives this
		// controller.
		if (orderType == 1) {
			ShopCartController.clearCart();
		}		
		new ConfirmDialog(this, new CloseOnConfirmListener(this),
				null,
				"购买成功，请到订单中查看",
				new String[] {"确定"}).show();
	}
	
	/**
	 * 创建订单信息
	 */
	private String buildOrderInfo() {
		// Builds key="value" pairs joined by &; this whole string is what startAlipayPay signs.
		String orderInfo = "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";
		orderInfo += "&seller_id=" + "\"" + "seller@shop.example" + "\"";
		orderInfo += "&out_trade_no=" + "\"" + generateOrderNo() + "\"";
		orderInfo += "&subject=" + "\"" + AppState.loggedInUser + "\"";
		// orderInfo 的 body 是已选择订单项信息
		orderInfo += "&body=\"" + buildOrderBody() + "\"";
		// 商品总价
		float totalFee = LoginSessionManager.computeTotalPrice(cartItems);
		// 需要支付的邮费
		float carriageFee = calculateCarriageFee(totalFee);
		// total_fee includes carriage, matching the total shown in initViews.
		totalFee += carriageFee;
		orderInfo += "&total_fee=" + "\"" + totalFee + "\"";
		// 支付结果通知地址
		orderInfo += "&notify_url=" + "\"" + "http://order-server.example/Home" + "\"";
		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";
		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";
		// 未付款交易的超时时间
		orderInfo += "&it_b_pay=\"30m\"";
		return orderInfo;
	}
	/** 生成订单流水号*/
	private String generateOrderNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		// MMddHHmmss gives ten digits; appending the random int 123456789 and keeping 15
		// characters leaves those ten digits plus 12345.
		key = key.substring(0, 15);
		return key;
	}
	
	private String buildOrderBody() {		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cartItems.size(); ++i) {	
			GoodsItemView g = (GoodsItemView) (cartItems.elementAt(i));
			sb.append(g.getName());
			sb.append("￥");
			sb.append(g.getDiscountPrice());
			sb.append("x");
			sb.append(g.getCount());
			// Items are joined with "-" only between them, so two items give
			// "name￥9.5x2-name￥4.0x1".
			if (i < cartItems.size() - 1) {
				sb.append("-");
			}
		}
		return sb.toString();
	}

	
	@Override
	public void initViews() {
		super.initViews();
		
		setContentView(R.layout.placeorder_layout);			
		
		layoutInflater = LayoutInflater.from(this);
		Button navigationLeftButton = (Button) findViewById(R.id.navigation_left_button);
		navigationLeftButton.setOnClickListener(new PlaceOrderBackListener(this));
		// Created once here and reused; it is shown while the order request runs.
		savingDialog = new ConfirmDialog(this, null, null, "保存中",
				new String[] {"确定"});
		itemsChangedDialog = new ConfirmDialog(this, new PlaceOrderDialogCallback(this),
				"警告",
				"商品信息有更新，请核对",
				new String[] {"确定"});
		
		itemsLayout = (LinearLayout) findViewById(R.id.items_linearview);
		
		// One row per cart item showing its image and count, inflated with attachToRoot false and
		// then added.
		for (int i = 0; i < cartItems.size(); ++i) {
			RelativeLayout orderItemLayout = (RelativeLayout) layoutInflater.inflate(
					R.layout.order_form_item_layout, itemsLayout, false);
			GoodsItemView item = (GoodsItemView) cartItems.elementAt(i);
			Bitmap bitmap = item.getMainImage();
			ImageView imageView = (ImageView) orderItemLayout.findViewById(R.id.image);
			imageView.setImageBitmap(bitmap);
			TextView count = (TextView) orderItemLayout.findViewById(R.id.count);
			count.setText("x " + item.getCount());
			
			itemsLayout.addView(orderItemLayout);
		}
	
		RelativeLayout addressLayout = (RelativeLayout) findViewById(R.id.address_layout);
		addressLayout.setOnClickListener(new OpenAddressListener(this));
		RelativeLayout paytypeLayout = (RelativeLayout) findViewById(R.id.paytype_layout);
		paytypeLayout.setOnClickListener(new OpenPayTypeListener(this));
		RelativeLayout choosePaytypeLayout = (RelativeLayout)
				findViewById(R.id.choosepaytype_hint_layout);
		choosePaytypeLayout.setOnClickListener(new OpenPayTypeHintListener(this));
		
		float totalPrice = LoginSessionManager.computeTotalPrice(cartItems);
		float carriageFee = calculateCarriageFee(totalPrice);
		// The shown total includes carriage: items worth 30 with a fee of 5 below the threshold
		// display ￥35.0, and the hint appears.
		totalPrice += carriageFee;
		TextView totalPriceView = (TextView) findViewById(R.id.total_price);
		totalPriceView.setText("￥" + totalPrice);
		TextView carriageFeeHintView = (TextView) findViewById(R.id.carriage_fee_hint);
		if (carriageFee > 0) {
			carriageFeeHintView.setVisibility(View.VISIBLE);
			carriageFeeHintView.setText("(含送货费" +
					ShopRecommendationAndCategoryController.getCarriageFee() + "元)");
		} else {
			carriageFeeHintView.setVisibility(View.INVISIBLE);						
		}
		Button purchaseButton = (Button) findViewById(R.id.pay);
		purchaseButton.setOnClickListener(new SubmitOrderListener(this));
	}
	
	public boolean handleOrderResponse(Message msg) {
		byte[] msgData = msg.getData().getByteArray("data");
		// Every read below is given this same buffer, which starts as "0", and the reply's fields
		// are read in order.
		StringBuffer decodeStart = new StringBuffer("0");
		int pendingRequest = requestHelper.getPendingRequest();
		// Pending is cleared before dispatch so that a follow-up request started inside a case
		// passes its -1 guard.
		requestHelper.setPendingRequest(-1);
		switch(pendingRequest) {
		case VERSION_REQUEST: {
			long gotGoodsVersion = AppUtils.readLong(msgData, decodeStart);
			long gotShopVersion = AppUtils.readLong(msgData, decodeStart);
			// Unchanged versions lead to the stock check; changed ones stop here with the warning,
			// or without one if the cart is empty.
			if (checkSessionChanged(gotGoodsVersion, gotShopVersion) == false) {
				requestOrderItemCheck();
			}
			break;
		}
		case SUBMIT_ORDER_REQUEST: {
			savingDialog.dismiss(0);
			// -1 and -2 are failure codes with their own messages; any other value counts as
			// success.
			int res = AppUtils.readInt(msgData, decodeStart);		
			if (res == -1) {
				new ConfirmDialog(this, null,
						null,
						"购买失败",
						new String[] {"确定"}).show();				
			} else if (res == -2) {
				new ConfirmDialog(this, null,
						null,
						"现在不是营业时间",
						new String[] {"确定"}).show();
			} else {
				// Type 0 goes on to payment and type 1 reports success at once; any other value
				// shows nothing.
				if (ChoosePayTypeController.getSelectedPayType() == 0) {
					startAlipayPay();
				} else if (ChoosePayTypeController.getSelectedPayType() == 1) {
					showPurchaseSuccess();
				}
			}
			break;
		}
		case STOCK_CHECK_REQUEST: {
			int itemCount = AppUtils.readInt(msgData, decodeStart);
			// The reply holds one stock count per item, in the order sent by
			// requestOrderItemCheck.
			if (itemCount == cartItems.size()) {
				boolean needRestart = false;
				for (int i = 0; i < itemCount; ++i) {
					int count = AppUtils.readInt(msgData, decodeStart);
					// An item is short if its stock is zero or below its cart count: a stock of 2
					// against a count of 3 shows the warning instead of ordering.
					if (count <= 0 || count < ((GoodsItemView) (cartItems.elementAt(i))).getCount()) {
						needRestart = true;
					}
				}
				if (needRestart) {
					itemsChangedDialog.show();
				} else {
					submitOrderRequest();
				}
			} else {
				// A reply whose item count differs from the cart size goes to
				// AppUtils.printThenCrash instead.
				AppUtils.printThenCrash("itemTypeCount error!");
			}
			break;
		}
		}
		// Returns false in every case, so the message is reported as not handled.
		return false;
	}
	
	@Override
	public void clearNavigating() {
		super.clearNavigating();
		TextView addressInfo = (TextView) findViewById(R.id.address);
		// An index of -1 means no address is chosen; the text is then cleared, which submitOrder
		// treats as missing.
		if (AddressController.getSelectedIndex() != -1) {
			Address addr = AddressController.getAddress(AddressController.getSelectedIndex());
			String shopLabel = LoginSessionManager.buildAddressLabel(addr.zone, addr.detail);
			addressInfo.setText(addr.zone + " " + shopLabel + 
					"\n" + addr.receiverName + " " + addr.phone);
		} else {
			addressInfo.setText(null);
		}
		
		// 以下更新付钱方式
		if (ChoosePayTypeController.getSelectedPayType() == -1) {
			findViewById(R.id.paytype_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.choosepaytype_hint_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.paytype_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.choosepaytype_hint_layout).setVisibility(View.INVISIBLE);
			ImageView imageView = (ImageView) findViewById(R.id.paytype_icon);		
			TextView payTypeView = (TextView) findViewById(R.id.paytype);
			// Only indices 0 and 1 have a label and icon, matching the two checkboxes of the
			// pay-type screen.
			switch(ChoosePayTypeController.getSelectedPayType()) {
			case 0:
				payTypeView.setText(getResources().getString(R.string.zhifubao));
				imageView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.zhifubao_client_icon));
				break;
			case 1:
				payTypeView.setText(getResources().getString(R.string.daofu));
				imageView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.daofu_icon));
				break;
			}
		}
	}
	
	/**
	 * 处理支付宝支付结果
	 */
	public boolean handleAlipayResult(Message msg) {
		// msg.obj is cast to String, so any other payload throws here.
		PayResult payResult = new PayResult((String)msg.obj);
		String resultStatus = payResult.resultStatus;

		// resultStatus 为“9000”代表支付成功
		if (TextUtils.equals(resultStatus, "9000")) {
			showPurchaseSuccess();
		} else {
			// “8000”代表支付结果还在等待确认
			if (TextUtils.equals(resultStatus, "8000")) {
				Toast.makeText(this, "支付结果确认中", Toast.LENGTH_SHORT)
						.show();

			} else {
				// 其他值判断为支付失败
				new ConfirmDialog(this, new DialogNoOpListener(this), null,
						"购买失败",
						new String[] {"确定"}).show();
			}
		}
		return false;
	}

	/**
	 * 分发处理Handler消息，支付宝支付请求结果消息和服务端交互请求结果消息分别处理。
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Both handlers use this activity as their callback, so the message target decides which
		// handler method runs.
		if (msg.getTarget() == requestHandler) {
			return handleOrderResponse(msg);    
		} else if (msg.getTarget() == payResultHandler) {
			return handleAlipayResult(msg);
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any outstanding request before the activity is torn down.
		requestHelper.cancel();
		super.onDestroy();
	}	
}
