// Stand-in for the vendor's hidden-strings table (not served by any registry): the values stay hidden,
// every index gets one opaque placeholder that also serves as a URI.
package com.mob.commons;

public class Strings {
    public static String get(int n) {
        return "content://com.mob.commons.strings/" + n;
    }
}
