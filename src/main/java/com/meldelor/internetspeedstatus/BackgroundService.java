package com.meldelor.internetspeedstatus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Started and stopped by the main screen. Once a second it adds the rise of TrafficStats' mobile
 * counters, in KB, to LAST_USAGE (the usage since this service was created) and to TODAY_USAGE
 * (the usage on the date stored in TODAY_DATE) in "MeldelorPref", and shows the Down and Up rate
 * in its ongoing notification.
 */
public class BackgroundService extends Service
{
    private static final String CHANNEL_ID = "speed_status";
    private static final int NOTIFICATION_ID = 1;
    private static DecimalFormat speedFormat = new DecimalFormat("#.#");

    private final Handler handler = new Handler(Looper.getMainLooper());
    SharedPreferences appPrefs;
    boolean running = false;
    float lastUsageKb = 0; //IN KILO BYTES

    // The first tick only takes the counters as its base.
    private boolean trackingStarted = false;
    double rxBase, txBase; //IN BYTES

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            double rxBytes = TrafficStats.getMobileRxBytes();
            double txBytes = TrafficStats.getMobileTxBytes();
            if (trackingStarted) {
                double rxDelta = rxBytes - rxBase;
                double txDelta = txBytes - txBase;
                // A fall of the counters is a reset: it adds nothing.
                if (rxDelta < 0 || txDelta < 0) {
                    rxDelta = 0;
                    txDelta = 0;
                }
                addUsage((rxDelta + txDelta) / 1024.0);
                NotificationManagerCompat.from(BackgroundService.this)
                        .notify(NOTIFICATION_ID, buildNotification(rxDelta / 1024.0, txDelta / 1024.0));
            }
            trackingStarted = true;
            rxBase = rxBytes;
            txBase = txBytes;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        appPrefs = getSharedPreferences("MeldelorPref", MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start of a running service starts no second loop.
        if (!running) {
            running = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            startForeground(NOTIFICATION_ID, buildNotification(0, 0));
            handler.post(tick);
        }
        return START_STICKY;
    }

    /**
     * TODAY_USAGE starts again from 0 when today's MM/dd/yyyy date is not the one stored with it.
     */
    void addUsage(double usageKb) {
        String todayDate = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime());
        double todayUsage = todayDate.equals(appPrefs.getString("TODAY_DATE", ""))
                ? appPrefs.getFloat("TODAY_USAGE", 0) : 0;
        lastUsageKb += usageKb;
        appPrefs.edit()
                .putString("TODAY_DATE", todayDate)
                .putFloat("TODAY_USAGE", (float) (todayUsage + usageKb))
                .putFloat("LAST_USAGE", lastUsageKb)
                .apply();
    }

    private Notification buildNotification(double downKb, double upKb) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Down: " + speedFormat.format(downKb) + " KB/s  Up: " + speedFormat.format(upKb) + " KB/s")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
