// Stand-in for TUIKit's LogUtil (com.tencent.qcloud.uikit), which no registry serves.
package com.tencent.qcloud.uikit.common.component.video.util;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
