/*
 * First stage of the user login. It checks the login reply and stores the returned user and
 * session ids in UserDebug's static fields. It then requests an access token, and
 * UserAccessTokenHttpCallback reports that reply to the same callback. Every failure shown here
 * reaches callback.onFailed with code 5.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

class UserLoginHttpCallback implements SdkHttpListener {
  final UserDebug debug;
  
  final ILoginCallback callback;
  
  UserLoginHttpCallback(UserDebug debug, ILoginCallback callback) {
    this.debug = debug;
    this.callback = callback;
  }
  
  public void onResponse(String jsonStr) {
    UserDebug.LogD(jsonStr);
    try {
      JSONObject jsobj = new JSONObject(jsonStr);
      String result = jsobj.getString("errMsg");
      // A reply whose errMsg is not success fails here with the raw reply text.
      if (result == null || !result.equals("success")) {
        this.callback.onFailed(5, jsonStr);
        return;
      } 
      // getJSONObject and getString throw if data, user_id or session_id is missing, and the catch
      // reports the exception text.
      JSONObject data = jsobj.getJSONObject("data");
      PluginHelper.logD("data", data.toString());
      UserDebug.mUserId = data.getString("user_id");
      UserDebug.mSessionId = data.getString("session_id");
      PluginHelper.logD("user_id", UserDebug.mUserId);
      PluginHelper.logD("session_id", UserDebug.mSessionId);
      // The token request carries the fixed channel simsdk plus the two ids just stored.
      Hashtable<String, String> userinfos = new Hashtable<String, String>();
      userinfos.put("channel", "simsdk");
      userinfos.put("session_id", UserDebug.mSessionId);
      userinfos.put("user_id", UserDebug.mUserId);
      UserWrapper.getAccessToken(UserDebug.mContext, userinfos, new UserAccessTokenHttpCallback(this));
    } catch (JSONException je) {
      this.callback.onFailed(5, je.toString());
    } 
  }
  
  public void onError() {
    // The error callback fails the login with the message onError.
    this.callback.onFailed(5, "onError");
  }
}
