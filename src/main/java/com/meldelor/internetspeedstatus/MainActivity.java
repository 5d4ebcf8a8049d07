/*
 * Applies the theme number saved by the settings screen, then builds the screen and hangs several
 * independent jobs on onCreate: a once-a-day check of the rating date in "RatingPref", a Play
 * update check, banner and interstitial ads, and a Handler loop on the main thread. Each tick of
 * that loop reads the device's mobile byte counters. It shows the difference from the previous
 * tick in rxBase/txBase, then moves both bases forward. The loop and the toggle listener share
 * "MeldelorPref" with BackgroundService through the keys NotifyToggle, LAST_USAGE and TODAY_USAGE.
 * onDestroy sets stopped, which ends the loop, and onResume recreates the screen when the stored
 * theme has changed.
 */
package com.meldelor.internetspeedstatus;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Main screen. Once a second it shows the mobile data rate, and it reads today's and the last
 * usage totals from "MeldelorPref". It also starts or stops BackgroundService from the toggle and
 * offers a rating dialog at most once per calendar day.
 */
public class MainActivity extends AppCompatActivity
{
    TextView speedText, upText, downText;
    Handler handler;
    double lastUsageKb; //IN KILO BYTES
    /**
     * rxBytes and txBytes hold the counters read on the latest tick. The saved copies take a
     * snapshot of them when Enable is checked on the toggle.
     */
    double rxBytes, savedRxBytes; //IN BYTES
    double txBytes, savedTxBytes; //IN BYTES

    SharedPreferences appPrefs;

    MaterialButtonToggleGroup toggleGroup;
    String selectedToggle;

    MaterialButton enableButton, disableButton;

    SharedPreferences ratingPrefs;
    SharedPreferences.Editor ratingEditor;

    TextView todayUsageText, lastUsageText;

    String unitLabel;

    private Calendar calendar;
    private SimpleDateFormat dateFormat;
    private String todayDate, lastPromptDate;

    private AdView adView;

    private InterstitialAd interstitialAd;

    /**
     * Shows at most one fraction digit and drops a trailing zero, so 12.345 becomes "12.3" and 5.0
     * becomes "5".
     */
    private static DecimalFormat speedFormat = new DecimalFormat("#.#");

    /**
     * Set only in onDestroy. The speed runnable tests it at the start of each tick, and once it is
     * true the runnable does no work and does not post itself again.
     */
    boolean stopped = false;

    /**
     * One-element arrays holding the counters from the previous tick; the rate is the current
     * counter minus these.
     */
    final double[] rxBase = new double[1];
    final double[] txBase = new double[1];

    /**
     * False until the first connected tick, which sets the bases to the current counters. This
     * makes the first shown rate 0 and not the whole byte total since boot.
     */
    private boolean trackingStarted= false;

    /**
     * The theme number this instance was built with. onResume compares it with the stored number
     * to decide whether to recreate.
     */
    int themeId;

    // BOOLEAN TO CHECK IF DATA USAGE WAS RUNNING
    boolean wasData = false;

    /**
     * Walks the running-service list and returns true on the first entry whose class name equals
     * that of serviceClass. It returns false when nothing matches.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(serviceClass.getName())){
                return true;
            }
        }
        return false;
    }



    //FOR APP UPDATES
    AppUpdateManager updateManager;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance.
     */
    private InstallStateUpdatedListener listener;
    /**
     * Request code passed with every immediate update flow this screen starts.
     */
    private static final int MY_REQUEST_CODE = 111;

    /**
     * Registers an install-state listener, then checks for an update once. A downloaded update
     * brings up the install snackbar both in the listener and in the availability check.
     */
    private void setupAppUpdates(){

        // Only the DOWNLOADED state leads to an action, the install snackbar; every state other
        // than INSTALLED is logged.
        listener = installState -> {
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateSnackbar();
            } else if(installState.installStatus() == InstallStatus.INSTALLED){
                // Installed: nothing more to do here
            }
            else{
                Log.i("TAG", "InstallStateUpdatedListener: state: " + installState.installStatus());
            }
        };
        updateManager.registerListener(listener);

        // Asynchronous check. An available update that allows the immediate type starts the
        // full-screen flow; otherwise an update that has already downloaded gets the snackbar.
        updateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if(appUpdateInfo.updateAvailability()== UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
                try {
                    updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, MY_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else if(appUpdateInfo.installStatus()== InstallStatus.DOWNLOADED){
                showUpdateSnackbar();
            } else {
                Log.e("TAG", "checkForAppUpdateAvailability: something else");
            }
        });
    }

    /**
     * Below Android Q it asks ConnectivityManager for an active, connected network. Only if that
     * call throws does it probe the generate_204 endpoint, which counts as connected only on a 204
     * reply with an empty body. On Q and above it reports true with no check.
     */
    private boolean isNetworkConnected() {
        boolean connected = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
                    connected = true;
                }
            }catch (Exception e){
                Log.d("MainActivity", "cm exception handling");
                try {
                    // This method runs from the Handler loop on the main thread. The relaxed
                    // thread policy lets the blocking request below run there without StrictMode
                    // stopping it.
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    URL url = new URL("https://clients3.google.com/generate_204");
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    urlc.setRequestProperty("User-Agent", "Android");
                    urlc.setRequestProperty("Connection", "close");
                    // Connecting is limited to one second, but no read timeout is set, so a slow
                    // reply can still hold the thread longer.
                    urlc.setConnectTimeout(1000);
                    urlc.connect();
                    connected = (urlc.getResponseCode() == 204 &&
                            urlc.getContentLength() == 0);
                } catch (IOException exc) {
                    Log.d("MainActivity", "Error checking internet connection", exc);
                    connected = false;
                }

            }
        }
        else{
            // On Q and above every tick goes on to read the counters, even when offline.
            connected = true;
        }
        return connected;
    }

    /**
     * The snackbar stays until it is dismissed. Install calls completeUpdate, which installs the
     * update that has already downloaded.
     */
    private void showUpdateSnackbar(){
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_main), "New app is ready!", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Install", view -> {
            if(updateManager !=null){
                updateManager.completeUpdate();
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.install_color));
        snackbar.show();
    }

    //FOR RATING
    boolean promptRating = false;

    /**
     * Three buttons. SHARE and LIKE write promptrating false, so later new days skip the dialog.
     * NOT NOW writes true, so the dialog comes back on the next new day.
     */
    private void showRatingDialog()
    {
        final AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
        dialogbuilder.setTitle("Do you like this app?");
        dialogbuilder.setMessage("Please take a time to rate us. It means the world for us :)");
        dialogbuilder.setPositiveButton("SHARE", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The flag is cleared before the chooser opens, so it stays cleared even if
                // sharing throws and the exception is swallowed below.
                ratingEditor.putBoolean("promptrating", false);
                ratingEditor.commit();

                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Internet Speed Status");
                    String shareMessage = "Internet Speed Status\n\nDownload in PlayStore for free!\n" +
                            "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                    startActivity(Intent.createChooser(shareIntent, "Choose one"));
                } catch (Exception e) {

                    }
            }
        });
        dialogbuilder.setNeutralButton("LIKE", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Tries the market: scheme first. If no app handles it, ActivityNotFoundException
                // leads to the web store page. The finally block clears the flag on both paths.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack. NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in a task of its own.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
                finally {
                    ratingEditor.putBoolean("promptrating",false);
                    ratingEditor.commit();
                }
            }
        });
        dialogbuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ratingEditor.putBoolean("promptrating",true);
                ratingEditor.commit();
            }
        });
        dialogbuilder.show();

    }

    /**
     * Only attaches callbacks, and most of them just log. The ad is shown the moment onAdLoaded
     * arrives, so the interstitial appears as soon as the request from onCreate completes.
     */
    void loadInterstitialAd() {
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("TAG:","The interstitial failed: "+i);
            }

            @Override
            public void onAdClosed() {
                Log.d("TAG:","The interstitial closed");

            }

            @Override
            public void onAdClicked() {
                Log.d("TAG:","The interstitial clicked.");

            }

            @Override
            public void onAdLeftApplication() {
                Log.d("TAG:","The interstitial user left app");

            }

            @Override
            public void onAdLoaded() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                else {
                    Log.d("TAG:","The interstitial wasn't loaded yet.");
                }
            }

            @Override
            public void onAdOpened() {
                Log.d("TAG:","The interstitial opened.");
            }
        });
    }

    /**
     * Formats today as MM/dd/yyyy in the default time zone and compares it with lastPromptDate. On
     * a change it saves today and returns true, so a second call on the same day returns false.
     */
    boolean isNewDay()
    {
        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        todayDate = dateFormat.format(calendar.getTime());
        Log.d("DATE CHECK:", "DATE::" + todayDate);
        if(!todayDate.equals(lastPromptDate))
        {
            lastPromptDate = todayDate;
            ratingEditor.putString("lastpromptdate",lastPromptDate);
            ratingEditor.commit();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "MeldelorPref" is shared with SettingsActivity (Theme) and BackgroundService (usage
        // totals and NotifyToggle).
        appPrefs = getSharedPreferences("MeldelorPref",MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();

        // themeId stays 0 when Theme is absent, and 0 or 1 both fall to the default style. The
        // theme has to be set before setContentView to take effect.
        if(appPrefs.contains("Theme")){themeId = appPrefs.getInt("Theme",0);}
        switch (themeId)
        {
            case 4:
                setTheme(R.style.AppThemeMaterialNew);
                break;
            case 3:
                setTheme(R.style.AppThemeMaterial);
                break;
            case 2:
                setTheme(R.style.AppThemeMaterialDarkSecondary);
                break;
            default:
                setTheme(R.style.AppThemeMaterialDarkPrimary);
                break;
        }

        setContentView(R.layout.activity_main);

        updateManager = AppUpdateManagerFactory.create(this);

        speedText = findViewById(R.id.speed);
        upText = findViewById(R.id.txtup);
        downText = findViewById(R.id.txtdown);
        toggleGroup = findViewById(R.id.toggleGroup);
        enableButton = findViewById(R.id.btnEnable);
        disableButton = findViewById(R.id.btnDisable);
        lastUsageText = findViewById(R.id.txtlasttraffic);
        todayUsageText = findViewById(R.id.txttodayusage);

        ratingPrefs = getSharedPreferences("RatingPref", MODE_PRIVATE);

        //GET CURRENT DATE AND LAST PROMPTED DATE
        ratingEditor = ratingPrefs.edit();
        // On the first run the date is seeded with today. isNewDay then returns false, so the
        // rating dialog never appears on the day of install.
        if(ratingPrefs.contains("lastpromptdate")){lastPromptDate = ratingPrefs.getString("lastpromptdate","");}

        else{
            calendar = Calendar.getInstance();
            dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            todayDate = dateFormat.format(calendar.getTime());

            lastPromptDate = todayDate;
        ratingEditor.putString("lastpromptdate",lastPromptDate);
        ratingEditor.commit();
        }

        // The dialog shows only on the first launch of a new day, and only when promptrating is
        // missing or true.
        if(isNewDay())
        {
            //PROMPT RATING IF YES
            if(!ratingPrefs.contains("promptrating"))
                showRatingDialog();
            else{
                promptRating = ratingPrefs.getBoolean("promptrating",true);
                if(promptRating)
                    showRatingDialog();
            }
        }

        setupAppUpdates();

        adView = findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        //FOR INTERSTITIAL AD
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        com.google.android.gms.ads.AdRequest intadRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(intadRequest);
        loadInterstitialAd();


        // Created on the main thread, so the runnable and its view updates run on the UI thread.
        handler = new Handler();
        startSpeedMonitor();

        // Initial display of the last session. For example, 2500 gives "2.5 MB" and 800 gives "800
        // KB".
        if(appPrefs.contains("LAST_USAGE"))
        {
            lastUsageKb = appPrefs.getFloat("LAST_USAGE", 0);
            if(lastUsageKb >= 1000)
            {
                lastUsageText.setText("Last Data Usage: "+speedFormat.format(lastUsageKb / 1000)+" MB");
            }
            else
                lastUsageText.setText("Last Data Usage: "+speedFormat.format(lastUsageKb)+" KB");

        }

        updateTodayUsage();

        // The toggle is set here before the listener is added below, so these check calls do not
        // fire it. A missing key counts as enabled: it is written true and the service is started.
        if(appPrefs.contains("NotifyToggle"))
        {
            if(!appPrefs.getBoolean("NotifyToggle",true))
            {
                Log.d("MainActivity:","ToggleDisabled");
                toggleGroup.check(disableButton.getId());
                Intent backgroundService = new Intent(getApplicationContext(), BackgroundService.class);
                backgroundService.putExtra("flag", "false");
                stopService(backgroundService);
            }
            else
            {
                Log.d("MainActivity:","ToggleEnabled");
                toggleGroup.check(enableButton.getId());

                // Starts the service only if it is not already running, so reopening the screen
                // does not send a second start.
                if(!isServiceRunning(BackgroundService.class))
                {
                    Intent backgroundService = new Intent(getApplicationContext(), BackgroundService.class);
                    backgroundService.putExtra("flag", "true");
                    startService(backgroundService);
                }

            }
        }
        else
        {
            editor.putBoolean("NotifyToggle",true);
            editor.commit();

            Intent backgroundService = new Intent(getApplicationContext(), BackgroundService.class);
            backgroundService.putExtra("flag", "true");
            startService(backgroundService);
        }


        // Reacts only to a button becoming checked. The text "Enable", in any case, means on, and
        // any other button means off. Each choice is saved to NotifyToggle before the service is
        // started or stopped.
        toggleGroup
                .addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
                    @Override
                    public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {

                        Button btn = toggleGroup.findViewById(checkedId);

                        if (isChecked) {
                            selectedToggle = btn.getText().toString();

                            if(selectedToggle.equalsIgnoreCase("Enable"))
                            {
                                editor.putBoolean("NotifyToggle",true);
                                editor.commit();

                                Intent backgroundService = new Intent(getApplicationContext(), BackgroundService.class);
                                backgroundService.putExtra("flag", "true");
                                startService(backgroundService);



                                savedRxBytes = rxBytes;

                                savedTxBytes = txBytes;



                            }
                            else
                            {
                                editor.putBoolean("NotifyToggle",false);
                                editor.commit();

                                Intent backgroundService = new Intent(getApplicationContext(), BackgroundService.class);
                                backgroundService.putExtra("flag", "false");
                                stopService(backgroundService);
                            }
                        }
                    }
                });
    }

    /**
     * Returning true makes the inflated menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Each handled item returns true. Ids not listed go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.settings:

                Intent i = new Intent(this,SettingsActivity.class);
                startActivity(i);
                return true;

            case R.id.rate_app:
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
                finally {
                    // Rating from the menu also stops the daily dialog, just as LIKE does.
                    ratingEditor.putBoolean("promptrating",false);
                    ratingEditor.commit();
                }

                return  true;

            case R.id.privacy:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-privacy.example/privacy.html"));
                startActivity(browserIntent);
                return  true;

            case R.id.shareapp:
                // Any failure to open the share chooser is swallowed, and the item still counts as
                // handled.
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Internet Speed Status");
                    String shareMessage = "Internet Speed Status\n\nDownload in PlayStore for free!\n" +
                            "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                    startActivity(Intent.createChooser(shareIntent, "Choose one"));
                } catch (Exception e) {
                }

                return true;

            case R.id.about:
                Intent j = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(j);
                return true;


        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume. While an immediate update started earlier is in progress, the
        // flow is started again.
        updateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    // An immediate flow already underway is restarted whenever the screen resumes.
                    if(appUpdateInfo.updateAvailability()==UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS){
                        try {
                            updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, MY_REQUEST_CODE);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Recreates when the settings screen stored a different number. For example, the screen
        // was built with 4 and Theme now reads 2, so onCreate runs again with style 2.
        if(appPrefs.contains("Theme"))
        {
            if(appPrefs.getInt("Theme",0) != themeId)
                recreate();
        }


    }

    @Override
    protected void onDestroy() {
        // Ends the rate loop and drops the install listener, so a finished or recreated screen
        // is not kept running.
        stopped = true;
        updateManager.unregisterListener(listener);
        super.onDestroy();
    }

    /**
     * Posts one runnable that posts itself again after 1000 ms while stopped is false. Each tick
     * shows the counter change since the previous tick, as a rate per second. For example, a
     * receive delta of 102400 bytes and a send delta of 10240 give 110 KB in total, shown as 110
     * KB/s, with Down 100 and Up 10.
     */
    void startSpeedMonitor() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(!stopped) {


                    if (isNetworkConnected()) {


                    if(trackingStarted==false) {
                        rxBase[0] = TrafficStats.getMobileRxBytes();
                        txBase[0] = TrafficStats.getMobileTxBytes();
                        trackingStarted = true;
                    }


                    rxBytes = TrafficStats.getMobileRxBytes();
                    txBytes = TrafficStats.getMobileTxBytes();

                    double rxDelta = rxBytes - rxBase[0];
                    double txDelta = txBytes - txBase[0];


                    double totalSpeedKb = (rxDelta + txDelta) / 1024.0;
                    // Shows 0 when the total is negative, for example after the counters reset. It
                    // also shows 0 when rxDelta equals rxBytes, which happens only when the
                    // receive base is 0.
                    if (totalSpeedKb < 0 || rxDelta == rxBytes) {
                        speedText.setText("Current Data Rate per second: " + speedFormat.format(0));
                        downText.setText("Down: " + speedFormat.format(0));
                        upText.setText("Up: " + speedFormat.format(0));
                    } else if (totalSpeedKb >= 1000) {
                        totalSpeedKb /= 1000;
                        speedText.setText("Current Total Data Rate: " + speedFormat.format(totalSpeedKb) + " MB/s");
                        double rxDeltaKb = rxDelta / 1024.0;
                        double txDeltaKb = txDelta / 1024.0;
                        downText.setText("Down: " + speedFormat.format(rxDeltaKb) + " KB/s");
                        upText.setText("Up: " + speedFormat.format(txDeltaKb) + " KB/s");

                    } else {
                        speedText.setText("Current Total Data Rate: " + speedFormat.format(totalSpeedKb) + " KB/s");
                        double rxDeltaKb = rxDelta / 1024.0;
                        double txDeltaKb = txDelta / 1024.0;
                        downText.setText("Down: " + speedFormat.format(rxDeltaKb) + " KB/s");
                        upText.setText("Up: " + speedFormat.format(txDeltaKb) + " KB/s");
                    }

                    updateTodayUsage();


                    // The bases move forward only after the display, so the next tick measures
                    // just the following second.
                    rxBase[0] = rxBytes;
                    txBase[0] = txBytes;

                    // wasData turns true once the service has been seen running with LAST_USAGE
                    // present. After that, every tick where the service is not running reloads the
                    // last-usage text the service may have written.
                    if (isServiceRunning(BackgroundService.class)) {
                        if (appPrefs.contains("LAST_USAGE")) {

                            wasData = true;
                        }
                    }
                    else {

                        if (wasData && appPrefs.contains("LAST_USAGE")) {
                            // This local shadows the field of the same name, so the field keeps
                            // its onCreate value.
                            double lastUsageKb = appPrefs.getFloat("LAST_USAGE", 0);
                            if (lastUsageKb >= 1000) {
                                lastUsageKb /= 1000;

                                lastUsageText.setText("Last Data Usage: " + speedFormat.format(lastUsageKb) + " MB");

                            } else {
                                lastUsageText.setText("Last Data Usage: " + speedFormat.format(lastUsageKb) + " KB");
                            }

                        }

                    }

                } else {
                        speedText.setText("Current Data Rate per second: " + speedFormat.format(0));
                        downText.setText("Down: " + speedFormat.format(0));
                        upText.setText("Up: " + speedFormat.format(0));
                    }

                    // The repost sits inside the stopped check, so after onDestroy the chain ends
                    // at the next tick.
                    handler.postDelayed(this, 1000);
                }
            }
        };


        handler.post(runnable);
    }

    /**
     * TODAY_USAGE is read as kilobytes, and nothing is shown when it is absent. Above 1,000,000 it
     * is shown in GB and above 1000 in MB, both by division by 1000. Exactly 1000 stays "1000 KB"
     * because the tests are strict.
     */
    void updateTodayUsage(){
        if(appPrefs.contains("TODAY_USAGE")) {
            double todayUsage = appPrefs.getFloat("TODAY_USAGE", 0);

            if (todayUsage > 1000000) {
                unitLabel = "GB";
                    todayUsage /= 1000000.0;
            }
            else if (todayUsage > 1000) {
                unitLabel = "MB";
                    todayUsage /= 1000.0;
            } else
                unitLabel = "KB";

            todayUsageText.setText("Today Usage: " + speedFormat.format(todayUsage)+" "+unitLabel);

        }
    }
}
