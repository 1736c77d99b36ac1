package com.elravik.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;

import com.elravik.Util.SdkHttp;
import com.elravik.Util.SdkUrls;

import java.util.Hashtable;

/**
 * Debug pay plug-in; the native loader creates it with the activity and calls payForProduct.
 * Goods info keys: productId, productName, productPrice (a number); every entry is sent with the
 * order. Results go out as PayResultTask on the GL thread.
 */
public class IAPDebug implements InterfaceIAP {
	/**
	 * Always this; results carry it as their source.
	 */
	InterfaceIAP mAdapter;
	Context mContext;
	// Access token URL for the pay login, sent as server_url.
	String mServerUrl;
	Hashtable<String, String> mGoodsInfo;
	String mOrderId;
	boolean isInited = false;

	public IAPDebug(Context context) {
		this.mContext = context;
		this.mAdapter = this;
		// Built once from primaryUrl, so PluginWrapper.init must run first, and later host
		// rewrites of SdkUrls do not reach it.
		this.mServerUrl = SdkUrls.primaryUrl + "access_token";
		PluginWrapper.runOnMainThread(new InitPayTask(this));
	}

	static void LogD(String msg) {
		PluginHelper.logD("IAPDebug", msg);
	}

	public void payForProduct(Hashtable<String, String> goodsInfo) {
		// Kept for startPay and the order; a second call before the flow ends replaces it.
		this.mGoodsInfo = goodsInfo;
		PluginWrapper.runOnMainThread(new PayFlowTask(this));
	}

	public void showDialog(String titleKey, String messageKey) {
		PluginWrapper.runOnMainThread(new ShowIapMessageDialog(this, this.mContext, titleKey,
				messageKey));
	}

	void payResult(int code, String msg) {
		PluginWrapper.runOnGLThread(new PayResultTask(this.mAdapter, code, msg));
	}

	boolean networkReachable() {
		ConnectivityManager cm = (ConnectivityManager) this.mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which counts as unreachable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	boolean isLogined() {
		// Shares the user plug-in's static login state.
		return UserDebug.mLogined;
	}

	int getResourceId(String name, String type) {
		return this.mContext.getResources().getIdentifier(name, type,
				this.mContext.getPackageName());
	}

	/**
	 * Shows the login dialog; PayFlowTask calls it on the UI thread.
	 */
	void payLogin() {
		View view = LayoutInflater.from(this.mContext).inflate(
				getResourceId("plugin_login", "layout"), null);
		LoginDialogListener listener = new LoginDialogListener(this, view);
		new AlertDialog.Builder(this.mContext)
				.setTitle(getResourceId("plugin_login_title", "string"))
				.setView(view).setPositiveButton("Login", listener)
				.setNegativeButton("Cancel", listener).create().show();
	}

	void userLogin(String userName, String password, ILoginCallback callback) {
		UserDebug.postLogin(userName, password, new SimLoginListener(this, callback));
	}

	/**
	 * Shows the pay dialog on the UI thread; also called from a login reply's thread.
	 */
	void startPay() {
		// productName goes as the payload that the pay message shows.
		PluginWrapper.runOnMainThread(new PayDialogHolder(this, this.mGoodsInfo.get("productId"),
				this.mGoodsInfo.get("productName")));
	}

	/**
	 * Resolves the enterprise domain, whose listener then orders.
	 */
	void pay(String goodsId, String payload) {
		// goodsId and payload are only logged; the domain request carries no params.
		LogD("pay " + goodsId + " " + payload);
		Hashtable<String, String> params = new Hashtable<String, String>();
		SdkHttp.post(SdkUrls.primaryUrl + "domain", params, new EEDomainListener(this));
	}

	void getOrderId(Hashtable<String, String> goodsInfo) {
		// productPrice must parse as a float, e.g. "6.00" gives 6.0; a missing or malformed value
		// throws here, before any request.
		float amount = Float.parseFloat(goodsInfo.get("productPrice"));
		// Every goods entry is copied, so user_id and session_id overwrite goods keys of the same
		// name. Hashtable rejects null, so this throws while the ids are unset.
		Hashtable<String, String> params = new Hashtable<String, String>(goodsInfo);
		params.put("user_id", UserDebug.mUserId);
		params.put("session_id", UserDebug.mSessionId);
		SdkHttp.post(SdkUrls.secondaryUrl + "order", params, new OrderListener(this, amount));
	}

	void addPayment(String orderId, float amount) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("order_id", orderId);
		// String.valueOf on a float keeps the decimal: 6 becomes "6.0".
		params.put("amount", String.valueOf(amount));
		params.put("user_id", UserDebug.mUserId);
		params.put("session_id", UserDebug.mSessionId);
		SdkHttp.post(SdkUrls.secondaryUrl + "payment", params, new PaymentListener(this));
	}
}
