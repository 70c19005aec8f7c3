/*
 * Shared base for the app's screens. onCreate stores the component's short class name in TAG and
 * reports an app start to PushAgent, and onResume and onPause pair MobclickAgent calls around each
 * period the screen is in front. The helpers wrap navigation, runtime permission checks and
 * requests, and full-screen mode. A permission result with request code 1 shows a toast unless the
 * first permission was granted. Subclasses that override these lifecycle methods must call super
 * to keep the analytics calls paired.
 */
package com.caldanex.pencilenglish.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.util.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 预先放个BaseActivity
 */

public class BaseActivity extends AppCompatActivity {
    /**
     * Set by subclasses after super.onCreate.
     */
    public Context mContext;
    public String TAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getShortClassName drops the app package when the class sits under it, so TAG may begin
        // with a dot, e.g. ".activity.MainActivity".
        TAG = getComponentName().getShortClassName();
        //友盟推送  统计应用启动
        PushAgent.getInstance(this).onAppStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
        //友盟统计  onResume
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //友盟统计  onPause
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 页面跳转
     */
    public void startActivity(Class<? extends Activity> clazz) {
        // Starts clazz from this activity with an Intent that carries no extras, so screens that
        // need data must build their own Intent.
        startActivity(new Intent(this, clazz));
    }

    /**
     * 请求权限
     */
    public void requestPermission(int requestCode, String... permissions) {
        // The outcome comes back through onRequestPermissionsResult with the same requestCode, and
        // only code 1 is acted on there.
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     * 判断是否拥有此权限
     */
    public boolean hasPermission(String... permissions) {
        // Returns false at the first permission not granted, and true when every permission is
        // granted or when none are passed.
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //请求存储权限的回调
        if (requestCode == 1) {
            // Only grantResults[0] is read. An empty array, which is what a cancelled request
            // delivers, also shows the toast.
            if (!(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Util.showShortToast(IApplication.getInstance(), "您将无法成功下载课程，请" +
                        "进入详情页面授权");
            }
        }
    }

    /**
     * 隐藏状态栏
     */
    public void hiddenStatusBar() {
        // The mask is the same flag, so only the fullscreen bit changes and the window's other
        // flags stay as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
