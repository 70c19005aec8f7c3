/*
 * Drives the home screen, its tabs and the screens opened from them under Robolectric, and checks
 * both what the app shows and which requests reach app.server. Each test gets a new AppRunner in
 * setUp, acts through app.start, app.click and app.waitFor, and then waits with the await helpers,
 * which poll app.until for up to 10000 and then assert the exact value, so a timeout fails with
 * the count actually seen. The home field is set by each test and read by fragment() and
 * assertTab(), so it must be assigned before either is used. Two tests point the system property
 * "pencilenglish.server" at an unreachable loopback port to make requests fail, and one later
 * points it back at app.server.baseUrl().
 */
package com.caldanex.pencilenglish.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.caldanex.pencilenglish.AppRunner;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.CourseJoinDetailActivity;
import com.caldanex.pencilenglish.activity.CourseListActivity;
import com.caldanex.pencilenglish.activity.DownloadCourseActivity;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.activity.LoginActivity;
import com.caldanex.pencilenglish.activity.PersonalInfoActivity;
import com.caldanex.pencilenglish.activity.RecordCardActivity;
import com.caldanex.pencilenglish.activity.SettingActivity;
import com.caldanex.pencilenglish.activity.WebViewActivity;
import com.caldanex.pencilenglish.fragment.ClassifyFragment;
import com.caldanex.pencilenglish.fragment.CourseFragment;
import com.caldanex.pencilenglish.fragment.DiscoveryFragment;
import com.caldanex.pencilenglish.fragment.HomeFragment;
import com.caldanex.pencilenglish.fragment.MineFragment;
import com.caldanex.pencilenglish.fragment.RecommendFragment;
import com.caldanex.pencilenglish.fragment.base.BaseFragment;
import com.caldanex.pencilenglish.module.course.CourseListModule;
import com.caldanex.pencilenglish.server.Purchases;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.UmengUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Home's tabs and the browsing from them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The two storage permissions, in the order Home is expected to request them; the same array
     * is granted or denied and passed back as the result, so the grant arrays in the tests must
     * have two entries.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Path of the paged course-list request; tests read its bd, pageNo and cid parameters through
     * last().
     */
    private static final String PAGER = "/aos/man/topi/pager";
    private AppRunner app;
    /**
     * Activity under test; reassigned after recreate() because the old instance is gone.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Each test builds its own runner, and the tests count requests per path starting from
        // that runner.
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.close();
    }

    // ---- storage permission and the update popup

    @Test
    public void storagePermissionIsAskedAndADenialIsTold() {
        // Starting Home with no intent is enough to make it ask for storage access.
        home = app.start(HomeActivity.class, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // Request code 1 is the code the tests later pass back to onRequestPermissionsResult.
        assertEquals(1, asked.requestCode);
        assertEquals(STORAGE[0], asked.requestedPermissions[0]);
        // The denial is set on the application as well as in the result array, so any check Home
        // makes of the held permissions agrees with the result it is given.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        // The result is delivered by hand, because Robolectric records the request but does not
        // answer it.
        home.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("您将无法成功下载课程，请进入详情页面授权", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionGrantedOrHeldShowsNothing() {
        home = app.start(HomeActivity.class, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        home.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A grant must produce no toast at all, not merely a different one.
        assertEquals(0, ShadowToast.shownToastCount());
        home.finish();
        app.step();
        // With the permissions now held, a second Home asks for nothing, so its last requested
        // permission is null.
        assertNull(shadowOf(app.start(HomeActivity.class, null)).getLastRequestedPermission());
    }

    @Test
    public void newerVersionDownloadsAndOpensTheInstaller() {
        // Of the pairs tried in the next test, only this one makes Home show the update popup.
        app.server.setVersion(2, 1);
        app.start(HomeActivity.class, null);
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // popup() is null until some popup has been shown, so it is checked before
                // isShowing().
                return popup() != null && popup().isShowing();
            }
        });
        // Tapping the update icon must close the popup and start the download, which the toast
        // announces.
        popup().getContentView().findViewById(R.id.update_iv).performClick();
        assertFalse(popup().isShowing());
        assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The last intent in app.outside is the one the app sent out most recently; the
                // test waits until it is a view intent.
                return Intent.ACTION_VIEW.equals(app.outside.get(app.outside.size() - 1).getAction());
            }
        });
        // The view intent must carry the package-archive MIME type so that it opens the installer.
        assertEquals("application/vnd.android.package-archive", app.outside.get(app.outside.size() - 1).getType());
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update/update.apk");
        // The saved file must have the same length as the file the server serves; basedir falls
        // back to the working directory when the property is unset.
        assertEquals(new File(System.getProperty("basedir", "."), "stubs/server/files/update.apk").length(), apk.length());
    }

    @Test
    public void updatePopupOnlyForANewerReleasedVersionAndCloseDownloadsNothing() {
        // Three version pairs tried in turn; only the last, index 2, is expected to bring up the
        // popup.
        int[][] versions = {{1, 1}, {2, 0}, {2, 1}};
        for (int i = 0; i < versions.length; i++) {
            app.server.setVersion(versions[i][0], versions[i][1]);
            home = app.start(HomeActivity.class, null);
            // Exactly i + 1 version checks, one per Home started so far, so a Home that checked
            // twice would fail here.
            awaitRequests("/os/ver/aos/ini", i + 1);
            // Extra run time so that a popup arriving after the reply is still caught before the
            // check.
            app.run(200);
            // For i = 0 and 1 the popup must be absent or hidden; for i = 2 it must be showing.
            assertEquals(i == 2, popup() != null && popup().isShowing());
            // The first two Homes are finished so that each start is a fresh Home; the third stays
            // open for the close tap.
            if (i < 2) {
                home.finish();
                app.step();
            }
        }
        popup().getContentView().findViewById(R.id.close_iv).performClick();
        assertFalse(popup().isShowing());
        app.run(300);
        // Closing the popup must not fetch the update file, even after waiting.
        assertEquals(0, app.server.requestCount("/files/update.apk"));
    }

    @Test
    public void repliesThatComeAfterHomeFinishedShowNothing() {
        app.server.setVersion(2, 1);
        // Home is started and finished while this block holds app.server's lock, and the two
        // requests it sent are awaited only afterwards, so their replies are handled by a Home
        // that has already finished.
        synchronized (app.server) {
            home = app.start(HomeActivity.class, null);
            home.finish();
            app.step();
        }
        awaitRequests("/os/ver/aos/ini", 1);
        awaitRequests("/aos/recmd/am/200", 1);
        app.run(300);
        // A popup may exist from nothing at all, but must not be showing.
        assertTrue(popup() == null || !popup().isShowing());
    }

    // ---- the tabs

    @Test
    public void tabsSwitchAndIntentsReachMineAndCourses() {
        home = app.start(HomeActivity.class, null);
        app.click(R.id.discovery_rb);
        assertTab(DiscoveryFragment.class, R.id.discovery_rb);
        app.click(R.id.course_rb);
        assertTab(CourseFragment.class, R.id.course_rb);
        app.click(R.id.home_rb);
        assertTab(HomeFragment.class, R.id.home_rb);
        app.click(R.id.course_rb);
        // Logged out, the course tab offers skip_login_ll, which opens the login screen.
        app.click(R.id.skip_login_ll);
        signIn();
        // After signing in from there, Home lands on the mine tab.
        assertTab(MineFragment.class, R.id.mine_rb);
        // Starting Home with the SHOP extra selects the course tab, whatever the value.
        app.start(HomeActivity.class, new Intent().putExtra(HomeActivity.SHOP, "shop"));
        assertTab(CourseFragment.class, R.id.course_rb);
    }

    /** Records the page statistics the fragments start (+) and end (-). */
    @Implements(UmengUtils.class)
    public static class PageStats {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void startStatistics(Class<?> cls) {
            // Start entries are "+" followed by the class's simple name, for example
            // "+RecommendFragment".
            calls.add("+" + cls.getSimpleName());
        }

        @Implementation
        protected static void endStatistics(Class<?> cls) {
            // End entries use "-" in the same way, so starts and ends for one class can be counted
            // against each other.
            calls.add("-" + cls.getSimpleName());
        }
    }

    @Test
    @Config(shadows = PageStats.class)
    public void everyPageStatisticStartedIsEnded() {
        // Cleared because the static list would otherwise hold calls made before this test.
        PageStats.calls.clear();
        home = app.start(HomeActivity.class, null);
        app.click(R.id.free_more_tv);
        app.waitFor(CourseListActivity.class);
        // Opening a course list and coming back pauses and resumes the recommend page, which must
        // end and restart its statistic in step.
        back();
        app.click(R.id.classify_rb);
        // Every "+RecommendFragment" needs a matching "-RecommendFragment" once another tab is
        // chosen.
        assertEquals(Collections.frequency(PageStats.calls, "+RecommendFragment"),
                Collections.frequency(PageStats.calls, "-RecommendFragment"));
        // a tab page added hidden with the screen, then shown
        PageStats.calls.clear();
        // A bare activity with one BaseFragment that is added hidden before the activity starts
        // and shown only after it resumes.
        ActivityController<FragmentActivity> tabs = Robolectric.buildActivity(FragmentActivity.class).create();
        BaseFragment page = new BaseFragment();
        tabs.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).hide(page).commit();
        tabs.start().resume();
        tabs.get().getSupportFragmentManager().beginTransaction().show(page).commitNow();
        tabs.pause();
        // The hidden page must record nothing at resume; it records one start when shown and one
        // end on pause, in that order.
        assertEquals(Arrays.asList("+BaseFragment", "-BaseFragment"), PageStats.calls);
    }

    // ---- the recommend tab

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recommendShowsTheSplashDataAndRefreshesOnPull() {
        // The app is launched from its entry point and reaches Home by itself; waitFor returns
        // that Home.
        app.launchApp();
        home = app.waitFor(HomeActivity.class);
        app.step();
        View page = fragment(RecommendFragment.class).getView();
        // The banner's ViewPager is its first child; three banner pages are expected.
        assertEquals(3, count(((ViewPager) ((ViewGroup) page.findViewById(R.id.banner)).getChildAt(0))));
        // each grid lays out a cell for every course its adapter holds
        for (int id : new int[]{R.id.excellent_course_rv, R.id.today_update_rv, R.id.free_course_rv}) {
            assertEquals(6, count(page.findViewById(id)));
            assertEquals(6, ((RecyclerView) page.findViewById(id)).getChildCount());
        }
        // The four requests that build the recommend page, each expected once more after a pull.
        String[] calls = {"/aos/recmd/am/200", "/aos/recmd/am/202", "/aos/man/topi/l/ltime", "/aos/man/topi/l/free"};
        int[] before = new int[calls.length];
        // Counts taken before the pull, since launching already sent these requests.
        for (int i = 0; i < calls.length; i++) before[i] = app.server.requestCount(calls[i]);
        pull(page.findViewById(R.id.rootView), 400);
        // Each request must be sent exactly once more, so a refresh that asked twice for a section
        // fails.
        for (int i = 0; i < calls.length; i++) awaitRequests(calls[i], before[i] + 1);
        app.run(300);
        // The refreshed free grid still holds 6, so a refresh replaces the courses instead of
        // appending to them.
        assertEquals(6, count(page.findViewById(R.id.free_course_rv)));
        RecyclerView picks = page.findViewById(R.id.excellent_rv);
        assertEquals(4, count(picks));
        // The fourth pick, position 3, moves Home's viewPager to page 1, the same page
        // classify_course_tv leads to below.
        picks.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void recreatedHomeKeepsOnlyThePagesItShows() {
        home = app.start(HomeActivity.class, null);
        awaitCount(fragment(RecommendFragment.class).getView().findViewById(R.id.free_course_rv), 6);
        // Recreating destroys this Home; app.front() then returns the new instance.
        home.recreate();
        app.step();
        home = (HomeActivity) app.front();
        app.run(300);
        // the pages of the replaced Home go with it: none stays running off screen
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Every fragment left in the new Home must have its view attached to the window, which
            // fails for any page kept from the replaced Home; toString names the fragment in the
            // message.
            assertTrue(f.toString(), f.getView().isAttachedToWindow());
        }
        // The new Home must load the recommend page again, and after the tab switch the classify
        // list with its first 15 rows.
        awaitCount(fragment(RecommendFragment.class).getView().findViewById(R.id.free_course_rv), 6);
        app.click(R.id.classify_rb);
        awaitCount(fragment(ClassifyFragment.class).getView().findViewById(R.id.course_lv), 15);
    }

    @Test
    public void recommendFetchesMissingSectionsAndFallsBackToLocalBanners() {
        // With the recommend request for /aos/recmd/am/200 failing, every section must still fill.
        app.server.failPath("/aos/recmd/am/200");
        home = app.start(HomeActivity.class, null);
        View page = fragment(RecommendFragment.class).getView();
        awaitCount(page.findViewById(R.id.excellent_course_rv), 6);
        awaitCount(page.findViewById(R.id.today_update_rv), 6);
        awaitCount(page.findViewById(R.id.free_course_rv), 6);
        final ViewPager banner = (ViewPager) ((ViewGroup) page.findViewById(R.id.banner)).getChildAt(0);
        awaitCount(banner, 3);
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The first banner page must end up with an image even without that reply.
                return ((ImageView) banner.getChildAt(0)).getDrawable() != null;
            }
        });
    }

    @Test
    public void recommendLinksOpenTheirCourseLists() {
        home = app.start(HomeActivity.class, null);
        // Parallel tables: each link, the bd extra and list request it must produce, and the title
        // its list screen shows.
        int[] links = {R.id.free_course_tv, R.id.free_more_tv, R.id.excellent_more_tv, R.id.update_more_tv,
                R.id.new_course_tv, R.id.course_ex_tv};
        String[] bds = {"free", "free", "ujoin", "ltime", "ltime", "ujoin"};
        String[] titles = {"免费课", "免费教材", "精品课程", "今日更新", "新课上线", "课程推荐"};
        for (int i = 0; i < links.length; i++) {
            // Count before the click, so each list must send exactly one more page request.
            int sent = app.server.requestCount(PAGER);
            app.click(links[i]);
            Activity list = app.waitFor(CourseListActivity.class);
            assertEquals(bds[i], list.getIntent().getStringExtra("bd"));
            assertTrue(hasText(list, titles[i]));
            awaitRequests(PAGER, sent + 1);
            // The request's bd parameter must match the intent's bd extra.
            assertEquals(bds[i], last(PAGER).get("bd"));
            // Closing the list between links so each click is made on the recommend page again.
            back();
        }
        app.click(R.id.classify_course_tv);
        // classify_course_tv switches Home's viewPager to page 1 instead of opening a list.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
    }

    // ---- the classify tab and the course lists

    @Test
    public void classifyPagesToTheEndAndItsIconsOpenACategory() {
        home = app.start(HomeActivity.class, null);
        app.click(R.id.classify_rb);
        View page = fragment(ClassifyFragment.class).getView();
        // Four category icons and 15 rows on the first page.
        awaitCount(page.findViewById(R.id.classify_rv), 4);
        ListView list = page.findViewById(R.id.course_lv);
        awaitCount(list, 15);
        // Loading more appends page 2's six rows, giving 21 in all.
        loadMore(page.findViewById(R.id.rootView), list);
        awaitCount(list, 21);
        assertEquals("2", last(PAGER).get("pageNo"));
        Set<Integer> tids = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) tids.add(((CourseListModule.DataBean) list.getItemAtPosition(i)).getTid());
        // All 21 rows have distinct tids, so no page was appended twice.
        assertEquals(21, tids.size());
        loadMore(page.findViewById(R.id.rootView), list);
        // A further load more finds no page 3, shows this toast and leaves the 21 rows as they
        // are.
        awaitToast("抱歉，没有更多数据了");
        assertEquals(21, list.getCount());
        RecyclerView icons = page.findViewById(R.id.classify_rv);
        // The icon at position 1 opens a list for cid 2, titled with that category's name.
        icons.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity category = app.waitFor(CourseListActivity.class);
        assertEquals(2, category.getIntent().getIntExtra("cid", 0));
        assertTrue(hasText(category, "少儿英语"));
        awaitCount(category.findViewById(R.id.course_lv), 7);
        // The category list must ask the server with the same cid, and shows 7 rows.
        assertEquals("2", last(PAGER).get("cid"));
    }

    @Test
    public void classifyRefreshStartsOverAndAFailedCategoryReplyShowsTheHint() {
        // The category request fails while the course list still loads.
        app.server.failPath("/aos/man/gcls/get");
        home = app.start(HomeActivity.class, null);
        app.click(R.id.classify_rb);
        View page = fragment(ClassifyFragment.class).getView();
        ListView list = page.findViewById(R.id.course_lv);
        awaitCount(list, 15);
        // With no categories, the placeholder row stays visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.default_classify_ll).getVisibility());
        loadMore(page.findViewById(R.id.rootView), list);
        awaitCount(list, 21);
        // The list is scrolled to its top first, so that the downward pull refreshes instead of
        // scrolling the list.
        list.setSelection(0);
        app.step();
        pull(page.findViewById(R.id.rootView), 400);
        // Refreshing starts over at page 1: the list drops back to 15 rows instead of keeping 21.
        awaitCount(list, 15);
        assertEquals("1", last(PAGER).get("pageNo"));
    }

    @Test
    public void classifyAsksAgainForAPageThatFailedAndAFailedRefreshEmptiesTheList() {
        home = app.start(HomeActivity.class, null);
        app.click(R.id.classify_rb);
        View page = fragment(ClassifyFragment.class).getView();
        ListView list = page.findViewById(R.id.course_lv);
        awaitCount(list, 15);
        System.setProperty("pencilenglish.server", "http://127.0.0.1:1"); // no network
        loadMore(page.findViewById(R.id.rootView), list);
        // Nothing listens on port 1, so page 2 fails; the run gives the failure time to be
        // handled.
        app.run(2000);
        System.setProperty("pencilenglish.server", app.server.baseUrl());
        loadMore(page.findViewById(R.id.rootView), list);
        // With the server back, loading more must ask for page 2 again rather than skip to page 3.
        awaitCount(list, 21);
        assertEquals("2", last(PAGER).get("pageNo"));
        // Failing again for the refresh, which must then empty the list.
        System.setProperty("pencilenglish.server", "http://127.0.0.1:1");
        list.setSelection(0);
        app.step();
        pull(page.findViewById(R.id.rootView), 400);
        app.run(2000);
        // no row of the emptied list stays on screen for a tap to reach
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void courseListPagesByFifteenUntilTheLastPage() {
        home = app.start(HomeActivity.class, null);
        // update_more_tv opens the list for bd "ltime".
        app.click(R.id.update_more_tv);
        Activity screen = app.waitFor(CourseListActivity.class);
        assertTrue(hasText(screen, "今日更新"));
        ListView list = screen.findViewById(R.id.course_lv);
        awaitCount(list, 15);
        loadMore(screen.findViewById(R.id.rootView), list);
        awaitCount(list, 21);
        assertEquals("ltime", last(PAGER).get("bd"));
        assertEquals("2", last(PAGER).get("pageNo"));
        loadMore(screen.findViewById(R.id.rootView), list);
        // The course list's end-of-data toast differs from the classify tab's.
        awaitToast("没有更多了呦~");
        assertEquals(21, list.getCount());
    }

    @Test
    public void courseListWithoutExtrasListsEachCourseOnceAndAFailedRefreshEmptiesIt() {
        Activity screen = app.start(CourseListActivity.class, null);
        ListView list = screen.findViewById(R.id.course_lv);
        // page 1 is asked for at the start and again when the first tab is checked
        awaitRequests(PAGER, 2);
        app.run(300);
        // Both requests for page 1 land in one list of 15, not 30.
        assertEquals(15, list.getCount());
        app.server.failPath(PAGER);
        pull(screen.findViewById(R.id.rootView), 400);
        app.run(2000);
        // The failing refresh sends exactly one request, the third, and leaves the list empty.
        assertEquals(3, app.server.requestCount(PAGER));
        assertEquals(0, list.getCount());
    }

    // ---- opening a course or a package

    @Test
    public void openingAWholeCourseShowsItsDetail() {
        home = app.start(HomeActivity.class, null);
        RecyclerView free = fragment(RecommendFragment.class).getView().findViewById(R.id.free_course_rv);
        awaitCount(free, 6);
        // The first free course opens the detail screen with its tid "1" as a string extra.
        free.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("1", app.waitFor(CourseDetailActivity.class).getIntent().getStringExtra("TID"));
    }

    @Test
    public void packagesOpenTheJoinScreenFromBannerAndLists() {
        home = app.start(HomeActivity.class, null);
        ViewPager banner = (ViewPager) ((ViewGroup) fragment(RecommendFragment.class).getView().findViewById(R.id.banner)).getChildAt(0);
        awaitCount(banner, 3);
        // The banner is moved to page 1 and laid out before its child 1 is tapped.
        banner.setCurrentItem(1);
        app.step();
        banner.getChildAt(1).performClick();
        // That banner entry is a package, so it opens the join screen with TID "17".
        assertEquals("17", app.waitFor(CourseJoinDetailActivity.class).getIntent().getStringExtra("TID"));
        back();
        app.click(R.id.course_ex_tv);
        ListView list = app.waitFor(CourseListActivity.class).findViewById(R.id.course_lv);
        awaitCount(list, 15);
        // The first row of the course_ex_tv list is also a package, with TID "21".
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity join = app.waitFor(CourseJoinDetailActivity.class);
        assertEquals("21", join.getIntent().getStringExtra("TID"));
    }

    // ---- the discovery tab

    @Test
    public void discoveryOpensThePageWithTheTokenAndWalksBack() {
        home = app.start(HomeActivity.class, null);
        app.click(R.id.mine_rb);
        // On the mine tab, user_rl opens the login screen when logged out.
        app.click(R.id.user_rl);
        signIn();
        app.click(R.id.discovery_rb);
        WebView web = home.findViewById(R.id.webView);
        // The discovery page URL carries the signed-in user's token.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/aos/wei/windex?token=" + token()));
        // With a network present, the page loads with the default cache mode.
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
        // A request for a course path is handed to the page's WebViewClient as a main-frame GET
        // made by a gesture.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse("https://service.example/aos/man/topi/v/2");
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        });
        // The client loads the link in the same WebView and shows the back icon.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/aos/man/topi/v/2"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.go_back_iv).getVisibility());
        // The back icon calls goBack only when the view can go back, so that is made true first.
        shadowOf(web).setCanGoBack(true);
        app.click(R.id.go_back_iv);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // One goBack call, after which the icon hides again.
        assertEquals(View.GONE, home.findViewById(R.id.go_back_iv).getVisibility());
    }

    @Test
    public void discoveryLoggedOutOfflineLoadsFromCache() {
        // Clearing the active network makes the app see itself offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        home = app.start(HomeActivity.class, null);
        app.click(R.id.discovery_rb);
        WebView web = home.findViewById(R.id.webView);
        // Logged out, the token is null and is written into the URL as the text "null".
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/aos/wei/windex?token=null"));
        // Offline, the page is loaded from cache only.
        assertEquals(WebSettings.LOAD_CACHE_ONLY, web.getSettings().getCacheMode());
    }

    // ---- the mine tab

    @Test
    public void mineRowsAskForALoginWhenLoggedOut() {
        home = app.start(HomeActivity.class, null);
        app.click(R.id.mine_rb);
        // Logged out, the name row shows the login prompt and the uid row is empty.
        assertEquals("请登录", text(R.id.username_tv));
        assertEquals("", text(R.id.uid_tv));
        app.click(R.id.bonus_ll);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        app.click(R.id.history_ll);
        // The history row shows the same toast whether or not a user is signed in.
        assertEquals("功能待开发", ShadowToast.getTextOfLatestToast());
        app.click(R.id.credit_ll);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // Tapping the avatar while logged out opens the login screen.
        app.click(R.id.header_iv);
        app.waitFor(LoginActivity.class);
        signIn();
        assertEquals("小铅笔", text(R.id.username_tv));
        // After signing in, the rows show the seeded user's name and student number.
        assertEquals("学号：10001", text(R.id.uid_tv));
    }

    @Test
    public void mineRowsOpenTheirScreensWhenLoggedIn() {
        home = app.start(HomeActivity.class, null);
        app.click(R.id.mine_rb);
        app.click(R.id.user_rl);
        signIn();
        // Parallel tables: each row on the mine tab and the screen it must open once signed in.
        int[] rows = {R.id.user_rl, R.id.header_iv, R.id.bonus_ll, R.id.credit_ll, R.id.record_card_ll, R.id.setting_ll, R.id.download_ll};
        Class<?>[] screens = {PersonalInfoActivity.class, PersonalInfoActivity.class, WebViewActivity.class, WebViewActivity.class,
                RecordCardActivity.class, SettingActivity.class, DownloadCourseActivity.class};
        for (int i = 0; i < rows.length; i++) {
            app.click(rows[i]);
            Activity screen = app.waitFor(screens[i].asSubclass(Activity.class));
            // Row 2, the bonus row, opens the web screen with this title extra.
            if (i == 2) assertEquals("我的红包", screen.getIntent().getStringExtra("title"));
            back();
        }
        // mine_course_ll does not open a screen; it switches to the course tab.
        app.click(R.id.mine_course_ll);
        assertTab(CourseFragment.class, R.id.course_rb);
    }

    // ---- my courses

    @Test
    public void myCoursesListsTheBoughtCourses() {
        home = app.start(HomeActivity.class, null);
        app.click(R.id.mine_rb);
        app.click(R.id.user_rl);
        signIn();
        // A purchase of package 17, the same TID the banner opens, is recorded for the signed-in
        // user.
        Purchases.record(app.server, token(), 17);
        app.click(R.id.course_rb);
        View page = fragment(CourseFragment.class).getView();
        ListView list = page.findViewById(R.id.course_lv);
        // The bought package appears as three rows, and the first opens course "1".
        awaitCount(list, 3);
        assertEquals(View.VISIBLE, page.findViewById(R.id.course_ll).getVisibility());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("1", app.waitFor(CourseDetailActivity.class).getIntent().getStringExtra("TID"));
    }

    @Test
    public void myCoursesLoggedOutKeepsTheLoginPromptAndEmptyLeadsHome() {
        home = app.start(HomeActivity.class, null);
        app.click(R.id.course_rb);
        View page = fragment(CourseFragment.class).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.unlogin_ll).getVisibility());
        // A pull while logged out must not ask for the user's courses and must keep the login
        // prompt.
        pull(page.findViewById(R.id.rootView), 400);
        app.run(2000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.unlogin_ll).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.no_class_ll).getVisibility());
        assertEquals(0, app.server.requestCount("/aos/us/mine"));
        app.click(R.id.skip_login_ll);
        app.waitFor(LoginActivity.class);
        signIn();
        app.click(R.id.course_rb);
        // Signed in with nothing bought, the empty hint appears.
        awaitVisible(page.findViewById(R.id.no_class_ll));
        // The empty hint's link returns to the home tab.
        app.click(R.id.skip_home_ll);
        assertTab(HomeFragment.class, R.id.home_rb);
    }

    // ---- helpers

    /** Signs in as the seeded user on the login screen in front; ends on Home. */
    private void signIn() {
        app.waitFor(LoginActivity.class);
        app.signIn();
        app.step();
    }

    private static String token() {
        // The token saved for the signed-in user; the tests call this only after signing in.
        return SharePreferenceUtil.getUserInfo(RuntimeEnvironment.getApplication()).getToken();
    }

    /**
     * Finishes whichever activity is in front and steps so the one below it resumes.
     */
    private void back() {
        app.front().finish();
        app.step();
    }

    /**
     * The latest popup the application has shown, or null before any.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Searches Home's fragments and one level of each one's child fragments, returning the first
     * instance of cls; a top-level match wins over children, and null means none was found.
     */
    private <T extends Fragment> T fragment(Class<T> cls) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (cls.isInstance(page)) return cls.cast(page);
            }
        }
        return null;
    }

    private void assertTab(Class<? extends Fragment> cls, int button) {
        // The step lets pending fragment transactions commit before visibility is read.
        app.step();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Only fragments in the content container are checked: the expected class must be
            // visible and every other one hidden, with the fragment's simple name as the message.
            if (f.getId() == R.id.content) assertEquals(f.getClass().getSimpleName(), cls.isInstance(f), !f.isHidden());
        }
        assertTrue(((RadioButton) home.findViewById(button)).isChecked());
    }

    private String text(int id) {
        // Reads a TextView that app.view finds by id.
        return ((TextView) app.view(id)).getText().toString();
    }

    private static boolean hasText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the given text, ignoring case.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private Map<String, String> last(String path) {
        // Parameters of every request to path, oldest first; fails with an index error if none was
        // sent.
        List<Map<String, String>> all = app.server.received(path);
        return all.get(all.size() - 1);
    }

    private static int count(View v) {
        if (v instanceof RecyclerView) {
            // RecyclerView and ViewPager report their adapter's count, or 0 before an adapter is
            // set.
            return ((RecyclerView) v).getAdapter() == null ? 0 : ((RecyclerView) v).getAdapter().getItemCount();
        }
        if (v instanceof ViewPager) {
            return ((ViewPager) v).getAdapter() == null ? 0 : ((ViewPager) v).getAdapter().getCount();
        }
        // Any other view must be an AdapterView, or the cast fails.
        return ((AdapterView<?>) v).getCount();
    }

    private void await(BooleanSupplier condition) {
        // Fails if the condition is still false after 10000.
        assertTrue(app.until(condition, 10000));
    }

    private void awaitCount(final View v, final int n) {
        // The result of until is ignored; the assert after it reports the count actually reached.
        app.until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return count(v) == n;
            }
        }, 10000);
        assertEquals(n, count(v));
    }

    private void awaitRequests(final String path, final int n) {
        app.until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Waits for at least n requests but then asserts exactly n, so an extra request
                // fails the test.
                return app.server.requestCount(path) >= n;
            }
        }, 10000);
        assertEquals(n, app.server.requestCount(path));
    }

    private void awaitToast(final String text) {
        app.until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void awaitVisible(final View v) {
        app.until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return v.getVisibility() == View.VISIBLE;
            }
        }, 10000);
        assertEquals(View.VISIBLE, v.getVisibility());
    }

    /** Drags a finger down (dy > 0) or up (dy < 0) across the view and lets it go. */
    private void pull(View layout, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        float y = layout.getHeight() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        // The step lets the layout react to the release.
        app.step();
    }

    /** Scrolls the list to its end and pulls the layout up. */
    private void loadMore(View layout, ListView list) {
        // Selecting the last row scrolls the list to its end, so the upward pull asks for the next
        // page.
        list.setSelection(list.getCount() - 1);
        app.step();
        pull(layout, -400);
    }
}
