/*
 * Exercises MainActivity under Robolectric. launch() builds and fully starts the screen, then
 * idles the main looper so posted work runs, and tick() moves the clock one second so the
 * once-a-second refresh runs again. Tests first set "MeldelorPref" and "RatingPref" values, the
 * mobile byte counters and the shadowed system services, then act. They read back labels, started
 * or stopped intents, dialogs and stored prefs. The update tests put a CountingUpdateManager into
 * the activity's updateManager field and call the private setupAppUpdates by reflection, to count
 * the immediate update flows that get started.
 */
package com.meldelor.internetspeedstatus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The store path shared by the market form and the web form of the store link that the rating
     * and sharing tests expect.
     */
    private static final String STORE_PAGE = "details?id=com.meldelor.internetspeedstatus";

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void tick() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resolved colorPrimary of the activity's theme, so a theme change is checked by its
     * color rather than by the stored number.
     */
    private static int colorPrimary(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void startAppliesStoredThemeAndShowsMainScreen() {
        prefs("MeldelorPref").edit().putInt("Theme", 3).commit();
        MainActivity activity = launch();

        // Theme 3, stored before launch, must already be applied when the screen first shows. The
        // rate label starts at 0 KB/s before any tick.
        assertEquals(0xFF4A148C, colorPrimary(activity));
        assertEquals("Current Total Data Rate: 0 KB/s", text(activity, R.id.speed));
    }

    @Test
    public void rateShowsKbAndMbPerSecondAndZeroAfterCounterReset() {
        ShadowTrafficStats.setMobileRxBytes(1_000_000);
        ShadowTrafficStats.setMobileTxBytes(1_000_000);
        MainActivity activity = launch();

        // 1,536,000 bytes is 1500 KB down and 512,000 bytes is 500 KB up, 2000 KB in all. The
        // total label shows this as 2 MB, while the Down and Up labels stay in KB.
        ShadowTrafficStats.setMobileRxBytes(1_000_000 + 1_536_000);
        ShadowTrafficStats.setMobileTxBytes(1_000_000 + 512_000);
        tick();
        assertEquals("Current Total Data Rate: 2 MB/s", text(activity, R.id.speed));
        assertEquals("Down: 1500 KB/s", text(activity, R.id.txtdown));
        assertEquals("Up: 500 KB/s", text(activity, R.id.txtup));

        // Only rx rises, by 10,240 bytes, so down and the total are both 10 KB and up is 0.
        ShadowTrafficStats.setMobileRxBytes(2_536_000 + 10_240);
        tick();
        assertEquals("Current Total Data Rate: 10 KB/s", text(activity, R.id.speed));
        assertEquals("Down: 10 KB/s", text(activity, R.id.txtdown));

        // When the counters fall to 0, all three labels are expected to show the separate zero
        // text, which has no unit.
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        tick();
        assertEquals("Current Data Rate per second: 0", text(activity, R.id.speed));
        assertEquals("Down: 0", text(activity, R.id.txtdown));
        assertEquals("Up: 0", text(activity, R.id.txtup));
    }

    @Test
    public void usageLabelsShowStoredTotals() {
        // Totals are stored in KB and step up by 1000, so 2,500,000 KB shows as 2.5 GB and 2500 KB
        // as 2.5 MB.
        prefs("MeldelorPref").edit().putFloat("TODAY_USAGE", 2_500_000).putFloat("LAST_USAGE", 2500).commit();
        MainActivity activity = launch();
        assertEquals("Today Usage: 2.5 GB", text(activity, R.id.txttodayusage));
        assertEquals("Last Data Usage: 2.5 MB", text(activity, R.id.txtlasttraffic));

        // The today label is read again from prefs on each tick.
        prefs("MeldelorPref").edit().putFloat("TODAY_USAGE", 1500).commit();
        tick();
        assertEquals("Today Usage: 1.5 MB", text(activity, R.id.txttodayusage));
        // 1000 KB stays in KB, so the MB form starts only above 1000.
        prefs("MeldelorPref").edit().putFloat("TODAY_USAGE", 1000).commit();
        tick();
        assertEquals("Today Usage: 1000 KB", text(activity, R.id.txttodayusage));
    }

    @Test
    public void lastUsageLabelFollowsPrefOnlyOnceTheServiceHasRunAndStopped() {
        prefs("MeldelorPref").edit().putFloat("LAST_USAGE", 999).commit();
        MainActivity activity = launch();
        assertEquals("Last Data Usage: 999 KB", text(activity, R.id.txtlasttraffic));

        // The last-usage label does not follow the pref while the service has not yet been seen
        // running.
        prefs("MeldelorPref").edit().putFloat("LAST_USAGE", 100).commit();
        tick();
        assertEquals("Last Data Usage: 999 KB", text(activity, R.id.txtlasttraffic));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, BackgroundService.class);
        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        // Lists BackgroundService among ActivityManager's running services. While it is listed,
        // the label keeps its launch value.
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        tick();
        assertEquals("Last Data Usage: 999 KB", text(activity, R.id.txtlasttraffic));

        // Once the service drops out of the list after having been seen, the next tick takes the
        // stored 100.
        shadowOf(activityManager).setServices(Collections.emptyList());
        tick();
        assertEquals("Last Data Usage: 100 KB", text(activity, R.id.txtlasttraffic));
    }

    @Test
    public void toggleStoresChoiceAndStartsOrStopsServiceAndIsRestoredOnLaunch() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        MaterialButtonToggleGroup toggleGroup = activity.findViewById(R.id.toggleGroup);
        // A launch with no stored choice counts as enabled: it stores true and starts the service
        // with the string extra "flag" set to "true".
        assertEquals("true", shadow.getNextStartedService().getStringExtra("flag"));
        assertTrue(prefs("MeldelorPref").getBoolean("NotifyToggle", false));

        activity.findViewById(R.id.btnDisable).performClick();
        assertFalse(prefs("MeldelorPref").getBoolean("NotifyToggle", true));
        // getNextStoppedService returns the intent passed to stopService, which carries flag
        // "false".
        Intent stopped = shadow.getNextStoppedService();
        assertEquals(BackgroundService.class.getName(), stopped.getComponent().getClassName());
        assertEquals("false", stopped.getStringExtra("flag"));

        activity.findViewById(R.id.btnEnable).performClick();
        assertTrue(prefs("MeldelorPref").getBoolean("NotifyToggle", false));
        assertEquals(R.id.btnEnable, toggleGroup.getCheckedButtonId());
        Intent started = shadow.getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("true", started.getStringExtra("flag"));

        // A stored false makes the next launch check Disable and stop the service, starting none.
        prefs("MeldelorPref").edit().putBoolean("NotifyToggle", false).commit();
        MainActivity relaunched = launch();
        assertEquals(R.id.btnDisable, ((MaterialButtonToggleGroup) relaunched.findViewById(R.id.toggleGroup)).getCheckedButtonId());
        assertEquals("false", shadowOf(relaunched).getNextStoppedService().getStringExtra("flag"));
        assertEquals(null, shadowOf(relaunched).getNextStartedService());
    }

    @Test
    public void menuItemsOpenTheirScreensAndRatingEndsDailyPrompt() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);

        // Each menu item starts its own intent, taken in order from the activity's queue of
        // started activities.
        shadow.clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        shadow.clickMenuItem(R.id.rate_app);
        assertEquals("market://" + STORE_PAGE, shadow.getNextStartedActivity().getDataString());
        // Rating from the menu also ends the daily rating prompt in "RatingPref".
        assertFalse(prefs("RatingPref").getBoolean("promptrating", true));

        shadow.clickMenuItem(R.id.privacy);
        Intent privacy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://app-privacy.example/privacy.html", privacy.getDataString());

        shadow.clickMenuItem(R.id.shareapp);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text ends with the web store link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/" + STORE_PAGE));

        shadow.clickMenuItem(R.id.about);
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateAppOpensWebPageWhenNoStoreAppIsThere() {
        MainActivity activity = launch();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + STORE_PAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // checkActivities(true) makes Robolectric fail any start whose intent resolves to no
        // activity. The market link therefore fails, and only the web link, resolved through the
        // added browser entry, can start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);

        shadowOf(activity).clickMenuItem(R.id.rate_app);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(prefs("RatingPref").getBoolean("promptrating", true));
    }

    /**
     * Stores an old prompt date so that the launch counts as a new day. Returns the newest dialog
     * if the launch showed one more than before, otherwise null.
     */
    private static AlertDialog launchOnNewDay() {
        prefs("RatingPref").edit().putString("lastpromptdate", "01/01/2000").commit();
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        return ShadowDialog.getShownDialogs().size() > shown ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets work posted by the button's handler run before the test checks its effects.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void ratingDialogOnNewDayAsksAgainAfterNotNowOnly() {
        launch();
        // With no stored prompt date, the first launch shows no prompt.
        assertTrue("no prompt on the first day", ShadowDialog.getShownDialogs().isEmpty());

        AlertDialog dialog = launchOnNewDay();
        assertTrue(dialog.isShowing());
        // The negative button keeps promptrating true, so a later day asks again.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs("RatingPref").getBoolean("promptrating", false));

        int shown = ShadowDialog.getShownDialogs().size();
        // This launch finds today's date, stored by the previous launch, so no dialog is added.
        launch();
        assertEquals("same day asks once", shown, ShadowDialog.getShownDialogs().size());

        // The neutral button rates: the market page opens, promptrating is cleared, and no later
        // day asks again. The intent is read from the application's queue because the dialog's
        // activity is not held here.
        click(launchOnNewDay(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://" + STORE_PAGE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertFalse(prefs("RatingPref").getBoolean("promptrating", true));
        assertEquals(null, launchOnNewDay());
    }

    @Test
    public void shareInRatingDialogOpensChooserAndEndsPrompt() {
        // The positive button shares: it opens a chooser and also ends the prompt.
        click(launchOnNewDay(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertFalse(prefs("RatingPref").getBoolean("promptrating", true));
    }

    @Test
    public void themePickedInSettingsIsStoredAndRecreatesMainScreenOnResume() {
        // The main screen is paused, as it is while Settings covers it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        MainActivity before = main.get();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.themespinner)).setSelection(3);
        shadowOf(getMainLooper()).idle();
        // Spinner position 3 is stored as Theme 4, one more than the position.
        assertEquals(4, prefs("MeldelorPref").getInt("Theme", 0));

        // On resume the screen meets the changed theme and is recreated, so the controller now
        // holds a new instance with the new color.
        main.resume();
        shadowOf(getMainLooper()).idle();
        assertNotSame(before, main.get());
        assertEquals(0xFF66023C, colorPrimary(main.get()));

        prefs("MeldelorPref").edit().putFloat("TODAY_USAGE", 500).commit();
        tick();
        assertEquals("Today Usage: 500 KB", text(main.get(), R.id.txttodayusage));
        // The replaced instance's label stays empty while the new one shows 500 KB, which shows
        // the old once-a-second loop no longer runs.
        assertEquals("the replaced screen's loop has ended", "", text(before, R.id.txttodayusage));
    }

    /** The library's fake, counting the update flows that the app starts. */
    private static class CountingUpdateManager extends FakeAppUpdateManager {
        /**
         * Counts the immediate flows started with request code 111, the code these tests expect
         * the app to use.
         */
        int immediateFlows;

        CountingUpdateManager(Context context) {
            super(context);
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
            // Flows of another type or code, such as the flexible one a test starts itself with
            // code 1, are not counted. The super call still moves the fake into its flow state.
            if (type == AppUpdateType.IMMEDIATE && requestCode == 111) immediateFlows++;
            return super.startUpdateFlowForResult(info, type, activity, requestCode);
        }
    }

    @Test
    public void availableUpdateStartsImmediateFlowAndDownloadedOneOffersInstall() {
        MainActivity activity = launch();
        CountingUpdateManager available = new CountingUpdateManager(activity);
        // An update available with version code 2 and no download under way is expected to make
        // the app start one immediate flow.
        available.setUpdateAvailable(2);
        activity.updateManager = available;
        ReflectionHelpers.callInstanceMethod(activity, "setupAppUpdates");
        shadowOf(getMainLooper()).idle();
        assertEquals(1, available.immediateFlows);

        CountingUpdateManager downloading = new CountingUpdateManager(activity);
        downloading.setUpdateAvailable(2);
        // The test starts a flexible flow (type 0) itself and lets the download begin before the
        // app looks, so the app finds an update already downloading.
        downloading.getAppUpdateInfo().addOnSuccessListener(info -> downloading.startUpdateFlowForResult(info, 0, activity, 1));
        shadowOf(getMainLooper()).idle();
        downloading.userAcceptsUpdate();
        downloading.downloadStarts();
        activity.updateManager = downloading;
        ReflectionHelpers.callInstanceMethod(activity, "setupAppUpdates");
        // Completing the download is expected to bring up the install snackbar rather than an
        // immediate flow. The snackbar's action installs, which the fake reports as its install
        // splash screen.
        downloading.downloadCompletes();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, downloading.immediateFlows);
        assertEquals("New app is ready!", text(activity, com.google.android.material.R.id.snackbar_text));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(downloading.isInstallSplashScreenVisible());
    }

    @Test
    public void updateInProgressRestartsImmediateFlowOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        CountingUpdateManager fake = new CountingUpdateManager(activity);
        activity.updateManager = fake;
        fake.setUpdateAvailable(2);
        // With an update available but no flow in progress, resume starts nothing.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, fake.immediateFlows);

        // The test starts the immediate flow itself, which counts once, and the user's accept puts
        // it in progress. The next resume restarts the flow, making 2.
        fake.getAppUpdateInfo().addOnSuccessListener(info -> fake.startUpdateFlowForResult(info, 1, activity, 111));
        shadowOf(getMainLooper()).idle();
        fake.userAcceptsUpdate();
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, fake.immediateFlows);
    }

    @Test
    public void adsShowBannerAndLoadedInterstitial() {
        MainActivity activity = launch();
        assertTrue(activity.findViewById(R.id.adView).isShown());
        // InterstitialAd's show() reports opened and then closed in one call, so both log lines
        // mean the loaded interstitial was shown.
        assertTrue(ShadowLog.getLogsForTag("TAG:").stream().anyMatch(log -> log.msg.equals("The interstitial opened.")));
        assertTrue(ShadowLog.getLogsForTag("TAG:").stream().anyMatch(log -> log.msg.equals("The interstitial closed")));
    }

    @Test
    public void belowAndroid10RateIsShownOnlyWhileConnected() {
        ShadowTrafficStats.setMobileRxBytes(1000);
        MainActivity activity = launch();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to Android 9 to reach the path for levels below Android 10. The finally
        // block restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            shadowOf(connectivity).setActiveNetworkInfo(null);
            ShadowTrafficStats.setMobileRxBytes(1000 + 10_240);
            tick();
            // With no active network the rate shows the zero text, although the counter rose by 10
            // KB.
            assertEquals("Current Data Rate per second: 0", text(activity, R.id.speed));

            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            tick();
            // The counter has not risen since the last tick, yet 10 KB/s shows. The disconnected
            // tick left the base at 1000, so the 10,240 bytes count now.
            assertEquals("Current Total Data Rate: 10 KB/s", text(activity, R.id.speed));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
