/*
 * Keeps the app's single login session, plus static helpers for goods lists: price rounding and
 * totals, grid spacing, a bitmap cache backed by files, address labels, cart-row binding, item
 * parsing and name search. The constructor stores itself as the static instance that the helpers
 * read, then loads the selected shop from a file. It then calls restoreLogin, which either logs in
 * with saved credentials or loads the search history, cart and goods names at once. Every request
 * goes through one SignedRequest whose pending tag is 0 for login, 1 for goods names and -1 when
 * idle, so only one request runs at a time. handleMessage reads that tag, resets it to -1 and
 * parses the reply to match.
 */
package com.dralanor.huipinyouxuan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.SignedRequest;
import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.address.AddressController;
import com.dralanor.huipinyouxuan.location.ShopInfo;
import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.myshop.MyShopController;
import com.dralanor.huipinyouxuan.myshop.favorite.FavoriteController;
import com.dralanor.huipinyouxuan.placeorder.ChoosePayTypeController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.dralanor.huipinyouxuan.shopcategory.ShopRecommendationAndCategoryController;
import com.dralanor.huipinyouxuan.shopcategory.ShopSearchAndExhibitionController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements Handler.Callback so that replies sent to the handler created in the constructor
 * arrive in handleMessage.
 */
public class LoginSessionManager implements Handler.Callback{
	/**登录成功后的处理方式*/
	public static int MODE_NONE = 0;
	/**
	 * On a successful login, MODE_NAVIGATE closes the calling activity and may open
	 * MyShopController. MODE_NONE leaves the screens as they are.
	 */
	public static int MODE_NAVIGATE = 1;
	
	/**全局唯一对象*/
	private static LoginSessionManager instance;
	
	
	/**网络请求回调的消息响应*/
	private Handler handler;
	/**当前登陆状态*/
	private boolean loggedIn;
	/**记住用户登陆名和本次登陆是否选择了记住*/
	private String phoneNumber,password;
	/**
	 * Every login call sets this to true, so each successful login writes the password to the
	 * saved-login file.
	 */
	private boolean rememberLogin;
	/**加密请求客户端*/
	private SignedRequest httpClient;	
	/**登录状态时的通用MessageDialog*/
	private ConfirmDialog loadingDialog;
	
	private int loginMode; //MODE_NONE或MODE_NAVIGATE
	/**
	 * The activity that started the current login. When the reply arrives, it is used for dialogs,
	 * navigation and loading the cart and favorites.
	 */
	private BaseActivity activity;
	/**登陆后是否转到个人中心*/
	private boolean navigateToMyShop;
	
	/**缓存图片，避免重复解析*/
	private Hashtable imageCache;
	/**用于搜索匹配的商品名*/
	private Vector goodsNames;
	
	
	/**
	 * 四舍五入到0.1
	 */
	public static float roundToTenth(float valueToRound){
		// Multiplies by 100, adds 5 to round half up, then integer-divides by 10 to drop the
		// hundredths digit. For example, 3.46 gives 346 + 5 = 351, then 35, which is 3.5.
		return (int)(valueToRound*100.0f+5)/10/10.0f;
	}
	
	/**
	 * 计算商品列表总价
	 */
	public static float computeTotalPrice(Vector goodsItems){
		// Each line's subtotal is rounded before it is added, and the sum is rounded again. For
		// example, 2.33 × 3 = 6.99 rounds to 7.0.
		float totalPrice=0;
		for(int i=0;i<goodsItems.size();i++){
			// Every element must be a GoodsItemView, or the cast throws ClassCastException.
			GoodsItemView item = (GoodsItemView)goodsItems.elementAt(i);	
			if(item.isRemovedFromServer()||item.getStock()<=0)//已下架或无货，不计算入总价
				continue;
			float discountPrice = item.getDiscountPrice();
			totalPrice+=LoginSessionManager.roundToTenth(discountPrice*item.getCount());//舍入到0.1对分求和，避免浮点误差
		}
		return LoginSessionManager.roundToTenth(totalPrice);
	}
	
	
	/**
	 * 单位行列数最小间距
	 */
	public static int computeCellSpacing(LayoutMetrics metrics){
		// Splits the leftover width into columnCount + 1 equal gaps: one at each edge and one
		// between each pair of columns. For example, a 640 screen with three 200-wide cells gives
		// (640 - 600) / 4 = 10. Integer division drops the remainder, and the result is negative
		// when the cells are wider than the screen.
		return (AppState.screenWidth-metrics.cellWidth*metrics.columnCount)/(metrics.columnCount+1);
	}
	
	
	
	
	
	/**
	 * 获取缓存图片
	 */
	public synchronized static Bitmap getCachedBitmap(String filePath,long timeStamp){
		Bitmap image = null;
		// Needs the static instance set by the constructor. Before construction, or after destroy,
		// instance is null and this line throws.
		Object cacheResult[] = (Object[])instance.imageCache.get(filePath);
		String timeStampString = Long.valueOf(timeStamp).toString();
		
		// The memory entry is used only when its timestamp matches. Otherwise the file
		// <path>//<timestamp>.buf is tried; if it exists, it is decoded and replaces the memory
		// entry. The result is null when neither source has the image.
		if(cacheResult!=null&&((String)cacheResult[1]).equals(timeStampString)){
			image=(Bitmap)cacheResult[0];
		}else if(AppUtils.getFile(filePath+"//"+timeStampString+".buf").exists()){
			image=BitmapFactory.decodeFile(AppUtils.getBasePath()+filePath+"//"+timeStampString+".buf");
			Object entry[] = new Object[2];
			entry[0]=image;entry[1]=timeStampString;
			instance.imageCache.put(filePath,entry);
		}
			
		return image;
	}
	
	/**
	 * 缓存图片到文件和hash表
	 */
	public static Bitmap cacheBitmap(String filePath,byte[]imgData,int length,long timeStamp){
		Bitmap image=null;
		String timeStampString = Long.valueOf(timeStamp).toString();
		// Any old entry for this path is dropped and then replaced with the newly decoded bitmap
		// and timestamp. Only the first length bytes of imgData are decoded.
		instance.imageCache.remove(filePath);
		
		
		image = BitmapFactory.decodeByteArray(imgData, 0, length);
		if(image==null){
			AppUtils.printThenCrash("image = null");
		}
		Object entry[] = new Object[2];
		entry[0]=image;entry[1]=timeStampString;
		instance.imageCache.put(filePath,entry);
		
		// Each path has its own directory holding only the current version. All files already in
		// it are deleted before the new <timestamp>.buf is written, so older timestamps no longer
		// hit on disk.
		File path = new File(AppUtils.getBasePath()+filePath);
		if(path.exists()){
			if(path.isDirectory()){
				File files[] = path.listFiles();
				for(int i=0;i<files.length;i++)
					files[i].delete();
			}else
				AppUtils.printThenCrash("cache file error!");
		}else{
			if(!path.mkdirs())
				AppUtils.printThenCrash("make dir error");
		}
			
		try{
			File cacheFile = new File(AppUtils.getBasePath()+filePath+"//"+timeStampString+".buf");
			// createNewFile returns false if the file already exists. That case is passed to
			// printThenCrash.
			if(cacheFile.createNewFile()){
				FileOutputStream fs = new FileOutputStream(cacheFile);
				fs.write(imgData, 0, length);
				fs.close();
			}else
				AppUtils.printThenCrash("createNewFile error");
		}catch(Exception e){
			e.printStackTrace();
			// An IO exception returns null, but the new bitmap stays in the memory cache.
			return null;
		}
		
		// Returns the bitmap from the cache entry stored above.
		return (Bitmap)((Object[])(instance.imageCache.get(filePath)))[0];
	}
	
	/**
	 * 构造收货地址文字
	 */
	public static String buildAddressLabel(String shopName,String detail){
		String label = null;
		String[] detailSegments;
		// A null lookup means the shop is not known to the location helper, and the label becomes
		// a not-operating notice.
		ShopInfo info = ShopRecommendationAndCategoryController.getLocationHelper().findShop(shopName);
		// detail holds one segment per address cell, separated by ∴. String.split drops trailing
		// empty segments, so a detail that ends in an empty cell has fewer segments than cells.
		detailSegments = detail.split("∴");
		if(info==null){
			label="该商店非营业状态";
		}else if(info.cellCount==detailSegments.length){					
			StringBuffer sb = new StringBuffer();
			sb.append(shopName);
			sb.append(" ");
			for(int i=0;i<info.cellCount;i++){
				sb.append(detailSegments[i]);
				if(info.cellTypes[i]==0)
					sb.append(info.cellSuffixes[i]);
			}
			label=sb.toString();
		}
		// Returns null when the segment count differs from cellCount.
		return label;
	}
	
	/**
	 * 商品列表项绑定图片，名称，数量，总价
	 */
	public static void bindCartItemView(ViewGroup view,GoodsItemView goodsItem,boolean updateCount,boolean hasDeleteButton,boolean showSoldoutHint){		
		/**绑定图片*/
		ImageView goodsImage = (ImageView)view.findViewById(R.id.item_imageview);
		// A null main image leaves the ImageView unchanged, so it keeps whatever bitmap the view
		// already showed.
		if(goodsItem.getMainImage()!=null){
			goodsImage.setImageBitmap(goodsItem.getMainImage());
		}
		
		/**绑定商品名*/
		((TextView)view.findViewById(R.id.name_textview)).setText(goodsItem.getName());
		
		/**绑定数量*/
		Button count = (Button)view.findViewById(R.id.count_field);
		// When updateCount is false, the count button is set to GONE; nothing in this method sets
		// it back to VISIBLE.
		if(updateCount){
			count.setText(Integer.valueOf(goodsItem.getCount()).toString());
		}else{
			count.setVisibility(View.GONE);
		}
		
		
		/**绑定总价*/
		float price = goodsItem.getDiscountPrice();
		((TextView)view.findViewById(R.id.item_totalprice)).setText("￥"+
			Float.valueOf(LoginSessionManager.roundToTenth(price*goodsItem.getCount())).toString());
		
		
		/**显示删除按钮*/
		Button delete = (Button)view.findViewById(R.id.delete_button);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)delete.getLayoutParams();
		// When hidden, the width and margins are set to 0 as well, because INVISIBLE alone would
		// keep the button's horizontal space.
		if(hasDeleteButton){
			params.leftMargin=(int)view.getResources().getDimension(R.dimen.item_cell_content_hor_interval);
			params.rightMargin=(int)view.getResources().getDimension(R.dimen.item_cell_bound_margin);
			params.width=(int)view.getResources().getDimension(R.dimen.delete_button_width);
			delete.setLayoutParams(params);
			delete.setVisibility(View.VISIBLE);
		}else{
			params.leftMargin=0;
			params.rightMargin=0;
			params.width=0;
			delete.setLayoutParams(params);
			delete.setVisibility(View.INVISIBLE);
		}
		/**
		 *下架或库存不足，屏蔽背景图
		 */
		if(showSoldoutHint&&(goodsItem.isRemovedFromServer()||goodsItem.getStock()<=0)){
			view.findViewById(R.id.soldout_shield).setVisibility(View.VISIBLE);
			view.findViewById(R.id.soldout_icon).setVisibility(View.VISIBLE);
		}else{
			view.findViewById(R.id.soldout_shield).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.soldout_icon).setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * 将商品项标记为已被下架
	 */
	public static void markRemoved(GoodsItemView item){
		// Both prices become 0, and computeTotalPrice skips the item through the removed flag.
		item.setRemovedFromServerTag(true);
		item.setOriPrice(0);
		item.setDiscountPrice(0);
	}
	
	/**
	 * 解析商品项数据
	 */
	public static void parseItem(GoodsItemView item,byte[]data,StringBuffer ofs){
		// Reads fields in a fixed order from the offset held in ofs (handleMessage starts it at
		// "0"): id, name, brief info, detail flag, original price, discount price, an ignored int,
		// stock, image count, then one long timestamp per image. Changing this order breaks
		// parsing of every later field.
		int id = AppUtils.readInt(data,ofs);
		String name = AppUtils.readString(data, ofs);
		// Literal backslash-n sequences in the info text become real line breaks.
		String info = AppUtils.readString(data, ofs).replace("\\n", "\n");
		// Only the value 1 counts as true.
		boolean existsDetail = AppUtils.readInt(data, ofs)==1;
		float priceOri = AppUtils.readFloat(data, ofs);
		float priceDis = AppUtils.readFloat(data, ofs);
		AppUtils.readInt(data,ofs);//未使用的字段
		int stock = AppUtils.readInt(data,ofs);

		item.setID(id);
		item.setName(name);
		item.setBriefInfo(info);
		item.setExistsDetailInfo(existsDetail);
		item.setOriPrice(priceOri);
		item.setDiscountPrice(priceDis);
		item.setStock(stock);
		
		int imageCount = AppUtils.readInt(data,ofs);
		item.setImageCount(imageCount);
		for(int i=0;i<imageCount;i++){
				item.setTimestamp(i, AppUtils.readLong(data, ofs));
		}
	}
	
	/**
	 * 商品搜索，按空格分段，所有非空分段都匹配时加入结果
	 */
	public static void findMatchingNames(String searchKey,Vector matchResults){
		int matchedCount;
		// Splits on single spaces, so two spaces in a row produce an empty segment. Empty segments
		// count as matched.
		String[] searchKeys = searchKey.split(" ");
		for(int i=0;i<instance.goodsNames.size();i++){
			String curName = (String)instance.goodsNames.elementAt(i);	
				
			matchedCount=0;
			boolean allSegmentsEmpty = true;
			for(int j=0;j<searchKeys.length;j++){
				if(searchKeys[j].length()==0) matchedCount++;
				else if(curName.contains(searchKeys[j])){
					matchedCount++;
					allSegmentsEmpty = false;
				}
				else allSegmentsEmpty = false;
			}
			// A name is added only when every non-empty segment is a substring of it and at least
			// one segment is non-empty. For example, "red  apple" matches "red apple pie". An
			// empty or all-space key matches nothing. Results are appended, and matchResults is
			// not cleared first.
			if(!allSegmentsEmpty && matchedCount==searchKeys.length){
				matchResults.addElement(curName);
			}
		}
	}
	
	/**
	 * 记住用户登录名，如果勾选了记住密码，也保存密码
	 */
	private void savePreLoginState(boolean rememberLogin){
		// File layout: the phone number as UTF, an int flag of 1 or 0, then the password as UTF
		// only when the flag is 1. restoreLogin reads the fields in this same order.
		File file = AppUtils.getFile("PreLoginPhoneNumber");
		if(file!=null){
			try{
				if(!file.exists())
					file.createNewFile();
				
				DataOutputStream os = new DataOutputStream(new FileOutputStream(file));
				os.writeUTF(phoneNumber);
				os.writeInt(rememberLogin?1:0);
				if(rememberLogin)
					os.writeUTF(password);
				os.close();
			}catch(Exception err){
				err.printStackTrace();
			}
		}	
	}
	
	
	
	
	/**
	 * 返回全局唯一对象
	 */
	public static LoginSessionManager getInstance(){
		// Null until a LoginSessionManager is constructed, and null again after destroy.
		return instance;
	}
	
	/**
	 * 读取保存的选定商店名，只在构造函数中调用
	 */
	private void loadSelectedShopName(){
		// The file holds one UTF string. A missing file clears the selection; a read error leaves
		// the earlier value in place.
		File shopName = AppUtils.getFile("SelectedShopName");
		if(shopName.exists()){
			try{
				DataInputStream is = new DataInputStream(new FileInputStream(shopName));
				AppState.selectedShopName=is.readUTF();
				is.close();
			}catch(Exception err){
				err.printStackTrace();
			}
		}else{
			AppState.selectedShopName=null;
		}
	}
	

	
	public LoginSessionManager(BaseActivity activity){
		// Set first because the static helpers reach this object only through instance.
		instance = this;
				
		loggedIn = false;
		imageCache = new Hashtable();
		goodsNames = new Vector();
		httpClient = new SignedRequest();
		handler = new Handler(this);
		// Must run before restoreLogin, because requestGoodsNames does nothing while
		// selectedShopName is null.
		loadSelectedShopName();
		restoreLogin(activity);
	}
	
	
	public void destroy(){
		try{
			// Cancels the client's request, then clears the static instance; later static helper
			// calls then have no instance to use.
			httpClient.cancel();
			instance = null;
		}catch(Throwable err){ err.printStackTrace();}
	}
	
	
	/**
	 * 读取先前登陆状态
	 */
	public void restoreLogin(BaseActivity callerActivity){
		int remembered;
		File file = AppUtils.getFile("PreLoginPhoneNumber");
		// When there is no saved-login file, or the password was not remembered, local data loads
		// at once. With a remembered password, login runs instead. A successful reply then loads
		// history, cart and favorites, and any reply requests goods names.
		if(!file.exists()){
			ShopSearchAndExhibitionController.loadSearchHistory();
			ShopCartController.loadCart(callerActivity);
			requestGoodsNames();
		}else
		try{
			DataInputStream ds = new DataInputStream(new FileInputStream(file));
			String number = ds.readUTF();
			remembered = ds.readInt();
			String password = null;
			if(remembered==1)password=ds.readUTF();
			ds.close();
			
			LoginController.setSavedCredentials(number, password);//登录界面显示默认值
			
			if(remembered==1)
				login(callerActivity,number,password,MODE_NONE,false);
			else {
				ShopSearchAndExhibitionController.loadSearchHistory();
				ShopCartController.loadCart(callerActivity);
				requestGoodsNames();
			}	
		}catch(Exception err){
			err.printStackTrace();
		}
	}
	
	/**
	 * 登录普通方法
	 */
	public void login(BaseActivity callerActivity,String number,String password,int mode,boolean navigateToMyShop){
		/**登录队列，防止同时对handlerMessage的回调*/
		if(httpClient.getPendingRequest()!=-1||isLoggedIn())
			return;
		
		// The dialog shown here is dismissed in handleMessage case 0 when the reply arrives.
		loadingDialog = new ConfirmDialog(callerActivity, null, null, "登录中", new String[]{ "取消"});
		loadingDialog.show();
		activity = callerActivity;
		// The credentials are kept so that a successful reply can save them and set loggedInUser.
		this.phoneNumber=number;
		this.password=password;
		loginMode = mode;
		this.navigateToMyShop=navigateToMyShop;
		rememberLogin = true;
		// Tag 0 marks this as the login request, and handleMessage uses it to choose how to parse
		// the reply.
		httpClient.setPendingRequest(0);
		Vector requestParams = new Vector();
		requestParams.add(new String[]{"18","0"});
		requestParams.add(new String[]{number,"45"});
		requestParams.add(new String[]{password,"46"});
		httpClient.send("http://store.example/Home", requestParams, handler);
	}
	
	/**
	 * 登出，清除登录相关资料
	 */
	public void logout(MyShopController myShop){
		// Does nothing when no user is logged in. Otherwise it clears the pay type, cart,
		// favorites and addresses and keeps the phone number as the login default. It rewrites the
		// saved file with flag 0 and no password, so the next start does not log in automatically.
		if(loggedIn){
			ChoosePayTypeController.resetSelectedPayType();
			ShopCartController.clearCart();
			FavoriteController.clearFavorites();
			AddressController.store.clearAll();
			LoginController.setSavedCredentials(phoneNumber, null);
			savePreLoginState(false);
			phoneNumber=null;
			password=null;
			loggedIn=false;
			AppState.loggedInUser=null;
			myShop.refreshView();
		}
	}
	
	/**
	 * 获取选定的商店的商品名
	 */
	public void requestGoodsNames(){
		// Skipped while any request is pending or no shop is selected. The list is cleared only
		// when a request is actually sent.
		if(httpClient.getPendingRequest()!=-1||AppState.selectedShopName==null)
			return;
		goodsNames.clear();
		httpClient.setPendingRequest(1);
		Vector requestParams = new Vector();
		requestParams.add(new String[]{"9","0"});
		requestParams.add(new String[]{AppState.selectedShopName,"41"});
		httpClient.send("http://store.example/Home", requestParams, handler);
	}
	
	/**
	 * 获取当前用户登录状态
	 */
	public boolean isLoggedIn(){
		return loggedIn;
	}
	
	@Override
	public boolean handleMessage(Message msg) {		
		// Replies are ignored while BaseActivity.instance is null.
		if(BaseActivity.instance==null)
			return false;
		Bundle bundle = msg.getData();
		byte[]data = bundle.getByteArray("data");
		StringBuffer dataIndex = new StringBuffer("0");
		int tag = httpClient.getPendingRequest();
		// Reset to idle before parsing, so the requestGoodsNames call after a login reply can send
		// its request.
		httpClient.setPendingRequest(-1);
		switch (tag) {
		case 0:
			loadingDialog.dismiss(0);
			//登陆--------------------------------------------------
			int result=AppUtils.readInt(data,dataIndex);
			// The reply starts with an int: 1 means success, and any other value shows an error
			// dialog.
			if(result==1){
				if(loginMode==MODE_NAVIGATE){
					activity.closeSelf();
					if(navigateToMyShop)
						activity.openActivity(MyShopController.class);
				}
				Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
				loggedIn=true;
				AppState.loggedInUser=phoneNumber;
				savePreLoginState(rememberLogin);
				AddressController.store.requestAddressListKey();
				ChoosePayTypeController.loadSelectedPayType();
				ShopSearchAndExhibitionController.loadSearchHistory();
				
				// A cart or favorites list built before login is saved when it is non-empty;
				// otherwise the stored one is loaded.
				if(ShopCartController.getItemTypeCount()>0)
					ShopCartController.saveCart();
				else ShopCartController.loadCart(activity);
				
				if(FavoriteController.getFavoriteCount()>0){
					FavoriteController.saveFavorites();
				}else{
					FavoriteController.loadFavoritesFromFile(activity);
				}
				
			}else{
				ConfirmDialog msgDialog = new ConfirmDialog(activity, null, "警告", "密码或账号输入错误", new String[]{"确定"});
				msgDialog.show();
			}
			//获取选定商店的商品名
			requestGoodsNames();
			break;
		case 1: // 获取商店的商品列表
			//获取商店下发送商品项名称
			int amount =AppUtils.readInt(data,dataIndex);
			for(int i=0;i<amount;i++){
				String str = AppUtils.readString(data,dataIndex);
				goodsNames.addElement(str);
			}
			break;
		default:
			break;
		}
		// Returning false lets the Handler go on to its own handleMessage.
		return false;
	}
	
}
