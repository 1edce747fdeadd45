/*
 * LinearLayout whose runnables posted while detached on API 24 or later go to a fresh Handler
 * bound to the calling thread, so they run without waiting for the layout to be attached.
 */
package com.garvevio.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SimpleLinearLayout extends LinearLayout {
    private Handler mHandler;

    public SimpleLinearLayout(Context context) {
        super(context);
    }

    public SimpleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean post(Runnable action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && action != null && !isAttachedToWindow()) {
            // Each detached post overwrites the field, so removeCallbacks can cancel only
            // runnables from the newest handler.
            mHandler = new Handler();
            return mHandler.post(action);
        } else {
            return super.post(action);
        }
    }

    @Override
    public boolean removeCallbacks(Runnable action) {
        // Detached removal needs an earlier detached post to have set the handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && action != null && !isAttachedToWindow() && mHandler != null) {
            mHandler.removeCallbacks(action);
            return true;
        } else {
            return super.removeCallbacks(action);
        }
    }
}
