/*
 * Implements the social plug-in's calls by posting dialogs and toasts to the UI thread.
 * submitScore and unlockAchievement report success at once, with no server call. Sign-in sends the
 * login request through UserDebug.postLogin, and sign-out posts logout with the user and session
 * ids that UserDebug holds statically.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttp;
import com.elravik.Util.SdkUrls;

import java.util.Hashtable;

/**
 * Debug social plug-in; the native loader creates it with the activity and calls its public
 * methods. Results go out through SocialWrapper.onSocialResult: 1 score submitted, 3 achievement
 * unlocked, 5/6 sign-in ok/failed, 7/8 sign-out ok/failed.
 */
public class SocialDebug implements InterfaceSocial {
  /**
   * Points at this instance; every result is reported against it.
   */
  InterfaceSocial mAdapter;
  
  Context mContext;
  
  /**
   * Starts false and is not changed anywhere in this class.
   */
  boolean mLogined = false;
  
  public SocialDebug(Context context) {
    this.mContext = context;
    this.mAdapter = this;
  }
  
  static void LogD(String msg) {
    PluginHelper.logD("SocialDebug", msg);
  }
  
  int getResourceId(String name, String type) {
    return this.mContext.getResources().getIdentifier(name, type, this.mContext.getPackageName());
  }
  
  public boolean isLogined() {
    return this.mLogined;
  }
  
  /** Shows the login dialog. */
  public void signIn() {
    PluginWrapper.runOnMainThread(new SocialLoginDialogTask(this));
  }
  
  public void signOut() {
    PluginWrapper.runOnMainThread(new SocialLogoutTask(this));
  }
  
  public void submitScore(String leaderboardId, long score) {
    // The result is queued right after the toast is posted, usually before the toast appears;
    // leaderboardId and score are not used.
    PluginWrapper.runOnMainThread(new SocialSubmitToast(this));
    SocialWrapper.onSocialResult(this.mAdapter, 1, "success to submit");
  }
  
  public void unlockAchievement(String achievementId) {
    PluginWrapper.runOnMainThread(new SocialUnlockToast(this));
    SocialWrapper.onSocialResult(this.mAdapter, 3, "success to unlock");
  }
  
  public void showLeaderboard(String leaderboardId) {
    PluginWrapper.runOnMainThread(new SocialRankDialogTask(this));
  }
  
  public void showAchievements() {
    PluginWrapper.runOnMainThread(new SocialAchievementDialogTask(this));
  }
  
  public void showDialog(String titleKey, String messageKey) {
    PluginWrapper.runOnMainThread(new SocialAlertRunnable(this, this.mContext, titleKey, messageKey));
  }
  
  void userLogin(String userName, String password, ILoginCallback callback) {
    // Same login request as the user and pay plug-ins; the reply goes to ShareHttpCallbackOwner on
    // a background thread.
    UserDebug.postLogin(userName, password, new ShareHttpCallbackOwner(this, callback));
  }
  
  void userLogout() {
    Hashtable<String, String> params = new Hashtable<String, String>();
    // Hashtable rejects null values, so this needs an earlier sign-in that stored both ids.
    params.put("user_id", UserDebug.getSimUserId());
    params.put("session_id", UserDebug.getSimSessionId());
    SdkHttp.post(SdkUrls.primaryUrl + "logout", params, new SocialLogoutHttpCallback(this));
  }
}
