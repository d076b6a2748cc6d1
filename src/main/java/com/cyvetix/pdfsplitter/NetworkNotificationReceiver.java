/*
 * Posts the Notification carried in an ordered broadcast, reading the extras that
 * MyFirebaseMessagingService.showNotification puts on its intent.
 */
package com.cyvetix.pdfsplitter;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

public class NetworkNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (this.getResultCode() == Activity.RESULT_OK){ // Only show the notification if no earlier receiver changed the result

            // A missing REQUEST_CODE falls back to id 0, and a notification posted with an id
            // already in use replaces the one shown.
            int i = intent.getIntExtra("REQUEST_CODE",0);
            Notification notification = intent.getParcelableExtra("NOTIFICATION");
            NotificationManagerCompat.from(context).notify(i, notification);

        }

    }

}
