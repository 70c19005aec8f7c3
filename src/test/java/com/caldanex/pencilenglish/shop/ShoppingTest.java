/*
 * Drives the shopping screen of the running app through AppRunner and its test server. Each test
 * signs in and fills the cart or a buy-now list from course detail screens, then checks the rows,
 * the totals, edit mode, the coupon popup and the payment requests. The helpers wait on visible
 * text, on a rise in a path's request count or on a new popup, not on fixed delays. They read back
 * the parameters of the last request sent to a path. setUp builds a new AppRunner for every test
 * and tearDown closes it.
 */
package com.caldanex.pencilenglish.shop;

import static com.caldanex.pencilenglish.shop.CourseDetailTest.clickForToast;
import static com.caldanex.pencilenglish.shop.CourseDetailTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caldanex.pencilenglish.AppRunner;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.activity.ShoppingActivity;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Cart and buy-now lists, editing, coupons, Alipay and WeChat orders (never paid). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ShoppingTest {
    /**
     * Path of the request that loads the shopping list; its parameters tell a cart list (ucart 1)
     * from a buy-now list (tid set, no ucart).
     */
    private static final String PRV = "/aos/pay/im/prv";
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Signs in and opens the cart with the courses added from their detail screens, or buys the last one now. */
    private void cart(boolean buyNow, int... tids) {
        app.signIn();
        for (int tid : tids) {
            open(app, CourseDetailActivity.class, tid);
            if (!buyNow) {
                // Only the cart mode taps the add view, and the toast proves each add succeeded
                // before the next course opens; buy-now mode just opens the detail screens.
                assertEquals("添加成功", clickForToast(app, app.view(R.id.shop_ll)));
            }
        }
        // buy_ll buys the course opened last, while shopping_iv opens the whole cart.
        app.click(buyNow ? R.id.buy_ll : R.id.shopping_iv);
        app.waitFor(ShoppingActivity.class);
        // The checkout label carries the number of listed courses, so waiting for it, e.g. 结算（2)
        // for tids 2 and 4, holds until the list has loaded.
        waitText(R.id.pay_tv, "结算（" + tids.length + ")");
    }

    private void waitText(int id, String expected) {
        // Polls until the text matches, then asserts again, so a timeout fails with the text
        // actually shown instead of going on unnoticed.
        app.until(() -> expected.equals(text(id)), 5000);
        assertEquals(expected, text(id));
        app.run(100);
    }

    private void after(String path, int click) {
        // The count is taken before the click so only a request the click causes ends the wait:
        // with 3 earlier requests to the path, the wait needs a fourth.
        int n = app.server.requestCount(path);
        app.click(click);
        assertTrue(path, app.until(() -> app.server.requestCount(path) > n, 5000));
        app.run(300);
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private View row(int i, int id) {
        // getChildAt counts only rows laid out on screen; the tall h1600dp screen set on the class
        // leaves room for every row these tests read.
        return ((ListView) app.view(R.id.course_lv)).getChildAt(i).findViewById(id);
    }

    private PopupWindow popup(int click) {
        // The popup shown before the click is kept so an older popup is not mistaken for the one
        // the click opens.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        app.click(click);
        app.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before, 5000);
        app.run(100);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private Map<String, String> last(String path) {
        // Parameters of the newest request to the path; with none received, get(-1) throws and the
        // test fails.
        List<Map<String, String>> all = app.server.received(path);
        return all.get(all.size() - 1);
    }

    @Test
    public void cartAndBuyNowListsWithTotals() {
        // Tid 2 lists at ￥29.9 and tid 4 alone later totals ￥39.9, so the two-course cart totals
        // 29.9 + 39.9 = ￥69.8.
        cart(false, 2, 4);
        assertEquals("1", last(PRV).get("ucart"));
        assertEquals("￥29.9", ((TextView) row(0, R.id.worth_tv)).getText().toString());
        assertEquals("少儿英语启蒙A", ((TextView) row(1, R.id.title_tv)).getText().toString());
        assertEquals("￥69.8", text(R.id.count_pay_tv));
        assertEquals("￥69.8", text(R.id.count_price_tv));
        assertEquals("结算（2)", text(R.id.pay_tv));
        // Tapping a row opens that course's detail screen with its tid as a string extra.
        row(1, R.id.item_ll).performClick();
        assertEquals("4", app.waitFor(CourseDetailActivity.class).getIntent().getStringExtra("TID"));
        app.run(500);
        // Buy now from that screen builds a one-course list, sent with tid and without ucart, so
        // the total falls to the single price.
        app.click(R.id.buy_ll);
        app.waitFor(ShoppingActivity.class);
        waitText(R.id.pay_tv, "结算（1)");
        assertEquals("4", last(PRV).get("tid"));
        assertNull(last(PRV).get("ucart"));
        assertEquals("￥39.9", text(R.id.count_pay_tv));
    }

    @Test
    public void aCartReplyCutOffWhileReadShowsTheFailureHint() {
        app.signIn();
        // The cut is set before the screen starts, so the very first list reply is the one cut
        // off.
        app.server.cutPath(PRV);
        app.start(ShoppingActivity.class, null);
        assertTrue(app.until(() -> app.view(R.id.shop_hint).isShown(), 5000));
    }

    @Test
    public void editSelectAllAndDelete() {
        cart(false, 2, 4, 6);
        app.click(R.id.edit_tv);
        assertEquals("取消", text(R.id.edit_tv));
        assertEquals(View.VISIBLE, app.view(R.id.bottom_edit_ll).getVisibility());
        assertEquals(View.VISIBLE, row(0, R.id.selected_rb).getVisibility());
        // With nothing ticked, delete is refused with a toast.
        assertEquals("请选中要删除的课程～", clickForToast(app, app.view(R.id.delete_tv)));
        // Ticking the second row, tid 4, makes delete send one rmv request with that id.
        row(1, R.id.selected_rb).performClick();
        app.click(R.id.delete_tv);
        waitText(R.id.pay_tv, "结算（2)");
        assertEquals("4", last("/aos/cart/rmv").get("id"));
        // Three courses total 29.9 + 39.9 + 19.9 (tid 6) = 89.7, so removing tid 4 leaves ￥49.8.
        assertEquals("￥49.8", text(R.id.count_price_tv));
        app.click(R.id.all_selected_tv);
        assertEquals("取消全选", text(R.id.all_selected_tv));
        // With every row ticked, delete goes to the clear path instead of rmv; the count is taken
        // first so only the new request counts.
        int n = app.server.requestCount("/aos/cart/clr");
        app.click(R.id.delete_tv);
        // The empty hint shows at once, before the clear request is seen.
        assertEquals(View.VISIBLE, app.view(R.id.shop_hint).getVisibility());
        assertTrue(app.until(() -> app.server.requestCount("/aos/cart/clr") > n, 5000));
        // an empty cart: the price list fails and the hint leads home
        app.start(ShoppingActivity.class, null);
        assertTrue(app.until(() -> app.view(R.id.shop_hint).isShown(), 5000));
        app.click(R.id.seek_home_tv);
        app.waitFor(HomeActivity.class);
    }

    @Test
    public void tickedRowsAndTheDeleteColourOutlastARedraw() {
        cart(false, 2, 4, 6);
        app.click(R.id.edit_tv);
        row(0, R.id.selected_rb).performClick();
        ((BaseAdapter) ((ListView) app.view(R.id.course_lv)).getAdapter()).notifyDataSetChanged();
        app.step();
        assertTrue(((RadioButton) row(0, R.id.selected_rb)).isChecked());
        row(1, R.id.selected_rb).performClick();
        row(0, R.id.selected_rb).performClick();
        // Row 1 is still ticked after row 0 is unticked, so the delete button keeps the red
        // #fa4848.
        assertEquals(Color.parseColor("#fa4848"), ((ColorDrawable) app.view(R.id.delete_tv).getBackground()).getColor());
        app.click(R.id.delete_tv);
        waitText(R.id.pay_tv, "结算（2)");
        assertEquals("4", last("/aos/cart/rmv").get("id"));
    }

    @Test
    public void deletingSomeNeverClearsTheCartAndBuyNowNeverClearsIt() {
        cart(false, 2, 4);
        app.click(R.id.edit_tv);
        // Leaving edit mode and coming back clears the tick: the next tap on row 0 ticks it again,
        // as the rmv for tid 2 shows; had the tick survived, that tap would have cleared it.
        row(0, R.id.selected_rb).performClick();
        app.click(R.id.edit_tv);
        app.click(R.id.edit_tv);
        row(0, R.id.selected_rb).performClick();
        app.click(R.id.delete_tv);
        waitText(R.id.pay_tv, "结算（1)");
        assertEquals("2", last("/aos/cart/rmv").get("id"));

        open(app, CourseDetailActivity.class, 6);
        // In the buy-now list even select-all removes by id through rmv and never calls clr, so
        // the cart's one course survives, as the reopened cart shows.
        app.click(R.id.buy_ll);
        app.waitFor(ShoppingActivity.class);
        waitText(R.id.count_pay_tv, "￥19.9");
        app.click(R.id.edit_tv);
        app.click(R.id.all_selected_tv);
        assertEquals("移除失败", clickForToast(app, app.view(R.id.delete_tv)));
        assertEquals("6", last("/aos/cart/rmv").get("id"));
        app.run(300);
        assertEquals(0, app.server.requestCount("/aos/cart/clr"));
        app.start(ShoppingActivity.class, null);
        waitText(R.id.pay_tv, "结算（1)");
    }

    @Test
    public void couponsUsableAndUnusableAmountAndDismiss() {
        // Tids 2 and 13: the guse request carries the total as tol 39.8 and the count as cot 2, so
        // tid 13 costs 39.8 − 29.9 = 9.9.
        cart(false, 2, 13);
        PopupWindow pw = popup(R.id.discount_tv);
        assertEquals("39.8", last("/aos/bonus/guse").get("tol"));
        assertEquals("2", last("/aos/bonus/guse").get("cot"));
        ListView coupons = pw.getContentView().findViewById(R.id.bonus_lv);
        String[] shown = {"￥5", "￥20", "8折", "￥10", "9折"};
        boolean[] usable = {true, false, false, true, false};
        // A coupon can be picked only when its row has a click listener; here the first and fourth
        // rows.
        for (int i = 0; i < 5; i++) {
            View item = coupons.getChildAt(i);
            assertEquals(shown[i], ((TextView) item.findViewById(R.id.bonus_tv)).getText().toString());
            assertEquals(usable[i], item.findViewById(R.id.itemView).hasOnClickListeners());
        }
        // the row view of a usable coupon, reused for an expired one, can no longer be picked
        View recycled = coupons.getAdapter().getView(4, coupons.getChildAt(0), coupons);
        assertFalse(recycled.findViewById(R.id.itemView).hasOnClickListeners());

        // Picking the ￥10 coupon closes the popup and takes 10 off: 39.8 − 10 = ￥29.8.
        coupons.getChildAt(3).findViewById(R.id.itemView).performClick();
        assertFalse(pw.isShowing());
        assertEquals("-￥10", text(R.id.bonus_tv));
        assertEquals("-￥10", text(R.id.discount_tv));
        assertEquals("￥29.8", text(R.id.count_pay_tv));
        assertEquals(View.VISIBLE, app.view(R.id.discount_hint_tv).getVisibility());

        pw = popup(R.id.discount_tv);
        // Dismissing without a choice drops the coupon: no discount, the full 39.8 again and the
        // hint hidden.
        pw.getContentView().findViewById(R.id.dismiss_tv).performClick();
        assertFalse(pw.isShowing());
        assertEquals("暂无可用红包", text(R.id.discount_tv));
        assertEquals("-￥0.0", text(R.id.bonus_tv));
        assertEquals("￥39.8", text(R.id.count_pay_tv));
        assertEquals(View.GONE, app.view(R.id.discount_hint_tv).getVisibility());
    }

    @Test
    public void aDiscountCouponCutsTheTotalAndGoesWithTheOrderUntilEditing() {
        cart(false, 2, 4);
        ListView coupons = popup(R.id.discount_tv).getContentView().findViewById(R.id.bonus_lv);
        // The third coupon takes ￥14.0 off 69.8, leaving 55.8.
        coupons.getChildAt(2).findViewById(R.id.itemView).performClick();
        assertEquals("-￥14.0", text(R.id.bonus_tv));
        assertEquals("￥55.8", text(R.id.count_pay_tv));
        after("/aos/pay/im/alx", R.id.pay_ll);
        // The Alipay order request carries the chosen coupon as ubid 303, and ucart 1 marks a cart
        // order.
        assertEquals("303", last("/aos/pay/im/alx").get("ubid"));
        assertEquals("1", last("/aos/pay/im/alx").get("ucart"));

        // Entering and leaving edit mode clears the coupon, so the next order goes without ubid.
        app.click(R.id.edit_tv);
        app.click(R.id.edit_tv);
        assertEquals("请选择优惠券", text(R.id.discount_tv));
        assertEquals("￥69.8", text(R.id.count_pay_tv));
        after("/aos/pay/im/alx", R.id.pay_ll);
        assertNull(last("/aos/pay/im/alx").get("ubid"));
    }

    @Test
    public void alipayOrderStaysUnpaid() {
        cart(true, 2);
        PopupWindow pw = popup(R.id.pay_mode_rl);
        // Picking Alipay closes the mode popup and relabels the pay mode.
        pw.getContentView().findViewById(R.id.alipay_ll).performClick();
        assertFalse(pw.isShowing());
        assertEquals("支付宝支付", text(R.id.pay_mode_tv));
        // PayTask answers 5000 on its worker thread: not paid
        assertEquals("未知错误", clickForToast(app, app.view(R.id.pay_ll)));
        Map<String, String> sent = last("/aos/pay/im/alx");
        assertEquals("2", sent.get("tid"));
        assertNull(sent.get("ubid"));
        // After the failed payment the app stays on the shopping screen, and the second row of the
        // course's list on its detail screen is still disabled.
        app.run(2500);
        assertTrue(app.front() instanceof ShoppingActivity);
        open(app, CourseDetailActivity.class, 2);
        assertFalse(((ListView) app.view(R.id.course_list_lv)).getChildAt(1).findViewById(R.id.itemView).isEnabled());
    }

    @Test
    public void wechatPayRequestGoesToTheSdkUnpaid() {
        cart(true, 2);
        PopupWindow pw = popup(R.id.pay_mode_rl);
        pw.getContentView().findViewById(R.id.wx_ll).performClick();
        assertEquals("微信支付", text(R.id.pay_mode_tv));
        int toasts = ShadowToast.shownToastCount();
        after("/aos/pay/im/mp", R.id.pay_ll);
        assertEquals("2", last("/aos/pay/im/mp").get("tid"));
        Intent sent = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Keeps the last broadcast with the tid action, the one the WeChat order sends.
            sent = "android.intent.action.tid".equals(i.getAction()) ? i : sent;
        }
        assertEquals("2", sent.getStringExtra("tid"));
        // No Alipay request, no new toast and no change of screen: the WeChat order only sends its
        // request and the broadcast.
        assertEquals(0, app.server.requestCount("/aos/pay/im/alx"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(app.front() instanceof ShoppingActivity);
        open(app, CourseDetailActivity.class, 2);
        assertFalse(((ListView) app.view(R.id.course_list_lv)).getChildAt(1).findViewById(R.id.itemView).isEnabled());
    }
}
