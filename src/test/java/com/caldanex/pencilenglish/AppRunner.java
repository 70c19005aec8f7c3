/*
 * Drives the app in a Robolectric test as the system would. It keeps its own stack of activity
 * controllers, moves them through pause, stop, restart and resume as activities start and finish,
 * and creates each service once per class name. step is the heartbeat: it advances the main
 * looper, drains the services and activities the app asked to start, then destroys finished
 * activities. run, until, waitFor and the user-level helpers all loop over step with short
 * real-time sleeps. close finishes everything from the top down and stops the server.
 */
package com.caldanex.pencilenglish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.caldanex.pencilenglish.activity.DownloadActivity;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.activity.LoginActivity;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.download.DownloadManager;
import com.caldanex.pencilenglish.download.notify.DataChanger;
import com.caldanex.pencilenglish.download.utilities.DownloadConfig;
import com.caldanex.pencilenglish.module.course.CourseMediaModule;
import com.caldanex.pencilenglish.server.BackendServer;
import com.caldanex.pencilenglish.service.PlayService;
import com.caldanex.pencilenglish.service.UpdateService;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;
import com.caldanex.pencilenglish.videoplayer.NiceVideoPlayerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the part of Android that Robolectric leaves to the test: starts the backend stand-in and points the
 * app at it, launches the activities and services the app asks for (singleTask, results back to the caller,
 * bound services), and runs the main looper against the clock.
 */
public class AppRunner {
    public final BackendServer server;
    /**
     * Simple class names of each activity brought to the front, in order and with repeats. A
     * change in its size shows that the front activity changed.
     */
    public final List<String> fronts = new ArrayList<>();
    /** Intents for activities outside the app (installer, browser, ...), in order. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * The last element is the front activity. start pushes onto it and destroy removes from it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Both maps are keyed by the started activity and filled together. When that activity is
     * destroyed, its result goes back to the caller stored here.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> forResult = new HashMap<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * Keyed by class name, so bindable, started-service intents and service(Class) all share one
     * controller per class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public AppRunner() throws java.io.IOException {
        // the app's singletons outlive one test's Application in this JVM
        resetSingletons(DbManager.class, DownloadManager.class, DataChanger.class, DownloadConfig.class,
                NiceVideoPlayerManager.class, Util.class);
        // Glide keeps the first test's Application and its cache folder
        Glide.tearDown();
        server = BackendServer.start();
        System.setProperty("pencilenglish.server", server.baseUrl());
        // Binding is set up at construction, so bindService calls get a binder from the same
        // controller that step later uses for startService.
        bindable(PlayService.class);
        bindable(UpdateService.class);
    }

    private void bindable(Class<? extends Service> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        ServiceController<? extends Service> c = service(intent);
        // per intent: the plain setter keeps one binder for every bindService call
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), cls), c.get().onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            try {
                // create runs onCreate once. Each later start only runs startCommand on this
                // controller.
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, c);
        }
        return c;
    }

    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(service(new Intent(RuntimeEnvironment.getApplication(), cls)).get());
    }

    /**
     * Sets each non-final static field typed as the class itself to null and each non-final static
     * boolean to false. Fields of other types keep their values.
     */
    private static void resetSingletons(Class<?>... classes) {
        for (Class<?> cls : classes) {
            for (Field f : cls.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                if (f.getType() != cls && f.getType() != boolean.class) continue;
                try {
                    f.setAccessible(true);
                    f.set(null, f.getType() == cls ? null : (Object) false);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Starts the app as the launcher does. */
    public Activity launchApp() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        return start(pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    public <T extends Activity> T start(Class<T> cls, Intent extras) {
        // Copies extras before setting the class, so the caller's intent stays unchanged. A null
        // extras gives an empty intent.
        Intent intent = new Intent(extras == null ? new Intent() : extras).setClass(RuntimeEnvironment.getApplication(), cls);
        return cls.cast(start(intent));
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> top = top();
        // Mirrors singleTask: if an instance of the class is already on the stack, everything
        // above it is finished and destroyed and it receives the intent through onNewIntent.
        // Otherwise a new instance is pushed, as with the standard mode.
        if (singleTask(intent.getComponent())) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls) {
                    ActivityController<? extends Activity> found = stack.get(i);
                    while (stack.size() > i + 1) {
                        stack.get(stack.size() - 1).get().finish();
                        // Each activity destroyed here is the current top, so destroy resumes the
                        // one beneath and records it in fronts. Activities in between therefore
                        // come to the front briefly before they are popped.
                        destroy(stack.get(stack.size() - 1));
                    }
                    // An activity that was under others goes through stop and restart, as when
                    // brought back. One already on top is only paused, because onNewIntent arrives
                    // while the activity is paused and is followed by resume.
                    if (top != found) found.pause().stop().restart();
                    else found.pause();
                    found.newIntent(intent).resume();
                    fronted(found.get());
                    return found.get();
                }
            }
        }
        // The old top pauses before the new activity is created and resumed by setup, and stops
        // only after that, in Android's order.
        if (top != null) top.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        if (top != null) top.stop();
        stack.add(c);
        fronted(c.get());
        return c.get();
    }

    private static boolean singleTask(ComponentName name) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).launchMode
                    == ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (PackageManager.NameNotFoundException e) {
            // An activity missing from the manifest counts as the standard launch mode.
            return false;
        }
    }

    private void fronted(Activity a) {
        fronts.add(a.getClass().getSimpleName());
        System.out.println("[app] front: " + a.getClass().getSimpleName());
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Activity front() {
        return stack.isEmpty() ? null : top().get();
    }

    /**
     * Only the top is resumed, so only the top is paused. The result is delivered before the new
     * top resumes, just as onActivityResult comes before onResume.
     */
    private void destroy(ActivityController<? extends Activity> c) {
        boolean wasTop = c == top();
        Activity a = c.get();
        if (wasTop) c.pause();
        c.stop().destroy();
        stack.remove(c);
        ShadowActivity.IntentForResult started = forResult.remove(a);
        Activity caller = callers.remove(a);
        // Results go back only for starts that had a request code of 0 or more, and only while the
        // caller is alive. A caller cleared by a singleTask start gets nothing.
        if (started != null && caller != null && !caller.isDestroyed()) {
            shadowOf(caller).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        if (wasTop && top() != null) {
            top().restart().resume();
            fronted(top().get());
        }
    }

    /** One step of the host: due messages, started services and activities, finished activities. */
    public void step() {
        // Each step moves the looper clock forward by 20 ms, so a message posted with a 1000 ms
        // delay runs after 50 steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent si;
        while ((si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> c = service(si);
            // Every start of a service reaches its single controller, always with flags 0 and
            // startId 1.
            c.withIntent(si).startCommand(0, 1);
        }
        while (true) {
            Activity caller = front();
            // Only the front activity's for-result list is read. Starts requested by other
            // activities are seen only in the application's list.
            ShadowActivity.IntentForResult next = caller != null ? shadowOf(caller).getNextStartedActivityForResult()
                    : null;
            // Robolectric logs every start in both lists: take it from both, or it starts twice
            Intent plain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A for-result entry takes precedence, so its request code is kept for result delivery
            // later.
            if (next != null) plain = next.intent;
            if (plain == null) break;
            // Implicit intents are resolved through the package manager. Those that nothing in the
            // app handles keep a null component and end up in outside.
            ResolveInfo handler = plain.getComponent() != null ? null
                    : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(plain, 0);
            if (handler != null) {
                plain = new Intent(plain).setComponent(new ComponentName(handler.activityInfo.packageName, handler.activityInfo.name));
            }
            if (plain.getComponent() == null) {
                System.out.println("[app] outside intent: " + plain);
                outside.add(plain);
                // The loop keeps draining and ends only when the application list is also empty.
                continue;
            }
            Activity started = start(plain);
            // A request code of -1 marks a plain startActivity, which gets no result back.
            if (next != null && next.requestCode >= 0) {
                forResult.put(started, next);
                callers.put(started, caller);
            }
        }
        // Iterates over a copy, because destroy removes entries from stack.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) destroy(c);
        }
    }

    /** Runs the app for the given time. */
    public void run(long millis) {
        // Runs on wall-clock time, but each step adds 20 ms to the looper clock. If steps cost
        // almost nothing, 500 ms gives about 100 steps, which is about 2000 ms of app time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            sleep();
        }
    }

    /** Runs the app until the condition holds; false when it did not within the time. */
    public boolean until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            // The condition is checked after each step and before sleeping, so it is first checked
            // only after one step has run.
            if (condition.getAsBoolean()) return true;
            sleep();
        }
        return false;
    }

    /** Runs the app until an activity of that class is in front, and returns it. */
    public <T extends Activity> T waitFor(final Class<T> cls) {
        // Waits at most 15 s of wall time.
        if (!until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return cls.isInstance(front());
            }
        }, 15000)) {
            throw new AssertionError("not in front: " + cls.getSimpleName() + "; front: " + front());
        }
        return cls.cast(front());
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V view(int id) {
        // Searches only the front activity. The cast is unchecked, so a wrong V type fails where
        // the caller uses the result.
        return (V) front().findViewById(id);
    }

    /** Clicks a view of the front activity and lets the app react. */
    public void click(int id) {
        View v = view(id);
        if (v == null) throw new AssertionError("no view " + id + " in " + front());
        v.performClick();
        // One step handles what the click set off at once: posted messages due within 20 ms and
        // the services and activities it started.
        step();
    }

    /** Signs in as the seeded user (13800138000 / abc123) through the login screen; ends on Home. */
    public String signIn() {
        // Reuses a login screen already in front. Otherwise it opens a new one.
        if (!(front() instanceof LoginActivity)) start(LoginActivity.class, null);
        ((EditText) view(R.id.phone_et)).setText("13800138000");
        ((EditText) view(R.id.password_et)).setText("abc123");
        click(R.id.login_btn);
        waitFor(HomeActivity.class);
        // Returns the token the login stored in preferences.
        return SharePreferenceUtil.getUserInfo(RuntimeEnvironment.getApplication()).getToken();
    }

    /** Opens the download picker of a course and ticks the given lessons once it lists them. */
    public DownloadActivity pickLessons(int tid, String course, int... aids) {
        DownloadActivity picker = start(DownloadActivity.class, new Intent().putExtra(DownloadActivity.TID, tid)
                .putExtra(DownloadActivity.NAME, course));
        final ListView lv = picker.findViewById(R.id.course_lv);
        // Waits until the list has a child view for every adapter item, because ticking clicks the
        // child views and child i must be adapter item i.
        if (!until(() -> lv.getAdapter() != null && lv.getChildCount() == lv.getAdapter().getCount(), 15000)) {
            throw new AssertionError("no lessons listed for course " + tid);
        }
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            int aid = ((CourseMediaModule.DataBean) lv.getAdapter().getItem(i)).getAid();
            for (int a : aids) {
                // Clicks the row as a user would. An aid given twice in aids clicks its row twice.
                if (a == aid) lv.getChildAt(i).performClick();
            }
        }
        return picker;
    }

    /** Taps download on the picker in front and lets the app go on once the picker has queued its count of lessons. */
    public void queuePicked(int count) {
        view(R.id.download_tv).performClick();
        long end = System.currentTimeMillis() + 5000;
        // the picker stores and queues on its own thread, one service start per lesson
        while (shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size() < count) {
            if (System.currentTimeMillis() > end) throw new AssertionError("picked lessons not queued");
            sleep();
        }
        // This step starts the queued service intents and handles any activity the picker opened.
        step();
    }

    /** Queues lessons of a course for download through the download picker, as a user does. */
    public void queueLessons(int tid, String course, int... aids) {
        pickLessons(tid, course, aids);
        queuePicked(aids.length);
    }

    private static void sleep() {
        try {
            // The 5 ms pause keeps loops from spinning while other threads, such as the picker's
            // or a network reply, do their work.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Activities are destroyed from the top down, so each one's result can still reach its caller
     * before that caller is destroyed. Services, the server and the system property go after.
     */
    public void close() {
        while (top() != null) {
            top().get().finish();
            destroy(top());
        }
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        server.stop();
        System.clearProperty("pencilenglish.server");
    }
}
