// Stand-in for TUIKit's option picker (com.tencent.qcloud.uikit), which no registry serves.
package com.tencent.qcloud.uikit.common.component.datepicker.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
