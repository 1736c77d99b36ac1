// Stand-in for the cocos2d-x engine's web view registry: the engine's own web views by key.
package org.cocos2dx.lib;

import android.util.SparseArray;

public class Cocos2dxWebViewHelper {
    public static SparseArray<Cocos2dxWebView> webViews = new SparseArray<Cocos2dxWebView>();
}
