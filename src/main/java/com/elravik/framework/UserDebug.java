/*
 * Implements the user plug-in and keeps the login state in static fields, so every instance, and
 * the pay and social plug-ins that read them, share one user id, session id and login flag. Public
 * calls post dialogs or the logout task to the UI thread. Login and logout go out as form posts to
 * the primary server, and their replies arrive on SdkHttp's background thread.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttp;
import com.elravik.Util.SdkHttpListener;
import com.elravik.Util.SdkUrls;

import java.util.Hashtable;

/**
 * Debug user plug-in; the native loader creates it with the activity and calls its public
 * methods. Results go out through UserWrapper.onActionResult.
 */
public class UserDebug implements InterfaceUser {
  /**
   * Static, so every instance uses the context of the last one constructed.
   */
  static Context mContext;
  
  /**
   * Read by IAPDebug.isLogined; changed through setLoginState.
   */
  static boolean mLogined = false;
  
  /**
   * Filled by setSimUserInfo after a successful login and null until then.
   */
  static String mUserId;
  
  static String mSessionId;
  
  InterfaceUser mAdapter;
  
  boolean isInited = false;
  
  public UserDebug(Context context) {
    mContext = context;
    this.mAdapter = this;
    // Startup work is deferred to the main thread through UserInitDelayTask.
    PluginWrapper.runOnMainThread(new UserInitDelayTask(this));
  }
  
  static void LogD(String msg) {
    PluginHelper.logD("UserDebug", msg);
  }
  
  static void setLoginState(boolean logined) {
    mLogined = logined;
  }
  
  static void setSimUserInfo(String userId, String sessionId) {
    mUserId = userId;
    mSessionId = sessionId;
  }
  
  static String getSimUserId() {
    return mUserId;
  }
  
  static String getSimSessionId() {
    return mSessionId;
  }
  
  int getResourceId(String name, String type) {
    return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
  }
  
  public boolean isLogined() {
    return mLogined;
  }
  
  /** Shows the login dialog. */
  public void login() {
    PluginWrapper.runOnMainThread(new SocialLoginOwnerDialog(this));
  }
  
  public void logout() {
    PluginWrapper.runOnMainThread(new UserLogoutTask(this));
  }
  
  /** Shows the exit dialog. */
  public void exit() {
    PluginWrapper.runOnMainThread(new ExitDialogHost(this));
  }
  
  public void showDialog(String titleKey, String messageKey) {
    PluginWrapper.runOnMainThread(new ShowUserMessageDialog(this, titleKey, messageKey));
  }
  
  void userLogin(String userName, String password, ILoginCallback callback) {
    postLogin(userName, password, new UserLoginHttpCallback(this, callback));
  }
  
  /** The login request that the user, pay and social plug-ins share. */
  static void postLogin(String userName, String password, SdkHttpListener listener) {
    Hashtable<String, String> params = new Hashtable<String, String>();
    params.put("username", userName);
    params.put("password", password);
    // The password goes in the form body, which SdkHttp encodes as UTF-8 form data.
    SdkHttp.post(SdkUrls.primaryUrl + "login", params, listener);
  }
  
  void userLogout() {
    Hashtable<String, String> params = new Hashtable<String, String>();
    // Hashtable rejects null values, so put throws if no login has stored the ids yet.
    params.put("user_id", mUserId);
    params.put("session_id", mSessionId);
    SdkHttp.post(SdkUrls.primaryUrl + "logout", params, new LogoutListener(this));
  }
}
