/*
 * Lets a grid sit inside a scrolling parent by measuring it to the height of all its rows instead
 * of one screen. post and removeCallbacks work as a pair through the handler field while the view
 * is detached.
 */
package com.garvevio.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that measures to its full content height so it can be nested inside a scrolling parent.
 */
public class NestedGridListView extends GridView {

    /**
     * Set only by a detached post on API 24 or later, and replaced on each one, so removeCallbacks
     * reaches only the newest handler.
     */
    private Handler mHandler;

    public NestedGridListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedGridListView(Context context) {
        super(context);
    }

    public NestedGridListView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec,
                          int heightMeasureSpec) {
        // The top two bits of a MeasureSpec hold the mode, so Integer.MAX_VALUE >> 2 is the
        // largest size that fits; AT_MOST with that bound lets every row be measured.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean post(Runnable action) {
        // On API 24 and later a detached view holds posted runnables in its own queue until
        // attached; a new Handler on the calling thread's Looper runs them without waiting.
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
