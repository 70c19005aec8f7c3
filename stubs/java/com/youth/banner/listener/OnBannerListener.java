// Stand-in for the Banner carousel library (not served by any registry): a click on a page.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
