package com.caldanex.pencilenglish.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.caldanex.pencilenglish.util.UmengUtils;

/**
 * Base fragment that ties Umeng page statistics to visibility for fragments switched by show and
 * hide. Each start is meant to be matched by one end.
 */
public class BaseFragment extends Fragment {

    public String TAG;
    protected Activity mContext;
    private boolean mFirstInit = true;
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
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            mVisible = true;
            UmengUtils.startStatistics(this.getClass());
        } else {
            // A fragment never shown, such as one added hidden, has no statistics to end.
            if (mVisible) {
                UmengUtils.endStatistics(this.getClass());
            }
            mVisible = false;
        }
        Log.e(TAG, "onHiddenChanged   " + hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first onResume starts statistics only for a fragment that is not hidden, and returns;
        // one added hidden starts when it is shown. Later resumes start only while it is shown.
        if (mFirstInit) {
            mVisible = !isHidden();
            mFirstInit = false;
            if (mVisible) {
                UmengUtils.startStatistics(this.getClass());
            }
            return;
        }
        if (mVisible) {
            UmengUtils.startStatistics(this.getClass());
        }
        Log.e(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a shown fragment is ended here. A hidden one was already ended in onHiddenChanged,
        // so it is not ended twice.
        if (mVisible) {
            UmengUtils.endStatistics(this.getClass());
        }
        Log.e(TAG, "onPause");
    }

    /**
     * request permission
     *
     * @param requestCode
     * @param permissions
     */
    public void requestPermission(final int requestCode, String... permissions) {
        // Below API 23 permissions are granted at install, so no request is sent and no result
        // callback follows.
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
        // An empty list returns true. One missing grant is enough to return false.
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
