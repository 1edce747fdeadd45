// Stand-in for TUIKit's BaseFragment (com.tencent.qcloud.uikit), which no registry serves: a support
// Fragment with a name for page tracking.
package com.tencent.qcloud.uikit.common;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public String getName() {
        return getClass().getSimpleName();
    }
}
