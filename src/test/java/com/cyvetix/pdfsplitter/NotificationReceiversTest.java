/*
 * Checks that the app's ordered broadcasts, each carrying a prebuilt notification, are posted to
 * the NotificationManager under the broadcast's REQUEST_CODE, except while FileChooserActivity is
 * on screen. Each test builds a notification and sends it as an ordered broadcast under the
 * private permission. It then drains the main looper so the receivers run, and looks the
 * notification up by id through the manager's Robolectric shadow.
 */
package com.cyvetix.pdfsplitter;

import static com.cyvetix.pdfsplitter.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The ordered broadcasts the services send become notifications unless a visible screen cancels them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {

    /**
     * The system notification service; its shadow is the only place the tests look for what a
     * receiver posted.
     */
    private NotificationManager manager;

    @Before
    public void setUp() {
        TestSupport.reset();
        manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The notification's title is the action string itself, so networkNotificationIsPosted can
     * tell which receiver posted it. The broadcast starts with RESULT_OK and has no final
     * receiver, so a screen that cancels it leaves no trace except the missing notification.
     */
    private void send(String action, int requestCode) {
        Notification notification = new NotificationCompat.Builder(app())
                .setSmallIcon(R.drawable.notification_icon).setContentTitle(action).build();
        Intent intent = new Intent(action).putExtra("REQUEST_CODE", requestCode).putExtra("NOTIFICATION", notification);
        app().sendOrderedBroadcast(intent, "com.cyvetix.pdfsplitter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
        // Ordered broadcasts are delivered on the main looper; without idling it, no receiver
        // would have run before the assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notificationIsPostedUnlessTheFileChooserIsVisible() {
        send("com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION", 3);
        assertNotNull(shadowOf(manager).getNotification(3));

        // setup brings the chooser to resumed, which is why the second broadcast posts nothing.
        // The activity is never finished, so it stays visible for the rest of this test.
        Robolectric.buildActivity(FileChooserActivity.class).setup();
        send("com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION", 4);
        assertNull(shadowOf(manager).getNotification(4));
    }

    @Test
    public void networkNotificationIsPosted() {
        send("com.cyvetix.pdfsplitter.ACTION_SHOW_NETWORK_NOTIFICATION", 11);
        assertEquals("com.cyvetix.pdfsplitter.ACTION_SHOW_NETWORK_NOTIFICATION",
                shadowOf(manager).getNotification(11).extras.getString(Notification.EXTRA_TITLE));
    }
}
