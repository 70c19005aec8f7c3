/*
 * Signs a user in by one of three routes (QQ or WeChat authorization through ShareSDK, or phone
 * number plus password) and then loads the full profile before opening the home screen. Each route
 * builds RequestParams and posts them with RequestCenter.requestCommon. A UserResultModule whose
 * result message is "SUCCESS" counts as signed in; any other message is shown as a toast, and
 * transport failures are only logged. getUserInfo is the shared second step: it trades the
 * returned token for a UserInfoModule, saves it and launches HomeActivity. The login button is
 * enabled only while the phone field holds exactly 11 characters, and the dial code picked on
 * CodeSelectActivity is kept for the password route.
 */
package com.caldanex.pencilenglish.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.http.request.RequestParams;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.module.user.UserResultModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.JsonUtils;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private TextView        mRegisterTv;
    private EditText        mPhoneEt;
    private Context         mContext;
    private EditText        mPasswordEt;
    private Button          mLoginBtn;
    private TextView        mQQtv;
    private TextView        mWxTv;
    private TextView        mCodeLoginTv;
    private TextView        mCountryNameTv;
    private Bundle          bundle;
    /**
     * Dial code without the plus sign, filled from the country picker; while null, the password
     * login sends 86.
     */
    private String          mCountryCode;
    private String          mCountryName;
    private TextView        mCountryCodeTv;
    /**
     * Request code for the country picker; onActivityResult only accepts results tagged with it.
     */
    private static final int RESPONSE_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_layout);
        // initView must run before initData, because initData attaches listeners to the views that
        // initView looks up.
        initView();
        initData();
    }

    private void initData() {
        // Kept for the toasts and intents raised later from asynchronous request callbacks.
        mContext = this;
        mRegisterTv.setOnClickListener(this);
        // Only the phone field is watched, so edits to the password field never change the button
        // state.
        mPhoneEt.addTextChangedListener(this);
        mLoginBtn.setOnClickListener(this);
        mQQtv.setOnClickListener(this);
        mWxTv.setOnClickListener(this);
        mCodeLoginTv.setOnClickListener(this);
        mCountryNameTv.setOnClickListener(this);
    }

    private void initView() {
        mRegisterTv = (TextView) findViewById(R.id.register_tv);
        mPhoneEt = (EditText) findViewById(R.id.phone_et);
        mPasswordEt = (EditText) findViewById(R.id.password_et);
        mLoginBtn = (Button) findViewById(R.id.login_btn);
        mQQtv = (TextView) findViewById(R.id.qq_tv);
        mWxTv = (TextView) findViewById(R.id.wx_tv);
        mCodeLoginTv = (TextView) findViewById(R.id.code_login_tv);
        mCountryNameTv = (TextView) findViewById(R.id.country_name_tv);
        mCountryCodeTv = (TextView) findViewById(R.id.country_code_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_tv:
                startActivity(RegisterActivity.class);
                break;
            case R.id.code_login_tv:
                // Same target as the register link; the code_login extra is what separates this
                // entry from plain registration.
                Intent loginIntent = new Intent(this, RegisterActivity.class);
                loginIntent.putExtra("code_login", "code_login");
                startActivity(loginIntent);
                break;
            case R.id.country_name_tv:
                // The chosen country comes back in onActivityResult under RESPONSE_CODE.
                startActivityForResult(new Intent(this, CodeSelectActivity.class), RESPONSE_CODE);
                break;
            case R.id.qq_tv:
                Platform platformQQ = ShareSDK.getPlatform(QQ.NAME);
                platformQQ.SSOSetting(true);
                platformQQ.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        RequestParams params = new RequestParams();
                        params.put("openid", platform.getDb().getUserId());
                        params.put("name", platform.getDb().getUserName());
                        params.put("unionid", "");
                        params.put("iconurl", platform.getDb().getUserIcon());
                        RequestCenter.requestCommon("https://aos.learning-app.example/aos/user/qq/sign", params, new DisposeDataListener() {
                            @Override
                            public void onSuccess(final Object responseObj) {
                                UserResultModule resultModule = (UserResultModule) responseObj;
                                Log.d(TAG + "用户QQ注册登录返回信息", JsonUtils.toObject(resultModule));
                                // Success is judged by the exact message text "SUCCESS" inside the
                                // parsed result, not by the request merely completing.
                                if ("SUCCESS".equals(resultModule.getResult().getMsg())) {
                                    getUserInfo(resultModule);
                                } else {
                                    Util.showShortToast(mContext, resultModule.getResult().getMsg());
                                }
                            }

                            @Override
                            public void onFailure(final Object reasonObj) {
                                OkHttpException exception = (OkHttpException) reasonObj;
                                Log.e(TAG, exception.getEmsg());
                            }
                        });
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {

                    }
                });
                // Starts authorization; nothing is sent to the server until onComplete above
                // fires.
                platformQQ.authorize();
                break;
            case R.id.wx_tv:
                Platform platformWx = ShareSDK.getPlatform(Wechat.NAME);
                platformWx.SSOSetting(true);
                platformWx.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        RequestParams params = new RequestParams();
                        params.put("openid", platform.getDb().getUserId());
                        params.put("name", platform.getDb().getUserName());
                        // Unlike the QQ route, the WeChat unionid is read from the platform record
                        // by key.
                        params.put("unionid", platform.getDb().get("unionid"));
                        params.put("iconurl", platform.getDb().getUserIcon());
                        Log.e(TAG, platform.getDb().getUserIcon());
                        RequestCenter.requestCommon("https://aos.learning-app.example/aos/user/mp/sign", params, new DisposeDataListener() {
                            @Override
                            public void onSuccess(final Object responseObj) {
                                UserResultModule resultModule = (UserResultModule) responseObj;
                                Log.d(TAG + "用户微信注册登录返回信息", JsonUtils.toObject(resultModule));
                                if ("SUCCESS".equals(resultModule.getResult().getMsg())) {
                                    getUserInfo(resultModule);
                                } else {
                                    Util.showShortToast(mContext, resultModule.getResult().getMsg());
                                }
                            }

                            @Override
                            public void onFailure(final Object reasonObj) {
                                OkHttpException exception = (OkHttpException) reasonObj;
                                Log.e(TAG, exception.getEmsg());
                            }
                        });
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {

                    }
                });
                // Starts the WeChat flow by requesting the current user's profile; the listener's
                // onComplete then posts the account to the server.
                platformWx.showUser(null);
                break;
            case R.id.login_btn:
                // Only the password is checked here; the phone length is enforced by onTextChanged
                // keeping the button disabled.
                String pwd = mPasswordEt.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    Util.showShortToast(mContext, "密码不能为空");
                    return;
                }
                // Util.checkPassword decides validity; the toast describes the expected form as 6
                // to 16 characters of digits and letters.
                if (!Util.checkPassword(pwd)) {
                    Util.showShortToast(mContext, "请输入6-16位密码，只能是数字与字母的组合");
                    return;
                }
                RequestParams params = new RequestParams();
                params.put("mobile", Util.getEditText(mPhoneEt));
                // The default is written back into the field, so later logins reuse 86 until a
                // picker result replaces it.
                if (mCountryCode == null) {
                    mCountryCode = "86";
                }
                params.put("ncode", mCountryCode);
                params.put("pwd", Util.getEditText(mPasswordEt));
                Log.e(TAG, mCountryCode);
                RequestCenter.requestCommon("https://aos.learning-app.example/aos/user/mb/login", params, new DisposeDataListener() {
                    @Override
                    public void onSuccess(final Object responseObj) {
                        UserResultModule resultModule = (UserResultModule) responseObj;
                        Log.d(TAG + "账号密码登录返回信息", JsonUtils.toObject(resultModule));
                        if ("SUCCESS".equals(resultModule.getResult().getMsg())) {
                            getUserInfo(resultModule);
                        } else {
                            Util.showShortToast(mContext, resultModule.getResult().getMsg());
                        }
                    }

                    @Override
                    public void onFailure(final Object reasonObj) {
                        OkHttpException exception = (OkHttpException) reasonObj;
                        Log.e(TAG, exception.getEmsg());
                    }
                });
                break;
        }
    }

    /**
     * Second step shared by all three routes: sends the sign-in token to
     * RequestCenter.requestUserInfo, then persists the profile, reports the uid to Umeng analytics
     * and opens HomeActivity with the profile as the user_result extra.
     */
    private void getUserInfo(UserResultModule resultModule) {
        RequestParams params = new RequestParams();
        params.put("token", resultModule.getData().getToken());
        RequestCenter.requestUserInfo(params, new DisposeDataListener() {
            @Override
            public void onSuccess(final Object responseObj) {
                UserInfoModule infoModule = (UserInfoModule) responseObj;
                // The profile's token is overwritten with the one from the sign-in response before
                // saving, so the stored record carries the token just issued.
                infoModule.getData().setToken(resultModule.getData().getToken());
                SharePreferenceUtil.setUserInfo(mContext, infoModule);
                MobclickAgent.onProfileSignIn(String.valueOf(infoModule.getData().getUid()));
                Intent intent = new Intent(mContext, HomeActivity.class);
                intent.putExtra("user_result", infoModule.getData());
                startActivity(intent);
            }

            @Override
            public void onFailure(final Object reasonObj) {
                OkHttpException exception = (OkHttpException) reasonObj;
                Log.e(TAG, exception.getEmsg());
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field itself rather than s. For example, 10 characters keeps login disabled,
        // 11 enables it, and 12 disables it again, with a toast on each change that leaves more
        // than 11.
        int length = mPhoneEt.getText().toString().length();
        if (length < 11) {
            mLoginBtn.setEnabled(false);
        } else if (length == 11) {
            mLoginBtn.setEnabled(true);
        } else {
            mLoginBtn.setEnabled(false);
            Util.showShortToast(mContext, "抱歉，手机号超出长度");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without an Intent are ignored, leaving the previously chosen code in place.
        if (requestCode == RESPONSE_CODE && data != null) {
            bundle = data.getExtras();
            if (bundle != null) {
                // The code is overwritten even when the name is missing, and a null code falls
                // back to 86 at login. The labels change only when both values are present; for
                // example, code 44 with a name shows that name and +44.
                mCountryCode = bundle.getString("code");
                mCountryName = bundle.getString("name");
                if (mCountryCode != null && mCountryName != null) {
                    mCountryNameTv.setText(mCountryName);
                    mCountryCodeTv.setText("+" + mCountryCode);
                }
            }
        }
    }
}
