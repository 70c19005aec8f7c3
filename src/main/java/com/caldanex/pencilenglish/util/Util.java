/*
 * Static helpers used across the app: a token check run at most once per process, toasts, input
 * checks, asset reading, pinyin conversion, package version, folder sizes and deletion, storage
 * and network queries, time and size formatting, list view sizing, course item sorting, and a
 * reversible byte XOR on a file. Many helpers reach the Context through IApplication.getInstance
 * instead of a parameter. getFolderSize feeds GlideUtils.getCacheSize.
 */
package com.caldanex.pencilenglish.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.user.TokenModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Util {

    private static final String TAG = "Util";
    private static final int ENCRYPT_LENGTH = 1024;
    private static final byte ENCRYPT_KEY = (byte) 0x5A;

    /**
     * volatile so that a flag set on one thread is seen by others. It is set before the request
     * goes out, so later calls skip the check even if that request fails.
     */
    private static volatile boolean sTokenChecked = false;

    public static void checkToken() {
        if (sTokenChecked) {
            return;
        }
        final Context context = IApplication.getInstance();
        // No stored token reads as "null". A signed-out user is therefore not checked and the flag
        // stays false, so a later call can try again after sign-in.
        if ("null".equals(SharePreferenceUtil.getUserInfo(context).getToken())) {
            return;
        }
        sTokenChecked = true;
        RequestCenter.checkToken(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                // Only a TokenModule answer whose message differs from "SUCCESS" clears the user;
                // a failed request leaves the stored user in place.
                if (responseObj instanceof TokenModule
                        && !"SUCCESS".equals(((TokenModule) responseObj).getResult().getMsg())) {
                    SharePreferenceUtil.clearUserInfo(context);
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                Log.e(TAG, "token check failed");
            }
        });
    }

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static boolean checkPassword(String password) {
        // matches needs the whole string to fit: 6 to 16 ASCII letters or digits, so "abc123"
        // passes and "abc12" or "abc 123" fail.
        return password.matches("[A-Za-z0-9]{6,16}");
    }

    public static String getEditText(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static void hideSoftKeyboard(Context context, List<View> views) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (View view : views) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static String getLocalJson(String fileName) {
        // try-with-resources closes the asset stream. A read failure is logged and gives an empty
        // string, which JsonUtils.fromJson turns into null.
        try (InputStream in = IApplication.getInstance().getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "read asset failed: " + fileName);
            return "";
        }
    }

    public static String getPinyin(String zh) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        // Each char is looked up on its own. A character with several readings takes the first, ü
        // is written as v and tones are dropped. A char with no reading, such as a Latin letter or
        // digit, is copied upper-cased, so "ab1" gives "AB1".
        for (char c : zh.toCharArray()) {
            String[] pinyins = null;
            try {
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                Log.e(TAG, e.toString());
            }
            if (pinyins != null && pinyins.length > 0) {
                sb.append(pinyins[0]);
            } else {
                sb.append(Character.toUpperCase(c));
            }
        }
        return sb.toString();
    }

    private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        Context context = IApplication.getInstance();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getVersion() {
        try {
            // If the package lookup fails, the version name falls back to "" here and the code to
            // 0 below.
            return getPackageInfo().versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode() {
        try {
            return getPackageInfo().versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Recursive sum of file lengths. A null or missing path gives 0, and a folder whose listFiles
     * returns null counts as empty.
     */
    private static long getFolderBytes(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderBytes(child);
            }
        }
        return size;
    }

    // Size in MB, two decimals
    public static float getFolderSize(File file) {
        // Bytes to MB, times 100, rounded, then divided back: 1,300,000 bytes is about 1.2398 MB,
        // 123.98 rounds to 124, giving 1.24.
        return Math.round(getFolderBytes(file) / 1024f / 1024f * 100) / 100f;
    }

    public static float parseToFloat(String value, float def) {
        try {
            // Text that is not a number gives def instead of throwing.
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String getAvailMemory() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytes = statFs.getAvailableBytes();
        // From 1 GiB up the value is shown in GB, otherwise in MB, with one decimal each:
        // 1,610,612,736 bytes gives "1.5GB".
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fGB", bytes / 1024f / 1024f / 1024f);
        }
        return String.format(Locale.US, "%.1fMB", bytes / 1024f / 1024f);
    }

    private static void deleteFile(File file) {
        // Children are removed first because File.delete removes a folder only when it is empty; a
        // failed delete is not reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    // Deletes the contents, keeps the folder itself
    public static void deleteDirectory(String path) {
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
    }

    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) IApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return "NONE";
        }
        // Any active network that is not Wi-Fi, such as Ethernet, reports "MOBILE"; no active
        // network gives "NONE".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public static String formatTimeSeconds(int seconds) {
        // Minutes do not wrap into hours: 3725 seconds gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatTimeMilliSeconds(int milliSeconds) {
        // Milliseconds are cut down to whole seconds, so 59,999 gives "00:59".
        return formatTimeSeconds(milliSeconds / 1000);
    }

    public static String formatFileSize(int bytes) {
        // Divides by 1024 twice, so 1,572,864 bytes gives "1.5M".
        return String.format(Locale.US, "%.1fM", bytes / 1024f / 1024f);
    }

    public static String formatFloat(float value, int decimals) {
        // Going through String.valueOf uses the float's short decimal text, so 2.675f becomes
        // 2.675 and rounds half up to "2.68" at two decimals, where the float's exact binary value
        // lies just below 2.675.
        return new BigDecimal(String.valueOf(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    public static int convertDpToPixel(int dp) {
        return Math.round(dp * IApplication.getInstance().getResources().getDisplayMetrics().density);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int width = listView.getWidth();
        // Before layout the width is 0, so items are measured with no width limit. After layout
        // they are held to the list's width, so wrapped text gets its real height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width,
                width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // No recycled view is passed, so each item is built anew by the adapter just for
            // measuring.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between items: 3 items of 100 px with 2 px dividers give 300 + 2 × 2 =
        // 304.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    public static String removeSpace(String text) {
        // \\s+ removes every run of whitespace, inner ones included: " a b\t" gives "ab"; null
        // gives "".
        return text == null ? "" : text.replaceAll("\\s+", "");
    }

    private static final Comparator<CourseDetailModule.DataBean.AlesBean> AID_COMPARATOR =
            new Comparator<CourseDetailModule.DataBean.AlesBean>() {
                @Override
                public int compare(CourseDetailModule.DataBean.AlesBean a, CourseDetailModule.DataBean.AlesBean b) {
                    return Integer.compare(a.getAid(), b.getAid());
                }
            };

    public static void positiveSort(List<CourseDetailModule.DataBean.AlesBean> list, int low, int high) {
        if (low < high) {
            // low and high are both inclusive, hence high + 1. Sorting the subList view reorders
            // the caller's list in place by ascending aid; a range of one item or less is left as
            // it is.
            Collections.sort(list.subList(low, high + 1), AID_COMPARATOR);
        }
    }

    public static void flashbackSort(List<CourseDetailModule.DataBean.AlesBean> list, int low, int high) {
        if (low < high) {
            // Same inclusive range, ordered by descending aid.
            Collections.sort(list.subList(low, high + 1), Collections.reverseOrder(AID_COMPARATOR));
        }
    }

    public static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/caldanex/storage/";
    }

    public static String getStorageFile(String url) {
        // Only the text after the URL's last slash is kept as the file name, so
        // ".../a/b/video.mp4" maps to the storage folder plus "video.mp4"; URLs ending alike share
        // one file.
        return getStoragePath() + url.substring(url.lastIndexOf("/") + 1);
    }

    // XORs the first bytes of the file; applying it twice restores the file
    public static synchronized void encrypt(String path, boolean flag) {
        File file = new File(path);
        // A false flag, or a path that is not a regular file, leaves everything untouched.
        if (!flag || !file.isFile()) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // At most the first 1024 bytes are changed; a 300-byte file has all 300 XORed.
            // synchronized keeps two calls from interleaving their read and write.
            byte[] buffer = new byte[(int) Math.min(ENCRYPT_LENGTH, raf.length())];
            raf.readFully(buffer);
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] ^= ENCRYPT_KEY;
            }
            // Seeks back to the start so the changed bytes overwrite the ones just read instead of
            // following them.
            raf.seek(0);
            raf.write(buffer);
        } catch (IOException e) {
            Log.e(TAG, "encrypt failed: " + path);
        }
    }
}
