/*
 * Second step of phone login: shows the number passed from RegisterActivity, takes a six-character
 * SMS code and signs the user in with it. A background thread counts down from 60 and posts each
 * second to mHandler, which updates the resend label on the main thread and makes it tappable at
 * 0. Tapping the label resends the SMS and restarts the countdown. A sign-in answer of "SUCCESS"
 * leads to getUserInfo, which fetches the profile with the returned token, saves it and opens
 * HomeActivity.
 */
package com.caldanex.pencilenglish.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.http.request.RequestParams;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.module.user.UserResultModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

import java.util.ArrayList;
import java.util.List;

public class RequestCodeActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private TextView mMobileTv;
    private EditText mCodeEt;
    private Button   mLoginBtn;
    private TextView mHintTv;

    private String mobile;
    private String ncode;

    /**
     * Extra keys; RegisterActivity puts its values under the same strings.
     */
    public static final String MOBILE = "mobile";
    public static final String NCODE = "ncode";

    /**
     * Views whose keyboard is hidden before sign-in; it holds only the code field.
     */
    private List<View> viewList = new ArrayList<>();
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_code_layout);
        initView();
        initData();
    }

    private void initData() {
        mContext = this;
        mobile = getIntent().getStringExtra(MOBILE);
        ncode = getIntent().getStringExtra(NCODE);

        // Shown as a plus sign, the country code, a space and the number; an ncode of 86 gives
        // "+86 " followed by the number.
        mMobileTv.setText("+" + ncode + " " + mobile);
        mCodeEt.addTextChangedListener(this);

        mLoginBtn.setOnClickListener(this);
        mHintTv.setOnClickListener(this);
        // The first countdown starts on arrival, so a resend is possible only after about 60
        // seconds.
        timeToCode();

        viewList.add(mCodeEt);
    }

    // Counts down from 60 seconds, posting each remaining second to mHandler
    private void timeToCode() {
        // A tap on the label does nothing until the countdown posts 0.
        mHintTv.setClickable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posts 61 values, 60 down to 0, one second apart. The label reaches the resend
                // text after about 60 seconds. Each call starts its own thread, which ends early
                // once the screen is destroyed.
                for (int i = 60; i >= 0 && !isDestroyed(); i--) {
                    // obtainMessage takes a pooled Message bound to mHandler. Its obj holds the
                    // seconds left as a boxed Integer, which handleMessage unboxes.
                    Message msg = mHandler.obtainMessage();
                    msg.obj = i;
                    mHandler.sendMessage(msg);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void initView() {
        mMobileTv = (TextView) findViewById(R.id.mobile_tv);
        mCodeEt = (EditText) findViewById(R.id.code_et);
        mLoginBtn = (Button) findViewById(R.id.login_btn);
        mHintTv = (TextView) findViewById(R.id.hint_tv);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String code = mCodeEt.getText().toString();
        int length = code.length();
        // Login is enabled only at exactly 6 characters; 5 or 7 characters keep it disabled.
        if (length == 6) {
            mLoginBtn.setEnabled(true);
        } else {
            mLoginBtn.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                Util.hideSoftKeyboard(mContext, viewList);
                RequestParams paramsCodeLogin = new RequestParams();
                paramsCodeLogin.put("mobile", mobile);
                paramsCodeLogin.put("ncode", ncode);
                paramsCodeLogin.put("code", mCodeEt.getText().toString());
                // Sign-in by code sends an empty password.
                paramsCodeLogin.put("pwd", "");

                RequestCenter.requestCommon("https://api.learning-app.example/aos/user/mb/sign", paramsCodeLogin, new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        // The cast relies on this request's response arriving as a
                        // UserResultModule.
                        final UserResultModule userResultModule = (UserResultModule) responseObj;
                        Log.d(TAG + "用户手机号注册或验证码登录返回信息", userResultModule.getResult().getMsg());
                        // Only the exact, case-sensitive message "SUCCESS" goes on to fetch the
                        // profile; any other message is shown to the user as a toast.
                        if ("SUCCESS".equals(userResultModule.getResult().getMsg())) {
                            getUserInfo(userResultModule);
                        } else {
                            Util.showShortToast(mContext, userResultModule.getResult().getMsg());
                        }
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        // A network failure is only logged; the user sees no message.
                        Log.e(TAG, reasonObj.toString());
                    }
                });
                break;
            // Resends the SMS and restarts the countdown right away, whether or not the request
            // succeeds. The label takes taps only once the countdown has ended.
            case R.id.hint_tv:
                RequestParams params = new RequestParams();
                params.put("mobile", mobile);
                params.put("ncode", ncode);

                RequestCenter.requestCommon("https://api.learning-app.example/aos/pls/sms/login", params, new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        Log.d(TAG + "注册手机验证码返回信息", responseObj.toString());
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        OkHttpException okHttpException = (OkHttpException) reasonObj;
                        Log.e(TAG, okHttpException.getEmsg());
                    }
                });
                timeToCode();
                break;
            default:
                break;
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and can change
     * views that the countdown thread must not touch. Example: obj 45 shows the text for 45
     * seconds until resend; obj 0 shows the resend text and re-enables taps.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int secondsLeft = (int) msg.obj;
            if (secondsLeft == 0) {
                mHintTv.setText("重发验证码");
                mHintTv.setClickable(true);
            } else {
                mHintTv.setText(secondsLeft + "秒后重新发送");
            }
        }
    };

    private void getUserInfo(final UserResultModule module) {
        final RequestParams paramToken = new RequestParams();
        // The token comes from the sign-in response; this assumes its data part is present.
        paramToken.put("token", module.getData().getToken());
        RequestCenter.requestUserInfo(paramToken, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                Log.e(TAG, responseObj.toString());
                final UserInfoModule infoModule = (UserInfoModule) responseObj;
                // The profile's data gets the sign-in token before it is saved, so the stored user
                // info and the copy passed to HomeActivity both carry it.
                infoModule.getData().setToken(module.getData().getToken());
                SharePreferenceUtil.setUserInfo(mContext, infoModule);
                Intent intent = new Intent(mContext, HomeActivity.class);
                intent.putExtra("user_result", infoModule.getData());
                startActivity(intent);
            }

            @Override
            public void onFailure(Object reasonObj) {
                // Failures here are also assumed to arrive as OkHttpException.
                OkHttpException exception = (OkHttpException) reasonObj;
                Log.e(TAG, exception.getEmsg());
            }
        });
    }
}
