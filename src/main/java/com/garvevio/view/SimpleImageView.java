/*
 * AppCompat image view that, on API 24 and later, runs runnables posted while detached straight
 * away through a Handler rather than holding them until attachment; removeCallbacks undoes such
 * posts through that same handler.
 */
package com.garvevio.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SimpleImageView extends AppCompatImageView {
    /**
     * Null until the first detached post, which sends removeCallbacks to the view's own queue.
     */
    private Handler mHandler;

    public SimpleImageView(Context context) {
        super(context);
    }

    public SimpleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean post(Runnable action) {
        // Once attached, or below API 24, the view's own post is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && action != null && !isAttachedToWindow()) {
            mHandler = new Handler();
            return mHandler.post(action);
        } else {
            return super.post(action);
        }
    }

    @Override
    public boolean removeCallbacks(Runnable action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && action != null && !isAttachedToWindow() && mHandler != null) {
            mHandler.removeCallbacks(action);
            return true;
        } else {
            return super.removeCallbacks(action);
        }
    }
}
