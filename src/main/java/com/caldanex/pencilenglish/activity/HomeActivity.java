/*
 * Hosts the main screen: four tab fragments share the R.id.content container and are switched by
 * four radio buttons. Each tab fragment is created on its first selection and added, and
 * afterwards it is hidden or shown rather than replaced. onCreate installs HomeFragment, asks for
 * storage permission, sends the local version code to the update endpoint, and starts and binds
 * UpdateService. When the reply reports a newer version with rstatus 1, a popup offers to download
 * it through the service binder. onNewIntent and the seekTo methods switch tabs from outside the
 * radio buttons.
 */
package com.caldanex.pencilenglish.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.constants.PermissionConstans;
import com.caldanex.pencilenglish.fragment.CourseFragment;
import com.caldanex.pencilenglish.fragment.DiscoveryFragment;
import com.caldanex.pencilenglish.fragment.HomeFragment;
import com.caldanex.pencilenglish.fragment.MineFragment;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.http.request.RequestParams;
import com.caldanex.pencilenglish.module.update.UpdateModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.service.UpdateService;
import com.caldanex.pencilenglish.util.Util;

public class HomeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used both as the intent extra key and as its expected value: onNewIntent compares the string
     * under SHOP with SHOP itself.
     */
    public static final String SHOP = "shop";
    private RadioButton mHomeRb;
    private RadioButton mDiscoveryRb;
    private RadioButton mCourseRb;
    private RadioButton mMineRb;
    private HomeFragment mHomeFragment;
    private DiscoveryFragment mDiscoveryFragment;
    private CourseFragment mCourseFragment;
    private MineFragment mMineFragment;
    /**
     * Sent to the server as "v" and later compared with the reply's osid.
     */
    private int mLocalVersionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_layout);
        initView();
        initData();
        initListener();
    }

    private void initData() {
        // mContext and rootView are set here because showPopup inflates with mContext and anchors
        // the popup to rootView.
        mContext = this;
        rootView = getWindow().getDecorView();
        mHomeFragment = new HomeFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The first fragment goes in with replace and is kept in mHomeFragment, so a later tap on
        // the home tab shows it instead of adding a second copy.
        fragmentTransaction.replace(R.id.content, mHomeFragment);
        fragmentTransaction.commit();
        if (!hasPermission(PermissionConstans.WRITE_READ_EXTERNAL_PERMISSION)) {
            // Uses request code 1 for the storage permission request.
            requestPermission(1, PermissionConstans.WRITE_READ_EXTERNAL_PERMISSION);
        }

        requestUpdateData();

        // The service is both started and bound with the same intent: starting keeps it running
        // apart from this binding, and binding supplies the DownloadBinder; unbindService in
        // onDestroy undoes the bind.
        Intent intent = new Intent(this, UpdateService.class);
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);

    }

    /**
     * Until onServiceConnected runs, downloadBinder stays null and the popup's update button only
     * logs.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = (UpdateService.DownloadBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void requestUpdateData() {
        //构造请求参数
        RequestParams params = new RequestParams();
        mLocalVersionCode = Util.getVersionCode();
        Log.e(TAG, mLocalVersionCode + "");

        params.put("v", String.valueOf(mLocalVersionCode));

        RequestCenter.requestUpdate(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                UpdateModule updateModule = (UpdateModule) responseObj;
                // A reply that arrives after the screen finished shows nothing: its window is gone.
                if (updateModule != null && !isFinishing() && !isDestroyed()) {
                    // The popup appears only when the server version is higher and rstatus is 1;
                    // with local 12, osid 13 and rstatus 1 it shows, while osid 12 or rstatus 0
                    // shows nothing.
                    if (updateModule.getData().getOsid() > mLocalVersionCode && 1 == updateModule.getData().getRstatus()) {
                        showPopup(updateModule);
                    }
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                // The failure reason is cast to OkHttpException to read its message.
                Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
            }
        });
    }

    private void initListener() {
        mHomeRb.setOnClickListener(this);
        mDiscoveryRb.setOnClickListener(this);
        mCourseRb.setOnClickListener(this);
        mMineRb.setOnClickListener(this);
    }

    protected void initView() {
        mHomeRb = findViewById(R.id.home_rb);
        mDiscoveryRb = findViewById(R.id.discovery_rb);
        mCourseRb = findViewById(R.id.course_rb);
        mMineRb = findViewById(R.id.mine_rb);
    }

    @Override
    public void onClick(View v) {
        // One transaction per click: the other three fragments are hidden, the chosen one is shown
        // or added, and a single commit at the end applies all of it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        int viewId = v.getId();

        switch (viewId) {
            case R.id.home_rb:
                hideFragment(mDiscoveryFragment, fragmentTransaction);
                hideFragment(mCourseFragment, fragmentTransaction);
                hideFragment(mMineFragment, fragmentTransaction);
                mHomeRb.setChecked(true);
                mDiscoveryRb.setChecked(false);
                mCourseRb.setChecked(false);
                mMineRb.setChecked(false);

                // Created and added only on first selection; later selections reuse the same
                // instance through show.
                if (mHomeFragment == null) {
                    mHomeFragment = new HomeFragment();
                    fragmentTransaction.add(R.id.content, mHomeFragment);
                } else {
                    fragmentTransaction.show(mHomeFragment);
                }

                break;
            case R.id.discovery_rb:
                hideFragment(mHomeFragment, fragmentTransaction);
                hideFragment(mCourseFragment, fragmentTransaction);
                hideFragment(mMineFragment, fragmentTransaction);
                mHomeRb.setChecked(false);
                mCourseRb.setChecked(false);
                mMineRb.setChecked(false);
                mDiscoveryRb.setChecked(true);

                if (mDiscoveryFragment == null) {
                    mDiscoveryFragment = new DiscoveryFragment();
                    fragmentTransaction.add(R.id.content, mDiscoveryFragment);
                } else {
                    fragmentTransaction.show(mDiscoveryFragment);
                }
                break;

            case R.id.course_rb:
                hideFragment(mHomeFragment, fragmentTransaction);
                hideFragment(mDiscoveryFragment, fragmentTransaction);
                hideFragment(mMineFragment, fragmentTransaction);
                mHomeRb.setChecked(false);
                mDiscoveryRb.setChecked(false);
                mCourseRb.setChecked(true);
                mMineRb.setChecked(false);

                if (mCourseFragment == null) {
                    mCourseFragment = new CourseFragment();
                    fragmentTransaction.add(R.id.content, mCourseFragment);
                } else {
                    fragmentTransaction.show(mCourseFragment);
                }
                break;
            case R.id.mine_rb:
                hideFragment(mHomeFragment, fragmentTransaction);
                hideFragment(mDiscoveryFragment, fragmentTransaction);
                hideFragment(mCourseFragment, fragmentTransaction);
                mHomeRb.setChecked(false);
                mDiscoveryRb.setChecked(false);
                mCourseRb.setChecked(false);
                mMineRb.setChecked(true);

                if (mMineFragment == null) {
                    mMineFragment = new MineFragment();
                    fragmentTransaction.add(R.id.content, mMineFragment);
                } else {
                    fragmentTransaction.show(mMineFragment);
                }

                break;
            default:
                // An unmatched view id still reaches the commit below with an empty transaction.
                break;
        }
        fragmentTransaction.commit();
    }

    /**
     * A null fragment has not been created yet, so there is nothing to hide.
     */
    private void hideFragment(Fragment fragment, FragmentTransaction fragmentTransaction) {
        if (fragment != null) {
            fragmentTransaction.hide(fragment);
        }
    }

    /**
     * onNewIntent treats any serializable extra under this key as a request to open the Mine tab.
     */
    public static final String RESULT = "user_result";

    /**
     * Runs the same steps as tapping the course tab so that other code can switch to it.
     */
    public void seekToCourse() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        hideFragment(mHomeFragment, fragmentTransaction);
        hideFragment(mDiscoveryFragment, fragmentTransaction);
        hideFragment(mMineFragment, fragmentTransaction);
        mHomeRb.setChecked(false);
        mDiscoveryRb.setChecked(false);
        mCourseRb.setChecked(true);
        mMineRb.setChecked(false);

        if (mCourseFragment == null) {
            mCourseFragment = new CourseFragment();
            fragmentTransaction.add(R.id.content, mCourseFragment);
        } else {
            fragmentTransaction.show(mCourseFragment);
        }

        fragmentTransaction.commit();
    }

    /**
     * Runs the same steps as tapping the mine tab.
     */
    public void seekToMine() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        hideFragment(mHomeFragment, fragmentTransaction);
        hideFragment(mDiscoveryFragment, fragmentTransaction);
        hideFragment(mCourseFragment, fragmentTransaction);
        mHomeRb.setChecked(false);
        mDiscoveryRb.setChecked(false);
        mCourseRb.setChecked(false);
        mMineRb.setChecked(true);

        if (mMineFragment == null) {
            mMineFragment = new MineFragment();
            fragmentTransaction.add(R.id.content, mMineFragment);
        } else {
            fragmentTransaction.show(mMineFragment);
        }

        fragmentTransaction.commit();
    }

    /**
     * Runs the same steps as tapping the home tab.
     */
    public void seekToHome() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        hideFragment(mCourseFragment, fragmentTransaction);
        hideFragment(mDiscoveryFragment, fragmentTransaction);
        hideFragment(mMineFragment, fragmentTransaction);
        mHomeRb.setChecked(true);
        mDiscoveryRb.setChecked(false);
        mCourseRb.setChecked(false);
        mMineRb.setChecked(false);

        if (mHomeFragment == null) {
            mHomeFragment = new HomeFragment();
            fragmentTransaction.add(R.id.content, mHomeFragment);
        } else {
            fragmentTransaction.show(mHomeFragment);
        }

        fragmentTransaction.commit();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. RESULT is checked first, so an
        // intent carrying both extras opens Mine rather than Course.
        setIntent(intent);
        Log.e(TAG, mHomeFragment + "");
        if (intent.getSerializableExtra(RESULT) != null) {
            seekToMine();
        } else if (SHOP.equals(intent.getStringExtra(HomeActivity.SHOP))) {
            seekToCourse();
        }
    }

    private UpdateService.DownloadBinder downloadBinder;
    private View rootView;
    private String directory;
    private PopupWindow mUpdatePopup;

    private void showPopup(final UpdateModule updateModule) {

        // Inflated with no parent because the PopupWindow supplies the container.
        View v = LayoutInflater.from(mContext).inflate(R.layout.popwindow_update_layout, null, false);

        final PopupWindow popupWindow = new PopupWindow(mContext);
        popupWindow.setContentView(v);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Full-screen popup over a translucent black background, alpha 0x4C or about 30 percent,
        // centred on the decor view.
        ColorDrawable cd = new ColorDrawable(0x4C000000);
        popupWindow.setBackgroundDrawable(cd);

        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        // Kept so onDestroy can dismiss it.
        mUpdatePopup = popupWindow;

        ImageView mClose;
        ImageView mUpdate;
        mClose = v.findViewById(R.id.close_iv);
        mUpdate = v.findViewById(R.id.update_iv);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes and the toast shows before the binder check, so with no binder
                // yet the user sees the toast but no download starts; otherwise the reply's URL is
                // handed to UpdateService.
                popupWindow.dismiss();
                Util.showShortToast(IApplication.getInstance(), "正在下载");
                if (downloadBinder == null) {
                    Log.e(TAG, String.valueOf(downloadBinder));
                    return;
                } else {
                    Log.e(TAG, String.valueOf(downloadBinder));
                    downloadBinder.startDownload(updateModule.getData().getUrl());
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService call in initData.
        unbindService(connection);
        // The update popup goes with the screen's window.
        if (mUpdatePopup != null) {
            mUpdatePopup.dismiss();
        }
    }

    // 不保存持久化状态
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }
}
