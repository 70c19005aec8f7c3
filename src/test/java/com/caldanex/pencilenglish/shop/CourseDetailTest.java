/*
 * Opens course and package detail screens by TID against the test server and checks what they show
 * and do. The checks cover tabs, the price bar, the package list, lesson order and the player each
 * lesson starts, the free trial popup, the cart, sharing, and what the signed-out, free and bought
 * states allow. The static open helper starts the activity with a TID extra and waits until either
 * the no-class hint or a filled lesson list appears, so the checks run after the detail has loaded
 * or failed. Some tests make a server path fail, or record a purchase, and then reopen the same
 * detail to see the changed state. The tall screen qualifier lets the ListViews create child views
 * for all the rows the tests read by index.
 */
package com.caldanex.pencilenglish.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;
import com.caldanex.pencilenglish.AppRunner;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.CourseJoinDetailActivity;
import com.caldanex.pencilenglish.activity.CourseVideoActivity;
import com.caldanex.pencilenglish.activity.CourseVoiceActivity;
import com.caldanex.pencilenglish.server.Purchases;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Course and package detail, lessons, free trial, add to cart, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CourseDetailTest {
    private AppRunner app;

    /**
     * Nothing is launched here; each test starts the detail screen it needs through open.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Opens a detail screen and waits for its reply. */
    static <T extends Activity> T open(AppRunner app, Class<T> cls, int tid) {
        // The TID goes in as a string extra; for example, tid 2 becomes "2".
        T a = app.start(cls, new Intent().putExtra("TID", String.valueOf(tid)));
        // Waits up to 5000 for either outcome: a shown no-class hint after a failed load, or a
        // lesson list with at least one child view. A further run of 100 then lets the rest of the
        // screen fill in.
        app.until(() -> a.findViewById(R.id.no_class_hint) != null && a.findViewById(R.id.no_class_hint).isShown()
                || a.findViewById(R.id.course_list_lv) != null && ((ListView) a.findViewById(R.id.course_list_lv)).getChildCount() > 0, 5000);
        app.run(100);
        return a;
    }

    static String clickForToast(AppRunner app, View v) {
        // Counts the toasts before the click, so an earlier toast with the same text cannot
        // satisfy the check; the assertion fails with no toast if none appears within the limit.
        int n = ShadowToast.shownToastCount();
        v.performClick();
        assertTrue("no toast", app.until(() -> ShadowToast.shownToastCount() > n, 5000));
        return ShadowToast.getTextOfLatestToast();
    }

    private ListView lessons() {
        return app.view(R.id.course_list_lv);
    }

    /** The clickable part of a lesson row. */
    private View lesson(int i) {
        return lessons().getChildAt(i).findViewById(R.id.itemView);
    }

    private static String text(ListView lv, int i, int id) {
        return ((TextView) lv.getChildAt(i).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private String title(ListView lv, int i) {
        return text(lv, i, R.id.title_tv);
    }

    /**
     * Taps a lesson and keeps the extras of the player it started. It then finishes the player and
     * waits for the detail to return and load again, so the next tap reads fresh rows.
     */
    private Bundle tapAndWait(View v, Class<? extends Activity> player) {
        v.performClick();
        Bundle extras = app.waitFor(player).getIntent().getExtras();
        app.front().finish();
        app.waitFor(CourseDetailActivity.class);
        app.run(300);
        return extras;
    }

    /**
     * Runs 200 first so a popup opened by the last click has been shown, then returns the latest
     * popup window the application recorded.
     */
    private PopupWindow popup() {
        app.run(200);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void detailShowsCoverTabsPurchaseBarAndPackages() {
        open(app, CourseDetailActivity.class, 2);
        assertEquals(View.VISIBLE, app.view(R.id.content_ll).getVisibility());
        assertEquals(View.GONE, app.view(R.id.no_class_hint).getVisibility());
        TabLayout tabs = app.view(R.id.tab_title_tl);
        assertEquals("课时", tabs.getTabAt(0).getText());
        assertEquals("简介", tabs.getTabAt(1).getText());
        // The cover image counts as loaded once the server has seen a request for its file.
        assertTrue(app.until(() -> app.server.requestCount("/files/cover_1.png") > 0, 5000));
        assertEquals(View.VISIBLE, app.view(R.id.bottom_pay_ll).getVisibility());
        assertEquals("购买：￥29.9", text(R.id.price_tv));
        tabs.getTabAt(1).select();
        app.step();
        WebView page = app.view(R.id.summary_wv);
        // The summary tab loads the page whose path ends with /aos/man/topi/v/ and TID 2.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/aos/man/topi/v/2"));
        ListView packages = app.view(R.id.course_lv);
        assertEquals(View.GONE, packages.getVisibility());
        // Tapping the join row checks more_rb and shows the package list with its single entry;
        // tapping more_rb again hides it.
        app.click(R.id.join_rl);
        assertTrue(((RadioButton) app.view(R.id.more_rb)).isChecked());
        assertEquals(View.VISIBLE, packages.getVisibility());
        assertEquals(1, packages.getAdapter().getCount());
        app.run(100);
        assertEquals("自然拼读全套", title(packages, 0));
        app.click(R.id.more_rb);
        assertEquals(View.GONE, packages.getVisibility());

        // With the detail path failing, reopening TID 2 shows the no-class hint instead of the
        // content.
        app.server.failPath("/aos/man/topi/dtl/");
        open(app, CourseDetailActivity.class, 2);
        assertEquals(View.VISIBLE, app.view(R.id.no_class_hint).getVisibility());
        assertEquals(View.GONE, app.view(R.id.content_ll).getVisibility());
    }

    @Test
    public void lessonsSortAndOpenTheirPlayers() {
        open(app, CourseDetailActivity.class, 1);
        assertEquals("共3课时", text(R.id.course_count_tv));
        assertEquals("第1课 字母A到E", title(lessons(), 0));
        // Each tap on sort flips both the order and its label; with three lessons, the first row
        // becomes lesson 3 in the reversed order.
        app.click(R.id.sort_tv);
        app.run(100);
        assertEquals("倒序", text(R.id.sort_tv));
        assertEquals("第3课 拼读小结", title(lessons(), 0));
        app.click(R.id.sort_tv);
        app.run(100);
        assertEquals("正序", text(R.id.sort_tv));

        // Lessons of course 1 open the voice player with AID, TITLE, tid, name and a hidden flag;
        // the third lesson is the one sent with hidden set.
        Bundle voice = tapAndWait(lesson(0), CourseVoiceActivity.class);
        assertEquals(101, voice.getInt("AID"));
        assertEquals("第1课 字母A到E", voice.getString("TITLE"));
        assertEquals(1, voice.getInt("tid"));
        assertEquals("自然拼读入门", voice.getString("name"));
        assertFalse(voice.getBoolean("hidden"));

        Bundle hidden = tapAndWait(lesson(2), CourseVoiceActivity.class);
        assertEquals(103, hidden.getInt("AID"));
        assertTrue(hidden.getBoolean("hidden"));

        // Lessons of course 3 open the video player instead, which gets lower-case keys plus the
        // file url and a positive size.
        open(app, CourseDetailActivity.class, 3);
        Bundle video = tapAndWait(lesson(0), CourseVideoActivity.class);
        assertEquals(301, video.getInt("aid"));
        assertEquals("第1课 字母歌", video.getString("title"));
        assertTrue(video.getString("url").endsWith("/files/lesson_301.mp4"));
        assertTrue(video.getInt("fsize") > 0);
    }

    @Test
    public void descendingOrderHoldsWhenTheListResumes() {
        open(app, CourseDetailActivity.class, 1);
        // Turns on the reversed order before leaving, so the check after returning shows whether
        // that order survived the reload.
        app.click(R.id.sort_tv);
        lesson(0).performClick();
        app.waitFor(CourseVoiceActivity.class);
        // the detail reloads on resume; held here, the list on screen is the one that resumed
        synchronized (app.server) {
            app.front().finish();
            app.waitFor(CourseDetailActivity.class);
            app.run(300);
            assertEquals("倒序", text(R.id.sort_tv));
            assertEquals("第3课 拼读小结", title(lessons(), 0));
        }
    }

    @Test
    public void freeTrialPopupOpensTrialLessons() {
        open(app, CourseDetailActivity.class, 2);
        app.click(R.id.audition_ll);
        PopupWindow pw = popup();
        assertTrue(pw.isShowing());
        ListView trials = pw.getContentView().findViewById(R.id.audition_lv);
        assertEquals(1, trials.getChildCount());
        assertEquals("第1课 长元音", title(trials, 0));
        // Clicking the only trial row opens the voice player for lesson 201, with the cover image
        // path passed as img.
        trials.performItemClick(trials.getChildAt(0), 0, 0);
        Bundle voice = app.waitFor(CourseVoiceActivity.class).getIntent().getExtras();
        assertEquals(201, voice.getInt("AID"));
        assertTrue(voice.getString("img").endsWith("/files/cover_1.png"));
        app.front().finish();
        app.waitFor(CourseDetailActivity.class);
        app.run(300);
        // Reopening the popup and tapping its dismiss area closes it again.
        app.click(R.id.audition_ll);
        pw = popup();
        pw.getContentView().findViewById(R.id.dismiss_ll).performClick();
        assertFalse(pw.isShowing());

        // a trial lesson without courseware tells so and stays on the detail
        open(app, CourseDetailActivity.class, 14);
        app.click(R.id.audition_ll);
        trials = popup().getContentView().findViewById(R.id.audition_lv);
        assertEquals("第2课 前缀与后缀", title(trials, 0));
        int n = ShadowToast.shownToastCount();
        trials.performItemClick(trials.getChildAt(0), 0, 0);
        assertTrue(app.until(() -> ShadowToast.shownToastCount() > n, 5000));
        assertEquals("暂无课件", ShadowToast.getTextOfLatestToast());
        assertTrue(app.front() instanceof CourseDetailActivity);

        // Course 5 has no trial lessons, so the trial button gives a long toast instead of a
        // popup.
        open(app, CourseDetailActivity.class, 5);
        assertEquals("抱歉，当前课程无试听课", clickForToast(app, app.view(R.id.audition_ll)));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void packageDetailListsItsCourses() {
        open(app, CourseJoinDetailActivity.class, 17);
        // Package 17 lists three courses with per-row price labels, where a free course reads
        // differently from a priced one.
        assertEquals("3个课程", text(R.id.course_count_tv));
        assertEquals("购买：￥49.9", text(R.id.price_tv));
        ListView courses = app.view(R.id.course_list_lv);
        assertEquals("自然拼读入门", title(courses, 0));
        assertEquals("免费", text(courses, 0, R.id.pay_tv));
        assertEquals("￥ 29.9", text(courses, 1, R.id.pay_tv));
        assertEquals("860人正在学习", text(courses, 1, R.id.person_count_tv));
        WebView page = app.view(R.id.summary_wv);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/aos/man/topi/v/17"));
        // Tapping a course row opens that course's detail with its TID as a string, "2" for the
        // second row.
        courses.getChildAt(1).performClick();
        CourseDetailActivity detail = app.waitFor(CourseDetailActivity.class);
        assertEquals("2", detail.getIntent().getStringExtra("TID"));
    }

    @Test
    public void addToCartFromCourseAndPackage() {
        String token = app.signIn();
        open(app, CourseDetailActivity.class, 2);
        assertEquals("添加成功", clickForToast(app, app.view(R.id.shop_ll)));
        // The first add posts the price as t, the count as c and the token to /aos/cart/add/2.
        Map<String, String> sent = app.server.received("/aos/cart/add/2").get(0);
        assertEquals("29.9", sent.get("t"));
        assertEquals("1", sent.get("c"));
        assertEquals(token, sent.get("token"));
        // A second add of the same course gets the failure text, while adding package 17
        // afterwards still succeeds.
        assertEquals("添加失败", clickForToast(app, app.view(R.id.shop_ll)));
        open(app, CourseJoinDetailActivity.class, 17);
        assertEquals("添加成功", clickForToast(app, app.view(R.id.shop_ll)));
    }

    @Test
    public void shareHandsTheCourseToTheSharePanel() {
        open(app, CourseDetailActivity.class, 2);
        app.click(R.id.share_iv);
        // The share panel logs under the OnekeyShare tag, and its first entry must hold the title,
        // the summary, the cover path and the share link.
        String shared = ShadowLog.getLogsForTag("OnekeyShare").get(0).msg;
        assertTrue(shared, shared.contains("自然拼读进阶") && shared.contains("元音组合与长短音")
                && shared.contains("/files/cover_1.png") && shared.contains("http://www.course-share.example/mpm/t/v/93"));

        // When the detail fails to load, tapping share logs nothing new, so this test's count
        // stays at 1.
        app.server.failPath("/aos/man/topi/dtl/");
        open(app, CourseDetailActivity.class, 2);
        app.click(R.id.share_iv);
        assertEquals(1, ShadowLog.getLogsForTag("OnekeyShare").size());
    }

    @Test
    public void loggedOutCannotBuyAddOrDownload() {
        open(app, CourseDetailActivity.class, 2);
        // The three purchase controls share one login toast, while download has its own text.
        for (int id : new int[]{R.id.shop_ll, R.id.shopping_iv, R.id.buy_ll}) {
            assertEquals("请先登录～", clickForToast(app, app.view(id)));
        }
        assertEquals("抱歉，请先登录~", clickForToast(app, app.view(R.id.download_tv)));
        open(app, CourseJoinDetailActivity.class, 17);
        for (int id : new int[]{R.id.shop_ll, R.id.shopping_iv, R.id.buy_ll}) {
            assertEquals("请先登录～", clickForToast(app, app.view(id)));
        }
        app.run(200);
        // After all the refused taps, no cart request has reached the server and the package
        // detail is still in front.
        assertEquals(0, app.server.requestCount("/aos/cart/add/"));
        assertTrue(app.front() instanceof CourseJoinDetailActivity);
    }

    @Test
    public void freeCoursesAndPackagesHaveNoPurchaseBarAndPlayEveryLesson() {
        // Course 9 is free: it has no purchase bar and every lesson row shown is enabled; package
        // 21 also has no bar.
        open(app, CourseDetailActivity.class, 9);
        assertEquals(View.GONE, app.view(R.id.bottom_pay_ll).getVisibility());
        assertTrue(lesson(0).isEnabled());
        assertTrue(lesson(1).isEnabled());
        open(app, CourseJoinDetailActivity.class, 21);
        assertEquals(View.GONE, app.view(R.id.bottom_pay_ll).getVisibility());
        assertEquals("免费", text(lessons(), 0, R.id.pay_tv));
    }

    @Test
    public void onlyABoughtCoursePlaysEveryLessonAndDownloads() {
        String token = app.signIn();
        open(app, CourseDetailActivity.class, 2);
        // Before buying, only the first of the four lessons is enabled, and download asks the user
        // to buy first.
        assertTrue(lesson(0).isEnabled());
        for (int i = 1; i < 4; i++) {
            assertFalse(lesson(i).isEnabled());
        }
        assertEquals("抱歉，请先购买课程~", clickForToast(app, app.view(R.id.download_tv)));

        // Records the purchase directly on the server for the signed-in token and reopens the
        // course so its detail loads the bought state. After that all four lessons are enabled,
        // and lesson 2 opens the video player with aid 202.
        Purchases.record(app.server, token, 2);
        open(app, CourseDetailActivity.class, 2);
        for (int i = 0; i < 4; i++) {
            assertTrue(lesson(i).isEnabled());
        }
        Bundle video = tapAndWait(lesson(1), CourseVideoActivity.class);
        assertEquals(202, video.getInt("aid"));
    }
}
