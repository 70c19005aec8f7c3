/*
 * Phone-number entry step of a binding flow. A text watcher enables the bind button only when the
 * field holds exactly 11 characters and shows the clear control once the length reaches 11.
 * Pressing bind hides the keyboard and sends the number, a fixed ncode and the stored token to an
 * SMS request. A "SUCCESS" message passes the number to MobileCallback so the host can move to the
 * next step, and any other message is shown as a toast. setMobileCallback has to be called before
 * a successful response arrives.
 */
package com.caldanex.pencilenglish.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.fragment.base.BaseFragment;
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

public class MobileFragment extends BaseFragment implements TextWatcher,View.OnClickListener{

    private View mContent;
    private EditText mPhoneEt;
    private LinearLayout mCancelLL;
    private Button mBindBtn;
    private UserInfoModule.DataBean userModule;
    /**
     * Set by the host through setMobileCallback. It receives the number once the server answers
     * SUCCESS.
     */
    private MobileCallback mMobileCallback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        mContent = inflater.inflate(R.layout.fragment_input_mobile_layout, container, false);
        return mContent;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();

    }

    private void initData() {

        // Reads the token once, when the activity is created. A later login change is not seen
        // until the fragment is recreated.
        userModule = SharePreferenceUtil.getUserInfo(mContext);
        mPhoneEt.addTextChangedListener(this);
        mCancelLL.setOnClickListener(this);
        mBindBtn.setOnClickListener(this);

    }

    private void initView() {
        mPhoneEt = (EditText) mContent.findViewById(R.id.phone_et);
        mCancelLL = (LinearLayout) mContent.findViewById(R.id.cancel_iv);
        mBindBtn = (Button) mContent.findViewById(R.id.bind_btn);

    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Only the character count is checked, not whether the characters are digits. For example,
        // 10 characters hide the clear control and disable bind; 11 show it and enable bind;
        // pasting 12 shows it, disables bind and shows an "enter an 11-digit number" toast.
        if(mPhoneEt.getText().toString().length() == 11){
            mCancelLL.setVisibility(View.VISIBLE);
            mBindBtn.setEnabled(true);
        }else if(mPhoneEt.getText().toString().length() > 11){
            mCancelLL.setVisibility(View.VISIBLE);
            mBindBtn.setEnabled(false);
            Util.showShortToast(mContext,"请输入11位手机号");
        }else{
            mCancelLL.setVisibility(View.GONE);
            mBindBtn.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel_iv:
                // Clearing the text fires onTextChanged with length 0, which hides the clear
                // control and disables bind again.
                mPhoneEt.setText("");
                break;
            case R.id.bind_btn:
                List<View> list = new ArrayList<>();
                list.add(mPhoneEt);
                // Hides the keyboard for the listed views before the request starts.
                Util.hideSoftKeyboard(mContext,list);
                RequestParams params = new RequestParams();
                params.put("mobile",Util.getEditText(mPhoneEt));
                params.put("ncode","86");
                params.put("token",userModule.getToken());
                RequestCenter.requestCommon("https://api.learning.example/aos/pls/sms/very",params,new DisposeDataListener(){

                    @Override
                    public void onSuccess(Object object) {
                        // The cast assumes requestCommon delivers a parsed UserResultModule on
                        // success.
                        UserResultModule module = (UserResultModule) object;
                        if("SUCCESS".equals(module.getResult().getMsg())) {
                            // Reads the number from the field again when the response arrives, not
                            // from the value that was sent.
                            mMobileCallback.replaceFragment(Util.getEditText(mPhoneEt));
                        }else{
                            Util.showShortToast(mContext,module.getResult().getMsg());
                        }

                    }

                    @Override
                    public void onFailure(Object object) {
                        // A failure is only logged, so the user sees no message.
                        OkHttpException e = (OkHttpException) object;
                        Log.e(TAG, e.getEmsg());
                    }
                });
                break;
        }
    }

    public void setMobileCallback(MobileCallback callback){
        mMobileCallback = callback;
    }

    /**
     * Implemented by the host screen, which decides what follows once a number has been accepted.
     */
    public interface MobileCallback{
        void replaceFragment(String mobilePhone);
    }
}
