/*
 * Tracks whether this ViewPager page is shown to the user and opens or closes a UmengUtils
 * statistics session for its class to match. setUserVisibleHint records visibility in mVisible and
 * starts or ends the session. onResume starts one again for a visible page when none is running,
 * and onPause ends it while the page is visible. hasStarted is shared by all three, so that
 * onResume does not start a session that setUserVisibleHint already opened. Helpers to launch an
 * activity by class and to request or check runtime permissions sit alongside.
 */
package com.caldanex.pencilenglish.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.caldanex.pencilenglish.util.UmengUtils;

/**
 * 带ViewPager的Fragment基类，用于友盟统计
 */

public class BaseVPFragment extends Fragment {

    /**
     * Set in onCreate to the runtime class's simple name, so each subclass logs under its own
     * name.
     */
    public String TAG;
    protected Activity mContext;
    /**
     * hasStarted is true while a statistics session opened by setUserVisibleHint or onResume is
     * running.
     */
    private boolean hasStarted;
    /**
     * Holds the last value given to setUserVisibleHint; it stays false until that is first called,
     * so onResume and onPause record nothing for a page never hinted visible.
     */
    private boolean mVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = this.getClass().getSimpleName();
    }

    public void startActivity(Class<? extends Activity> activityClass) {
        Intent intent = new Intent(getActivity(), activityClass);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume after a pause, such as returning from another activity, restarts the session
        // for a visible page; hasStarted skips the start when setUserVisibleHint has already begun
        // one.
        if (mVisible && !hasStarted) {
            hasStarted = true;
            UmengUtils.startStatistics(this.getClass());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVisible) {
            // Cleared here so the next onResume of a still-visible page opens a new session.
            hasStarted = false;
            UmengUtils.endStatistics(this.getClass());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // ViewPager pages report visibility here, not through onHiddenChanged. Only a page started
        // here or in onResume is ended when it leaves view.
        mVisible = isVisibleToUser;
        if (isVisibleToUser) {
            hasStarted = true;
            UmengUtils.startStatistics(this.getClass());
        } else if (hasStarted) {
            hasStarted = false;
            UmengUtils.endStatistics(this.getClass());
        }
    }

    /**
     * request permission
     *
     * @param requestCode
     * @param permissions
     */
    public void requestPermission(final int requestCode, String... permissions) {
        // Runtime permission requests exist only from API 23 (M); on older versions nothing is
        // requested, since permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * check out permission allow
     *
     * @param permissions
     * @return true if permission allow
     */
    public boolean hasPermission(String... permissions) {
        // Returns false at the first permission that is not granted; an empty argument list
        // returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    int cameraResult = grantResults[0];
                }
                break;
            }
            default:
                break;
        }
    }
}
