/*
 * Circular image view from the CircleImageView library whose post and removeCallbacks, on API 24
 * and later while detached, go through a Handler on the calling thread's Looper instead of the
 * view's own queue.
 */
package com.garvevio.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

public class SimpleCircleImageView extends CircleImageView {
    private Handler mHandler;

    public SimpleCircleImageView(Context context) {
        super(context);
    }

    public SimpleCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean post(Runnable action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && action != null && !isAttachedToWindow()) {
            // Replaced on each such call; a thread without a Looper makes this constructor throw.
            mHandler = new Handler();
            return mHandler.post(action);
        } else {
            return super.post(action);
        }
    }

    @Override
    public boolean removeCallbacks(Runnable action) {
        // Only the handler from the latest detached post is searched, and true is returned either
        // way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && action != null && !isAttachedToWindow() && mHandler != null) {
            mHandler.removeCallbacks(action);
            return true;
        } else {
            return super.removeCallbacks(action);
        }
    }
}
