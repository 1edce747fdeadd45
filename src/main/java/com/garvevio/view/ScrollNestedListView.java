/*
 * Decides on each touch event whether this list keeps the gesture or lets its scrolling parent
 * intercept it, from whether an outer header is fixed, whether the list sits at its very top and
 * which way the finger has moved. dispatchTouchEvent writes the decision into the static
 * enableScroll, hands it or false to requestDisallowInterceptTouchEvent, reports it to an optional
 * listener and keeps it in lastEnableScroll for the next ACTION_DOWN. Both flags are static, so
 * every instance shares them.
 */
package com.garvevio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;

public class ScrollNestedListView extends ListView {

    private static final boolean DEBUG_GESTURE = true;
    private static final String TAG = ScrollNestedListView.class.getSimpleName();
    private float deltaX;
    private float deltaY;
    private float lastX;
    private float lastY;
    private float lastXIntercept;
    private float lastYIntercept;
    private float deltaXIntercept;
    private float deltaYIntercept;
    /**
     * Shared by all instances: true asks the parent not to intercept, so the list scrolls.
     */
    public static boolean enableScroll;
    /**
     * enableScroll as it stood after the previous event on any instance; read only on ACTION_DOWN
     * with a fixed header at the top.
     */
    private static boolean lastEnableScroll;

    public interface OnEnableScrollListener {
        void onEnableScroll(boolean enable);
    }

    private OnEnableScrollListener onEnableScrollListener;
    private volatile boolean isHeaderFixedOutter = false;

    public ScrollNestedListView(Context context) {
        super(context);
    }

    public ScrollNestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollNestedListView(Context context,
                                AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void notifyHeaderFixed(boolean headerFixed) {
        Log.d(TAG, this + " notifyHeaderFixed " + headerFixed);
        this.isHeaderFixedOutter = headerFixed;
    }

    /**
     * Clearing the shared flag makes the next ACTION_DOWN at the top with a fixed header keep the
     * gesture in the list.
     */
    public void notifyFragmentSelected() {
        lastEnableScroll = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Log.d(TAG, this.toString() + " dispatchTouchEvent isHeaderFixedOutter : " + this.isHeaderFixedOutter + " " + ev.toString());
        boolean dispatchResult;
        // With no children getChildAt(0) would return null, so tracking is skipped and ListView
        // gets the event directly.
        if (getChildCount() == 0) {
            dispatchResult = super.dispatchTouchEvent(ev);
        } else {
            float curX = ev.getX();
            float curY = ev.getY();
            // Zero counts as unset, so the first event after a reset adds no movement to the
            // deltas.
            lastX = lastX == 0 ? curX : lastX;
            lastY = lastY == 0 ? curY : lastY;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int currentFirstVisiblePosition = this.getFirstVisiblePosition();
                    int currentFirstVisibleTop = getChildAt(0).getTop();
                    Log.d(TAG, "dispatchTouchEvent ACTION_DOWN : currentFirstVisiblePosition " + currentFirstVisiblePosition + " currentFirstVisibleTop " + currentFirstVisibleTop + " lastEnableScroll " + lastEnableScroll);
                    if (isHeaderFixedOutter) {
                        // At the very top the choice flips the previous one: if the last event
                        // kept the gesture in the list, this one lets the parent take it, and the
                        // other way round.
                        if (currentFirstVisiblePosition == 0 && currentFirstVisibleTop == 0) {
                            if (!lastEnableScroll) {
                                enableScroll = true;
                            } else {
                                enableScroll = false;
                            }

                        } else {
                            enableScroll = true;
                        }
                    } else {
                        enableScroll = false;
                    }
                    getParent().requestDisallowInterceptTouchEvent(enableScroll);
                    deltaX = 0;
                    deltaY = 0;
                    lastX = 0;
                    lastY = 0;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(enableScroll);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Deltas add up from ACTION_DOWN; a positive deltaY means the finger has moved
                    // down overall.
                    deltaX += curX - lastX;
                    deltaY += curY - lastY;
                    enableScroll = isHeaderFixedOutter;
                    int firstVisiblePosition = this.getFirstVisiblePosition();
                    int firstViewTop = getChildAt(0).getTop();
                    // Header not fixed: the list keeps the gesture only when scrolled away from
                    // its top. Header fixed but not at the top: stays true. Header fixed and at
                    // the top: true unless deltaY is positive.
                    if (isHeaderFixedOutter == false || firstVisiblePosition != 0 || firstViewTop != 0) {
                        if (!enableScroll) {
                            enableScroll = (!(firstVisiblePosition == 0 && firstViewTop == 0));
                        }
                    } else {
                        if (deltaY > 0) {
                            enableScroll = false;
                        }
                    }

                    Log.d(TAG, "isHeaderFixedOutter : " + isHeaderFixedOutter + " getFirstVisiblePosition " + this.getFirstVisiblePosition() + " enableScroll : " + enableScroll + " child0 top : " + getChildAt(0).getTop() + " deltaX " + deltaX + " deltaY : " + deltaY);

                    // A mostly sideways drag goes to the parent: deltaX 25 and deltaY 10 gives 25
                    // > 20, so interception is allowed whatever enableScroll says.
                    if (Math.abs(deltaX) > Math.abs(deltaY) + 10) {
                        Log.d(TAG, "deltaX > deltaY");
                        getParent().requestDisallowInterceptTouchEvent(false);


                    } else {
                        getParent().requestDisallowInterceptTouchEvent(enableScroll);
                    }
                    break;
                default:
                    break;
            }
            lastX = curX;
            lastY = curY;
            dispatchResult = super.dispatchTouchEvent(ev);
            Log.d(TAG, "dispatchTouchEvent " + dispatchResult + " enableScroll " + enableScroll);
            if (onEnableScrollListener != null) {
                onEnableScrollListener.onEnableScroll(enableScroll);
            }
            // Saved after every event, ACTION_UP included, which keeps the value the last move
            // set.
            lastEnableScroll = enableScroll;
        }
        return dispatchResult;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean onTouchEventConsume = super.onTouchEvent(event);
        Log.d(TAG, "onTouchEvent consume : " + onTouchEventConsume + " " + event.toString());
        return onTouchEventConsume;
    }

    public void setOnEnableScrollListener(OnEnableScrollListener onEnableScrollListener) {
        this.onEnableScrollListener = onEnableScrollListener;
    }

    /**
     * Reads the shared static, so it reflects whichever instance handled a touch last.
     */
    public static boolean getEnableScrool() {
        return enableScroll;
    }

}
