/*
 * Runs a two-step phone binding flow inside one container. The phone number fragment is added
 * first. When it reports a number through its callback, the activity stores the number. In one
 * back-stacked transaction it then hides the number fragment and adds the code fragment. Pressing
 * back pops that transaction, which removes the code page and shows the number page again. The
 * number lives in an activity field, is read by others through its getter and goes into the saved
 * state so it survives a recreation.
 */
package com.caldanex.pencilenglish.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.fragment.CodeFragment;
import com.caldanex.pencilenglish.fragment.MobileFragment;

/**
 *
 * @des 绑定手机页面
 * 手机号码（默认）》》验证码
 */
public class BindPhoneActivity extends BaseActivity {

    private MobileFragment mMobileFragment;
    private CodeFragment mCodeFragment;
    private FragmentTransaction mCodeTransaction;

    private String mobilePhone;
    private static final String MOBILE = "mobile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone_layout);
        // A null bundle means a fresh start, so the number stays null until the first callback.
        if (savedInstanceState != null) {
            mobilePhone = savedInstanceState.getString(MOBILE);
        }
        initData();
    }

    private void initData()  {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the manager has restored the phone number page itself; it only gets
        // the callback again.
        mMobileFragment = (MobileFragment) fragmentManager.findFragmentByTag(MOBILE);
        // Only a fresh start reaches this branch, so the container keeps a single number fragment
        // under that tag.
        if (mMobileFragment == null) {
            mMobileFragment = new MobileFragment();
            FragmentTransaction mobileTransaction = fragmentManager.beginTransaction();
            mobileTransaction.add(R.id.bind_ll, mMobileFragment, MOBILE);
            mobileTransaction.isAddToBackStackAllowed();
            mobileTransaction.commit();
        }

        mMobileFragment.setMobileCallback(new MobileFragment.MobileCallback() {
            @Override
            public void replaceFragment(String mobilePhone) {
                setMobilePhone(mobilePhone);
                FragmentManager codeFragmentManager = getSupportFragmentManager();
                mCodeTransaction = codeFragmentManager.beginTransaction();
                // Without this back stack entry, back would finish the activity instead of undoing
                // the hide and add. Popping it also plays the last two animations.
                mCodeTransaction.addToBackStack(null);
                mCodeTransaction.setCustomAnimations(R.anim.fragment_enter_anim, R.anim.fragment_exit_anim, R.anim.fragment_pop_enter_anim, R.anim.fragment_pop_exit_anim);
                hideFragment(mMobileFragment, mCodeTransaction);
                // The same code fragment instance is added again on later callbacks, after a pop
                // has removed it.
                if (mCodeFragment == null) {
                    mCodeFragment = new CodeFragment();
                }
                mCodeTransaction.add(R.id.bind_ll, mCodeFragment);
                mCodeTransaction.commit();
            }
        });
    }

    //隐藏当前页面的fragment
    private void hideFragment(Fragment fragment, FragmentTransaction transaction) {
        if (fragment != null) {
            transaction.hide(fragment);
        }
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    // Kept across a recreation, because the restored code page reads the number again.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(MOBILE, mobilePhone);
    }
}
