/*
 * Launches the app from its splash screen against the test server and checks what the splash
 * passes on to Home. The splash finishes, and Home's intent carries the banner, course, update,
 * free and recommend data as serializable extras. A failed recommend request only leaves its own
 * extra out.
 */
package com.caldanex.pencilenglish.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.caldanex.pencilenglish.AppRunner;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.activity.WelcomeActivity;
import com.caldanex.pencilenglish.module.home.recommand.PushModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The splash fetches the home data and hands it to Home. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void splashOpensHomeWithTheDataThatArrived() {
        Activity splash = app.launchApp();
        assertTrue(splash instanceof WelcomeActivity);
        HomeActivity home = app.waitFor(HomeActivity.class);
        assertTrue(splash.isFinishing());
        Intent intent = home.getIntent();
        PushModule banner = (PushModule) intent.getSerializableExtra("intent_banner");
        assertEquals(3, banner.getData().size());
        assertNotNull(intent.getSerializableExtra("intent_home_course"));
        assertNotNull(intent.getSerializableExtra("intent_today_update"));
        assertNotNull(intent.getSerializableExtra("intent_free_course"));
        assertNotNull(intent.getSerializableExtra("intent_excellent_recommand"));
        // The topic-list count is taken before Home settles; Home shows 6 excellent courses with
        // the count unchanged, so it uses the handed-over data instead of fetching again.
        int fetched = app.server.requestCount("/aos/man/topi/l/");
        app.run(300);
        RecyclerView excellent = home.findViewById(R.id.excellent_course_rv);
        assertEquals(6, excellent.getAdapter().getItemCount());
        assertEquals(fetched, app.server.requestCount("/aos/man/topi/l/"));
    }

    @Test
    public void aFailedRecommendRequestIsLeftOut() {
        // Only the recommend path fails; the banner extra still arrives, so one failed request
        // does not stop the hand-over.
        app.server.failPath("/aos/recmd/am/201");
        app.launchApp();
        HomeActivity home = app.waitFor(HomeActivity.class);
        assertEquals(null, home.getIntent().getSerializableExtra("intent_excellent_recommand"));
        assertNotNull(home.getIntent().getSerializableExtra("intent_banner"));
    }
}
