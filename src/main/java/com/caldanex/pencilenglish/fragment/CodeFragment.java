/*
 * Handles the SMS-code step of binding a phone number, for the number held by the host
 * BindPhoneActivity. A background thread counts from 60 down to -1, one message per second, and a
 * Handler rewrites the resend button with each value, unlocking it at -1. The confirm button is
 * enabled only while the input has exactly 6 characters. Pressing it sends the token, mobile and
 * code to the bind endpoint, stores the mobile when the reply message is SUCCESS, and opens
 * HomeActivity in either case. Pressing resend requests a new code and starts another countdown.
 */
package com.caldanex.pencilenglish.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.BindPhoneActivity;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.fragment.base.BaseFragment;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.http.request.RequestParams;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.module.user.UserResultModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.JsonUtils;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

public class CodeFragment extends BaseFragment implements View.OnClickListener, TextWatcher {
    private View mContent;
    private EditText mCodeEt;
    private Button mReCodeBtn, mCodeBtn;
    private String mMobile;
    /**
     * Built without a Looper, so it runs on the thread that created the fragment; -1 unlocks the
     * resend button, and any other value is shown as seconds left.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj holds a boxed Integer placed there by timeToCode, and the cast unboxes it.
            int secondsLeft = (int) msg.obj;
            if (secondsLeft == -1) {
                mReCodeBtn.setText("重新发送");
                mReCodeBtn.setClickable(true);
            } else {
                mReCodeBtn.setText("重新发送（" + secondsLeft + "秒）");
            }
        }
    };
    /**
     * User data read from shared preferences; its token is sent with both requests.
     */
    private UserInfoModule.DataBean userModule;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.mContext = getActivity();
        mContent = inflater.inflate(R.layout.fragment_input_code_layout, container, false);
        return mContent;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();

    }

    private void initData() {
        // Starts the first countdown as soon as the screen is set up.
        timeToCode();
        mCodeEt.addTextChangedListener(this);
        mReCodeBtn.setOnClickListener(this);
        // Must come after setOnClickListener, which makes the view clickable again.
        mReCodeBtn.setClickable(false);
        mCodeBtn.setOnClickListener(this);
        // The cast requires the host to be BindPhoneActivity; any other host throws
        // ClassCastException.
        mMobile = ((BindPhoneActivity) getActivity()).getMobilePhone();

        userModule = SharePreferenceUtil.getUserInfo(mContext);
    }

    private void initView() {
        mCodeEt = (EditText) mContent.findViewById(R.id.code_et);
        mReCodeBtn = (Button) mContent.findViewById(R.id.recode_btn);
        mCodeBtn = (Button) mContent.findViewById(R.id.code_btn);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code_btn:
                RequestParams params = new RequestParams();
                params.put("token", userModule.getToken());
                params.put("mobile", mMobile);
                params.put("ncode", "86");
                params.put("code", Util.getEditText(mCodeEt));


                RequestCenter.requestCommon("https://app-server.example/aos/user/sms/bind", params, new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObd) {
                        UserResultModule resultModule = (UserResultModule) responseObd;
                        Log.e(TAG, JsonUtils.toObject(responseObd));
                        // Only the exact message text SUCCESS counts as success, and in that case
                        // the stored mobile is replaced.
                        if ("SUCCESS".equals(resultModule.getResult().getMsg())) {
                            SharedPreferences.Editor editor = SharePreferenceUtil.getEditor(mContext, "user_info");
                            editor.remove("mobile");
                            editor.putString("mobile", mMobile);
                            // commit writes synchronously, so the new mobile is stored before
                            // HomeActivity starts.
                            editor.commit();
                            Intent intent = new Intent(mContext, HomeActivity.class);
                            intent.putExtra("user_result", userModule);
                            startActivity(intent);
                        } else {
                            Util.showShortToast(mContext, resultModule.getResult().getMsg());
                            Intent intent = new Intent(mContext, HomeActivity.class);
                            intent.putExtra("user_result", userModule);
                            startActivity(intent);
                        }
                    }

                    // A network failure only writes a log entry; the screen stays where it is.
                    @Override
                    public void onFailure(Object reasonObj) {
                        OkHttpException exception = (OkHttpException) reasonObj;
                        Log.e(TAG, exception.getEmsg());
                    }
                });
                break;
            case R.id.recode_btn:
                // Locked at once, so it cannot be pressed again until the new countdown reaches
                // -1.
                mReCodeBtn.setClickable(false);
                RequestParams codeParams = new RequestParams();
                codeParams.put("mobile", mMobile);
                codeParams.put("ncode", "86");
                codeParams.put("token", userModule.getToken());
                RequestCenter.requestCommon("https://api.learning.example/aos/pls/sms/very", codeParams, new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        Log.e(TAG, ((UserResultModule) responseObj).getResult().getMsg());
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                    }
                });
                // Starts a new countdown whatever the request's outcome, running alongside it.
                timeToCode();
                break;
        }
    }

    /**
     * Each call starts a new thread that sends 62 values, from 60 down to -1, with about one
     * second between them; the button therefore unlocks about 61 seconds after the call.
     */
    private void timeToCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 60; i >= -1; i--) {

                    try {
                        Message message = mHandler.obtainMessage();
                        message.obj = i;
                        mHandler.sendMessage(message);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = Util.getEditText(mCodeEt);

        // Exactly 6 characters enables confirm; 5 or 7, for example, disables it.
        if (text.length() == 6) {
            mCodeBtn.setEnabled(true);
        } else {
            mCodeBtn.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes countdown messages still queued when the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
