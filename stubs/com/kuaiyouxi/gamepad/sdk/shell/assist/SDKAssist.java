// Stand-in for the gamepad SDK's assist class: the five lifecycle calls that the game
// makes, which here do nothing.
package com.kuaiyouxi.gamepad.sdk.shell.assist;

import android.app.Activity;

public final class SDKAssist {
    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestory(Activity activity) {
    }
}
