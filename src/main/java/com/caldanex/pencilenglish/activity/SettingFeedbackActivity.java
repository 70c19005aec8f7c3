/*
 * Feedback screen whose submit button reacts only when the suggestion is empty once spaces are
 * removed; in that case it shows a centered popup with a close control.
 */
package com.caldanex.pencilenglish.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;

public class SettingFeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText mSuggestEt;
    private TextView mSubmitTv;
    private Context mContext;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_layout);
        initView();
        initData();
    }

    private void initData() {
        mContext = this;
        // A second inflation of the screen layout, used as the parent view passed to
        // showAtLocation.
        rootView = LayoutInflater.from(mContext).inflate(R.layout.activity_feedback_layout, null, false);
        mSubmitTv.setOnClickListener(this);
    }

    private void initView() {
        mSuggestEt = (EditText) findViewById(R.id.suggest_et);
        mSubmitTv = (TextView) findViewById(R.id.submit_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_tv:
                String suggestion = mSuggestEt.getText().toString();
                // Only space characters are removed, so tabs or line breaks count as content.
                // Example: "   " gives length 0 and opens the popup; "a b" gives 2 and nothing
                // happens.
                String withoutSpaces = suggestion.replace(" ", "");
                int length = withoutSpaces.length();
                if (length == 0) {
                    showDialog();
                }
                break;
            default:
                break;
        }
    }

    private void showDialog() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.popwindow_feedback_layout, null, false);
        final PopupWindow popupWindow = new PopupWindow(mContext);
        popupWindow.setContentView(view);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        ColorDrawable dw = new ColorDrawable(android.graphics.Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(dw);
        // Centered, with zero x and y offset.
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        TextView closeIv = (TextView) view.findViewById(R.id.close_iv);
        // The close control is a TextView in the popup layout; tapping it dismisses this popup
        // instance, which is captured as final.
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }
}
