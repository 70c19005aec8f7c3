// Stand-in for the TwinklingRefreshLayout pull-to-refresh library (not served by any registry): what a finished
// pull asks for.
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
        refreshLayout.finishRefreshing();
    }

    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
        refreshLayout.finishLoadmore();
    }
}
