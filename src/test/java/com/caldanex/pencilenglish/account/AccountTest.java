/*
 * Drives the account screens end to end under Robolectric with native graphics. It works through
 * an AppRunner that launches activities, clicks views, runs the main looper and talks to a local
 * test server, whose per-path request counts and issued SMS codes the assertions read. Private
 * helpers chain into user paths: mineTab, toLogin, signIn and register each begin by launching the
 * app, while toProfile needs the Mine tab in front with a signed-in user. Results are checked on
 * screen, in the "user_info" preferences, through SharePreferenceUtil and in the server's request
 * counts.
 */
package com.caldanex.pencilenglish.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.caldanex.pencilenglish.AppRunner;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.BindPhoneActivity;
import com.caldanex.pencilenglish.activity.CodeSelectActivity;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.activity.LoginActivity;
import com.caldanex.pencilenglish.activity.PersonalInfoActivity;
import com.caldanex.pencilenglish.activity.RegisterActivity;
import com.caldanex.pencilenglish.activity.RequestCodeActivity;
import com.caldanex.pencilenglish.activity.SettingPasswordActivity;
import com.caldanex.pencilenglish.fragment.CodeFragment;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.view.ui.CircleDrawable;
import com.caldanex.pencilenglish.view.ui.LetterView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Token check, sign-in, register, country code, profile, bind phone, password, avatar, sign out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    /**
     * The mobile number of the user that app.signIn signs in as; the server treats it as
     * registered and as already bound to an account.
     */
    private static final String SEEDED = "13800138000";
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        // A fresh runner per test, so no activity or server state from one test reaches the next
        // through it.
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        // Runs after a failed test too, so the runner is released whatever the outcome.
        app.close();
    }

    // ---- steps a user takes

    private SharedPreferences prefs() {
        // The preferences file the app keeps the signed-in user in; tests both seed it and read it
        // back directly.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        // Works for any TextView subclass, so EditText and Button ids can be read the same way.
        return ((TextView) app.view(id)).getText().toString();
    }

    private void type(int id, String s) {
        ((EditText) app.view(id)).setText(s);
        // setText fires the text watchers at once; the step runs the work they post, such as a
        // toast or an enabled-state change, before the caller asserts.
        app.step();
    }

    /** A real tap: unlike performClick, it is refused by a view that is not clickable. */
    private static void touch(View view) {
        // Both events go to point (1,1) inside the view, ten milliseconds apart, so the pair reads
        // as a short tap rather than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private String toast() {
        // Returns the latest toast of the whole test, so callers that wait compare it against an
        // exact expected text rather than just checking that one appeared.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Launcher → Home → Mine tab. */
    private void mineTab() {
        app.launchApp();
        app.waitFor(HomeActivity.class);
        app.click(R.id.mine_rb);
    }

    private void toLogin() {
        mineTab();
        // While signed out, the user row on Mine leads to the sign-in screen; while signed in it
        // leads to the profile, which toProfile relies on.
        app.click(R.id.user_rl);
        app.waitFor(LoginActivity.class);
    }

    private void signIn() {
        toLogin();
        app.signIn();
    }

    /**
     * Registration by SMS code, so the mobile must be one the server has not seen for a new user
     * to be created.
     */
    private void register(String mobile) {
        toLogin();
        app.click(R.id.register_tv);
        app.waitFor(RegisterActivity.class);
        type(R.id.mobile_et, mobile);
        app.click(R.id.request_code_btn);
        app.waitFor(RequestCodeActivity.class);
        // The code is read straight from the server's record of what it issued for this mobile.
        type(R.id.code_et, app.server.lastSmsCode(mobile));
        app.click(R.id.login_btn);
        app.waitFor(HomeActivity.class);
    }

    private void toProfile() {
        app.click(R.id.user_rl);
        app.waitFor(PersonalInfoActivity.class);
    }

    /** Slides the letter bar to the letter, then taps the country in the list. */
    private void pickCountry(final String letter, String name) {
        app.waitFor(CodeSelectActivity.class);
        LetterView bar = app.view(R.id.letter_view);
        // Aims at the centre of the letter's band, treating the bar as 26 equal bands; for "M"
        // (index 12) on a 520 px bar, y = 12.5 × 520 / 26 = 250.
        float y = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter) + 0.5f) * bar.getHeight() / 26f;
        // The enlarged letter overlay is taken as the third child of the bar's parent, so this
        // depends on the layout's child order.
        TextView big = (TextView) ((ViewGroup) bar.getParent()).getChildAt(2);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        // The overlay is shown with the touched letter while the finger is down and hidden on
        // release.
        assertEquals(View.VISIBLE, big.getVisibility());
        assertEquals(letter, big.getText().toString());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        assertEquals(View.GONE, big.getVisibility());
        final ExpandableListView list = app.view(R.id.expand_list_lv);
        // After the jump the list scrolls so that its first visible child is the header of that
        // letter's group; this waits up to two seconds for that.
        assertTrue(app.until(() -> letter.equals(((TextView) list.getChildAt(0).findViewById(R.id.letter_tv)).getText().toString()), 2000));
        // Starts at 1 to skip the group header; only rows that are laid out on screen are
        // searched, so the country must be visible after the jump.
        for (int i = 1; i < list.getChildCount(); i++) {
            TextView country = list.getChildAt(i).findViewById(R.id.country_name_tv);
            if (country != null && name.equals(country.getText().toString())) {
                list.getChildAt(i).performClick();
                app.step();
                return;
            }
        }
        fail(name + " not under " + letter);
    }

    /**
     * A round avatar here means a square bitmap whose corner is fully transparent and whose centre
     * is fully opaque; an unclipped or rectangular image fails.
     */
    private static boolean round(ImageView view) {
        Drawable d = view.getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getWidth() == b.getHeight() && Color.alpha(b.getPixel(0, 0)) == 0
                && Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) == 255;
    }

    // ---- what a user does, one test each

    @Test
    public void aTokenTheServerRejectsIsClearedAndMineAsksToSignIn() {
        // Seeds a token the server will reject, along with uid and alias, so the test can see that
        // every stored field is wiped, not only the token.
        prefs().edit().putString("token", "0123456789abcdef").putInt("uid", 10001).putString("alias", "小铅笔").commit();
        mineTab();
        // Opening Mine with a stored token sends exactly one token check.
        assertEquals(1, app.server.requestCount("/aos/user/token/chk"));
        assertTrue(prefs().getAll().isEmpty());
        assertEquals("请登录", text(R.id.username_tv));
        assertEquals("", text(R.id.uid_tv));
    }

    @Test
    public void passwordSignInShowsTheUserOnMineAndStoresOneKeyPerField() {
        signIn();
        assertEquals("小铅笔", text(R.id.username_tv));
        assertEquals("学号：10001", text(R.id.uid_tv));
        // The avatar loads asynchronously from the server, hence the five-second wait.
        assertTrue(app.until(() -> round(app.view(R.id.header_iv)), 5000));
        // The key set must match exactly, so any extra or missing preference key fails the test.
        assertEquals(new HashSet<>(Arrays.asList("token", "uid", "alias", "face", "mobile", "ipwd", "qq", "weixin")),
                prefs().getAll().keySet());
        UserInfoModule.DataBean user = SharePreferenceUtil.getUserInfo(RuntimeEnvironment.getApplication());
        assertEquals(32, user.getToken().length());
        assertEquals(10001, user.getUid());
        assertEquals("小铅笔", user.getAlias());
        assertEquals(app.server.baseUrl() + "/files/avatar.png", user.getFace());
        assertEquals(SEEDED, user.getMobile());
        assertEquals(1, user.getIpwd());
        // Accounts with no QQ or WeChat link are stored with the text "null", not an absent value.
        assertEquals("null", user.getQq());
        assertEquals("null", user.getWeixin());
    }

    @Test
    public void qqAndWechatSignInThroughTheirPlatforms() {
        toLogin();
        app.click(R.id.qq_tv);
        app.waitFor(HomeActivity.class);
        assertEquals(1, app.server.requestCount("/aos/user/qq/sign"));
        assertEquals("QQ", text(R.id.username_tv));
        assertEquals("QQ", prefs().getString("qq", null));
        int qqUid = prefs().getInt("uid", 0);
        // Opens sign-in directly while still signed in as the QQ user, to sign in again through
        // WeChat.
        app.start(LoginActivity.class, null);
        app.click(R.id.wx_tv);
        app.waitFor(HomeActivity.class);
        assertEquals(1, app.server.requestCount("/aos/user/mp/sign"));
        assertEquals("Wechat", text(R.id.username_tv));
        assertEquals("Wechat", prefs().getString("weixin", null));
        // The WeChat sign-in produces a different account from the QQ one.
        assertNotEquals(qqUid, prefs().getInt("uid", 0));
    }

    @Test
    public void registerBySmsCodeWithCountdownAndResend() {
        toLogin();
        app.click(R.id.register_tv);
        app.waitFor(RegisterActivity.class);
        type(R.id.mobile_et, "13900000001");
        app.click(R.id.request_code_btn);
        app.waitFor(RequestCodeActivity.class);
        assertEquals("+86 13900000001", text(R.id.mobile_tv));
        // The countdown label must show 59 seconds within three seconds of the code page opening.
        assertTrue(app.until(() -> "59秒后重新发送".equals(text(R.id.hint_tv)), 3000));
        // a tap on the label does nothing while the countdown runs
        View label = app.view(R.id.hint_tv);
        touch(label);
        // Half a second gives any request from the refused tap time to reach the server before
        // counting.
        app.run(500);
        assertEquals(1, app.server.requestCount("/aos/pls/sms/login"));
        String first = app.server.lastSmsCode("13900000001");
        // This resend is asked for while the countdown still runs; the test expects a second SMS
        // request and a new code.
        app.click(R.id.hint_tv);
        // The wait's result is not asserted here; the next line fails if no new code was issued.
        app.until(() -> app.server.requestCount("/aos/pls/sms/login") == 2, 3000);
        assertNotEquals(first, app.server.lastSmsCode("13900000001"));
        type(R.id.code_et, app.server.lastSmsCode("13900000001"));
        app.click(R.id.login_btn);
        app.waitFor(HomeActivity.class);
        assertEquals("用户0001", text(R.id.username_tv));
        assertEquals("13900000001", prefs().getString("mobile", null));
    }

    @Test
    public void countryCodePickedByLetterReturnsToLoginAndRegister() {
        toLogin();
        app.click(R.id.country_name_tv);
        // Picks the country listed under letter M; the picker then returns to the sign-in screen
        // with name and code filled in.
        pickCountry("M", "美国");
        app.waitFor(LoginActivity.class);
        assertEquals("美国", text(R.id.country_name_tv));
        assertEquals("+1", text(R.id.country_code_tv));
        app.click(R.id.register_tv);
        app.waitFor(RegisterActivity.class);
        app.click(R.id.select_country_tv);
        ExpandableListView list = app.waitFor(CodeSelectActivity.class).findViewById(R.id.expand_list_lv);
        // One group per letter of the alphabet.
        assertEquals(26, list.getExpandableListAdapter().getGroupCount());
        // A tap on the first group's header expands it before the letter bar is used.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(list.isGroupExpanded(0));
        pickCountry("R", "日本");
        app.waitFor(RegisterActivity.class);
        assertEquals("日本", text(R.id.select_country_tv));
        assertEquals("+81", text(R.id.country_code_tv));
        type(R.id.mobile_et, "09012345678");
        app.click(R.id.request_code_btn);
        app.waitFor(RequestCodeActivity.class);
        // The country code picked in the register flow carries through to the code page.
        assertEquals("+81 09012345678", text(R.id.mobile_tv));
    }

    @Test
    public void profileShowsTheStoredUser() {
        signIn();
        toProfile();
        // The profile's name row shows the uid of the signed-in user.
        assertEquals("10001", text(R.id.name_tv));
        assertEquals("已绑定", text(R.id.bind_tv));
        // With a phone already bound, the bind entry is disabled.
        assertFalse(app.view(R.id.bind_tv).isEnabled());
        assertEquals(SEEDED, text(R.id.mobile_tv));
        assertEquals("修改密码", text(R.id.password_tv));
        assertTrue(app.until(() -> round(app.view(R.id.header_iv)), 5000));
    }

    @Test
    public void bindAPhoneWithAnSmsCode() throws Exception {
        // A QQ sign-in gives a user with no bound phone, which the bind tests need.
        toLogin();
        app.click(R.id.qq_tv);
        app.waitFor(HomeActivity.class);
        toProfile();
        assertEquals("未绑定", text(R.id.bind_tv));
        assertEquals("手机号码", text(R.id.mobile_tv));
        assertEquals("请先绑定手机号", text(R.id.password_tv));
        // Setting a password is disabled until a phone is bound.
        assertFalse(app.view(R.id.password_tv).isEnabled());
        app.click(R.id.bind_tv);
        app.waitFor(BindPhoneActivity.class);
        type(R.id.phone_et, "13700000002");
        app.click(R.id.bind_btn);
        // The resend button exists only once the code page has replaced the number page, so the
        // null check must come before reading its text.
        assertTrue(app.until(() -> app.view(R.id.recode_btn) != null
                && text(R.id.recode_btn).startsWith("重新发送（"), 3000));
        // a tap on resend does nothing while the countdown runs
        View resend = app.view(R.id.recode_btn);
        touch(resend);
        app.run(500);
        assertEquals(1, app.server.requestCount("/aos/pls/sms/very"));
        // once the countdown ends (its handler gets -1, 61 s on), a tap asks for a new code
        Field countdown = CodeFragment.class.getDeclaredField("mHandler");
        countdown.setAccessible(true);
        // The code fragment is found through the container it sits in, bind_ll, on the front
        // activity.
        Fragment code = ((FragmentActivity) app.front()).getSupportFragmentManager().findFragmentById(R.id.bind_ll);
        ((Handler) countdown.get(code)).obtainMessage(0, -1).sendToTarget();
        app.step();
        // The same button reference is reused, since the code page itself stays in place.
        touch(resend);
        assertTrue(app.until(() -> app.server.requestCount("/aos/pls/sms/very") == 2, 3000));
        type(R.id.code_et, app.server.lastSmsCode("13700000002"));
        app.click(R.id.code_btn);
        app.waitFor(HomeActivity.class);
        assertEquals("13700000002", prefs().getString("mobile", null));
        toProfile();
        assertEquals("已绑定", text(R.id.bind_tv));
        assertEquals("13700000002", text(R.id.mobile_tv));
        // A phone-only QQ user has no password yet, so the entry offers to set one rather than
        // change it.
        assertEquals("设置密码", text(R.id.password_tv));
    }

    @Test
    public void bindAPhoneAcrossRecreationsOfTheScreen() {
        toLogin();
        app.click(R.id.qq_tv);
        app.waitFor(HomeActivity.class);
        toProfile();
        app.click(R.id.bind_tv);
        // recreated (e.g. rotated) on the number page, then again on the code page
        app.waitFor(BindPhoneActivity.class).recreate();
        app.step();
        // After recreation exactly one fragment is attached, so the restored number page is not
        // added a second time.
        assertEquals(1, ((BindPhoneActivity) app.front()).getSupportFragmentManager().getFragments().size());
        type(R.id.phone_et, "13700000002");
        app.click(R.id.bind_btn);
        assertTrue(app.until(() -> app.view(R.id.code_et) != null, 3000));
        // Recreated again, this time on the code page; the typed code must still bind the phone.
        app.front().recreate();
        app.step();
        type(R.id.code_et, app.server.lastSmsCode("13700000002"));
        app.click(R.id.code_btn);
        app.waitFor(HomeActivity.class);
        assertEquals("13700000002", prefs().getString("mobile", null));
    }

    @Test
    public void setThenChangeThePassword() {
        // A user registered by SMS code has no password, so the set-password path opens.
        register("13900000003");
        toProfile();
        assertEquals("设置密码", text(R.id.password_tv));
        app.click(R.id.password_tv);
        app.waitFor(SettingPasswordActivity.class);
        // The old-password row is hidden when no password has been set.
        assertEquals(View.GONE, app.view(R.id.old_password_ll).getVisibility());
        // a refused password is told and the screen stays
        type(R.id.new_password_et, "ab1");
        type(R.id.check_password_et, "ab1");
        app.click(R.id.submit_btn);
        assertTrue(app.until(() -> "密码设定失败".equals(toast()), 5000));
        // Gives a late finish time to happen before checking that the screen is still in front.
        app.run(300);
        assertTrue(app.front() instanceof SettingPasswordActivity);
        type(R.id.new_password_et, "first123");
        type(R.id.check_password_et, "first123");
        app.click(R.id.submit_btn);
        assertTrue(app.until(() -> "密码设定成功".equals(toast()), 5000));
        app.waitFor(HomeActivity.class);
        // Once a password is set, the stored ipwd flag becomes 1.
        assertEquals(1, prefs().getInt("ipwd", 0));
        toProfile();
        assertEquals("修改密码", text(R.id.password_tv));
        app.click(R.id.password_tv);
        app.waitFor(SettingPasswordActivity.class);
        // With a password now set, the old-password row is shown.
        assertEquals(View.VISIBLE, app.view(R.id.old_password_ll).getVisibility());
        type(R.id.old_password_et, "first123");
        type(R.id.new_password_et, "second45");
        type(R.id.check_password_et, "second45");
        app.click(R.id.submit_btn);
        assertTrue(app.until(() -> "密码修改成功".equals(toast()), 5000));
        app.waitFor(HomeActivity.class);
    }

    /** Plays the gallery: answers the pick with the image the test put there. */
    public static class Gallery extends Activity {
        /**
         * Static because the test sets it before Robolectric creates the activity; each test that
         * uses Gallery sets it first.
         */
        static Uri picked;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Answers the pick at once with the prepared file's URI, as a gallery would after a
            // choice.
            setResult(RESULT_OK, new Intent().setData(picked));
            finish();
        }
    }

    @Test
    public void aPickedImageIsSavedSquareAndBecomesTheRoundAvatar() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // An opaque 120 × 90 image, wider than tall, so cropping to a square has something to cut.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.picked = Uri.fromFile(image);
        ComponentName gallery = new ComponentName(RuntimeEnvironment.getApplication(), Gallery.class);
        // Registers Gallery with the package manager and gives it a GET_CONTENT image filter, so
        // the app's image pick resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gallery, filter);

        signIn();
        toProfile();
        // A second's run lets the profile finish loading before the header is tapped.
        app.run(1000);
        // the pick waits for the storage permission it asks for, and goes on once the user grants it
        app.click(R.id.header_tv);
        // The header tap asks for a permission; the test reads back what was asked and grants
        // exactly that.
        ShadowActivity.PermissionsRequest asked = shadowOf(app.front()).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Delivers the grant to the activity as the system would once the user accepts.
        app.front().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        app.step();
        app.waitFor(PersonalInfoActivity.class);
        app.run(1000);
        Drawable avatar = ((ImageView) app.view(R.id.header_iv)).getDrawable();
        assertTrue(String.valueOf(avatar), avatar instanceof CircleDrawable);
        // 90 is the shorter side of 120 × 90, the side length the centre crop keeps.
        assertEquals(90, avatar.getIntrinsicWidth());
        // the 120 x 90 image is saved centre-cropped to 1:1
        File saved = new File(Environment.getExternalStorageDirectory(), "temp").listFiles()[0];
        Bitmap square = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(90, square.getWidth());
        assertEquals(90, square.getHeight());
    }

    @Test
    public void signOutClearsTheUserAndMineAsksToSignIn() {
        signIn();
        toProfile();
        app.click(R.id.quit_ll);
        app.waitFor(HomeActivity.class);
        assertEquals("请登录", text(R.id.username_tv));
        assertEquals("", text(R.id.uid_tv));
        // After sign-out the stored user reads back with the text "null" as its token.
        assertEquals("null", SharePreferenceUtil.getUserInfo(RuntimeEnvironment.getApplication()).getToken());
        app.click(R.id.user_rl);
        app.waitFor(LoginActivity.class);
    }

    // ---- rules and error paths

    @Test
    public void malformedInputIsCaughtBeforeAnyRequest() {
        toLogin();
        // Twelve digits: sign-in is disabled and the length toast shows before any request.
        type(R.id.phone_et, "138001380001");
        assertFalse(app.view(R.id.login_btn).isEnabled());
        assertEquals("抱歉，手机号超出长度", toast());
        type(R.id.phone_et, SEEDED);
        assertTrue(app.view(R.id.login_btn).isEnabled());
        app.click(R.id.login_btn);
        // An empty password is refused with its own toast.
        assertEquals("密码不能为空", toast());
        type(R.id.password_et, "ab1");
        app.click(R.id.login_btn);
        // A password shorter than six characters is refused with the 6–16 characters toast.
        assertEquals("请输入6-16位密码，只能是数字与字母的组合", toast());
        app.run(300);
        // None of the checks above reached the server.
        assertEquals(0, app.server.requestCount("/aos/user/mb/login"));
        app.click(R.id.register_tv);
        app.waitFor(RegisterActivity.class);
        // The register screen applies the same length rule to its mobile field.
        type(R.id.mobile_et, "139000000012");
        assertFalse(app.view(R.id.request_code_btn).isEnabled());
        assertEquals("抱歉，手机号超出长度", toast());
    }

    @Test
    public void wrongPasswordOrCodeIsAnsweredByTheServer() {
        toLogin();
        type(R.id.phone_et, SEEDED);
        // A wrong password for the seeded user; the server answers with the wrong-password toast.
        type(R.id.password_et, "abc124");
        app.click(R.id.login_btn);
        assertTrue(app.until(() -> "密码错误".equals(toast()), 5000));
        // An unregistered number, with the wrong password still in its field, gives the
        // not-registered toast.
        type(R.id.phone_et, "13900009999");
        app.click(R.id.login_btn);
        assertTrue(app.until(() -> "该手机号未注册".equals(toast()), 5000));
        assertTrue(app.front() instanceof LoginActivity);
        assertEquals("null", SharePreferenceUtil.getUserInfo(RuntimeEnvironment.getApplication()).getToken());
        app.click(R.id.code_login_tv);
        app.waitFor(RegisterActivity.class);
        ViewGroup title = app.view(R.id.title_layout);
        // The screen title is the second child of the title layout.
        assertEquals("验证码登录", ((TextView) title.getChildAt(1)).getText().toString());
        type(R.id.mobile_et, SEEDED);
        app.click(R.id.request_code_btn);
        app.waitFor(RequestCodeActivity.class);
        // Five digits keeps the code sign-in disabled.
        type(R.id.code_et, "12345");
        assertFalse(app.view(R.id.login_btn).isEnabled());
        String code = app.server.lastSmsCode(SEEDED);
        // Sends a six-digit code that differs from the issued one, whichever it is.
        type(R.id.code_et, code.equals("000000") ? "111111" : "000000");
        app.click(R.id.login_btn);
        assertTrue(app.until(() -> "验证码错误".equals(toast()), 5000));
        assertTrue(app.front() instanceof RequestCodeActivity);
        // A failed code sign-in stores nothing.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void loggedOutTokenNullSendsNoTokenCheck() {
        mineTab();
        app.run(500);
        // Other /aos/ requests went out, so the network was in use; only the token check was
        // skipped because no token was stored.
        assertTrue(app.server.requestCount("/aos/") > 0);
        assertEquals(0, app.server.requestCount("/aos/user/token/chk"));
        assertEquals("请登录", text(R.id.username_tv));
    }

    @Test
    public void bindRejectsALongNumberAndAWrongCode() {
        toLogin();
        app.click(R.id.qq_tv);
        app.waitFor(HomeActivity.class);
        toProfile();
        app.click(R.id.bind_tv);
        app.waitFor(BindPhoneActivity.class);
        // Twelve digits: the bind screen shows its 11-digit toast and disables the button.
        type(R.id.phone_et, "137000000021");
        assertEquals("请输入11位手机号", toast());
        assertFalse(app.view(R.id.bind_btn).isEnabled());
        // The clear icon empties the number field.
        app.click(R.id.cancel_iv);
        assertEquals("", text(R.id.phone_et));
        type(R.id.phone_et, SEEDED);
        app.click(R.id.bind_btn);
        // A number already bound to another user is refused by the server.
        assertTrue(app.until(() -> "该手机号已被绑定".equals(toast()), 5000));
        type(R.id.phone_et, "13700000002");
        app.click(R.id.bind_btn);
        assertTrue(app.until(() -> app.view(R.id.code_et) != null, 3000));
        String code = app.server.lastSmsCode("13700000002");
        type(R.id.code_et, code.equals("000000") ? "111111" : "000000");
        app.click(R.id.code_btn);
        assertTrue(app.until(() -> "验证码错误".equals(toast()), 5000));
        // After the wrong code the app returns to Home, and the user's mobile stays unset.
        app.waitFor(HomeActivity.class);
        assertEquals("null", prefs().getString("mobile", null));
    }

    @Test
    public void passwordsThatDoNotMatchOrAWrongOldPasswordAreRefused() {
        signIn();
        toProfile();
        app.click(R.id.password_tv);
        app.waitFor(SettingPasswordActivity.class);
        type(R.id.old_password_et, "abc123");
        type(R.id.new_password_et, "new12345");
        // Submit stays disabled until the confirmation field has text.
        assertFalse(app.view(R.id.submit_btn).isEnabled());
        type(R.id.check_password_et, "new12346");
        app.click(R.id.submit_btn);
        // The mismatch is caught on the device with a toast, and the screen stays open.
        assertEquals("您的密码不一致", toast());
        assertTrue(app.front() instanceof SettingPasswordActivity);
        type(R.id.old_password_et, "abc124");
        type(R.id.check_password_et, "new12345");
        app.click(R.id.submit_btn);
        assertTrue(app.until(() -> "密码修改失败".equals(toast()), 5000));
        // Only the wrong-old-password attempt reached the server; the mismatch sent no request.
        assertEquals(1, app.server.requestCount("/aos/user/mdf/pwd"));
        app.run(300);
        assertTrue(app.front() instanceof SettingPasswordActivity);
    }
}
