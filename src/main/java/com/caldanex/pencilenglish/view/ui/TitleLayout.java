/*
 * Builds its two children in code: a back TextView pinned to the left and a single-line title
 * centred in the bar, both sized from a 48 dp height. The title is read once from the styled
 * attribute in the constructor, and setTitle can replace it later.
 */
package com.caldanex.pencilenglish.view.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;

/**
 * Title bar: a back control that finishes the host Activity and a centred title, which comes
 * from app:titleText or setTitle.
 */
public class TitleLayout extends RelativeLayout {

    private TextView mTitleTv;

    public TitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 48 dp to pixels. At density 2 this is 96 px, which gives the back text 32 px of
        // padding on each side.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        setMinimumHeight(height);

        TextView backTv = new TextView(context);
        backTv.setText("返回");
        backTv.setTextSize(16);
        backTv.setGravity(Gravity.CENTER);
        backTv.setPadding(height / 3, 0, height / 3, 0);
        backTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click finishes the screen only when the view's context is an Activity. In
                // any other context it does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        // The back text is as tall as the bar, so the bar's whole height at the left edge is
        // tappable.
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        backParams.addRule(ALIGN_PARENT_LEFT);
        backParams.addRule(CENTER_VERTICAL);
        addView(backTv, backParams);

        mTitleTv = new TextView(context);
        mTitleTv.setTextSize(18);
        mTitleTv.setTextColor(Color.BLACK);
        mTitleTv.setSingleLine(true);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centred on the whole bar rather than on the space beside the back text, so the title
        // sits at the bar's true middle.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(mTitleTv, titleParams);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleLayout);
        // getString returns null when the attribute is absent, and the title then shows empty
        // until setTitle is called.
        mTitleTv.setText(a.getString(R.styleable.TitleLayout_titleText));
        // After recycle the TypedArray goes back to the pool and must not be read again.
        a.recycle();
    }

    public void setTitle(String title) {
        mTitleTv.setText(title);
    }
}
