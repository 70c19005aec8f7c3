/*
 * Tests lesson downloads end to end: choosing lessons in the picker, the engine that fetches them
 * one at a time into external storage, the My Downloads course list and the per-course media tabs.
 * It also checks the rules underneath: selection, the mobile-data prompt, pause and resume,
 * deduplication, restart recovery, failure and deletion. setUp grants storage permissions and
 * reports a Wi-Fi network, so downloads start with no prompt unless a test turns Wi-Fi off.
 * Progress is read from DbManager rows (status, done) and from the files on disk. watch also
 * listens to DownloadManager's posted statuses to check that no more than one download runs at a
 * time.
 */
package com.caldanex.pencilenglish.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.caldanex.pencilenglish.AppRunner;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.CourseVideoActivity;
import com.caldanex.pencilenglish.activity.DownloadActivity;
import com.caldanex.pencilenglish.activity.DownloadCourseActivity;
import com.caldanex.pencilenglish.activity.DownloadMediaActivity;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.activity.LocalVoiceActivity;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.db.entities.MediaEntity.DownloadStatus;
import com.caldanex.pencilenglish.download.DownloadManager;
import com.caldanex.pencilenglish.download.notify.DataWatcher;
import com.caldanex.pencilenglish.fragment.DownloadedFragment;
import com.caldanex.pencilenglish.fragment.NotDownloadedFragment;
import com.caldanex.pencilenglish.server.Purchases;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Queue lessons, the download engine, my downloads, one course's media; then their rules.
 * Lessons are queued through the download picker (DownloadActivity), which lists them from the server. Holding the
 * server's monitor keeps its requests waiting (BackendServer.serve takes it), so a download stays "connecting"
 * meanwhile; lessons queued then are picked before it is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Lesson ids follow these courses' numbers: 201–203 belong to course 2, 301–302 to 3 and 1201
     * to 12.
     */
    private static final String C2 = "自然拼读进阶", C3 = "字母歌谣", C12 = "英文绘本共读";
    private AppRunner app;
    /**
     * Set by signIn and passed to Purchases.record, which records a purchase on the server for
     * that user.
     */
    private String token;
    /**
     * Filled by the watcher that watch registers, with one "id:status" entry per posted update.
     */
    private final List<String> seen = new ArrayList<>();
    private final Set<Long> active = new HashSet<>();
    /**
     * The largest size active has reached; tests assert it stays 1.
     */
    private int maxActive;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        // Granted up front so no permission prompt interrupts a download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        wifi(true);
    }

    @After
    public void tearDown() {
        app.close();
    }

    // ---- steps

    private static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of the chosen type, which is what the
        // picker consults before asking about mobile data.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void home() {
        app.launchApp();
        app.waitFor(HomeActivity.class);
    }

    private void signIn() {
        token = app.signIn();
    }

    /** A download row as an earlier run of the app left it. */
    private MediaEntity media(int aid, String course) {
        // Builds a row as an earlier run would have stored it: id, name, server URL and course are
        // set, and the status is left to the caller.
        MediaEntity m = new MediaEntity();
        m.setId((long) aid);
        m.setName("课" + aid);
        m.setUrl(app.server.baseUrl() + "/files/" + file(aid));
        m.setCourseName(course);
        return m;
    }

    private static String file(int aid) {
        // Lessons 201 and 203 are audio and all others are video, which decides which player a
        // completed row opens.
        return "lesson_" + aid + (aid == 201 || aid == 203 ? ".mp3" : ".mp4");
    }

    private static File stored(int aid) {
        // The path under external storage where the engine is expected to save each lesson.
        return new File(Environment.getExternalStorageDirectory(), "caldanex/storage/" + file(aid));
    }

    private static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private static DownloadStatus status(int aid) {
        List<MediaEntity> rows = DbManager.getInstance().queryMediaById(aid);
        // Null means the lesson has no row, which is how tests see that a deletion took effect.
        return rows.isEmpty() ? null : rows.get(0).status;
    }

    private static int done(String course) {
        // Counts only the course's completed rows, not all of its rows.
        return DbManager.getInstance().queryDownloadedMedia(course).size();
    }

    /** Records every status the engine posts, and the most downloads ever running at once. */
    private void watch() {
        DownloadManager.getInstance(RuntimeEnvironment.getApplication()).addObserver(new DataWatcher() {
            @Override
            public void notifyUpdate(MediaEntity e) {
                seen.add(e.getId() + ":" + e.status);
                // A download counts as running while connecting or downloading; any other posted
                // status takes it out of the set.
                if (e.status == DownloadStatus.connecting || e.status == DownloadStatus.downloading) {
                    active.add(e.getId());
                } else {
                    active.remove(e.getId());
                }
                maxActive = Math.max(maxActive, active.size());
            }
        });
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ListView list(Class<? extends Fragment> tab) {
        for (Fragment f : ((FragmentActivity) app.front()).getSupportFragmentManager().getFragments()) {
            // Finds the tab's fragment among those attached to the front activity and returns the
            // list inside its view.
            if (tab.isInstance(f)) return f.getView().findViewById(R.id.download_lv);
        }
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    private boolean rows(ListView lv, int n) {
        // Waits for both the adapter count and the laid-out children to equal n, so getChildAt can
        // safely be used afterwards.
        return app.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n && lv.getChildCount() == n, 15000);
    }

    private void back(Class<?> expected) {
        // Finishes the front screen and checks which screen comes back to the front.
        app.front().finish();
        app.step();
        assertTrue(expected.isInstance(app.front()));
    }

    // ---- what a user does, one test each

    @Test
    public void picksLessonsOfABoughtCourseAndQueuesThem() throws Exception {
        home();
        signIn();
        // Records a purchase of course 2 for the signed-in user, so its lessons can be downloaded.
        Purchases.record(app.server, token, 2);
        app.start(CourseDetailActivity.class, new Intent().putExtra("TID", "2"));
        // Waits until the lesson list exists and has an adapter, meaning the course detail has
        // loaded.
        assertTrue(app.until(() -> app.view(R.id.course_list_lv) != null
                && ((ListView) app.view(R.id.course_list_lv)).getAdapter() != null, 15000));
        app.click(R.id.download_tv);
        DownloadActivity pick = app.waitFor(DownloadActivity.class);
        ListView lv = app.view(R.id.course_lv);
        assertTrue(rows(lv, 4));
        lv.getChildAt(1).performClick();
        lv.getChildAt(2).performClick();
        // The hint counts the two picked lessons and their size, and ends with the free space in
        // GB or MB.
        assertTrue(((TextView) app.view(R.id.download_hint_tv)).getText().toString()
                .matches("共选择2个课件，占用0\\.0M/可用空间[0-9.]+[GM]B"));
        app.click(R.id.download_tv);
        assertEquals("正在下载，请前往我的下载页面", ShadowToast.getTextOfLatestToast());
        // Queueing closes the picker.
        assertTrue(pick.isFinishing());
        assertTrue(app.until(() -> done(C2) == 2, 15000));
        assertEquals(1, DbManager.getInstance().queryCourseById("2").size());
        // Lesson 202 is saved byte for byte as the server's video_a.mp4 stub.
        assertArrayEquals(bytes(new File("stubs/server/files/video_a.mp4")), bytes(stored(202)));
        assertEquals(12024, stored(203).length());
        // Two lessons give four requests, as the trailing comment on this line says.
        assertEquals(4, app.server.requestCount("/files/lesson_")); // a connect and a download each
    }

    @Test
    public void downloadsOneAtATimeIntoStorage() throws Exception {
        home();
        watch();
        app.queueLessons(3, C3, 301, 302);
        assertTrue(app.until(() -> done(C3) == 2, 15000));
        int waiting = seen.indexOf("302:waiting"), finished = seen.indexOf("301:completed");
        // Lesson 302 is posted waiting before 301 completes, and 301 completes before 302 starts
        // connecting; an index of -1 for any of the three fails the check.
        assertTrue(seen.toString(), 0 <= waiting && waiting < finished && finished < seen.indexOf("302:connecting"));
        // At no point did two downloads run at once.
        assertEquals(1, maxActive);
        byte[] video = bytes(new File("stubs/server/files/video_a.mp4"));
        assertArrayEquals(video, bytes(stored(301)));
        assertArrayEquals(video, bytes(stored(302)));
        MediaEntity row = DbManager.getInstance().queryMediaById(302).get(0);
        // The finished row records the full file length and a completion time.
        assertEquals(video.length, row.getTotalLength());
        assertNotNull(row.getTime());
    }

    @Test
    public void myDownloadsCountsRefreshesAndDeletesACourse() {
        home();
        app.queueLessons(3, C3, 301);
        assertTrue(app.until(() -> done(C3) == 1, 15000));
        ListView lv;
        app.pickLessons(12, C12, 1201);
        // Inside this block the queued lesson cannot receive its data, so the course list shows it
        // as still downloading.
        synchronized (app.server) {
            app.queuePicked(1);
            app.click(R.id.mine_rb);
            app.click(R.id.download_ll);
            app.waitFor(DownloadCourseActivity.class);
            lv = app.view(R.id.course_lv);
            // Two course rows: course 3, finished, and course 12, with its lesson in progress.
            assertTrue(rows(lv, 2));
            assertTrue(((TextView) app.view(R.id.memory_tv)).getText().toString().matches("已使用0\\.0MB/剩余可用[0-9.]+[GM]B"));
            View first = lv.getChildAt(0);
            // The course row joins title, downloaded count, in-progress count and state into one
            // string for a single comparison.
            assertEquals(C3 + "|已下载 1|下载中 0|下载完成", text(first, R.id.title_tv) + "|" + text(first, R.id.download_tv)
                    + "|" + text(first, R.id.undownload_tv) + "|" + text(first, R.id.downing_tv));
            assertEquals("下载中 1|正在下载", text(lv.getChildAt(1), R.id.undownload_tv) + "|" + text(lv.getChildAt(1), R.id.downing_tv));
        }
        // Once the lock is released, the course 12 row switches to finished.
        assertTrue(app.until(() -> "下载完成".equals(text(lv.getChildAt(1), R.id.downing_tv)), 15000));
        app.click(R.id.edit_tv);
        // Edit mode shows a tick on each row; a tap then selects the course instead of opening it.
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.selected_rb).getVisibility());
        lv.getChildAt(0).performClick();
        app.step();
        assertTrue(app.front() instanceof DownloadCourseActivity);
        // The delete action turns blue once a course is ticked.
        assertEquals(Color.parseColor("#33b2ff"), ((TextView) app.view(R.id.delete_tv)).getCurrentTextColor());
        app.click(R.id.delete_tv);
        assertTrue(rows(lv, 1));
        assertEquals(C12, text(lv.getChildAt(0), R.id.title_tv));
        // Deleting a course removes its course row, its media rows and its files, and leaves other
        // courses' files on disk.
        assertEquals(0, DbManager.getInstance().queryCourseById("3").size());
        assertEquals(0, done(C3));
        assertFalse(stored(301).exists());
        assertTrue(stored(1201).exists());
    }

    @Test
    public void aTickedCourseStaysTickedWhenEditIsLeftAndOpenedAgain() {
        home();
        app.queueLessons(3, C3, 301);
        assertTrue(app.until(() -> done(C3) == 1, 15000));
        app.start(DownloadCourseActivity.class, null);
        ListView lv = app.view(R.id.course_lv);
        assertTrue(rows(lv, 1));
        app.click(R.id.edit_tv);
        lv.getChildAt(0).performClick();
        app.click(R.id.edit_tv);
        // Leaves edit mode and enters it again; the tick must survive the round trip.
        app.click(R.id.edit_tv);
        app.step();
        assertTrue(((RadioButton) lv.getChildAt(0).findViewById(R.id.selected_rb)).isChecked());
        lv.getChildAt(0).performClick();
        // Unticking the only course greys the delete action.
        assertEquals(Color.parseColor("#c8c8c8"), ((TextView) app.view(R.id.delete_tv)).getCurrentTextColor());
    }

    @Test
    public void oneCoursesMediaShowsProgressPlaysAndDeletes() {
        home();
        app.queueLessons(2, C2, 201, 202);
        assertTrue(app.until(() -> done(C2) == 2, 15000));
        ListView doneLv, waitLv;
        // Lesson 203 is picked now and queued inside the lock, so it stays connecting while the
        // tabs are checked.
        app.pickLessons(2, C2, 203);
        synchronized (app.server) {
            app.queuePicked(1);
            app.start(DownloadCourseActivity.class, null);
            ListView courses = app.view(R.id.course_lv);
            assertTrue(rows(courses, 1));
            courses.getChildAt(0).performClick();
            app.waitFor(DownloadMediaActivity.class);
            doneLv = list(DownloadedFragment.class);
            waitLv = list(NotDownloadedFragment.class);
            assertTrue(rows(doneLv, 2));
            assertTrue(rows(waitLv, 1));
            // Completed rows show title and size; here the size rounds to 0.0M.
            assertEquals("第1课 长元音|0.0M", text(doneLv.getChildAt(0), R.id.title_tv) + "|" + text(doneLv.getChildAt(0), R.id.size_tv));
            assertFalse(text(doneLv.getChildAt(0), R.id.time_tv).isEmpty());
            // Holding the server keeps the waiting row at connecting.
            assertTrue(app.until(() -> "连接中".equals(text(waitLv.getChildAt(0), R.id.hint_tv)), 15000));
            TextView pause = (TextView) app.view(R.id.pause_tv);
            // Pause all flips the button to resume all and shows the row as paused; a second tap
            // reverses both.
            app.click(R.id.pause_tv);
            assertEquals("全部恢复", pause.getText().toString());
            assertTrue(app.until(() -> "已暂停".equals(text(waitLv.getChildAt(0), R.id.hint_tv)), 15000));
            app.click(R.id.pause_tv);
            assertEquals("全部暂停", pause.getText().toString());
            assertTrue(app.until(() -> "连接中".equals(text(waitLv.getChildAt(0), R.id.hint_tv)), 15000));
        }
        assertTrue(rows(doneLv, 3));
        assertTrue(rows(waitLv, 0));
        // The second completed row, lesson 202, is a video and opens the video player with that
        // media passed as the "media" extra.
        doneLv.getChildAt(1).findViewById(R.id.content_item).performClick();
        CourseVideoActivity video = app.waitFor(CourseVideoActivity.class);
        assertEquals(202L, (long) ((MediaEntity) video.getIntent().getSerializableExtra("media")).getId());
        back(DownloadMediaActivity.class);
        // The first row, lesson 201, is audio and opens the local voice player.
        doneLv.getChildAt(0).findViewById(R.id.content_item).performClick();
        app.waitFor(LocalVoiceActivity.class);
        back(DownloadMediaActivity.class);
        doneLv.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        assertTrue(rows(doneLv, 2));
        assertFalse(stored(201).exists());
        // The delete button removes both the file and the row.
        assertEquals(null, status(201));
    }

    @Test
    public void downloadsGoOnWhenTheSystemRecreatesTheTabs() {
        home();
        app.pickLessons(2, C2, 201);
        synchronized (app.server) {
            app.queuePicked(1);
            app.start(DownloadMediaActivity.class, new Intent().putExtra("course_name", C2));
            // The tabs are recreated while the download is held; after release it must still
            // complete.
            app.front().recreate();
            app.step();
        }
        assertTrue(app.until(() -> done(C2) == 1, 15000));
        // Gives late status updates time to reach the recreated tabs.
        app.run(300);
    }

    // ---- the rules they rest on

    @Test
    public void selectionRulesAndTheMobileDataQuestion() {
        // Mobile data instead of Wi-Fi, so queueing will ask before downloading.
        wifi(false);
        home();
        signIn();
        app.start(DownloadActivity.class, new Intent().putExtra("tid", 8).putExtra("course_name", "句型精讲"));
        // Course 8 is not bought, so the picker shows its no-media hint.
        assertTrue(app.until(() -> app.view(R.id.media_hint).getVisibility() == View.VISIBLE, 15000));
        back(HomeActivity.class);

        Purchases.record(app.server, token, 2);
        app.start(DownloadActivity.class, new Intent().putExtra("tid", 2).putExtra("course_name", C2));
        // The My Downloads link opens another screen; finishing it returns to the picker.
        app.click(R.id.mine_download_tv);
        back(DownloadActivity.class);
        ListView lv = app.view(R.id.course_lv);
        TextView hint = app.view(R.id.download_hint_tv);
        assertTrue(rows(lv, 4));
        lv.getChildAt(0).performClick();
        assertTrue(app.view(R.id.download_tv).isEnabled());
        // Tapping the row's tick directly clears the selection that the row tap made, disabling
        // download.
        lv.getChildAt(0).findViewById(R.id.selected_rb).performClick();
        assertFalse(app.view(R.id.download_tv).isEnabled());
        assertTrue(hint.getText().toString().startsWith("共选择0个课件，占用0.0M/"));
        // Select-all picks all four lessons; tapping a row then unpicks and repicks it.
        app.click(R.id.all_selected_tv);
        assertTrue(hint.getText().toString().startsWith("共选择4个课件"));
        app.step();
        lv.getChildAt(0).performClick();
        assertTrue(hint.getText().toString().startsWith("共选择3个课件"));
        lv.getChildAt(0).performClick();
        assertTrue(hint.getText().toString().startsWith("共选择4个课件"));
        app.click(R.id.download_tv);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // On mobile data no lesson is fetched before the prompt is answered.
        assertEquals(0, app.server.requestCount("/files/lesson_"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.step();
        // Accepting the prompt turns off the Wi-Fi-only download setting, and all four lessons
        // then download.
        assertFalse(SharePreferenceUtil.getSettings().isWIFIDownload());
        assertTrue(app.until(() -> done(C2) == 4, 15000));
    }

    @Test
    public void aPickedLessonStaysPickedWhenTheListRedraws() {
        home();
        ListView lv = app.pickLessons(3, C3, 301).findViewById(R.id.course_lv);
        ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
        app.step();
        assertTrue(((RadioButton) lv.getChildAt(0).findViewById(R.id.selected_rb)).isChecked());
        lv.getChildAt(0).performClick();
        assertTrue(((TextView) app.view(R.id.download_hint_tv)).getText().toString().startsWith("共选择0个课件，占用0.0M/"));
        assertFalse(app.view(R.id.download_tv).isEnabled());
    }

    @Test
    public void oneSlotHoldsThroughPauseAllAndResumeAll() {
        home();
        watch();
        DownloadManager dm = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        app.pickLessons(12, C12, 1201);
        app.pickLessons(3, C3, 301, 302);
        synchronized (app.server) {
            app.queuePicked(2);
            app.queuePicked(1);
            // One lesson takes the only slot and the other two wait.
            assertTrue(app.until(() -> status(301) == DownloadStatus.connecting, 15000));
            assertEquals(DownloadStatus.waiting, status(302));
            assertEquals(DownloadStatus.waiting, status(1201));
            // Pause all takes all three lessons to paused, waiting ones included, and leaves
            // nothing running.
            dm.pauseAll();
            assertTrue(app.until(() -> status(301) == DownloadStatus.paused && status(302) == DownloadStatus.paused
                    && status(1201) == DownloadStatus.paused, 15000));
            app.run(300);
            assertEquals(0, active.size());
            // Resume all puts exactly one lesson back into connecting and the other two into
            // waiting.
            dm.resumeAll();
            app.step();
            assertTrue(app.until(() -> active.size() == 1, 15000));
            List<DownloadStatus> all = new ArrayList<>();
            for (MediaEntity m : DbManager.getInstance().queryAllMedia()) all.add(m.status);
            assertEquals(2, Collections.frequency(all, DownloadStatus.waiting));
            assertEquals(1, Collections.frequency(all, DownloadStatus.connecting));
        }
        assertTrue(app.until(() -> done(C3) == 2 && done(C12) == 1, 15000));
        // Across pause and resume, no more than one download ran at a time.
        assertEquals(1, maxActive);
    }

    @Test
    public void aLessonAddedBeforeThePauseArrivesKeepsTheOnlySlot() {
        home();
        app.pickLessons(2, C2, 202);
        app.pickLessons(12, C12, 1201);
        app.pickLessons(3, C3, 301);
        synchronized (app.server) {
            app.queuePicked(1);
            // Lesson 301 holds the slot before the pause is sent.
            assertTrue(app.until(() -> status(301) == DownloadStatus.connecting, 15000));
            DownloadManager.getInstance(RuntimeEnvironment.getApplication()).pauseAll();
            app.queuePicked(2); // the pause and lesson 1201 reach the engine together
            app.queuePicked(1);
            // The pause stops 301 but not the lesson that arrived with it: 1201 takes the slot.
            assertTrue(app.until(() -> status(301) == DownloadStatus.paused
                    && status(1201) == DownloadStatus.connecting, 15000));
            app.run(300);
            // Lesson 202, queued after that, still waits.
            assertEquals(DownloadStatus.waiting, status(202));
        }
        assertTrue(app.until(() -> done(C12) == 1 && done(C2) == 1, 15000));
    }

    @Test
    public void aLessonQueuedAgainWhileItDownloadsIsFetchedOnce() {
        home();
        app.pickLessons(3, C3, 301);
        // The same lesson is picked twice, so it is queued a second time while its first download
        // is held.
        app.pickLessons(3, C3, 301);
        synchronized (app.server) {
            app.queuePicked(1);
            assertTrue(app.until(() -> status(301) == DownloadStatus.connecting, 15000));
            app.run(1000); // past the download manager's pause between two equal requests
            app.queuePicked(1);
        }
        assertTrue(app.until(() -> done(C3) == 1, 15000));
        app.run(500);
        // One connect plus one download, so the second queueing caused no second fetch.
        assertEquals(2, app.server.requestCount("/files/lesson_301"));
    }

    @Test
    public void unfinishedDownloadsResumeAfterARestartFromTheBytesOnDisk() throws Exception {
        // Three rows as left by a crash: 301 was mid-download with 1000 bytes on disk; 302 has a
        // recorded length of 2000 but no file; 1201 is paused.
        MediaEntity half = media(301, C3), gone = media(302, C3), paused = media(1201, C12);
        half.status = DownloadStatus.downloading;
        half.setCurrentLength(1000);
        gone.setCurrentLength(2000);
        paused.status = DownloadStatus.paused;
        for (MediaEntity m : Arrays.asList(half, gone, paused)) DbManager.getInstance().insertMedia(m);
        stored(301).getParentFile().mkdirs();
        // 1000 zero bytes stand in for the part already downloaded; the resume must keep them.
        Files.write(stored(301).toPath(), new byte[1000]);
        home();
        assertTrue(app.until(() -> done(C3) == 2, 15000));
        byte[] video = bytes(new File("stubs/server/files/video_a.mp4"));
        byte[] resumed = bytes(stored(301));
        assertEquals(video.length, resumed.length);
        // The first 1000 bytes are still zeros, so the download resumed from the recorded offset
        // instead of starting again.
        assertArrayEquals(new byte[1000], Arrays.copyOf(resumed, 1000));
        assertArrayEquals(Arrays.copyOfRange(video, 1000, video.length), Arrays.copyOfRange(resumed, 1000, video.length));
        // With no file on disk, lesson 302 is fetched whole despite its recorded length.
        assertArrayEquals(video, bytes(stored(302)));
        app.run(300);
        assertEquals(DownloadStatus.paused, status(1201));
        // A lesson that was paused stays paused after the restart and is not requested.
        assertEquals(0, app.server.requestCount("/files/lesson_1201"));
    }

    @Test
    public void aFailingFileEndsInErrorAndRetryTriesAgain() {
        // The server fails every request for lesson 301.
        app.server.failPath("/files/lesson_301");
        home();
        // A completed row for a non-lesson file in course 3; it counts toward done(C3) alongside
        // lesson 302.
        MediaEntity other = media(999, C3);
        other.setUrl(app.server.baseUrl() + "/files/cover_1.png");
        other.status = DownloadStatus.completed;
        DbManager.getInstance().insertMedia(other);
        app.queueLessons(3, C3, 301, 302);
        assertTrue(app.until(() -> status(301) == DownloadStatus.error && done(C3) == 2, 15000));
        // The engine makes four requests for the failing file before marking it error.
        assertEquals(4, app.server.requestCount("/files/lesson_301"));
        app.start(DownloadMediaActivity.class, new Intent().putExtra("course_name", C3));
        ListView doneLv = list(DownloadedFragment.class), waitLv = list(NotDownloadedFragment.class);
        assertTrue(rows(waitLv, 1));
        assertTrue(rows(doneLv, 2));
        // Tapping the second completed row opens no player, and the media screen stays in front.
        doneLv.getChildAt(1).findViewById(R.id.content_item).performClick();
        app.step();
        assertTrue(app.front() instanceof DownloadMediaActivity);
        View row = waitLv.getChildAt(0);
        assertEquals("下载失败", text(row, R.id.hint_tv));
        // Retry repeats the same four requests, ends in error again and keeps the retry action
        // visible.
        row.findViewById(R.id.retry_tv).performClick();
        assertTrue(app.until(() -> app.server.requestCount("/files/lesson_301") == 8
                && status(301) == DownloadStatus.error, 15000));
        assertEquals(View.VISIBLE, waitLv.getChildAt(0).findViewById(R.id.retry_tv).getVisibility());
    }

    @Test
    public void deletedCoursesAndMediaDoNotComeBack() {
        home();
        app.queueLessons(2, C2, 201);
        app.queueLessons(12, C12, 1201);
        assertTrue(app.until(() -> done(C2) == 1 && done(C12) == 1, 15000));
        app.pickLessons(2, C2, 202, 203);
        synchronized (app.server) {
            app.queuePicked(2);
            // Lesson 202 is held connecting, and 203 is queued behind it, while the course is
            // deleted.
            assertTrue(app.until(() -> status(202) == DownloadStatus.connecting, 15000));
            app.start(DownloadCourseActivity.class, null);
            ListView lv = app.view(R.id.course_lv);
            assertTrue(rows(lv, 2));
            app.click(R.id.edit_tv);
            // The first course row is course 2, the one with the running download.
            lv.getChildAt(0).performClick();
            app.click(R.id.delete_tv);
            assertTrue(rows(lv, 1));
            // Deleting the course removes the rows of its unfinished lessons as well.
            assertTrue(app.until(() -> status(202) == null && status(203) == null, 15000));
        }
        // A second's run lets an in-flight download finish, so the checks below would catch a
        // deleted row or file reappearing.
        app.run(1000);
        List<MediaEntity> left = DbManager.getInstance().queryAllMedia();
        assertEquals(1, left.size());
        assertEquals(1201L, (long) left.get(0).getId());
        assertEquals(0, DbManager.getInstance().queryCourseById("2").size());
        // No file of the deleted course is left on disk, including those that were still
        // downloading.
        assertFalse(stored(201).exists() || stored(202).exists() || stored(203).exists());
    }
}
