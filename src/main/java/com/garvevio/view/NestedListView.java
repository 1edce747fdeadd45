package com.garvevio.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures to its full content height so it can be nested inside a scrolling parent.
 */
public class NestedListView extends ListView {

    private Handler mHandler;

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedListView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As in NestedGridListView: AT_MOST with the largest size lets every row be measured.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean post(Runnable action) {
        // As in NestedGridListView: a detached view runs posted work on a Handler.
        if (Build.VERSION.SDK_INT >= 24 && action != null && !isAttachedToWindow()) {
            mHandler = new Handler();
            return mHandler.post(action);
        } else {
            return super.post(action);
        }
    }

    @Override
    public boolean removeCallbacks(Runnable action) {
        if (Build.VERSION.SDK_INT >= 24 && action != null && !isAttachedToWindow() && mHandler != null) {
            mHandler.removeCallbacks(action);
            return true;
        } else {
            return super.removeCallbacks(action);
        }
    }
}
