/*
 * Lets the user either set a first password or change an existing one, with the mode taken from
 * the ipwd flag of the cached user record. initData reads that record, picks the mode, shows or
 * hides the old-password row, and registers this activity as the text watcher for all three fields
 * and as the submit button's click listener. onTextChanged enables submit only while every field
 * the mode needs is non-empty. onClick checks that the new password and its confirmation match,
 * then sends the request with the user's token and, when the server reports success, opens
 * HomeActivity with the cached user record. In set mode a success also writes ipwd = 1 to the
 * user_info preferences, so later visits open in change mode.
 */
package com.caldanex.pencilenglish.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.application.IApplication;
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

public class SettingPasswordActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    public static final String SET_OR_RESET = "set_or_reset";

    private RelativeLayout mOldPasswordLL;
    private EditText mOldPasswordEt;
    private EditText mNewPasswordEt;
    private EditText mCheckPasswordEt;
    private Button mSubmitBtn;

    /**
     * Field values cached from the inputs; they are re-read on every text change and again on
     * submit, so they never lag behind what is on screen.
     */
    private String mCheckPassword, mOldPassword, mNewPassword;
    /**
     * 1：有密码，修改模式
     */
    private int isPwd;
    /**
     * True in change mode; decides which fields must be filled in, which parameters are sent and
     * which endpoint is called.
     */
    private boolean isReset = false;
    private UserInfoModule.DataBean userModule;
    /**
     * The three input fields, handed to Util.hideSoftKeyboard on submit; filled at the end of
     * initData.
     */
    private List<View> viewList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password_layout);
        // initView must run first, because initData sets visibility and listeners on the views
        // that initView looks up.
        initView();
        initData();
    }

    private void initData() {
        mContext = IApplication.getInstance();
        userModule = SharePreferenceUtil.getUserInfo(mContext);
        // Example: ipwd 1 gives change mode with the old-password row visible; any other value,
        // such as 0, gives set mode with the row hidden.
        isPwd = userModule.getIpwd();

        if (isPwd == 1) {
            isReset = true;
        } else {
            isReset = false;
        }

        if (!isReset) {
            mOldPasswordLL.setVisibility(View.GONE);
        } else {
            mOldPasswordLL.setVisibility(View.VISIBLE);
        }
        // One watcher serves all three fields, so an edit in any of them re-checks the whole form.
        mOldPasswordEt.addTextChangedListener(this);
        mNewPasswordEt.addTextChangedListener(this);
        mCheckPasswordEt.addTextChangedListener(this);

        mSubmitBtn.setOnClickListener(this);

        viewList.add(mOldPasswordEt);
        viewList.add(mNewPasswordEt);
        viewList.add(mCheckPasswordEt);
    }

    private void initView() {

        mOldPasswordLL = (RelativeLayout) findViewById(R.id.old_password_ll);
        mOldPasswordEt = (EditText) findViewById(R.id.old_password_et);
        mNewPasswordEt = (EditText) findViewById(R.id.new_password_et);
        mCheckPasswordEt = (EditText) findViewById(R.id.check_password_et);
        mSubmitBtn = (Button) findViewById(R.id.submit_btn);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only emptiness is checked here; a mismatch is caught on click. Example in set mode: new
        // "abc" with an empty confirmation disables submit, and typing any confirmation enables
        // it.
        mNewPassword = Util.getEditText(mNewPasswordEt);
        mCheckPassword = Util.getEditText(mCheckPasswordEt);
        if (isReset) {
            mOldPassword = Util.getEditText(mOldPasswordEt);
            if (mNewPassword.length() == 0 || mOldPassword.length() == 0 || mCheckPassword.length() == 0) {
                mSubmitBtn.setEnabled(false);
            } else {
                mSubmitBtn.setEnabled(true);
            }
        } else {
            if (mNewPassword.length() == 0 || mCheckPassword.length() == 0) {
                mSubmitBtn.setEnabled(false);
            } else {
                mSubmitBtn.setEnabled(true);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                // The keyboard is hidden before any toast or request, whichever branch follows.
                Util.hideSoftKeyboard(mContext, viewList);
                if (isReset) {
                    // The fields are read again here rather than trusting the cached values, so
                    // the request carries exactly what is on screen.
                    mOldPassword = Util.getEditText(mOldPasswordEt);
                    mNewPassword = Util.getEditText(mNewPasswordEt);
                    mCheckPassword = Util.getEditText(mCheckPasswordEt);
                    // On a mismatch only a toast is shown and nothing is sent; the button stays
                    // enabled so the user can correct the fields and retry.
                    if (!mCheckPassword.equals(mNewPassword)) {
                        Util.showShortToast(mContext, "您的密码不一致");
                    } else {

                        final RequestParams params = new RequestParams();
                        params.put("token", userModule.getToken());
                        params.put("opwd", mOldPassword);
                        // npwd takes the confirmation value, which equals the new password once
                        // the check above has passed.
                        params.put("npwd", mCheckPassword);

                        RequestCenter.requestCommon("https://app.example/aos/user/mdf/pwd", params, new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj) {
                                Log.e(TAG, responseObj.toString());
                                UserResultModule module = (UserResultModule) responseObj;
                                Log.e(TAG, module.getResult().getMsg());
                                // Change succeeds only when the typed result message equals the
                                // fixed success text exactly; any other message shows the failure
                                // toast.
                                if (module.getResult().getMsg().equals("修改成功")) {
                                    Util.showShortToast(mContext, "密码修改成功");
                                    Intent intent = new Intent(SettingPasswordActivity.this, HomeActivity.class);
                                    intent.putExtra("user_result", userModule);
                                    // This screen is not finished, so it stays on the back stack
                                    // under HomeActivity.
                                    startActivity(intent);
                                } else {
                                    Util.showShortToast(mContext, "密码修改失败");
                                }
                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                                Util.showShortToast(mContext, "密码修改失败");
                            }
                        });
                    }
                } else {
                    mNewPassword = Util.getEditText(mNewPasswordEt);
                    mCheckPassword = Util.getEditText(mCheckPasswordEt);
                    if (!mCheckPassword.equals(mNewPassword)) {
                        Util.showShortToast(mContext, "您的密码不一致");
                    } else {
                        final RequestParams params = new RequestParams();
                        params.put("token", userModule.getToken());
                        // Set mode sends only the token and the new password under val, with no
                        // old password.
                        params.put("val", mCheckPassword);

                        RequestCenter.requestCommon("https://app.example/aos/user/set/pwd", params, new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj) {
                                Log.e(TAG, responseObj.toString());
                                // Unlike change mode, success here is judged by whether the
                                // response's string form contains the success phrase, not by a
                                // typed result field.
                                if (responseObj.toString().contains("设定成功")) {
                                    Util.showShortToast(mContext, "密码设定成功");
                                    // commit writes synchronously, so the flag is stored before
                                    // HomeActivity starts; the next visit then reads ipwd 1 and
                                    // opens in change mode.
                                    SharePreferenceUtil.getEditor(mContext, "user_info").putInt("ipwd", 1).commit();
                                    Intent intent = new Intent(SettingPasswordActivity.this, HomeActivity.class);
                                    intent.putExtra("user_result", userModule);
                                    startActivity(intent);
                                } else {
                                    Util.showShortToast(mContext, "密码设定失败");
                                }
                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                                Util.showShortToast(mContext, "密码设定失败");
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
}
