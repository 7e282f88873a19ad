/*
 * Checks the app's two broadcast receivers under Robolectric: ReceiverAlert, which posts the
 * expiry notification and rearms the saved alarm after an update or boot, and ReceiverFirst, which
 * posts a test notification. Broadcasts are either sent through the application and delivered by
 * idling the main looper, or passed straight to a new receiver's onReceive. assertNotification
 * holds the shape both receivers' notifications must share, and alarm checks reuse
 * MainActivityTest.assertAlarm.
 */
package bratevia.lensealarm;

import static bratevia.lensealarm.MainActivityTest.DAY;
import static bratevia.lensealarm.MainActivityTest.assertAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Robolectric delivers a sent broadcast only when the main looper runs, so it is idled before
     * any assert.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Exactly one notification must remain, under id 1, on the app's channel, with the given
     * texts, the launcher icon and a tap that opens MainActivity.
     */
    private void assertNotification(String title, String text, String ticker) {
        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(1);
        assertEquals(MainActivity.CHANNEL_ID, notification.getChannelId());
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ticker, notification.tickerText.toString());
        assertEquals(R.mipmap.ic_launcher3, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmPostsExpiryNotificationInPlaceOfOlderOnes() {
        // An older notification under id 2 is posted first; only id 1 may be left afterwards.
        manager.notify(2, new Notification.Builder(app, MainActivity.CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher).build());
        broadcast(new Intent(app, ReceiverAlert.class));
        assertNotification(app.getString(R.string.notification_title), app.getString(R.string.notification_text),
                app.getString(R.string.notification_ticker));
        // The flag the rating prompt in MainActivity waits for.
        assertTrue(sp.getBoolean(ReceiverAlert.IS_NOTIFY_ONCE, false));
    }

    @Test
    public void updateRecreatesChannelAndRearmsSavedAlarm() {
        long endcal = System.currentTimeMillis() + 5 * DAY;
        // A saved "on" with an expiry five days ahead must be armed again exactly at endcal after
        // a package update.
        sp.edit().putString("alarm", "on").putLong("endcal", endcal).commit();
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        assertNotNull(manager.getNotificationChannel(MainActivity.CHANNEL_ID));
        assertAlarm(alarms.getNextScheduledAlarm(), ReceiverAlert.class, 115, endcal, endcal);
        assertEquals(0, notifications.size());
    }

    @Test
    public void bootRearmsWithoutSettingButNotWhenOff() {
        long before = System.currentTimeMillis();
        // With no "alarm" saved, boot still arms an alarm 13 days ahead; onReceive is called
        // directly, with no looper step.
        new ReceiverAlert().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertAlarm(alarms.getNextScheduledAlarm(), ReceiverAlert.class, 115, before + 13 * DAY, System.currentTimeMillis() + 13 * DAY);

        // Once "off" is saved, boot must arm nothing.
        sp.edit().putString("alarm", "off").commit();
        new ReceiverAlert().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void firstAlarmPostsTestNotification() {
        broadcast(new Intent(app, ReceiverFirst.class));
        assertNotification(app.getString(R.string.notification_title_test), app.getString(R.string.notification_text_test),
                app.getString(R.string.notification_ticker_test));
    }

    @Test
    public void firstAlarmIgnoresSystemBroadcasts() {
        // ReceiverFirst must post nothing for any of these system actions.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            new ReceiverFirst().onReceive(app, new Intent(action));
        }
        assertEquals(0, notifications.size());
    }
}
