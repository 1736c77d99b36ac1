package com.elravik.framework;

import android.content.Context;

/**
 * Debug REC plug-in; reports init one second after the loader creates it.
 */
public class RECDebug implements InterfaceREC {
  /**
   * Always this, so results name this plug-in as their source.
   */
  InterfaceREC mAdapter;
  
  public RECDebug(Context context) {
    this.mAdapter = this;
    PluginWrapper.runOnMainThread(new RECInitScheduler(this));
  }
}
