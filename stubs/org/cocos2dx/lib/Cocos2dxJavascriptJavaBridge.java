// Stand-in for the cocos2d-x engine's JavaScript VM bridge: it logs each script it is given.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJS";

    /**
     * Only logs and returns 0; cocos2d-x runs the script.
     */
    public static int evalString(String value) {
        Log.i(TAG, value);
        return 0;
    }
}
