// Stand-in for the TwinklingRefreshLayout pull-to-refresh library (not served by any registry): a container of one
// content view; pulling it down at its top shows the header and refreshes, pulling it up at its bottom shows the
// footer and loads more.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TwinklingRefreshLayout extends FrameLayout {
    private static final int IDLE = 0;
    private static final int PULLING_DOWN = 1;
    private static final int PULLING_UP = 2;
    private static final int REFRESHING = 3;
    private static final int LOADING = 4;
    private final int touchSlop;
    private final float density;
    private final float headHeight;
    private final float maxHeadHeight;
    private float bottomHeight;
    private float maxBottomHeight;
    private View content;
    private IHeaderView headerView;
    private IBottomView bottomView;
    private RefreshListenerAdapter listener;
    private boolean enableOverScroll = true;
    private boolean enableLoadmore = true;
    private int state = IDLE;
    private float downX;
    private float downY;
    private float offset;

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = getResources().getDisplayMetrics().density;
        headHeight = 60 * density;
        maxHeadHeight = 2 * headHeight;
        setBottomHeight(60);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
    }

    public void setHeaderView(IHeaderView header) {
        if (headerView != null) {
            removeView(headerView.getView());
        }
        headerView = header;
        addView(header.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
    }

    public void setBottomView(IBottomView bottom) {
        if (bottomView != null) {
            removeView(bottomView.getView());
        }
        bottomView = bottom;
        addView(bottom.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
    }

    public void setBottomHeight(float dp) {
        bottomHeight = dp * density;
        maxBottomHeight = 2 * bottomHeight;
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    public void setEnableOverScroll(boolean enable) {
        enableOverScroll = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    public void finishRefreshing() {
        if (state == REFRESHING || state == PULLING_DOWN) {
            headerView.onFinish();
            headerView.reset();
            setHeight(headerView.getView(), 0);
            settle();
        }
    }

    public void finishLoadmore() {
        if (state == LOADING || state == PULLING_UP) {
            if (bottomView != null) {
                bottomView.onFinish();
                bottomView.reset();
                setHeight(bottomView.getView(), 0);
            }
            settle();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == PULLING_DOWN || state == PULLING_UP || startPull(ev)) {
                    pull(ev.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
        }
        return true;
    }

    private boolean startPull(MotionEvent ev) {
        float dy = ev.getY() - downY;
        if (state != IDLE || Math.abs(dy) <= Math.abs(ev.getX() - downX)) {
            return false;
        }
        float x = downX - content.getLeft();
        float y = downY - content.getTop();
        if (dy > touchSlop && headerView != null && !canScroll(content, -1, x, y)) {
            state = PULLING_DOWN;
        } else if (dy < -touchSlop && (enableLoadmore || enableOverScroll) && !canScroll(content, 1, x, y)) {
            state = PULLING_UP;
        }
        return state != IDLE;
    }

    // The content itself, or a view of it under the finger, may still scroll that way.
    private static boolean canScroll(View view, int direction, float x, float y) {
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float cx = x + group.getScrollX() - child.getLeft();
                float cy = y + group.getScrollY() - child.getTop();
                if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < child.getWidth()
                        && cy < child.getHeight() && canScroll(child, direction, cx, cy)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void pull(float dy) {
        if (state == PULLING_DOWN) {
            offset = Math.min(Math.max(dy, 0) / 2, maxHeadHeight);
            content.setTranslationY(offset);
            setHeight(headerView.getView(), offset);
            headerView.onPullingDown(offset / headHeight, maxHeadHeight, headHeight);
        } else {
            offset = Math.min(Math.max(-dy, 0) / 2, maxBottomHeight);
            content.setTranslationY(-offset);
            if (bottomView != null) {
                setHeight(bottomView.getView(), offset);
                bottomView.onPullingUp(offset / bottomHeight, maxBottomHeight, bottomHeight);
            }
        }
    }

    private void release() {
        if (state == PULLING_DOWN) {
            if (offset >= headHeight) {
                state = REFRESHING;
                content.setTranslationY(headHeight);
                setHeight(headerView.getView(), headHeight);
                headerView.startAnim(maxHeadHeight, headHeight);
                listener.onRefresh(this);
            } else {
                headerView.onPullReleasing(offset / headHeight, maxHeadHeight, headHeight);
                finishRefreshing();
            }
        } else if (state == PULLING_UP) {
            if (enableLoadmore && bottomView != null && offset >= bottomHeight) {
                state = LOADING;
                content.setTranslationY(-bottomHeight);
                setHeight(bottomView.getView(), bottomHeight);
                bottomView.startAnim(maxBottomHeight, bottomHeight);
                listener.onLoadMore(this);
            } else {
                if (bottomView != null) {
                    bottomView.onPullReleasing(offset / bottomHeight, maxBottomHeight, bottomHeight);
                }
                finishLoadmore();
            }
        }
    }

    /**
     * The content jumps straight back to rest here. The library animates this return, and it also
     * bounces back after a fling into an edge, which this stub never does.
     */
    private void settle() {
        content.setTranslationY(0);
        offset = 0;
        state = IDLE;
    }

    private static void setHeight(View view, float height) {
        view.getLayoutParams().height = (int) height;
        view.requestLayout();
    }
}
