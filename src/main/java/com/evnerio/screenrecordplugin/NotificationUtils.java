/*
 * Builds and posts the ongoing "Screen Record" notification. On API 26 and later it first creates
 * a low-importance notification channel, so the channel exists before anything is posted to it.
 * The notification is posted under the fixed NOTIFICATION_ID and returned with that id as a Pair,
 * so a caller holds the same id and object that were posted. The small icon is found by resource
 * name at run time.
 */
package com.evnerio.screenrecordplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

public class NotificationUtils {

    private static final String TAG = "NotificationUtils";

    /**
     * Posting again with this same id replaces the shown notification instead of adding a second
     * one.
     */
    public static final int NOTIFICATION_ID = 1337;

    // required as of API 26
    private static final String NOTIFICATION_CHANNEL_ID = "com.evnerio.screenrecordplugin.app";
    private static final String NOTIFICATION_CHANNEL_NAME = "com.evnerio.screenrecordplugin.app";

    /**
     * Posts the notification and returns a Pair of (id, Notification)
     */
    public static Pair<Integer, Notification> getNotification(Context context) {
        // The channel must exist before notify on API 26+, because a notification aimed at a
        // missing channel is not shown there.
        createNotificationChannel(context);
        Notification notification = createNotification(context);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        return new Pair<>(NOTIFICATION_ID, notification);
    }

    /**
     * Notification channels are required as of API 26
     */
    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every getNotification call; re-creating a channel that already exists
            // keeps the importance it already has.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            // hide the notification's content on the lock screen
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager service =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
        }
    }

    private static Notification createNotification(Context context) {
        Resources res = context.getResources();
        // Looks the drawable up by name in the running app's package; getIdentifier returns 0 if
        // no "ic_camera" drawable is found there.
        int smallIconId = res.getIdentifier("ic_camera", "drawable", context.getPackageName());
        Log.d(TAG, "createNotification with smallIconId=" + smallIconId + " in context=" + context.getPackageName());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        mBuilder.setSmallIcon(smallIconId);
        mBuilder.setContentTitle("Screen Record");
        mBuilder.setContentText("Screen is Recording");
        // An ongoing notification cannot be swiped away by the user while the recording runs.
        mBuilder.setOngoing(true);
        mBuilder.setCategory(Notification.CATEGORY_SERVICE);
        // The priority is used below API 26, where there are no channels; it matches the channel's
        // IMPORTANCE_LOW.
        mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        mBuilder.setShowWhen(true);
        return mBuilder.build();
    }
}
