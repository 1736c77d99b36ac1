/*
 * Reads the share server's JSON reply and reports to the owner's callback: success 2 with the ext
 * text, or failure 5 with an empty message.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

class ShareHttpCallback implements SdkHttpListener {
  final ShareHttpCallbackOwner owner;
  
  ShareHttpCallback(ShareHttpCallbackOwner owner) {
    this.owner = owner;
  }
  
  public void onResponse(String jsonStr) {
    PluginHelper.logD("onResponse", jsonStr);
    try {
      JSONObject jsobj = new JSONObject(jsonStr);
      // When status is absent, getString throws, which reaches the catch and reports failure.
      String result = jsobj.getString("status");
      if (result == null || !result.equals("ok")) {
        this.owner.callback.onFailed(5, "");
        return;
      }
      String extStr = jsobj.optString("ext");
      if (extStr == null) {
        extStr = "";
      }
      // For example, {"status":"ok","ext":"abc"} gives onSuccessed(2, "abc"); any other status
      // gives onFailed(5, "").
      this.owner.callback.onSuccessed(2, extStr);
      return;
    } catch (JSONException je) {
      this.owner.callback.onFailed(5, "");
    }
  }
  
  public void onError() {
    this.owner.callback.onFailed(5, "");
  }
}
