/*
 * Maps the refresh layout's header callbacks onto the text of one centred TextView. While pulling,
 * the text shows the pull-to-refresh prompt below full height and the release prompt at or beyond
 * it. startAnim shows the refreshing text, and onFinish goes back to the pull prompt through
 * reset.
 */
package com.caldanex.pencilenglish.view.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.IHeaderView;

/**
 * Pull-to-refresh header: a line of text that follows the pull state.
 */
public class CustomHeaderView extends FrameLayout implements IHeaderView {

    private TextView mHintTv;

    public CustomHeaderView(Context context) {
        super(context);
        mHintTv = new TextView(context);
        mHintTv.setTextSize(14);
        addView(mHintTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        reset();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
        // fraction is the pull relative to full header height. For example, 0.8 shows the pull
        // prompt and 1.0 or more the release prompt.
        mHintTv.setText(fraction < 1f ? "下拉刷新" : "释放刷新");
    }

    @Override
    public void onPullReleasing(float fraction, float maxHeadHeight, float headHeight) {
        // Releasing from 1 or more leaves the release text in place. Only a short pull snaps back
        // to the pull prompt.
        if (fraction < 1f) {
            mHintTv.setText("下拉刷新");
        }
    }

    @Override
    public void startAnim(float maxHeadHeight, float headHeight) {
        mHintTv.setText("正在刷新");
    }

    @Override
    public void onFinish() {
        reset();
    }

    @Override
    public void reset() {
        mHintTv.setText("下拉刷新");
    }
}
