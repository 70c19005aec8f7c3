/*
 * Wraps Glide image loading for ImageViews: plain loads from a URL or a resource id, loads with
 * placeholder and error drawables, and a circular crop sized from dp. It also reports the size of
 * Glide's photo cache folder through Util.getFolderSize and clears both the memory and the disk
 * caches.
 */
package com.caldanex.pencilenglish.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.Locale;

public class GlideUtils {

    public static void loadImageViewLoading(Context context, String url, ImageView imageView,
                                            int placeholderRes, int errorRes) {
        Glide.with(context).load(url)
                .apply(new RequestOptions().placeholder(placeholderRes).error(errorRes))
                .into(imageView);
    }

    public static void loadImageView(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public static void loadImageView(Context context, int resId, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }

    public static void loadCircleImageLoading(Context context, String url, int sizeDp, ImageView imageView,
                                              int placeholderRes, int errorRes) {
        // dp become pixels by screen density, so 48 dp at density 3.0 gives 144; override with one
        // argument asks Glide for a square of that many pixels before the circle crop.
        int size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        Glide.with(context).load(url)
                .apply(RequestOptions.circleCropTransform().override(size)
                        .placeholder(placeholderRes).error(errorRes))
                .into(imageView);
    }

    public static String getCacheSize(Context context) {
        // Util.getFolderSize already rounds to two decimals in MB; Locale.US keeps the decimal
        // point a dot, as in "12.35MB".
        return String.format(Locale.US, "%.2fMB", Util.getFolderSize(Glide.getPhotoCacheDir(context)));
    }

    public static void clearImageAllCache(final Context context) {
        // Glide expects memory clearing on the main thread and disk clearing off it, so only
        // clearDiskCache goes to a new thread; the disk cache may still hold files when this
        // method returns.
        Glide.get(context).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }).start();
    }
}
