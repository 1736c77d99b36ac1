/*
 * Handles the logout server reply. If errMsg equals success, it clears the logged-in flag and
 * reports 7; any other value reports 8.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

class SocialLogoutHttpCallback implements SdkHttpListener {
  final SocialDebug debug;
  
  SocialLogoutHttpCallback(SocialDebug debug) {
    this.debug = debug;
  }
  
  public void onResponse(String jsonStr) {
    PluginHelper.logD("onResponse", jsonStr);
    try {
      JSONObject jsobj = new JSONObject(jsonStr);
      // When errMsg is missing, getString throws, so the catch reports 8 with the exception text.
      String result = jsobj.getString("errMsg");
      if (result != null && result.equals("success")) {
        this.debug.mLogined = false;
        SocialWrapper.onSocialResult(this.debug.mAdapter, 7, "");
      } else {
        // On failure mLogined stays unchanged, so the user still counts as logged in.
        SocialWrapper.onSocialResult(this.debug.mAdapter, 8, result);
      } 
    } catch (JSONException je) {
      SocialWrapper.onSocialResult(this.debug.mAdapter, 8, je.toString());
    } 
  }
  
  public void onError() {
    // The error callback reports 8 with an empty message.
    SocialWrapper.onSocialResult(this.debug.mAdapter, 8, "");
  }
}
