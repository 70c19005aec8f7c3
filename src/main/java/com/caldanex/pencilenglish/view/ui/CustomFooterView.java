/*
 * Maps the refresh layout's bottom-view callbacks onto the text of one centred TextView. Pulling,
 * releasing, finishing and reset all show the pull-up-to-load prompt. Only startAnim switches to
 * the loading text, which stays until onFinish calls reset.
 */
package com.caldanex.pencilenglish.view.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.IBottomView;

/**
 * Load-more footer: a line of text that follows the pull state.
 */
public class CustomFooterView extends FrameLayout implements IBottomView {

    private TextView mHintTv;

    public CustomFooterView(Context context) {
        super(context);
        mHintTv = new TextView(context);
        mHintTv.setTextSize(14);
        addView(mHintTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Sets the prompt at construction, so the footer is not blank before the first pull
        // callback.
        reset();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingUp(float fraction, float maxBottomHeight, float bottomHeight) {
        mHintTv.setText("上拉加载");
    }

    @Override
    public void onPullReleasing(float fraction, float maxBottomHeight, float bottomHeight) {
        // Releasing shows the prompt again whatever the fraction, unlike the header, which keeps
        // its release text.
        mHintTv.setText("上拉加载");
    }

    @Override
    public void startAnim(float maxBottomHeight, float bottomHeight) {
        mHintTv.setText("正在加载");
    }

    @Override
    public void onFinish() {
        reset();
    }

    @Override
    public void reset() {
        mHintTv.setText("上拉加载");
    }
}
