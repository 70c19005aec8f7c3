/*
 * Builds each app request's URL and parameters and passes them, with a listener and a response
 * class, to CommonOkHttpClient through two private helpers. One builds a GET with
 * CommonRequest.createGetRequest and the other a JSON POST with createPostJSONRequest. Every
 * public method except checkToken first calls Util.checkToken(). The class given becomes the
 * DisposeDataHandle's target, so CommonJsonCallback parses the body into it; the three cart add,
 * remove and clear methods pass null and receive the raw JSON string. Methods that need the user's
 * token read it from the user info in SharePreferenceUtil.
 */
package com.caldanex.pencilenglish.network.request;

import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.http.CommonOkHttpClient;
import com.caldanex.pencilenglish.http.listener.DisposeDataHandle;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.http.request.CommonRequest;
import com.caldanex.pencilenglish.http.request.RequestParams;
import com.caldanex.pencilenglish.module.ResultModule;
import com.caldanex.pencilenglish.module.course.CourseBonusModule;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.course.CourseListModule;
import com.caldanex.pencilenglish.module.course.CourseMediaModule;
import com.caldanex.pencilenglish.module.course.CourseModule;
import com.caldanex.pencilenglish.module.home.classify.ClassifyIconModule;
import com.caldanex.pencilenglish.module.home.recommand.HomeGridModule;
import com.caldanex.pencilenglish.module.home.recommand.PushModule;
import com.caldanex.pencilenglish.module.pay.PayModule;
import com.caldanex.pencilenglish.module.pay.ShopModule;
import com.caldanex.pencilenglish.module.update.UpdateModule;
import com.caldanex.pencilenglish.module.user.TokenModule;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.module.user.UserResultModule;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

public class RequestCenter {

    // 发送get请求
    private static void postRequestByGet(final String url, RequestParams params,
                                         DisposeDataListener listener, Class<?> clazz) {
        // Callers pass null params when the endpoint takes no query; listener and clazz travel
        // together in the DisposeDataHandle that CommonJsonCallback reads.
        CommonOkHttpClient.get(CommonRequest.createGetRequest(url, params),
                new DisposeDataHandle(listener, clazz));
    }

    // 发送post请求
    private static void postRequestByPost(final String url, RequestParams params,
                                          DisposeDataListener listener, Class<?> clazz) {
        // The body is built as a JSON POST and then sent through the same CommonOkHttpClient.get
        // entry that GET requests use.
        CommonOkHttpClient.get(CommonRequest.createPostJSONRequest(url, params),
                new DisposeDataHandle(listener, clazz));
    }

    /**
     * HOME
     */
    //获取轮播图数据
    public static void requestBannerData(DisposeDataListener listener) {
        Util.checkToken();
        // The three recommendation requests differ only in the final path segment, and all parse
        // into PushModule.
        postRequestByGet("https://api.host.example/aos/recmd/am/200", null, listener, PushModule.class);
    }

    //获取推荐试用->启蒙
    public static void requestExRecomData(DisposeDataListener listener) {
        Util.checkToken();
        postRequestByGet("https://api.host.example/aos/recmd/am/201", null, listener, PushModule.class);
    }

    //获取推荐试用->课程包
    public static void requestHomeExCourseData(DisposeDataListener listener) {
        Util.checkToken();
        postRequestByGet("https://api.host.example/aos/recmd/am/202", null, listener, PushModule.class);
    }

    //获取当日更新课程
    public static void requestTodayUpdateData(DisposeDataListener listener) {
        Util.checkToken();
        // Today's updates and the free list both parse into HomeGridModule.
        postRequestByGet("https://api.host.example/aos/man/topi/l/ltime", null, listener, HomeGridModule.class);
    }

    //获取限免课程
    public static void requestFreeCourseData(DisposeDataListener listener) {
        Util.checkToken();
        postRequestByGet("https://api.host.example/aos/man/topi/l/free", null, listener, HomeGridModule.class);
    }

    /**
     * CLASSIFY
     */
    //获取分类下的课程列表
    public static void requestClassifyCourseData(int id, int pageIndex, DisposeDataListener listener) {
        Util.checkToken();
        RequestParams params = new RequestParams();
        // Concatenating with an empty string turns the int into text, so id 12 becomes "12".
        params.put("cid", "" + id);
        params.put("pageNo", String.valueOf(pageIndex));
        // With id -1 cid is dropped and the unfiltered pager is requested for pageIndex.
        if (id == -1) {
            RequestParams pageParams = new RequestParams();
            pageParams.put("pageNo", String.valueOf(pageIndex));
            postRequestByGet("https://api.host.example/aos/man/topi/pager", pageParams, listener, CourseListModule.class);
        } else {
            postRequestByGet("https://api.host.example/aos/man/topi/pager", params, listener, CourseListModule.class);
        }
    }

    //获取搜索框搜索的课程列表
    public static void requestClassifyCourseData(String bd, int pageIndex, DisposeDataListener listener) {
        // Same pager endpoint, but it filters by the search text in "bd" instead of cid; Java
        // picks this overload when the first argument is a String.
        Util.checkToken();
        RequestParams params = new RequestParams();
        params.put("bd", bd);
        params.put("pageNo", String.valueOf(pageIndex));
        postRequestByGet("https://api.host.example/aos/man/topi/pager", params, listener, CourseListModule.class);
    }

    //获取分类列表
    public static void requestClassifyIconData(DisposeDataListener listener) {
        Util.checkToken();
        postRequestByGet("https://api.host.example/aos/man/gcls/get", null, listener, ClassifyIconModule.class);

    }

    /**
     * The caller supplies the URL; the request always goes as a JSON POST and is always parsed
     * into UserResultModule.
     */
    public static void requestCommon(final String url, RequestParams params, DisposeDataListener listener) {
        Util.checkToken();
        postRequestByPost(url, params, listener, UserResultModule.class);
    }

    //获取用户信息
    public static void requestUserInfo(RequestParams params, DisposeDataListener listener) {
        Util.checkToken();
        postRequestByGet("https://api.host.example/aos/user/i/full", params, listener, UserInfoModule.class);
    }

    //获取课程详情
    public static void requestCourseDetail(final String id, DisposeDataListener listener) {
        Util.checkToken();
        UserInfoModule.DataBean userInfo = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
        RequestParams params = new RequestParams();
        // The stored user's token goes in the query params, while the course id goes in the path.
        params.put("token", userInfo.getToken());
        // The id is appended as the last path segment, so id "42" ends the path in dtl/42.
        postRequestByGet("https://api.host.example/aos/man/topi/dtl/" + id, params, listener, CourseDetailModule.class);
    }

    /**
     * get course media
     */
    public static void requestCourseMedia(final String id, DisposeDataListener listener) {
        Util.checkToken();
        postRequestByGet("https://api.host.example/aos/atmt/get/t/" + id, null, listener, CourseMediaModule.class);
    }

    /**
     * play course
     */
    public static void requestCoursePlay(final int id, DisposeDataListener listener) {
        Util.checkToken();
        // The int id is concatenated into the path, so 7 becomes a/7.
        postRequestByGet("https://api.host.example/aos/atmt/get/a/" + id, null, listener, CourseModule.class);
    }


    //领取优惠券
    public static void requestCourseBonus(RequestParams params, DisposeDataListener listener) {
        Util.checkToken();
        postRequestByGet("https://api.host.example/aos/bonus/guse", params, listener, CourseBonusModule.class);
    }

    //微信支付
    public static void requestWxPay(RequestParams params, DisposeDataListener listener) {
        Util.checkToken();
        // Payment requests go as JSON POSTs; the WeChat reply parses into PayModule and the Alipay
        // reply into ResultModule.
        postRequestByPost("https://api.host.example/aos/pay/im/mp", params, listener, PayModule.class);
    }

    //阿里支付
    public static void requestAliPay(RequestParams params, DisposeDataListener listener) {
        Util.checkToken();
        postRequestByPost("https://api.host.example/aos/pay/im/alx", params, listener, ResultModule.class);
    }

    //添加课单
    public static void requestAddShop(int id, RequestParams params, DisposeDataListener listener) {
        Util.checkToken();
        // The course id goes in the path; the null class makes success deliver the JSON text as a
        // String.
        postRequestByGet("https://api.host.example/aos/cart/add/" + id, params, listener, null);
    }

    //移除课程
    public static void requestRemoveShop(RequestParams params, DisposeDataListener listener) {
        Util.checkToken();
        // Nothing follows the trailing slash, so only params accompany this request.
        postRequestByGet("https://api.host.example/aos/cart/rmv/", params, listener, null);
    }

    //清空课程
    public static void requestRemoveAllShop(RequestParams params, DisposeDataListener listener) {
        Util.checkToken();
        postRequestByGet("https://api.host.example/aos/cart/clr", params, listener, null);
    }

    // 获取购物车的价格
    public static void requestAllShop(RequestParams params, DisposeDataListener listener) {
        Util.checkToken();
        // The cart price comes from a POST to the payment endpoint and is parsed into ShopModule.
        postRequestByPost("https://api.host.example/aos/pay/im/prv", params, listener, ShopModule.class);

    }

    // 我的课单
    public static void requestMineCourse(RequestParams params, DisposeDataListener listener) {
        Util.checkToken();
        // The user's own course list uses the same CourseListModule parsing as the classify pager.
        postRequestByGet("https://api.host.example/aos/us/mine", params, listener, CourseListModule.class);
    }

    // 请求更新接口
    public static void requestUpdate(final RequestParams params, DisposeDataListener listener) {
        Util.checkToken();
        postRequestByGet("https://api.host.example/os/ver/aos/ini", params, listener, UpdateModule.class);
    }

    //token 校验
    public static void checkToken(DisposeDataListener listener) {
        // Unlike every other public method, this does not call Util.checkToken(); it POSTs the
        // stored token itself and parses the reply into TokenModule.
        RequestParams params = new RequestParams();
        UserInfoModule.DataBean userInfo = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
        params.put("token", userInfo.getToken());
        postRequestByPost("https://api.host.example/aos/user/token/chk", params, listener, TokenModule.class);
    }
}
