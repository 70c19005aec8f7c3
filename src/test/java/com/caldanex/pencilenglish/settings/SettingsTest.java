/*
 * Drives the settings screens reached from the Mine tab and checks what they show and what they
 * change. It covers the play switches and the saved settings they write, and the cache screen's
 * sizes and clear buttons measured against real files. It also covers the feedback popup, the
 * about screen and the web pages opened with the user's token. Each test builds a new AppRunner,
 * lands on the home screen with the Mine tab selected, and closes the runner afterwards. Small
 * helpers open a row and wait for its activity, step back by finishing the front activity, and
 * read text views by id. The cache tests write files of known byte sizes first, so the sizes shown
 * can be compared in megabytes.
 */
package com.caldanex.pencilenglish.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldanex.pencilenglish.AppRunner;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseVideoActivity;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.activity.LoginActivity;
import com.caldanex.pencilenglish.activity.SettingAboutUsActivity;
import com.caldanex.pencilenglish.activity.SettingActivity;
import com.caldanex.pencilenglish.activity.SettingCacheActivity;
import com.caldanex.pencilenglish.activity.SettingFeedbackActivity;
import com.caldanex.pencilenglish.activity.SettingPlayActivity;
import com.caldanex.pencilenglish.activity.WebViewActivity;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.bean.SettingBean;
import com.caldanex.pencilenglish.db.entities.CourseEntity;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The settings screens and the web pages opened from the Mine tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Ids of the five play switches, in the order the test compares them with the saved settings:
     * 0 wake, 1 can-play, 2 auto-play, 3 Wi-Fi download, 4 auto download. Reordering them breaks
     * the getter checks that index into the before array.
     */
    private static final int[] SWITCHES = {R.id.wake_sw, R.id.can_play_sw, R.id.auto_play_sw, R.id.can_download_sw,
            R.id.auto_download_sw};
    private AppRunner app;

    /**
     * Every test begins on the Mine tab of the home screen, so the row ids the tests click first
     * must be present in that tab.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        app.launchApp();
        app.waitFor(HomeActivity.class);
        app.click(R.id.mine_rb);
    }

    /**
     * Closes the runner made in setUp after each test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Opens the login screen from the user row and signs in there; tests that need a token call
     * this before opening any page.
     */
    private void signIn() {
        app.click(R.id.user_rl);
        app.waitFor(LoginActivity.class);
        app.signIn();
    }

    /**
     * Clicks a row and returns the activity that app.waitFor hands back for the given class, so
     * callers can read that screen's views.
     */
    private <T extends Activity> T open(int row, Class<T> cls) {
        app.click(row);
        return app.waitFor(cls);
    }

    /**
     * Finishes whichever activity is in front, then steps once so the one below resumes before the
     * next click.
     */
    private void back() {
        app.front().finish();
        app.step();
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /**
     * Creates the folder if needed and writes that many zero bytes, so a size such as 1024 * 1024
     * shows up as exactly 1 MB on the cache screen.
     */
    private static File put(File dir, String name, int bytes) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    @Test
    public void playSwitchesAreKeptOnReopenAndReadByThePlayer() {
        // Flips every switch, then reopens the screen to read each flipped value back. It then
        // checks the saved settings and the wake lock taken by the video player.
        open(R.id.setting_ll, SettingActivity.class);
        open(R.id.play_setting_ll, SettingPlayActivity.class);
        // Records each switch's state before clicking it, so the checks hold whatever the stored
        // defaults are.
        boolean[] before = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            Switch sw = app.view(SWITCHES[i]);
            before[i] = sw.isChecked();
            sw.performClick();
        }
        // Leaving and reopening makes the screen load the switch states again rather than show the
        // views that were just clicked.
        back();
        open(R.id.play_setting_ll, SettingPlayActivity.class);
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(!before[i], ((Switch) app.view(SWITCHES[i])).isChecked());
        }
        SettingBean s = SharePreferenceUtil.getSettings();
        assertEquals(!before[0], s.getWake());
        assertEquals(!before[1], s.getCanPlay());
        assertEquals(!before[2], s.getAutoPlay());
        assertEquals(!before[3], s.isWIFIDownload());
        assertEquals(!before[4], s.isAutoDownload());
        // the video player holds the screen awake while it shows, as the wake switch says
        app.start(CourseVideoActivity.class, new Intent().putExtra(CourseVideoActivity.AID, 1)
                .putExtra(CourseVideoActivity.TITLE, "t").putExtra(CourseVideoActivity.URL, "http://x/1.mp4"));
        assertEquals(s.getWake(), ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Download folder on external storage; a file written here is what the cache screen reports in
     * file_tv.
     */
    private File storage() {
        return new File(Environment.getExternalStorageDirectory(), "caldanex/storage");
    }

    /**
     * Turns a size label such as 1.5MB into the number 1.5 by dropping the unit; a label with no
     * number in it would throw.
     */
    private float mb(int id) {
        return Float.parseFloat(text(id).replace("MB", ""));
    }

    /**
     * True once the file is gone, checked through app.until with a 5000 limit; image files are
     * checked this way instead of right after the click.
     */
    private boolean vanishes(final File f) {
        return app.until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !f.exists();
            }
        }, 5000);
    }

    @Test
    public void cacheScreenCountsAndClearsTheDownloadFolder() throws IOException {
        put(storage(), "1.mp3", 1024 * 1024);
        open(R.id.setting_ll, SettingActivity.class);
        open(R.id.cache_ll, SettingCacheActivity.class);
        assertEquals("1.0MB", text(R.id.file_tv));
        float all = mb(R.id.all_tv);
        assertEquals(mb(R.id.img_tv) + 1f, all, 0.001f);
        // The bottom line starts with the total in the same float format; for example, a total of
        // 1.5 reads 1.5MB there.
        assertTrue(text(R.id.bottom_tv).startsWith("已使用" + all + "MB/剩余可用"));
        app.click(R.id.remove_file_tv);
        assertEquals("0MB", text(R.id.file_tv));
        assertEquals(all - 1f, mb(R.id.all_tv), 0.001f);
        assertEquals(0, storage().list().length);
    }

    @Test
    public void cacheSizesBeforeAndAfterEachClear() throws IOException {
        // A 512 KB image and a 256 KB download make the total the image size plus 0.25. The image
        // size is only bounded below, since Glide's cache folder may already hold other files.
        File images = Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication());
        File image = put(images, "a.0", 512 * 1024);
        File download = put(storage(), "2.mp4", 256 * 1024);
        CourseEntity course = new CourseEntity();
        course.setTid(7L);
        course.setName("c");
        // A stored course and a saved download size of 99 give clear-all something to reset.
        DbManager.getInstance().insertCourse(course);
        SharePreferenceUtil.setCurrentDownloadSize(99);
        open(R.id.setting_ll, SettingActivity.class);
        open(R.id.cache_ll, SettingCacheActivity.class);
        float img = mb(R.id.img_tv);
        assertTrue(img >= 0.5f);
        assertEquals(img + 0.25f, mb(R.id.all_tv), 0.001f);
        // Clearing the other part leaves the total unchanged, so with this data the total counts
        // only images and downloads.
        app.click(R.id.remove_other_tv);
        assertEquals("0MB", text(R.id.other_tv));
        assertEquals(img + 0.25f, mb(R.id.all_tv), 0.001f);
        // Clearing images zeroes their label and removes the image file, but the download must
        // stay.
        app.click(R.id.remove_img_tv);
        assertEquals("0MB", text(R.id.img_tv));
        assertTrue(vanishes(image));
        assertTrue(download.exists());
        // A new small image is written before clear-all, to check that clear-all removes images as
        // well.
        image = put(images, "b.0", 1024);
        app.click(R.id.remove_all_tv);
        assertEquals("0MB", text(R.id.all_tv));
        assertEquals("0MB", text(R.id.file_tv));
        assertTrue(text(R.id.bottom_tv).startsWith("已使用0MB/剩余可用"));
        assertFalse(download.exists());
        assertTrue(DbManager.getInstance().queryAllCourse().isEmpty());
        // Clear-all also resets the saved download size to 0 in the settings preferences; the -1
        // default tells a missing key apart from a reset one.
        assertEquals(0L, RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getLong("current_download_size", -1));
        assertTrue(vanishes(image));
    }

    /**
     * Returns the first window added through the front activity's window manager that holds a
     * close_iv view, or null when no such window is shown.
     */
    private View popup() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.front().getWindowManager())).getViews();
        for (View v : views) {
            if (v.findViewById(R.id.close_iv) != null) return v;
        }
        return null;
    }

    @Test
    public void emptyFeedbackShowsAPopupThatCloses() {
        open(R.id.setting_ll, SettingActivity.class);
        open(R.id.feedback_ll, SettingFeedbackActivity.class);
        ((EditText) app.view(R.id.suggest_et)).setText("   ");
        // Text made only of spaces counts as empty, so submitting shows the centered popup.
        app.click(R.id.submit_tv);
        View popup = popup();
        assertEquals(Gravity.CENTER, ((WindowManager.LayoutParams) popup.getLayoutParams()).gravity);
        popup.findViewById(R.id.close_iv).performClick();
        // One step lets the window removal take effect before looking for the popup again.
        app.step();
        assertNull(popup());
        ((EditText) app.view(R.id.suggest_et)).setText("讲得很好");
        app.click(R.id.submit_tv);
        assertNull(popup());
    }

    @Test
    public void aboutShowsTheVersionName() {
        open(R.id.setting_ll, SettingActivity.class);
        open(R.id.about_us_ll, SettingAboutUsActivity.class);
        // The about screen must show 1.0 as the version name.
        assertEquals("1.0", text(R.id.versionCode_tv));
    }

    private static String title(Activity a) {
        // Reads the title from the second child of title_layout, so this depends on that child
        // order in the layout.
        return ((TextView) ((ViewGroup) a.findViewById(R.id.title_layout)).getChildAt(1)).getText().toString();
    }

    @Test
    public void bonusAndCreditOpenTheirPagesWithTheToken() {
        signIn();
        // The token saved at sign-in must appear as the token query parameter of the bonus page
        // address.
        String token = SharePreferenceUtil.getUserInfo(app.front()).getToken();
        WebViewActivity page = open(R.id.bonus_ll, WebViewActivity.class);
        assertEquals("我的红包", title(page));
        assertEquals("https://api.learning.example/aos/bonus/mine?token=" + token,
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        back();
        // The credit row opens the same web activity, carrying its own title.
        page = open(R.id.credit_ll, WebViewActivity.class);
        assertEquals("我的学分", title(page));
    }
}
