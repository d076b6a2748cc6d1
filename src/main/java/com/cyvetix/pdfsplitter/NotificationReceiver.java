/*
 * Posts the Notification carried in an ordered broadcast, using REQUEST_CODE as its id, unless an
 * earlier receiver changed the result code from RESULT_OK.
 */
package com.cyvetix.pdfsplitter;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (getResultCode() == Activity.RESULT_OK) {
            // A missing REQUEST_CODE gives id 0.
            int requestCode = intent.getIntExtra("REQUEST_CODE", 0);
            Notification notification = intent.getParcelableExtra("NOTIFICATION");

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(requestCode, notification);
        }
    }
}
