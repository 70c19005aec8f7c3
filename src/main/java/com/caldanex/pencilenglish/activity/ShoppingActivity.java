/*
 * Shows a list of courses to buy and lets the user remove entries, pick a coupon and a payment
 * method, then pay through Alipay or WeChat. initView binds the widgets, then initData reads the
 * stored user and the intent extras and loads the list through initCourseList. When the intent
 * carries extras, loading, deleting and paying all send the course id stored under TID; without
 * extras they send "ucart" for the whole cart. The list shown (unbuyBeans, countPrice), the
 * checked rows (mDeleteList) and the chosen coupon (mUbid) are shared by the click handlers, the
 * popups and the pay requests. An Alipay result comes back on a background thread and is handed to
 * mHandler, which toasts it and, on success, navigates away after two seconds.
 */
package com.caldanex.pencilenglish.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.adapter.BonusAdapter;
import com.caldanex.pencilenglish.adapter.ShoppingAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.http.request.RequestParams;
import com.caldanex.pencilenglish.module.ResultModule;
import com.caldanex.pencilenglish.module.course.CourseBonusModule;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.pay.PayModule;
import com.caldanex.pencilenglish.module.pay.ShopModule;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 购物车
 */
public class ShoppingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Rows from the latest successful load. Each reload replaces this list, and the new adapter is
     * built on the new list.
     */
    private List<ShopModule.DataBean.LstBean> unbuyBeans = new ArrayList<>();
    private ListView mCourseLv;
    private TextView mCountPayTv;
    private TextView mCountPriceTv;
    private TextView mPayTv;

    private LinearLayout mBottomPayLL;
    private TextView mEditTv;

    /**
     * STATE_EDIT and STATE_NORMAL are the values of mEditState; STATE_NORMAL and
     * STATE_ALL_SELECTED are the values of mSelectedState.
     */
    private static final int STATE_EDIT = 1;
    private static final int STATE_NORMAL = 2;
    private static final int STATE_ALL_SELECTED = 3;

    /**
     * Edit mode shows the per-row check buttons and the delete bar in place of the pay bar. Only
     * the edit_tv click toggles it.
     */
    private int mEditState = STATE_NORMAL;
    private TextView mAllSelectedTv;
    private TextView mDeleteTv;
    private LinearLayout mBottomEditLL;

    /**
     * Decides whether the next all_selected_tv click selects every row or clears them. The
     * adapter's listener sets it back to STATE_NORMAL when a row is unchecked.
     */
    private int mSelectedState = STATE_NORMAL;

    private ShoppingAdapter adapter;

    private TextView mDiscountTv;
    private TextView mBonusTv;
    private TextView mDiscountHintTv;

    private RelativeLayout mPayModeRL;
    private TextView mPayModeTv;
    private ImageView mPayModeIv;
    /**
     * Set only by the pay-mode popup. Any value other than MODE_ALIPAY takes the WeChat branch in
     * onClick.
     */
    private static final int MODE_ALIPAY = 4;
    private static final int MODE_WX = 5;
    private int mCurrentPayMode = MODE_ALIPAY;

    private LinearLayout mPayLL;
    private RelativeLayout mShopMain;
    private RelativeLayout mShopHint;
    private TextView mSeekHomeTv;
    private IWXAPI api;
    /**
     * Coupon id picked in the coupon popup, or null for no coupon. The pay requests add it as
     * "ubid" only when it is not null.
     */
    private String mUbid;
    /**
     * Total sent by the server for the loaded rows. The price labels, the coupon maths and the
     * "tol" coupon request parameter are all based on it.
     */
    private double countPrice;

    /**
     * Intent extras read in initData. Non-null switches every request to single-course mode, keyed
     * by TID.
     */
    private Bundle bundle;
    /**
     * Rows checked in edit mode. The adapter callbacks add a row only when it is not already
     * present, and select-all fills the list with every loaded row. Each successful reload clears
     * it.
     */
    private List<ShopModule.DataBean.LstBean> mDeleteList = new ArrayList<>();
    /**
     * Key for the course id, both in the incoming extras and in the request parameters.
     */
    public static final String TID = "tid";
    /**
     * User info read once in initData. Its token goes into the load, coupon and remove-all
     * requests.
     */
    private UserInfoModule.DataBean dataBean;

    /**
     * "what" value of the Alipay result message. handleMessage never reads it.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created on the activity's thread, so the Alipay worker thread can hand its result to UI code
     * through this handler. msg.obj is the map returned by PayTask.payV2.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            Map<String, String> payResult = (Map<String, String>) msg.obj;

            // Every status string other than the four listed gets the "未知错误" toast.
            String resultInfo = payResult.get("resultStatus");
            // 判断resultStatus 为9000则代表支付成功
            switch (resultInfo) {
                case "9000":
                    Util.showShortToast(IApplication.getInstance(), "订单支付成功");
                    // The success toast shows at once, and the follow-up runs 2000 ms later on
                    // this handler. onDestroy drops it if the activity is gone first.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Single-course purchase: fetch that course's detail and open one of
                            // two detail screens.
                            if (bundle != null) {
                                String tid = bundle.getString(TID);
                                RequestCenter.requestCourseDetail(tid, new DisposeDataListener() {
                                    @Override
                                    public void onSuccess(Object responseObj) {
                                        CourseDetailModule courseDetailModule = (CourseDetailModule) responseObj;
                                        // isone 1 opens CourseDetailActivity and isone 0 opens
                                        // CourseJoinDetailActivity. Any other value only logs.
                                        if (courseDetailModule.getData().getIsone() == 1) {
                                            Intent intent = new Intent(mContext, CourseDetailActivity.class);
                                            // This local Bundle hides the field. The id is passed
                                            // under the upper-case key "TID", not under the
                                            // lower-case TID constant read here.
                                            Bundle bundle = new Bundle();
                                            bundle.putString("TID", tid);
                                            intent.putExtras(bundle);
                                            mContext.startActivity(intent);
                                        } else if (courseDetailModule.getData().getIsone() == 0) {
                                            Intent intent = new Intent(mContext, CourseJoinDetailActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("TID", tid);
                                            intent.putExtras(bundle);
                                            mContext.startActivity(intent);
                                        } else {
                                            Log.e(TAG, "返回数据错误");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Object reasonObj) {
                                        Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                                    }
                                });
                            } else {
                                // Whole-cart purchase: ask the server to empty the cart and open
                                // HomeActivity with a "shop" extra. The activity starts at once
                                // and does not wait for the remove reply.
                                UserInfoModule.DataBean dataBean = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
                                RequestParams requestParams = new RequestParams();
                                requestParams.put("token", dataBean.getToken());
                                RequestCenter.requestRemoveAllShop(requestParams, new DisposeDataListener() {
                                    @Override
                                    public void onSuccess(Object responseObj) {
                                        Log.e(TAG, responseObj.toString());
                                    }

                                    @Override
                                    public void onFailure(Object reasonObj) {
                                        Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                                    }
                                });
                                Intent intent = new Intent(ShoppingActivity.this, HomeActivity.class);
                                intent.putExtra("shop", "shop");
                                startActivity(intent);
                            }
                        }
                    }, 2000);
                    break;
                // The statuses below only show a toast; the list and the coupon stay as they were.
                case "8000":
                    Util.showShortToast(IApplication.getInstance(), "正在处理中");
                    break;

                case "6002":
                    Util.showShortToast(IApplication.getInstance(), "网络连接错误");
                    break;
                case "6001":
                    Util.showShortToast(IApplication.getInstance(), "取消支付");
                    break;
                default:
                    Util.showShortToast(IApplication.getInstance(), "未知错误");

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same app id is set in onCreate and on each WeChat PayReq; api is the object that
        // later sends that request.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        // The layout must be set before initView looks up its views. initView must run before
        // initData, which sets listeners on those views.
        setContentView(R.layout.activity_shopping_activity);
        initView();
        initData();
    }

    private void initData() {
        // Set before any request is made, because the popups and the navigation code use mContext.
        mContext = this;
        dataBean = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
        Intent intent = getIntent();
        bundle = intent.getExtras();
        // false: the first load starts outside edit mode, so the rows show no check buttons.
        initCourseList(false);
        mEditTv.setOnClickListener(this);
        mAllSelectedTv.setOnClickListener(this);
        mDeleteTv.setOnClickListener(this);
        // Starting coupon state: none chosen, hint hidden. The dismiss button in the coupon popup
        // and the edit toggle return to the same state.
        mDiscountHintTv.setVisibility(View.GONE);
        mDiscountTv.setText("请选择优惠券");
        mDiscountTv.setOnClickListener(this);
        mPayModeRL.setOnClickListener(this);
        mPayLL.setOnClickListener(this);
        mSeekHomeTv.setOnClickListener(this);
    }

    /**
     * Asks the server for coupons matching the current total and item count, then always opens the
     * coupon popup. On failure it opens it with null, so only the dismiss button does anything.
     */
    private void initDiscount() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("token", dataBean.getToken());
        // countPrice is sent as Java prints a double, for example 99.0 becomes "99.0".
        requestParams.put("tol", String.valueOf(countPrice));
        // The count is the number of rows loaded, not the number selected.
        requestParams.put("cot", String.valueOf(unbuyBeans.size()));
        RequestCenter.requestCourseBonus(requestParams, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                Log.e(TAG, responseObj.toString());
                CourseBonusModule courseBonusModule = (CourseBonusModule) responseObj;
                showPopupBonus(courseBonusModule);
            }

            @Override
            public void onFailure(Object reasonObj) {
                showPopupBonus(null);
                Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
            }
        });
    }

    /**
     * Reloads the list from the server and replaces unbuyBeans, countPrice and the adapter. showButtons
     * sets whether the per-row selection buttons are shown (true in edit mode).
     */
    private void initCourseList(final boolean showButtons) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("token", dataBean.getToken());
        // Same branch as in the pay requests: one course by its id, or the whole cart via "ucart"
        // set to 1.
        if (bundle != null) {
            requestParams.put(TID, bundle.getString(TID));
        } else {
            requestParams.put("ucart", String.valueOf(1));
        }
        RequestCenter.requestAllShop(requestParams, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                ShopModule shopModule = (ShopModule) responseObj;
                unbuyBeans = shopModule.getData().getLst();
                countPrice = shopModule.getData().getTotal();
                // Success shows the list and hides the empty-cart hint; onFailure below does the
                // reverse.
                mShopMain.setVisibility(View.VISIBLE);
                mShopHint.setVisibility(View.GONE);
                // A new adapter is made on every load. The edit and select-all clicks then act on
                // this instance through the adapter field.
                adapter = new ShoppingAdapter(unbuyBeans);
                if (showButtons) {
                    adapter.setButtonShow(true);
                } else {
                    adapter.setButtonShow(false);
                }
                mCourseLv.setAdapter(adapter);
                Util.setListViewHeightBasedOnChildren(mCourseLv);
                mCourseLv.setFocusable(false);
                // Both total labels get the plain server total, with no coupon subtracted.
                mCountPayTv.setText("￥" + countPrice);
                mCountPriceTv.setText("￥" + countPrice);
                // The pay button shows how many rows were loaded, for example "结算（3)" for three
                // rows.
                mPayTv.setText("结算（" + unbuyBeans.size() + ")");

                // Rows checked before the reload belong to the old list, so they are dropped.
                if (mDeleteList.size() > 0) {
                    mDeleteList.clear();
                }

                // Each row toggle from the adapter keeps mDeleteList in step with the checked
                // rows.
                adapter.setSelectedListener(new ShoppingAdapter.SelectedListener() {
                    @Override
                    public void selectedDeleteListener(boolean isChecked, ShopModule.DataBean.LstBean lstBean) {
                        if (isChecked) {
                            if (!mDeleteList.contains(lstBean)) {
                                mDeleteList.add(lstBean);
                            }
                        } else {
                            mDeleteList.remove(lstBean);
                        }
                    }

                    @Override
                    public void selectedBgListener(boolean isChecked) {
                        if (isChecked) {
                            // Once no row stays selected, the select-all label resets and the
                            // delete button turns grey.
                            mDeleteTv.setBackgroundColor(Color.parseColor("#fa4848"));
                        } else {
                            // Clearing a row also ends select-all, so the next all_selected_tv
                            // click selects every row again.
                            mAllSelectedTv.setText("全选");
                            mSelectedState = STATE_NORMAL;
                            mDeleteTv.setBackgroundColor(Color.parseColor("#c8c8c8"));
                        }
                    }
                });
            }

            @Override
            public void onFailure(Object reasonObj) {
                // Any load failure shows the empty-cart hint, the same view as an empty cart.
                Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                mShopMain.setVisibility(View.GONE);
                mShopHint.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Runs once from onCreate after setContentView. Every widget field used later is assigned
        // here.
        mCourseLv = (ListView) findViewById(R.id.course_lv);
        mCountPayTv = (TextView) findViewById(R.id.count_pay_tv);
        mCountPriceTv = (TextView) findViewById(R.id.count_price_tv);
        mPayTv = (TextView) findViewById(R.id.pay_tv);
        mBottomPayLL = (LinearLayout) findViewById(R.id.bottom_pay_ll);
        mBottomEditLL = (LinearLayout) findViewById(R.id.bottom_edit_ll);
        mEditTv = (TextView) findViewById(R.id.edit_tv);
        mDeleteTv = (TextView) findViewById(R.id.delete_tv);
        mAllSelectedTv = (TextView) findViewById(R.id.all_selected_tv);
        mDiscountHintTv = (TextView) findViewById(R.id.discount_hint_tv);

        mDiscountTv = (TextView) findViewById(R.id.discount_tv);
        mBonusTv = (TextView) findViewById(R.id.bonus_tv);
        mPayModeRL = (RelativeLayout) findViewById(R.id.pay_mode_rl);
        mPayModeTv = (TextView) findViewById(R.id.pay_mode_tv);
        mPayModeIv = (ImageView) findViewById(R.id.pay_mode_iv);
        mPayLL = (LinearLayout) findViewById(R.id.pay_ll);
        mShopMain = (RelativeLayout) findViewById(R.id.shop_main);
        mShopHint = (RelativeLayout) findViewById(R.id.shop_hint);
        mSeekHomeTv = (TextView) findViewById(R.id.seek_home_tv);
    }


    @Override
    public void onClick(View v) {
        // Edit, select-all and delete act on the list. discount_tv and pay_mode_rl open popups,
        // pay_ll starts payment and seek_home_tv leaves the page.
        switch (v.getId()) {
            case R.id.edit_tv://编辑
                // Both branches reset any chosen coupon (mUbid) and show the undiscounted total.
                // Re-setting the adapter redraws the rows with the new button visibility, all
                // unchecked, so the selection starts empty in both branches.
                mDeleteList.clear();
                mSelectedState = STATE_NORMAL;
                adapter.setAllSelected(false);
                mAllSelectedTv.setText("全选");
                mDeleteTv.setBackgroundColor(Color.parseColor("#c8c8c8"));
                // Entering edit mode swaps the pay bar for the edit bar and shows the row buttons;
                // leaving does the opposite.
                if (mEditState == STATE_NORMAL) {
                    adapter.setButtonShow(true);
                    mCourseLv.setAdapter(adapter);
                    mEditTv.setText("取消");
                    mEditState = STATE_EDIT;
                    mBottomPayLL.setVisibility(View.GONE);
                    mBottomEditLL.setVisibility(View.VISIBLE);
                    mUbid = null;
                    mDiscountTv.setText("请选择优惠券");
                    mBonusTv.setText("-￥0.0");
                    mDiscountHintTv.setVisibility(View.GONE);
                    mCountPayTv.setText("￥" + countPrice);
                } else {
                    adapter.setButtonShow(false);
                    mCourseLv.setAdapter(adapter);
                    mEditTv.setText("编辑");
                    mEditState = STATE_NORMAL;
                    mBottomEditLL.setVisibility(View.GONE);
                    mBottomPayLL.setVisibility(View.VISIBLE);
                    mUbid = null;
                    mDiscountTv.setText("请选择优惠券");
                    mBonusTv.setText("-￥0.0");
                    mDiscountHintTv.setVisibility(View.GONE);
                    mCountPayTv.setText("￥" + countPrice);
                }
                break;
            case R.id.all_selected_tv://全选
                // Toggles between checking every row and checking none, keeping mDeleteList, the
                // label and the delete-button colour in step.
                if (mSelectedState == STATE_NORMAL) {
                    mSelectedState = STATE_ALL_SELECTED;
                    adapter.setAllSelected(true);
                    mCourseLv.setAdapter(adapter);
                    mAllSelectedTv.setText("取消全选");
                    mDeleteTv.setBackgroundColor(Color.parseColor("#fa4848"));
                    if (mDeleteList.size() > 0) {
                        mDeleteList.clear();
                    }
                    // Copies every loaded row, so mDeleteList and unbuyBeans end up the same size.
                    // For three rows that is 3 and 3, which the delete branch reads as the whole
                    // cart when bundle is null.
                    for (int i = 0; i < unbuyBeans.size(); i++) {
                        mDeleteList.add(unbuyBeans.get(i));
                    }
                } else {
                    // Clearing also resets the adapter so the redrawn rows come back unchecked.
                    mSelectedState = STATE_NORMAL;
                    adapter.setAllSelected(false);
                    mCourseLv.setAdapter(adapter);
                    mAllSelectedTv.setText("全选");
                    mDeleteTv.setBackgroundColor(Color.parseColor("#c8c8c8"));
                    if (mDeleteList.size() > 0) {
                        mDeleteList.clear();
                    }
                }
                break;
            case R.id.delete_tv://删除
                // This local hides the dataBean field. The whole-cart branch reads the field
                // through this.dataBean, and the partial branch uses this local.
                UserInfoModule.DataBean dataBean = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
                // With nothing checked, delete only shows a toast.
                if (mDeleteList.size() > 0) {
                    // In whole-cart mode equal sizes mean "everything selected": the whole cart is
                    // removed with one request. The empty-cart hint is shown before the server replies.
                    if (bundle == null && mDeleteList.size() == unbuyBeans.size()) {
                        mShopMain.setVisibility(View.GONE);
                        mShopHint.setVisibility(View.VISIBLE);
                        RequestParams requestParams = new RequestParams();
                        requestParams.put("token", this.dataBean.getToken());
                        RequestCenter.requestRemoveAllShop(requestParams, new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj) {
                                Log.e(TAG, responseObj.toString());
                                // Success is detected only by the reply text containing "操作成功".
                                // Otherwise nothing was removed and the list comes back with its
                                // selection.
                                if (!responseObj.toString().contains("操作成功")) {
                                    Util.showShortToast(mContext, "移除失败");
                                    mShopMain.setVisibility(View.VISIBLE);
                                    mShopHint.setVisibility(View.GONE);
                                    return;
                                }
                                // On success the selection is emptied and the empty-cart hint
                                // stays. The list is not reloaded.
                                mDeleteList.clear();
                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                Util.showShortToast(mContext, "移除失败");
                                mShopMain.setVisibility(View.VISIBLE);
                                mShopHint.setVisibility(View.GONE);
                            }
                        });

                    } else {
                        // Partial delete, and every delete in single-course mode, goes through
                        // requestRemoveShop with the chosen course ids.
                        mShopMain.setVisibility(View.VISIBLE);
                        mShopHint.setVisibility(View.GONE);
                        // Joins the ids with commas and drops the trailing one: ids 5 and 7 give
                        // "5,7," and then "5,7". mDeleteList is non-empty here, so there is always
                        // a comma to remove.
                        String tids = "";
                        for (int i = 0; i < mDeleteList.size(); i++) {
                            tids = tids + mDeleteList.get(i).getTid() + ",";
                        }
                        tids = tids.substring(0, tids.length() - 1);
                        RequestParams requestParams = new RequestParams();
                        requestParams.put("id", tids);
                        requestParams.put("c", String.valueOf(1));
                        requestParams.put("token", dataBean.getToken());
                        Log.e(TAG, tids + "  TID");
                        RequestCenter.requestRemoveShop(requestParams, new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj) {
                                Log.e(TAG, responseObj.toString());
                                // Success is judged by the reply text containing "移除成功". A
                                // mismatch only shows a toast, and the list is reloaded either
                                // way.
                                if (!responseObj.toString().contains("移除成功")) {
                                    Util.showShortToast(mContext, "移除失败");
                                }

                                // The reload always asks for the whole cart with "ucart", even in
                                // single-course mode. It rebuilds the adapter with buttons shown,
                                // because the page stays in edit mode.
                                RequestParams requestParams = new RequestParams();
                                requestParams.put("token", ShoppingActivity.this.dataBean.getToken());
                                requestParams.put("ucart", String.valueOf(1));
                                RequestCenter.requestAllShop(requestParams, new DisposeDataListener() {
                                    @Override
                                    public void onSuccess(Object responseObj) {
                                        ShopModule shopModule = (ShopModule) responseObj;
                                        // Logs every returned title before the list is replaced.
                                        for (int i = 0; i < shopModule.getData().getLst().size(); i++) {
                                            Log.e(TAG, shopModule.getData().getLst().get(i).getTitle());
                                        }
                                        unbuyBeans = shopModule.getData().getLst();
                                        countPrice = shopModule.getData().getTotal();
                                        mShopMain.setVisibility(View.VISIBLE);
                                        mShopHint.setVisibility(View.GONE);
                                        adapter = new ShoppingAdapter(unbuyBeans);
                                        adapter.setButtonShow(true);
                                        mCourseLv.setAdapter(adapter);
                                        Util.setListViewHeightBasedOnChildren(mCourseLv);
                                        mCourseLv.setFocusable(false);
                                        mCountPayTv.setText("￥" + countPrice);
                                        mCountPriceTv.setText("￥" + countPrice);
                                        mPayTv.setText("结算（" + unbuyBeans.size() + ")");
                                        // Checks made on the old rows are dropped before the new
                                        // adapter reports toggles.
                                        if (mDeleteList.size() > 0) {
                                            mDeleteList.clear();
                                        }
                                        adapter.setSelectedListener(new ShoppingAdapter.SelectedListener() {
                                            @Override
                                            public void selectedDeleteListener(boolean isChecked, ShopModule.DataBean.LstBean lstBean) {
                                                if (isChecked) {
                                                    if (!mDeleteList.contains(lstBean)) {
                                                        mDeleteList.add(lstBean);
                                                    }
                                                } else {
                                                    mDeleteList.remove(lstBean);
                                                }
                                            }

                                            @Override
                                            public void selectedBgListener(boolean isChecked) {
                                                if (isChecked) {
                                                    mDeleteTv.setBackgroundColor(Color.parseColor("#fa4848"));
                                                } else {
                                                    mAllSelectedTv.setText("全选");
                                                    mSelectedState = STATE_NORMAL;
                                                    mDeleteTv.setBackgroundColor(Color.parseColor("#c8c8c8"));
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(Object reasonObj) {
                                        Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                                        mShopMain.setVisibility(View.GONE);
                                        mShopHint.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                            }
                        });

                        // Runs right after the request is sent, without waiting for the reply. The
                        // page stays in edit mode, and select-all and the delete button are reset.
                        mEditState = STATE_EDIT;
                        mAllSelectedTv.setText("全选");
                        mSelectedState = STATE_NORMAL;
                        mDeleteTv.setBackgroundColor(Color.parseColor("#c8c8c8"));
                    }
                } else {
                    Util.showShortToast(IApplication.getInstance(), "请选中要删除的课程～");
                }
                break;
            case R.id.discount_tv://优惠券
                // The coupon list depends on countPrice and the row count, so it is fetched again
                // each time it is opened.
                initDiscount();
                break;
            case R.id.pay_mode_rl://支付方式
                showPopupPayMode();
                break;
            case R.id.pay_ll://支付
                UserInfoModule.DataBean userInfo = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
                // Both pay branches build the same parameters: token, then the course id or
                // "ucart", plus "ubid" only when a coupon was chosen.
                if (mCurrentPayMode == MODE_ALIPAY) {
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("token", userInfo.getToken());
                    if (bundle != null) {
                        requestParams.put(TID, bundle.getString(TID));
                    } else {
                        requestParams.put("ucart", String.valueOf(1));
                    }
                    if (mUbid != null) {
                        requestParams.put("ubid", mUbid);
                    }

                    // The server reply carries the order string for the Alipay SDK. payV2 blocks
                    // until the user finishes, so it runs on a new thread and posts the result map
                    // to mHandler.
                    RequestCenter.requestAliPay(requestParams, new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            Log.e(TAG, responseObj.toString());
                            final ResultModule resultModule = (ResultModule) responseObj;

                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(ShoppingActivity.this);
                                    Map<String, String> result = alipay.payV2(resultModule.getResult().getData(), true);
                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }
                            };

                            // 在子线程中发起支付
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                        }
                    });
                } else {
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("token", userInfo.getToken());
                    if (bundle != null) {
                        requestParams.put(TID, bundle.getString(TID));
                    } else {
                        requestParams.put("ucart", String.valueOf(1));
                    }
                    if (mUbid != null) {
                        requestParams.put("ubid", mUbid);
                    }

                    // The server reply carries the WeChat prepay fields. They are copied into a
                    // PayReq and sent through api, and this method does not handle the payment
                    // result.
                    RequestCenter.requestWxPay(requestParams, new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            Log.e(TAG, responseObj.toString());
                            PayModule payModule = (PayModule) responseObj;
                            PayModule.DataBean data = payModule.getData();
                            PayReq req = new PayReq();
                            req.appId = "YOUR_WX_APP_ID";
                            req.partnerId = data.getPartnerId();
                            req.prepayId = data.getPrepayId();
                            req.nonceStr = data.getNonceStr();
                            // The SDK's PayReq fields are Strings, so the numeric time stamp is
                            // converted.
                            req.timeStamp = String.valueOf(data.getTimeStamp());
                            req.packageValue = data.get_package();
                            req.sign = data.getSign();
                            // In single-course mode the extras are broadcast under the
                            // "android.intent.action.tid" action before the request is sent. In
                            // whole-cart mode nothing is broadcast.
                            if (bundle != null) {
                                Intent intent = new Intent("android.intent.action.tid");
                                intent.putExtras(bundle);
                                sendBroadcast(intent);
                            }
                            api.sendReq(req);
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                        }
                    });
                }
                break;

            case R.id.seek_home_tv://去看看
                // Opens HomeActivity without extras, unlike the whole-cart payment success path.
                startActivity(HomeActivity.class);
                break;
        }
    }

    /**
     * 显示选支付方式popwindow
     */
    private void showPopupPayMode() {
        // A new full-width popup is built on every call and anchored at the bottom centre.
        PopupWindow popupWindow = new PopupWindow();
        View view = LayoutInflater.from(mContext).inflate(R.layout.popwindow_pay_mode_layout, null, false);
        popupWindow.setContentView(view);
        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // A background is set along with setOutsideTouchable(true) so that a tap outside the popup
        // closes it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//设置为透明色
        popupWindow.setOutsideTouchable(true);

        // 设置弹出窗体显示时的动画，从底部向上弹出
        TranslateAnimation ta = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
        ta.setInterpolator(new AccelerateInterpolator());
        ta.setDuration(100);
        view.startAnimation(ta);
        View parent = LayoutInflater.from(mContext).inflate(R.layout.activity_shopping_activity, null, false);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        LinearLayout aliPayLl = (LinearLayout) view.findViewById(R.id.alipay_ll);
        LinearLayout wxPayLl = (LinearLayout) view.findViewById(R.id.wx_ll);
        // Each option sets the label, the icon and mCurrentPayMode together and then closes the
        // popup. The chosen mode is used on the next pay_ll click.
        aliPayLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPayModeTv.setText("支付宝支付");
                mPayModeIv.setImageResource(R.drawable.icon_shopping_alipay_xxhdpi);
                mCurrentPayMode = MODE_ALIPAY;
                popupWindow.dismiss();
            }
        });
        wxPayLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPayModeTv.setText("微信支付");
                mPayModeIv.setImageResource(R.drawable.icon_shopping_wechat_xxhdpi);
                mCurrentPayMode = MODE_WX;
                popupWindow.dismiss();
            }
        });
    }

    /**
     * @param courseBonusModule 显示优惠券信息
     */
    private void showPopupBonus(CourseBonusModule courseBonusModule) {
        // Built the same way as the pay-mode popup: full width, at the bottom, sliding up.
        PopupWindow popupWindow = new PopupWindow();
        View view = LayoutInflater.from(mContext).inflate(R.layout.popwindow_course_bonus_layout, null, false);
        popupWindow.setContentView(view);
        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//设置为透明色
        popupWindow.setOutsideTouchable(true);

        // 设置弹出窗体显示时的动画，从底部向上弹出
        TranslateAnimation ta = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
        ta.setInterpolator(new AccelerateInterpolator());
        ta.setDuration(100);
        view.startAnimation(ta);
        View parent = LayoutInflater.from(mContext).inflate(R.layout.activity_shopping_activity, null, false);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // With null (a failed coupon request) the list stays empty. Only the dismiss button is
        // wired.
        if (courseBonusModule != null) {
            ListView bonusLv = (ListView) view.findViewById(R.id.bonus_lv);
            BonusAdapter adapter = new BonusAdapter(courseBonusModule.getData());
            bonusLv.setAdapter(adapter);
            adapter.setListener(new BonusAdapter.BonusListener() {
                @Override
                public void changeBonus(int vtype, int val, String ubid) {
                    // The coupon id is stored first, so the next pay request carries it whatever
                    // the display shows.
                    mUbid = ubid;
                    if (vtype == 1) {
                        mBonusTv.setText("-￥" + val + "");
                        mDiscountTv.setText("-￥" + val + "");
                        mCountPayTv.setText("￥" + Util.formatFloat((float) (countPrice - val), 1));
                    } else {
                        // Otherwise val is in tenths of the price paid: countPrice 100 and val 8 show
                        // a discount of 20.0 and pay 80.0, both rounded to one decimal.
                        mBonusTv.setText("-￥" + Util.formatFloat((float) ((10 - val) * countPrice / 10), 1));
                        mDiscountTv.setText("-￥" + Util.formatFloat((float) ((10 - val) * countPrice / 10), 1));
                        mCountPayTv.setText("￥" + Util.formatFloat((float) (val * countPrice / 10), 1));
                    }
                    // The hint appears whenever a coupon is applied; it is hidden again by dismiss
                    // or the edit toggle.
                    mDiscountHintTv.setVisibility(View.VISIBLE);
                    popupWindow.dismiss();
                }
            });
        }

        // Dismissing clears any chosen coupon and shows the full price again. Closing the popup by
        // an outside tap does not change the coupon.
        TextView dismissTv = (TextView) view.findViewById(R.id.dismiss_tv);
        dismissTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                mDiscountTv.setText("暂无可用红包");
                mUbid = null;
                mBonusTv.setText("-￥0.0");
                mDiscountHintTv.setVisibility(View.GONE);
                mCountPayTv.setText("￥" + countPrice);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending message and runnable, including the two-second post-payment
        // navigation, so none of them runs after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
