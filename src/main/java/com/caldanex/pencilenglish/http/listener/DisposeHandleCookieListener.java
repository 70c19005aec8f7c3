/*
 * Data listener that also receives a response's Set-Cookie header values.
 */
package com.caldanex.pencilenglish.http.listener;

import java.util.ArrayList;

public interface DisposeHandleCookieListener extends DisposeDataListener {
    void onCookie(ArrayList<String> cookieStrings);
}
