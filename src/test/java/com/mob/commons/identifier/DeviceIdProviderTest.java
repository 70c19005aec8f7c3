/*
 * Checks DeviceIdProvider against Host, a content provider registered under the authority the
 * provider reads. Host answers one row per key and records every key it is asked for. Tests serve
 * rows with a value, an expiry time and a status, then count Host's queries to show which reads
 * come from the cache and when an expired value is fetched again. They also show when a change
 * receiver is registered and which broadcasts make the provider fetch again. A null context, a
 * null cursor and a throwing provider each give null.
 */
package com.mob.commons.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.mob.commons.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** DeviceIdProvider reads the four identifiers from the host's content provider. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {
    /**
     * The four identifier keys plus FLAG, all looked up in Strings by index;
     * aNullCursorRecordsTheFlagOne shows the provider asks for FLAG after a null cursor.
     */
    private static final String PRIMARY = Strings.get(71), SECONDARY = Strings.get(69), TERTIARY = Strings.get(70),
            QUATERNARY = Strings.get(75), FLAG = Strings.get(125);
    private Application app;
    private Host host;
    private DeviceIdProvider ids;

    /** The host's provider: one row {value, expiry, status} per key; no row gives a null cursor. */
    public static class Host extends ContentProvider {
        /**
         * Key to {value, expiry, status}; a key with no entry makes query return null.
         */
        final Map<String, Object[]> rows = new HashMap<>();
        /**
         * Every key queried, in order, added before failure is thrown, so failed reads are counted
         * too.
         */
        final List<String> asked = new ArrayList<>();
        /**
         * When set, every query throws it; noContextOrAFailureAnswersNull checks that this same
         * instance reaches the log.
         */
        RuntimeException failure;

        void serve(String key, String value, long expiry, int status) {
            rows.put(key, new Object[]{value, expiry, status});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The key arrives as the first selection argument.
            asked.add(args[0]);
            if (failure != null) throw failure;
            Object[] row = rows.get(args[0]);
            if (row == null) return null;
            // exact names: AbstractCursor.getColumnIndex cuts a name up to its last '.', as the placeholders have
            MatrixCursor cursor = new MatrixCursor(new String[]{Strings.get(126), Strings.get(130), Strings.get(119)}) {
                @Override
                public int getColumnIndex(String name) {
                    return Arrays.asList(getColumnNames()).indexOf(name);
                }
            };
            // The one row, in the order serve stored it, which matches the three column names.
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setupContentProvider creates the Host and makes queries to that URI's authority reach
        // it.
        host = Robolectric.setupContentProvider(Host.class, Uri.parse(Strings.get(124)).getAuthority());
        ids = new DeviceIdProvider(app);
    }

    private static long later() {
        // An expiry one minute ahead, in the epoch milliseconds of currentTimeMillis.
        return System.currentTimeMillis() + 60000;
    }

    private int asked(String key) {
        // The number of queries for the key, which shows whether a get was answered from the
        // cache.
        return Collections.frequency(host.asked, key);
    }

    private List<ShadowApplication.Wrapper> changeReceivers() {
        List<ShadowApplication.Wrapper> found = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Receivers for the change action Strings.get(131), the same action announce sends.
            if (w.intentFilter.hasAction(Strings.get(131))) found.add(w);
        }
        return found;
    }

    @Test
    public void theFourGettersReturnWhatTheHostServes() {
        host.serve(PRIMARY, "p-1", later(), 1000);
        host.serve(SECONDARY, "s-2", later(), 1000);
        host.serve(TERTIARY, "t-3", later(), 1000);
        host.serve(QUATERNARY, "q-4", later(), 1000);
        assertEquals("p-1", ids.getPrimaryId());
        assertEquals("s-2", ids.getSecondaryId());
        assertEquals("t-3", ids.getTertiaryId());
        assertEquals("q-4", ids.getQuaternaryId());
    }

    @Test
    public void aValueIsServedFromCacheUntilItsExpiry() {
        host.serve(PRIMARY, "p-1", later(), 1000);
        host.serve(SECONDARY, "s-1", System.currentTimeMillis() - 1, 1000);
        ids.getPrimaryId();
        ids.getSecondaryId();
        host.serve(PRIMARY, "p-2", later(), 1000);
        host.serve(SECONDARY, "s-2", later(), 1000);
        // PRIMARY expires a minute ahead and SECONDARY had already expired (now − 1). Two PRIMARY
        // reads make one query. Three SECONDARY reads make two queries: the expired first value
        // forces a refetch, and its s-2 is then cached.
        assertEquals("p-1", ids.getPrimaryId());
        assertEquals(1, asked(PRIMARY));
        assertEquals("s-2", ids.getSecondaryId());
        assertEquals("s-2", ids.getSecondaryId());
        assertEquals(2, asked(SECONDARY));
    }

    /** The sender holds the permission the receiver asks for. */
    private void announce(int type, String pkg, String key) {
        // Granting the permission lets the broadcast reach the receiver registered with it.
        shadowOf(app).grantPermissions(Strings.get(132));
        Intent change = new Intent(Strings.get(131)).putExtra(Strings.get(127), type)
                .putStringArrayListExtra(Strings.get(128), new ArrayList<>(Arrays.asList(pkg)))
                .putExtra(Strings.get(129), key);
        app.sendBroadcast(change);
        // Idling the main looper delivers the broadcast before announce returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStatusOtherThan1000ListensForChangesOfThisPackage() {
        host.serve(PRIMARY, "p-1", later(), 1000);
        host.serve(SECONDARY, "s-1", later(), 1001);
        host.serve(FLAG, "0", 0, 1000);
        ids.getPrimaryId();
        // Only a status other than 1000 registers a receiver: PRIMARY at 1000 adds none, SECONDARY
        // at 1001 adds one.
        assertEquals(0, changeReceivers().size());
        ids.getSecondaryId();
        assertEquals(1, changeReceivers().size());
        assertEquals(Strings.get(132), changeReceivers().get(0).broadcastPermission);
        host.serve(SECONDARY, "s-2", later(), 1000);
        // Type 1 for this package and type 2 for another package both leave the cached s-1.
        announce(1, app.getPackageName(), SECONDARY);
        announce(2, "other.app", SECONDARY);
        assertEquals("s-1", ids.getSecondaryId());
        // Type 2 naming this package drops the cached value, so the next read fetches s-2 with a
        // second query.
        announce(2, app.getPackageName(), SECONDARY);
        assertEquals("s-2", ids.getSecondaryId());
        assertEquals(2, asked(SECONDARY));
        // PRIMARY keeps its cached value, since the broadcast named only SECONDARY.
        assertEquals("p-1", ids.getPrimaryId());
        assertEquals(1, asked(PRIMARY));
    }

    @Test
    public void aNullCursorRecordsTheFlagOne() {
        assertNull(ids.getPrimaryId());
        // With no row the read gives null and a FLAG query follows.
        assertEquals(Arrays.asList(PRIMARY, FLAG), host.asked);
        host.serve(FLAG, "0", 0, 1000);
        assertNull(ids.getPrimaryId());
        // With FLAG now served, a second read asks PRIMARY again but not FLAG, so the null value
        // was not cached.
        assertEquals(Arrays.asList(PRIMARY, FLAG, PRIMARY), host.asked);
    }

    @Test
    public void noContextOrAFailureAnswersNull() {
        DeviceIdProvider none = new DeviceIdProvider(null);
        assertNull(none.getPrimaryId());
        assertNull(none.getSecondaryId());
        assertNull(none.getTertiaryId());
        assertNull(none.getQuaternaryId());
        // With a null context no getter queries Host.
        assertEquals(0, host.asked.size());
        host.failure = new IllegalStateException("host down");
        // A throwing Host gives null and one log entry under IdentifierLog holding that same
        // exception.
        assertNull(ids.getTertiaryId());
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("IdentifierLog");
        assertEquals(1, logged.size());
        assertSame(host.failure, logged.get(0).throwable);
    }
}
