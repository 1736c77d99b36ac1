/*
 * Handles the shared login reply for the social plug-in. A success reply stores the user and
 * session ids in UserDebug's static fields, and the access token request then reads them back from
 * there. The callback runs on SdkHttp's background thread.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of the social sign-in: stores the sim user and session, then requests an access
 * token. Every failure reports 5 to callback.
 */
class ShareHttpCallbackOwner implements SdkHttpListener {
  final SocialDebug debug;
  
  final ILoginCallback callback;
  
  ShareHttpCallbackOwner(SocialDebug debug, ILoginCallback callback) {
    this.debug = debug;
    this.callback = callback;
  }
  
  public void onResponse(String jsonStr) {
    PluginHelper.logD("onResponse", jsonStr);
    try {
      JSONObject jsobj = new JSONObject(jsonStr);
      // getString throws when errMsg is missing, and the JSONException branch below reports that
      // case as 5 too.
      String result = jsobj.getString("errMsg");
      if (result == null || !result.equals("success")) {
        this.callback.onFailed(5, "");
        return;
      } 
      JSONObject data = jsobj.getJSONObject("data");
      // These statics are shared with the user and pay plug-ins, so a social sign-in also changes
      // the ids they send.
      UserDebug.setSimUserInfo(data.getString("user_id"), data.getString("session_id"));
      Hashtable<String, String> params = new Hashtable<String, String>();
      params.put("channel", "simsdk");
      params.put("session_id", UserDebug.getSimSessionId());
      params.put("user_id", UserDebug.getSimUserId());
      // The token reply is handled by ShareHttpCallback, built around this listener.
      UserWrapper.getAccessToken(this.debug.mContext, params, new ShareHttpCallback(this));
    } catch (JSONException je) {
      this.callback.onFailed(5, "");
    } 
  }
  
  public void onError() {
    this.callback.onFailed(5, "");
  }
}
