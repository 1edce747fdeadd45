// Stand-in for TUIKit's date picker (com.tencent.qcloud.uikit), which no registry serves.
package com.tencent.qcloud.uikit.common.component.datepicker.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
