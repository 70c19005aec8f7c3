/*
 * Drives the app's audio and video lesson screens end to end under Robolectric. setUp answers each
 * MediaPlayer data source from the media map through decode, records every created MediaPlayer in
 * players, sets Wi-Fi as the active network and launches the app to its home screen. Each test
 * then opens a lesson through the course list (open) or starts a screen directly, drives its
 * buttons and seek bar, and checks the player's state and data source, on-screen texts, the stored
 * PlayBean and SettingBean, download rows and dialogs. Tests that change media, the network or the
 * settings do so before opening the screen that should see the change.
 */
package com.caldanex.pencilenglish.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldanex.pencilenglish.AppRunner;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.CourseVideoActivity;
import com.caldanex.pencilenglish.activity.CourseVoiceActivity;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.activity.LocalVoiceActivity;
import com.caldanex.pencilenglish.activity.RecordCardActivity;
import com.caldanex.pencilenglish.activity.SettingPlayActivity;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.bean.PlayBean;
import com.caldanex.pencilenglish.db.bean.SettingBean;
import com.caldanex.pencilenglish.db.entities.CourseEntity;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.service.PlayService;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** The audio and video players against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Recreated in setUp for each test and closed in tearDown; its server field is the backend
     * whose base URL url() builds on.
     */
    private AppRunner app;
    /**
     * Every MediaPlayer created during the test, in creation order, filled by the create listener;
     * last() reads the tail, and comparing sizes shows whether reopening a screen made a new
     * player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /** The device's media library: source → length in ms. */
    private final Map<String, Integer> media = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        // Keys are the exact strings handed to the player: server URLs for streaming and storage
        // paths for downloaded files. 6000 ms shows as 00:06 and 12000 ms as 00:12 in total_tv.
        media.put(url("lesson_101.mp3"), 6000);
        media.put(url("lesson_102.mp3"), 12000);
        media.put(url("lesson_301.mp4"), 4000);
        media.put(Util.getStorageFile("lesson_101.mp3"), 6000);
        media.put(Util.getStorageFile("lesson_301.mp4"), 4000);
        // The provider is asked once per data source a player is given, so a later change to media
        // or to a stored file is seen by the next player set up.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return decode(source);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        // Wi-Fi is set before launch; the mobile-data tests switch afterwards with net().
        net(ConnectivityManager.TYPE_WIFI);
        app.launchApp();
        app.waitFor(HomeActivity.class);
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** The host's decoder: streams of the server play; a stored file plays only when its head is MP3 or MP4. */
    private ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        // Each key is converted with DataSource.toDataSource before comparing, so URLs and paths
        // are matched in the same form the shadow records.
        for (Map.Entry<String, Integer> e : media.entrySet()) {
            if (!DataSource.toDataSource(e.getKey()).equals(source)) continue;
            // Duration from the map, with a preparation delay of 100 ms.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(e.getValue(), 100);
            // Keys not starting with http are files on disk. They are read when the player is set
            // up, so the check sees the bytes as they are at that moment.
            if (!e.getKey().startsWith("http")) {
                byte[] b = read(new File(e.getKey()));
                // MPEG audio frame sync: first byte 0xFF and the top three bits of the second set;
                // for example, 0xFF 0xFB passes and 0x00 0x00 fails.
                boolean mp3 = b.length > 1 && b[0] == (byte) 0xFF && (b[1] & 0xE0) == 0xE0;
                // ISO base media files carry ftyp in bytes 4 to 7, after the 4-byte box size; more
                // than 8 bytes are required.
                boolean mp4 = b.length > 8 && new String(b, 4, 4).equals("ftyp");
                // A file failing both checks gets MEDIA_ERROR_UNKNOWN with extra
                // MEDIA_ERROR_MALFORMED 1 ms into playback. A file of 4000 zero bytes fails both
                // checks.
                if (!mp3 && !mp4) info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            }
            return info;
        }
        // Sources missing from media get no info at all.
        return null;
    }

    // ---- the audio player

    @Test
    public void lessonFromTheListPlaysTicksSeeksAndGoesOnToTheNext() {
        // Row 0 of course 1 is lesson 101, which streams the 6000 ms entry.
        CourseVoiceActivity voice = open("1", 0, CourseVoiceActivity.class);
        assertEquals("第1课 字母A到E", text(R.id.course_title_tv));
        // The play button becomes checked once auto-play has started; 5000 is the wait budget in
        // ms.
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 5000));
        MediaPlayer mp = last();
        assertTrue(mp.isPlaying());
        assertEquals(source(url("lesson_101.mp3")), shadowOf(mp).getDataSource());
        assertEquals("00:06", text(R.id.total_tv));
        // First of two lessons: previous is disabled and next is enabled. The end of the test
        // checks the reverse on the second lesson.
        assertFalse(app.view(R.id.previous_rb).isEnabled());
        assertTrue(app.view(R.id.latter_rb).isEnabled());
        // current_tv leaving 00:00 shows the tick runs while playing.
        assertTrue(app.until(() -> !"00:00".equals(text(R.id.current_tv)), 4000));

        app.click(R.id.play_or_pause_rb);
        assertFalse(mp.isPlaying());
        app.click(R.id.play_or_pause_rb);
        assertTrue(mp.isPlaying());

        SeekBar seek = app.view(R.id.seek_bar);
        // The bar counts seconds (its max is 6 for a 6000 ms lesson), so 5 maps to 5000 ms.
        // Calling onStopTrackingTouch directly does what lifting a finger off the bar would.
        seek.setProgress(5);
        voice.onStopTrackingTouch(seek);
        assertEquals("00:05", text(R.id.current_tv));
        // The label changes at once; the player's position is checked after one step, to within
        // 200 ms.
        app.step();
        assertEquals(5000, mp.getCurrentPosition(), 200);

        // With about 1000 ms left the lesson ends, and the same MediaPlayer moves on to lesson 102
        // (12000 ms, 00:12).
        assertTrue(app.until(() -> "00:12".equals(text(R.id.total_tv)) && mp.isPlaying(), 6000));
        assertEquals(source(url("lesson_102.mp3")), shadowOf(mp).getDataSource());
        assertTrue(app.view(R.id.previous_rb).isEnabled());
        assertFalse(app.view(R.id.latter_rb).isEnabled());
    }

    @Test
    public void playTappedOrScreenClosedBeforeTheServiceOrTheLessonsAreThere() {
        // Extras in the form the course list sends them: AID 101, the title and tid 1.
        Intent lesson = new Intent().putExtra("AID", 101).putExtra("TITLE", "第1课 字母A到E").putExtra("tid", 1);
        // created, tapped and closed before the play service connects
        ActivityController<CourseVoiceActivity> early = Robolectric.buildActivity(CourseVoiceActivity.class, lesson).create();
        // The tap and the destroy come before any service connection and must not throw; run(300)
        // lets posted work run afterwards.
        early.get().findViewById(R.id.play_or_pause_rb).performClick();
        early.destroy();
        app.run(300);
        // tapped while the lesson list is on its way
        synchronized (app.server) {
            app.start(CourseVoiceActivity.class, lesson);
            app.step();
            app.view(R.id.play_or_pause_rb).performClick();
        }
        assertTrue(app.until(() -> playing(last(), "lesson_101.mp3"), 5000));
    }

    @Test
    public void previousNextTheListLoopAndHideWorkOnTheLessonList() {
        open("1", 0, CourseVoiceActivity.class);
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 5000));
        MediaPlayer mp = last();
        // next and previous reuse mp, switching its source and the total label.
        app.click(R.id.latter_rb);
        assertTrue(app.until(() -> playing(mp, "lesson_102.mp3") && "00:12".equals(text(R.id.total_tv)), 5000));
        app.click(R.id.previous_rb);
        assertTrue(app.until(() -> playing(mp, "lesson_101.mp3") && "00:06".equals(text(R.id.total_tv)), 5000));

        app.click(R.id.current_course_iv);
        ListView list = app.view(R.id.current_course_lv);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Row 1 of the in-player list is lesson 102. getView builds the row afresh, and
        // performItemClick reports position 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("第2课 字母F到J", ((TextView) row.findViewById(R.id.title_tv)).getText().toString());
        list.performItemClick(row, 1, 1);
        assertTrue(app.until(() -> playing(mp, "lesson_102.mp3"), 5000));
        app.click(R.id.current_course_iv);
        assertEquals(View.GONE, list.getVisibility());

        // The mode button turns on looping of one lesson. At 11900 of 12000 ms the player wraps
        // within 400 ms instead of moving on to lesson 102.
        app.click(R.id.mode_rb);
        assertTrue(((RadioButton) app.view(R.id.mode_rb)).isChecked());
        assertTrue(mp.isLooping());
        shadowOf(mp).setCurrentPosition(11900);
        app.run(400);
        assertTrue(playing(mp, "lesson_102.mp3"));

        // Hiding collapses voice_ll and relabels the button 显示; a second tap shows the panel
        // again.
        app.click(R.id.hidden_rb);
        assertEquals(View.GONE, app.view(R.id.voice_ll).getVisibility());
        assertEquals("显示", text(R.id.hidden_rb));
        app.click(R.id.hidden_rb);
        assertEquals(View.VISIBLE, app.view(R.id.voice_ll).getVisibility());
    }

    @Test
    public void leavingKeepsPlayingAndReopeningResumesThenMovesOn() {
        // With the overlay permission granted, the play service can put the floating title on
        // screen after the lesson screen is gone.
        ShadowSettings.setCanDrawOverlays(true);
        CourseVoiceActivity voice = open("1", 0, CourseVoiceActivity.class);
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 5000));
        MediaPlayer mp = last();
        // Back destroys the screen but starts PlayService, and mp keeps playing behind the
        // overlay.
        voice.onBackPressed();
        app.step();
        assertTrue(voice.isDestroyed());
        assertEquals(PlayService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        app.run(100);
        assertTrue(mp.isPlaying());
        assertEquals("第1课 字母A到E", overlay().getText().toString());
        // The record saved on leaving holds aid 101 as unfinished, so the next open of the same
        // lesson resumes it.
        PlayBean bean = SharePreferenceUtil.getPlayBean();
        assertEquals(101, bean.getAid());
        assertFalse(bean.isFinished());

        // Resuming reuses mp: no new MediaPlayer is created, and the overlay view is removed.
        int created = players.size();
        open("1", 0, CourseVoiceActivity.class);
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 3000));
        assertEquals(created, players.size());
        assertTrue(playing(mp, "lesson_101.mp3"));
        assertNull(overlay());
        // the end of the resumed lesson loads the next one
        assertTrue(app.until(() -> playing(mp, "lesson_102.mp3") && "00:12".equals(text(R.id.total_tv)), 8000));
    }

    @Test
    public void leavingDuringTheNextLessonKeepsItResumable() {
        ShadowSettings.setCanDrawOverlays(true);
        CourseVoiceActivity voice = open("1", 0, CourseVoiceActivity.class);
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 5000));
        MediaPlayer mp = last();
        // At 5900 of 6000 ms, lesson 101 ends and 102 starts on mp. Leaving then must keep the
        // record unfinished, so that reopening resumes 102.
        shadowOf(mp).setCurrentPosition(5900);
        assertTrue(app.until(() -> playing(mp, "lesson_102.mp3"), 5000));
        voice.onBackPressed();
        app.step();
        assertFalse(SharePreferenceUtil.getPlayBean().isFinished());
        open("1", 0, CourseVoiceActivity.class);
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 3000));
        assertTrue(playing(mp, "lesson_102.mp3"));
    }

    @Test
    public void playBeanResumesOnlyTheSameUnfinishedLesson() {
        // Row 1 is lesson 102; it is left playing before row 0, a different lesson, is opened.
        open("1", 1, CourseVoiceActivity.class);
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 5000));
        MediaPlayer first = last();
        app.front().onBackPressed();
        app.step();
        // another lesson: the running player is dropped
        open("1", 0, CourseVoiceActivity.class);
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 5000));
        MediaPlayer second = last();
        assertNotSame(first, second);
        // The dropped player reaches END, and a new player streams 101.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(playing(second, "lesson_101.mp3"));
        // paused on leaving: the player ends and the record says finished
        app.click(R.id.play_or_pause_rb);
        app.front().onBackPressed();
        app.step();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertTrue(SharePreferenceUtil.getPlayBean().isFinished());
        // reopened: loaded anew, and next still switches
        open("1", 0, CourseVoiceActivity.class);
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 5000));
        MediaPlayer third = last();
        // A finished record yields a fresh MediaPlayer, and next still works on it.
        assertNotSame(second, third);
        app.click(R.id.latter_rb);
        assertTrue(app.until(() -> playing(third, "lesson_102.mp3"), 5000));
    }

    @Test
    public void autoDownloadQueuesTheLessonsWhenSignedIn() {
        // Auto-download here needs a signed-in user. The switch is turned on before the lesson is
        // opened.
        app.signIn();
        app.start(SettingPlayActivity.class, null);
        app.view(R.id.auto_download_sw).performClick();
        app.front().onBackPressed();
        open("1", 0, CourseVoiceActivity.class);
        // hint_ll shows on the lesson screen when downloads are set off.
        assertEquals(View.VISIBLE, app.view(R.id.hint_ll).getVisibility());
        // Both lessons of course 1 are queued, not only the one opened.
        assertTrue(app.until(() -> done(101) && done(102), 10000));
        // The rows carry the course name and image from the server's course data.
        CourseEntity course = DbManager.getInstance().queryCourseById("1").get(0);
        assertEquals("自然拼读入门", course.getName());
        assertTrue(course.getImgUrl().endsWith("course_1.png"));
        MediaEntity m = DbManager.getInstance().queryMediaById(102).get(0);
        assertEquals("第2课 字母F到J", m.getName());
        assertEquals("自然拼读入门", m.getCourseName());
        assertEquals(url("lesson_102.mp3"), m.getUrl());
        // The stored file for lesson 102 must be 12024 bytes long.
        assertEquals(12024, new File(Util.getStorageFile(m.getUrl())).length());
        // No dialog appears on Wi-Fi.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void autoDownloadOnMobileDataAsksWhenWifiOnlyAndNeedsASignIn() {
        // Auto-play on, play on mobile data allowed, wake off, Wi-Fi-only downloads, auto-download
        // on. With no sign-in on mobile data, no media rows are created.
        settings(true, true, false, true, true);
        net(ConnectivityManager.TYPE_MOBILE);
        open("1", 0, CourseVoiceActivity.class);
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 5000));
        assertTrue(DbManager.getInstance().queryAllMedia().isEmpty());
        app.front().onBackPressed();

        // Once signed in, the same open asks before downloading on mobile data. Confirming clears
        // the Wi-Fi-only setting, and both lessons download.
        app.signIn();
        open("1", 0, CourseVoiceActivity.class);
        assertTrue(app.until(() -> dialog("您好，当前正在使用数据网路，确认在非WIFI情况下可以下载？") != null, 5000));
        dialog("您好，当前正在使用数据网路，确认在非WIFI情况下可以下载？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.step();
        assertFalse(SharePreferenceUtil.getSettings().isWIFIDownload());
        assertTrue(app.until(() -> done(101) && done(102), 10000));
    }

    @Test
    public void lessonWithoutCoursewareShowsOnlyThePage() {
        // Row 2 is lesson 103, which has no audio: the voice panel and the hide button stay gone,
        // and only the web page loads.
        open("1", 2, CourseVoiceActivity.class);
        app.run(300);
        assertEquals("第3课 拼读小结", text(R.id.course_title_tv));
        assertEquals(View.GONE, app.view(R.id.voice_ll).getVisibility());
        assertEquals(View.GONE, app.view(R.id.hidden_rb).getVisibility());
        assertTrue(shadowOf((WebView) app.view(R.id.course_wv)).getLastLoadedUrl().endsWith("/aos/man/ale/v/103?token=null"));
        // /aos/atmt/get/a/ is requested exactly once.
        assertEquals(1, app.server.requestCount("/aos/atmt/get/a/"));
        app.front().onBackPressed();
        app.step();
        // A page-only lesson is recorded as finished on leaving.
        PlayBean bean = SharePreferenceUtil.getPlayBean();
        assertEquals(103, bean.getAid());
        assertTrue(bean.isFinished());
    }

    // ---- settings on Wi-Fi and on mobile data

    @Test
    public void withoutAutoPlayTheButtonStartsAndWakeHoldsTheScreen() {
        // Auto-play off, play on mobile data not allowed, wake on, Wi-Fi-only downloads,
        // auto-download off. On Wi-Fi the play setting asks nothing.
        settings(false, false, true, true, false);
        open("1", 0, CourseVoiceActivity.class);
        SeekBar seek = app.view(R.id.seek_bar);
        // A seek bar max of 6 marks the 6000 ms lesson as prepared.
        assertTrue(app.until(() -> seek.getMax() == 6, 5000));
        app.run(200);
        assertFalse(last().isPlaying());
        // The wake lock is held while the screen is open and released after back.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        app.click(R.id.play_or_pause_rb);
        assertTrue(last().isPlaying());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        app.front().onBackPressed();
        app.step();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void onMobileDataPlayingAsksUntilConfirmed() {
        // With the defaults from setUp, mobile data makes the screen ask before playing.
        net(ConnectivityManager.TYPE_MOBILE);
        open("1", 0, CourseVoiceActivity.class);
        String ask = "您当前正使用数据网路，确认播放？";
        assertTrue(app.until(() -> dialog(ask) != null, 5000));
        // Declining leaves the player paused; the next tap on play asks again.
        dialog(ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.step();
        assertFalse(last().isPlaying());
        app.click(R.id.play_or_pause_rb);
        AlertDialog asked = dialog(ask);
        // Confirming plays and stores canPlay as true.
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.step();
        assertTrue(last().isPlaying());
        assertTrue(SharePreferenceUtil.getSettings().getCanPlay());
        app.click(R.id.latter_rb);
        assertTrue(app.until(() -> playing(last(), "lesson_102.mp3"), 5000));
        // Moving to lesson 102 raises no new dialog, so the confirmed one is still the latest.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- the video player and downloaded audio

    @Test
    public void videoStartsFromTheControllerGoesFullScreenAndBack() {
        // Auto-play on, play on mobile data not allowed, wake on, Wi-Fi-only downloads,
        // auto-download off.
        settings(true, false, true, true, false);
        CourseVideoActivity video = open("3", 0, CourseVideoActivity.class);
        View player = app.view(R.id.video_player);
        // find walks the player's views by exact text: the lesson title, then the play, pause,
        // full-screen and exit labels.
        assertTrue(find(player, "第1课 字母歌") != null);
        find(player, "播放").performClick();
        assertTrue(app.until(() -> find(player, "暂停") != null, 5000));
        assertTrue(playing(last(), "lesson_301.mp4"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Full screen requests landscape and moves the controller out of video_player into the
        // content root, where the exit label is found.
        find(player, "全屏").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        assertNull(find(player, "退出"));
        assertTrue(find(video.findViewById(android.R.id.content), "退出") != null);
        // The first back only leaves full screen; the second finishes the screen.
        video.onBackPressed();
        assertFalse(video.isFinishing());
        assertTrue(find(player, "全屏") != null);
        video.onBackPressed();
        assertTrue(video.isFinishing());
        app.step();

        // A downloaded video plays from its storage path; playing() treats a leading slash as a
        // path.
        MediaEntity m = download(3, "字母歌谣", 301);
        Intent intent = new Intent().putExtra("media", m);
        app.start(CourseVideoActivity.class, intent);
        View local = app.view(R.id.video_player);
        find(local, "播放").performClick();
        assertTrue(app.until(() -> playing(last(), Util.getStorageFile("lesson_301.mp4")), 5000));
    }

    @Test
    public void downloadedAudioPlaysOfflineOpenedAndLockedAgain() throws IOException {
        MediaEntity m = download(1, "自然拼读入门", 101);
        File file = new File(Util.getStorageFile(m.getUrl()));
        // The plain file is read from the project tree. The stored copy differs from it, so the
        // copy is kept scrambled on disk.
        byte[] plain = Files.readAllBytes(new File("stubs/server/files/audio_a.mp3").toPath());
        assertFalse(Arrays.equals(plain, read(file)));
        // No network at all.
        net(-1);
        app.start(LocalVoiceActivity.class, new Intent().putExtra("media", m));
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 5000));
        assertEquals(View.GONE, app.view(R.id.loading_ll).getVisibility());
        // While the screen is open, the file holds the plain bytes and is played from its path.
        assertArrayEquals(plain, read(file));
        assertTrue(playing(last(), file.getPath()));
        assertEquals("00:06", text(R.id.total_tv));
        WebView web = app.view(R.id.course_wv);
        // Cache-first loading lets the lesson page come up offline.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/aos/man/ale/v/101?token=null"));
        app.front().onBackPressed();
        // After leaving, the file is scrambled again at the same length.
        assertTrue(app.until(() -> !Arrays.equals(plain, read(file)), 3000));
        assertEquals(plain.length, file.length());

        // The file is overwritten with 4000 zero bytes. Opening it must end with the screen
        // finishing and the damaged-file toast.
        Files.write(file.toPath(), new byte[4000]);
        Activity again = app.start(LocalVoiceActivity.class, new Intent().putExtra("media", m));
        assertTrue(app.until(again::isFinishing, 5000));
        assertEquals("文件已损坏，请长按删除并重新下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedAudioTicksOnceASecondAndKeepsItsPlaceOverALeave() {
        MediaEntity m = download(1, "自然拼读入门", 101);
        // long enough to outlast the ticks (the player's clock runs ahead of them)
        media.put(Util.getStorageFile(m.getUrl()), 60000);
        app.start(LocalVoiceActivity.class, new Intent().putExtra("media", m));
        assertTrue(app.until(checked(R.id.play_or_pause_rb), 5000));
        MediaPlayer mp = last();
        // paused and played again within the second
        app.click(R.id.play_or_pause_rb);
        app.click(R.id.play_or_pause_rb);
        // substring(3) keeps the seconds of mm:ss, so 00:04 gives 4. Minutes are ignored, which
        // holds for the first 60 s.
        app.run(100);
        int from = Integer.parseInt(text(R.id.current_tv).substring(3));
        // 3.4 s at one tick a second gives 3 or 4 ticks; the assertion allows at most 4.
        app.run(3400);
        // one tick a second: 3 in the 3.4 s, not 6
        assertTrue(text(R.id.current_tv), Integer.parseInt(text(R.id.current_tv).substring(3)) - from <= 4);
        // another screen in front, then back: the audio goes on from where it was
        int at = mp.getCurrentPosition();
        // A second screen is put in front and then finished; the lesson screen must come back with
        // its loading view gone and the position not behind at.
        app.start(RecordCardActivity.class, null);
        app.front().finish();
        app.step();
        assertTrue(app.until(() -> app.view(R.id.loading_ll).getVisibility() == View.GONE, 5000));
        assertTrue(mp.isPlaying());
        assertTrue(mp.getCurrentPosition() + " < " + at, mp.getCurrentPosition() >= at);
    }

    @Test
    public void leavingDownloadedAudioWhileItOpensLeavesNoPlayerNorWakeLockBehind() {
        // Auto-play on, play on mobile data not allowed, wake on, Wi-Fi-only downloads,
        // auto-download off.
        settings(true, false, true, true, false);
        MediaEntity m = download(1, "自然拼读入门", 101);
        // Exceptions from any thread are collected here rather than killing the run. The previous
        // handler is restored in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // the file is still being opened (Util.encrypt waits) when the screen is left
            synchronized (Util.class) {
                // The screen is finished and destroyed while Util's class lock is held. After
                // release, run(500) gives the pending open time to complete against the destroyed
                // screen.
                Activity local = app.start(LocalVoiceActivity.class, new Intent().putExtra("media", m));
                local.finish();
                app.step();
                assertTrue(local.isDestroyed());
            }
            app.run(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing the string form makes a failure print the collected exceptions.
        assertEquals("[]", crashes.toString());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void encryptTwiceRestoresAFileAndSkipsWhenOff() throws IOException {
        // Bytes 0 to 255 repeat over the 3000 bytes, because (byte) i wraps: i = 256 gives 0 and i
        // = 200 gives -56.
        File f = new File(Util.getStoragePath(), "x.mp3");
        f.getParentFile().mkdirs();
        byte[] orig = new byte[3000];
        for (int i = 0; i < orig.length; i++) orig[i] = (byte) i;
        Files.write(f.toPath(), orig);
        // With the flag false the file is left as is. With true it changes, and a second pass
        // restores it, so the operation is its own inverse.
        Util.encrypt(f.getPath(), false);
        assertArrayEquals(orig, read(f));
        Util.encrypt(f.getPath(), true);
        byte[] once = read(f);
        assertFalse(Arrays.equals(orig, once));
        Util.encrypt(f.getPath(), true);
        assertArrayEquals(orig, read(f));
        // A missing path is not created.
        Util.encrypt(f.getPath() + ".gone", true);
        assertFalse(new File(f.getPath() + ".gone").exists());
    }

    // ---- helpers

    private <T extends Activity> T open(String tid, int row, Class<T> screen) {
        if (!(app.front() instanceof CourseDetailActivity)) {
            app.start(CourseDetailActivity.class, new Intent().putExtra(CourseDetailActivity.TID, tid));
        }
        assertTrue(app.until(() -> {
            ListView lv = app.view(R.id.course_list_lv);
            return lv != null && lv.getAdapter() != null;
        }, 5000));
        ListView lv = app.view(R.id.course_list_lv);
        lv.getAdapter().getView(row, null, lv).findViewById(R.id.itemView).performClick();
        return app.waitFor(screen);
    }

    /** Downloads a lesson through the download picker and returns its row. */
    private MediaEntity download(int tid, String course, int aid) {
        // The wait is on the lesson's row reaching completed; get(0) then takes the first row for
        // aid.
        app.queueLessons(tid, course, aid);
        assertTrue(app.until(() -> done(aid), 10000));
        return DbManager.getInstance().queryMediaById(aid).get(0);
    }

    /**
     * False while no row exists yet or its status is not completed.
     */
    private boolean done(int aid) {
        List<MediaEntity> rows = DbManager.getInstance().queryMediaById(aid);
        return !rows.isEmpty() && rows.get(0).status == MediaEntity.DownloadStatus.completed;
    }

    /**
     * Replaces the stored settings as a whole; every field not set here is whatever a new
     * SettingBean holds.
     */
    private void settings(boolean autoPlay, boolean canPlay, boolean wake, boolean wifiOnly, boolean autoDownload) {
        SettingBean s = new SettingBean();
        s.setAutoPlay(autoPlay);
        s.setCanPlay(canPlay);
        s.setWake(wake);
        s.setWIFIDownload(wifiOnly);
        s.setAutoDownload(autoDownload);
        SharePreferenceUtil.setSettings(s);
    }

    /** Wi-Fi or mobile data; -1 for none. */
    private void net(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connection stores null as the active network. Otherwise a connected, available
        // network of the given type with subtype 0 is stored.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Builds the same URL the server's lesson list points to, for use as a media key and for
     * data-source checks.
     */
    private String url(String file) {
        return app.server.baseUrl() + "/files/" + file;
    }

    private static DataSource source(String s) {
        return DataSource.toDataSource(s);
    }

    /**
     * Throws IndexOutOfBoundsException if no player has been created yet.
     */
    private MediaPlayer last() {
        return players.get(players.size() - 1);
    }

    /**
     * A leading slash marks a storage path, which is used as is; anything else is a file name
     * under the server's /files/. The result is true only while the player is playing that exact
     * source.
     */
    private boolean playing(MediaPlayer mp, String fileOrUrl) {
        String s = fileOrUrl.startsWith("/") ? fileOrUrl : url(fileOrUrl);
        return mp.isPlaying() && source(s).equals(shadowOf(mp).getDataSource());
    }

    /**
     * Returned unevaluated so that app.until can poll it.
     */
    private BooleanSupplier checked(int id) {
        return () -> ((RadioButton) app.view(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /**
     * Only the latest dialog is examined. The result is null unless that dialog is showing with
     * exactly this message, so an earlier dialog is not found.
     */
    private static AlertDialog dialog(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString()) ? d : null;
    }

    /**
     * Depth-first search in child order for the first TextView (buttons included) whose text
     * matches exactly; null when none does.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Searches the views the play service added to its window manager and returns the first whose
     * class is exactly TextView, so subclasses are skipped. The result is null once the overlay
     * has been removed.
     */
    private TextView overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.service(PlayService.class).getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v.getClass() == TextView.class) return (TextView) v;
        }
        return null;
    }

    /**
     * A missing file reads as empty, so comparisons treat it as different. I/O errors become
     * unchecked, so read can be called inside lambdas.
     */
    private static byte[] read(File f) {
        try {
            return f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
