/*
 * Shows the signed-in user's stored profile and lets them change the avatar, bind a phone, set or
 * change a password, or sign out. Avatar picking goes through the TakePhoto library. getTakePhoto
 * wraps TakePhotoImpl in a TakePhotoInvocationHandler, so each call first passes through invoke
 * for a runtime-permission check, and the lifecycle hooks forward onCreate, onSaveInstanceState
 * and onActivityResult to it. The picked image arrives in takeSuccess and is shown locally as a
 * CircleDrawable. onResume rereads the profile on every return, so changes made on the bind-phone
 * or password screens appear when the user comes back.
 */
package com.caldanex.pencilenglish.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.util.GlideUtils;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.view.ui.CircleDrawable;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class PersonalInfoActivity extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener, View.OnClickListener {
    private CompressConfig                         compressConfig;
    private CropOptions                            cropOptions;
    private InvokeParam                            invokeParam;
    private TakePhoto                              takePhoto;
    public static final  String                    USERINFO = "userinfo";
    public static final  String                    REGISTER = "register";
    private              ImageView                 mHeaderIv;
    private              TextView                  mHeaderTv;
    private              TextView                  mBindTv;
    private              TextView                  mPasswordTv;
    private              LinearLayout              mQuitLL;
    private              TextView                  mMobileTv;
    private              UserInfoModule.DataBean   userInfo;
    private              TextView                  mUserNameTv;
    private              TextView                  mQQTv;
    private              TextView                  mWxTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the TakePhoto instance exists and restores its saved state
        // first; it also guarantees takePhoto is non-null for initTakePhoto.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info_layout);
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        userInfo = SharePreferenceUtil.getUserInfo(mContext);
        // A mobile stored as the literal text "null" means no phone is bound, so binding is
        // offered; otherwise the number is shown and the bind link is disabled.
        if ("null".equals(userInfo.getMobile())) {
            mBindTv.setText("未绑定");
            mBindTv.setEnabled(true);
            mMobileTv.setText("手机号码");
        } else {
            mBindTv.setText("已绑定");
            mBindTv.setEnabled(false);
            mMobileTv.setText(userInfo.getMobile());
        }
        // With no password set (ipwd 0), a bound phone is required before one can be set; any
        // other ipwd value offers changing the password.
        if (userInfo.getIpwd() == 0) {
            if ("null".equals(userInfo.getMobile())) {
                mPasswordTv.setText("请先绑定手机号");
                mPasswordTv.setEnabled(false);
            } else {
                mPasswordTv.setText("设置密码");
                mPasswordTv.setEnabled(true);
            }
        } else {
            mPasswordTv.setText("修改密码");
        }
        // Skips the network load once takeSuccess has placed a CircleDrawable, so a freshly picked
        // avatar is not replaced on the next resume.
        if (!(mHeaderIv.getDrawable() instanceof CircleDrawable)) {
            GlideUtils.loadCircleImageLoading(mContext, userInfo.getFace(), 80, mHeaderIv, R.drawable.img_head_portrait_xxhdpi, R.drawable.img_head_portrait_xxhdpi);
        }
        // The name row shows the numeric uid, not a name.
        mUserNameTv.setText(String.valueOf(userInfo.getUid()));
        mQQTv.setText(userInfo.getQq());
        mWxTv.setText(userInfo.getWeixin());
    }

    private void initData() {
        mContext = this;
        mHeaderTv.setOnClickListener(this);
        mBindTv.setOnClickListener(this);
        mPasswordTv.setOnClickListener(this);
        mQuitLL.setOnClickListener(this);
    }

    /**
     * Rebuilt on each avatar tap. The crop is a 1:1 square done by the system cropper rather than
     * TakePhoto's own, and compression caps the file at 50 * 1024 = 51200 bytes and the image at
     * 800 pixels.
     */
    private void initTakePhoto() {
        //裁剪参数
        cropOptions = new CropOptions.Builder().setAspectX(1).setAspectY(1).setWithOwnCrop(false).create();
        //图片压缩
        compressConfig = new CompressConfig.Builder().setMaxSize(50 * 1024).setMaxPixel(800).create();
        takePhoto.onEnableCompress(compressConfig, true);     //是否显示进度条

    }

    private void initView() {
        mHeaderIv = (ImageView) findViewById(R.id.header_iv);
        mHeaderTv = (TextView) findViewById(R.id.header_tv);
        mBindTv = (TextView) findViewById(R.id.bind_tv);
        mPasswordTv = (TextView) findViewById(R.id.password_tv);
        mQuitLL = (LinearLayout) findViewById(R.id.quit_ll);
        mMobileTv = (TextView) findViewById(R.id.mobile_tv);
        mUserNameTv = (TextView) findViewById(R.id.name_tv);
        mQQTv = (TextView) findViewById(R.id.qq_tv);
        mWxTv = (TextView) findViewById(R.id.wx_tv);
    }

    @Override
    public void takeSuccess(final TResult result) {
        //拿到原始图片路径
        Bitmap bmp = BitmapFactory.decodeFile(result.getImage().getOriginalPath());
        // Decodes the original path rather than a compressed one; the result only updates the
        // on-screen image and is neither uploaded nor stored here.
        CircleDrawable drawable = new CircleDrawable(bmp);
        mHeaderIv.setImageDrawable(drawable);
    }

    @Override
    public void takeFail(final TResult result, final String msg) {

    }

    @Override
    public void takeCancel() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives each pick a new JPEG file under temp on external storage, named by the current
     * millisecond, and creates the folder on first use; the cropped image is written there.
     */
    private Uri getImageCropUri() {
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return Uri.fromFile(file);
    }

    /**
     * Created lazily and then reused. The proxy binding this activity as InvokeListener is what
     * routes every TakePhoto call through invoke.
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // If permission still has to be requested (WAIT), the pending call is kept in invokeParam
        // so onRequestPermissionsResult can resume it once the user answers.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bind_tv:
                startActivity(BindPhoneActivity.class);
                break;
            case R.id.header_tv:
                initTakePhoto();
                // initTakePhoto must run first, since this call reads the cropOptions that it
                // builds.
                getTakePhoto().onPickFromGalleryWithCrop(getImageCropUri(), cropOptions);
                break;
            case R.id.password_tv:
                startActivity(SettingPasswordActivity.class);
                break;
            case R.id.quit_ll:
                // Clears the stored profile and ends the Umeng profile session, then opens
                // HomeActivity with an empty DataBean in place of a real profile.
                SharePreferenceUtil.clearUserInfo(mContext);
                MobclickAgent.onProfileSignOff();
                Intent intent = new Intent(mContext, HomeActivity.class);
                intent.putExtra("user_result", new UserInfoModule.DataBean());
                startActivity(intent);
                break;
        }
    }
}
