/*
 * Profile and menu screen. Its header is filled in each onResume from two sources: first a user
 * bean carried in the hosting HomeActivity's intent under "user_result", then the user info stored
 * through SharePreferenceUtil. The stored info overwrites the header when its token is not the
 * literal text "null" and otherwise shows the login prompt. That same token test decides, in
 * onClick, whether the profile row opens the login or the personal info screen, and whether the
 * bonus and credit rows open a web page or only show a toast. onClick reads userInfo, which is set
 * in onResume.
 */
package com.caldanex.pencilenglish.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.DownloadCourseActivity;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.activity.LoginActivity;
import com.caldanex.pencilenglish.activity.PersonalInfoActivity;
import com.caldanex.pencilenglish.activity.RecordCardActivity;
import com.caldanex.pencilenglish.activity.SettingActivity;
import com.caldanex.pencilenglish.activity.WebViewActivity;
import com.caldanex.pencilenglish.fragment.base.BaseFragment;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.util.GlideUtils;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    private View mContent;
    private RelativeLayout mUserRL;
    private ImageView mHeaderIv;
    private TextView mUsernameTv;
    private TextView mUidTv;
    private LinearLayout mMineCourseLL,mRecordCardLL,mSettingLL,mDownloadLL,mBonusLL,mCreditLL,mHistoryLL;
    /**
     * User bean passed in the activity intent. It is only used to fill the header before the
     * stored info is applied.
     */
    private UserInfoModule.DataBean moduleIntent;
    /**
     * Reloaded on every onResume, so a login or logout made in another screen is reflected when
     * this fragment returns to the foreground.
     */
    private UserInfoModule.DataBean userInfo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        mContent = inflater.inflate(R.layout.fragment_mine_layout,container,false);
        return mContent;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        initData();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host to be HomeActivity, or it throws a ClassCastException.
        moduleIntent = (UserInfoModule.DataBean) ((HomeActivity)getActivity()).getIntent().getSerializableExtra("user_result");
        if(moduleIntent != null){
            mUsernameTv.setText("" + moduleIntent.getAlias());
            // Prefixes the uid with a "student number:" label.
            mUidTv.setText("学号：" + moduleIntent.getUid());
            // The same default portrait drawable is passed for both image fallbacks.
            GlideUtils.loadCircleImageLoading(mContext, moduleIntent.getFace(), 66, mHeaderIv, R.drawable.img_head_portrait_xxhdpi, R.drawable.img_head_portrait_xxhdpi);
        }

        userInfo = SharePreferenceUtil.getUserInfo(mContext);
        // The literal text "null" marks a user who is not logged in. Because the literal comes
        // first, a null token does not throw and is treated as logged in, since it is not equal to
        // the text.
        if(!"null".equals(userInfo.getToken())){
            mUsernameTv.setText("" + userInfo.getAlias());
            mUidTv.setText("学号：" + userInfo.getUid());
            GlideUtils.loadCircleImageLoading(mContext, userInfo.getFace(), 66, mHeaderIv, R.drawable.img_head_portrait_xxhdpi, R.drawable.img_head_portrait_xxhdpi);
        }else{
            // Shows "please log in" and clears the uid line so nothing from an earlier user stays
            // on screen.
            mUsernameTv.setText("请登录");
            mUidTv.setText("");
        }

    }

    private void initData() {

        // The header image and the user row use the same branch in onClick.
        mHeaderIv.setOnClickListener(this);
        mMineCourseLL.setOnClickListener(this);
        mRecordCardLL.setOnClickListener(this);
        mUserRL.setOnClickListener(this);
        mSettingLL.setOnClickListener(this);
        mDownloadLL.setOnClickListener(this);
        mBonusLL.setOnClickListener(this);
        mCreditLL.setOnClickListener(this);
        mHistoryLL.setOnClickListener(this);

    }

    private void initView() {

        mHeaderIv = (ImageView) mContent.findViewById(R.id.header_iv);
        mUserRL = (RelativeLayout) mContent.findViewById(R.id.user_rl);
        mMineCourseLL = (LinearLayout) mContent.findViewById(R.id.mine_course_ll);
        mRecordCardLL = (LinearLayout) mContent.findViewById(R.id.record_card_ll);
        mUsernameTv = (TextView) mContent.findViewById(R.id.username_tv);
        mUidTv = (TextView) mContent.findViewById(R.id.uid_tv);
        mSettingLL = (LinearLayout) mContent.findViewById(R.id.setting_ll);
        mDownloadLL = (LinearLayout) mContent.findViewById(R.id.download_ll);
        mBonusLL = (LinearLayout) mContent.findViewById(R.id.bonus_ll);
        mCreditLL = (LinearLayout) mContent.findViewById(R.id.credit_ll);
        mHistoryLL = (LinearLayout) mContent.findViewById(R.id.history_ll);

    }

    @Override
    public void onClick(View view) {
        Bundle bundle;
        Intent intent;
        switch (view.getId()){
            // Not logged in opens the login screen, logged in opens personal info. The header
            // image case below repeats this test.
            case R.id.user_rl:
                if("null".equals(userInfo.getToken())){
                    startActivity(LoginActivity.class);
                }else{
                    startActivity(PersonalInfoActivity.class);
                }

                break;
            case R.id.header_iv:
                if("null".equals(userInfo.getToken())){
                    startActivity(LoginActivity.class);
                }else{
                    startActivity(PersonalInfoActivity.class);
                }

                break;
            case R.id.mine_course_ll:
                ((HomeActivity) getActivity()).seekToCourse();
                break;
            case R.id.record_card_ll:
                startActivity(RecordCardActivity.class);
                break;
            case R.id.setting_ll:
                startActivity(SettingActivity.class);
                break;
            case R.id.download_ll:
                startActivity(DownloadCourseActivity.class);
                break;
            case R.id.bonus_ll:
                // Needs a login. The title and url are passed as extras to WebViewActivity, and
                // without a token only a "please log in first" toast appears.
                if(!"null".equals(userInfo.getToken())) {
                    bundle = new Bundle();
                    bundle.putString("title", "我的红包");
                    bundle.putString("url", "https://api.learning.example/aos/bonus/mine");
                    intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else{
                    Util.showShortToast(mContext,"请先登录");
                }
                break;
            case R.id.credit_ll:
                // Same login gate and extras as the bonus row, with a different title and page.
                if(!"null".equals(userInfo.getToken())) {
                    bundle = new Bundle();
                    bundle.putString("title", "我的学分");
                    bundle.putString("url", "https://api.learning.example/aos/pot/mine");
                    intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else{
                    Util.showShortToast(mContext,"请先登录");
                }
                break;
            case R.id.history_ll:
                // Only shows a toast saying the feature is not built yet.
                Util.showShortToast(mContext,"功能待开发");
                break;
        }
    }
}
