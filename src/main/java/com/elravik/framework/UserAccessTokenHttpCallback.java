/*
 * Second stage of the user login: parses the access-token reply and reports to the login callback
 * held by UserLoginHttpCallback.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

class UserAccessTokenHttpCallback implements SdkHttpListener {
  final UserLoginHttpCallback owner;
  
  UserAccessTokenHttpCallback(UserLoginHttpCallback owner) {
    this.owner = owner;
  }
  
  public void onResponse(String jsonStr) {
    UserDebug.LogD(jsonStr);
    try {
      JSONObject jsobj = new JSONObject(jsonStr);
      // When status is missing, getString throws, and the catch reports 5 with the exception text.
      String result = jsobj.getString("status");
      if (result == null || !result.equals("ok")) {
        // On failure the raw reply text is passed as the message, so the caller sees the server
        // body.
        this.owner.callback.onFailed(5, jsonStr);
        return;
      } 
      String extStr = jsobj.optString("ext");
      if (extStr == null) {
        extStr = "";
      }
      // For example, {"status":"ok","ext":"t1"} ends the login with onSuccessed(2, "t1").
      this.owner.callback.onSuccessed(2, extStr);
    } catch (JSONException je) {
      this.owner.callback.onFailed(5, je.toString());
    } 
  }
  
  public void onError() {
    this.owner.callback.onFailed(5, "onError");
  }
}
