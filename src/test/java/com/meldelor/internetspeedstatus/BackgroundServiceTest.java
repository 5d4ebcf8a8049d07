/*
 * Drives BackgroundService under Robolectric. Tests set the mobile byte counters through
 * ShadowTrafficStats, move the main looper's clock one second per tick, and then read the KB
 * totals that the service writes to "MeldelorPref". start() runs the first tick, which only takes
 * the counters as its base. After that, each rise() before a tick() sets the bytes that the next
 * one-second run adds.
 */
package com.meldelor.internetspeedstatus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("MeldelorPref", Context.MODE_PRIVATE);
    /**
     * Both counters begin at 100,000 bytes, so a test can later drop them to 0 to make a reset.
     */
    private int rx = 100_000, tx = 100_000;

    @Before
    public void setCounters() {
        rise(0, 0);
    }

    /**
     * Adds to the running values instead of setting absolute ones, so each call names only the
     * coming second's bytes.
     */
    private void rise(int rxBytes, int txBytes) {
        rx += rxBytes;
        tx += txBytes;
        ShadowTrafficStats.setMobileRxBytes(rx);
        ShadowTrafficStats.setMobileTxBytes(tx);
    }

    private static ServiceController<BackgroundService> start() {
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // idle() runs the tick posted by onStartCommand but not the one that tick posts a second
        // later, so only the base is taken here.
        shadowOf(getMainLooper()).idle();
        return service;
    }

    private static void tick() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private float usage(String key) {
        return prefs.getFloat(key, -1);
    }

    @Test
    public void countsMobileTrafficIntoBothPrefsAndShowsRateInNotification() {
        // commit() writes the values before the service reads them.
        prefs.edit().putFloat("TODAY_USAGE", 10)
                .putString("TODAY_DATE", new SimpleDateFormat("MM/dd/yyyy").format(new Date())).commit();
        ServiceController<BackgroundService> service = start();
        assertTrue((shadowOf(service.get()).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        rise(2048, 1024);
        tick();
        rise(1024, 0);
        tick();
        // 2048+1024 bytes is 3 KB, then 1024 bytes is 1 KB, so LAST_USAGE is 4. TODAY_USAGE is
        // kept because the stored date is today, so it becomes 10+4=14.
        assertEquals(4, usage("LAST_USAGE"), 0.001);
        assertEquals(14, usage("TODAY_USAGE"), 0.001);
        Notification shown = shadowOf(service.get().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification shows only the last second, which had 1024 bytes down and none up.
        assertEquals("Down: 1 KB/s  Up: 0 KB/s", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void counterResetAddsNothingAndNewDayRestartsToday() {
        prefs.edit().putFloat("TODAY_USAGE", 500).putString("TODAY_DATE", "01/01/2000").commit();
        start();
        // Dropping below the 100,000 base makes both deltas negative, so this tick adds 0. The old
        // stored date still resets TODAY_USAGE to 0.
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        tick();
        assertEquals(0, usage("LAST_USAGE"), 0.001);
        assertEquals(0, usage("TODAY_USAGE"), 0.001);

        // The base is now 0, so 1024 bytes adds 1 KB on the date just stored.
        ShadowTrafficStats.setMobileRxBytes(1024);
        tick();
        assertEquals(1, usage("TODAY_USAGE"), 0.001);
    }

    @Test
    public void newServiceRestartsLastUsageAndRepeatedStartChangesNothing() {
        prefs.edit().putFloat("LAST_USAGE", 100).commit();
        ServiceController<BackgroundService> service = start();
        service.startCommand(0, 2);
        shadowOf(getMainLooper()).idle();
        rise(1024, 1024);
        tick();
        // 1 KB each way gives 2. A result of 102 would mean the stored 100 was kept, and 4 would
        // mean the second start ran a second loop.
        assertEquals(2, usage("LAST_USAGE"), 0.001);
    }

    @Test
    public void stoppedServiceWritesNoMoreAndRemovesNotification() {
        ServiceController<BackgroundService> service = start();
        rise(1024, 0);
        tick();
        service.destroy();
        rise(1024, 0);
        tick();
        // Only the first 1 KB counts, because after destroy() no tick is left to run.
        assertEquals(1, usage("LAST_USAGE"), 0.001);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
