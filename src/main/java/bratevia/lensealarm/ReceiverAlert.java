/*
 * Posts the reminder notification when its alarm fires, and re-arms that alarm after the device
 * boots or the app is updated. Any intent whose action is null, or is neither of those two system
 * actions, counts as the alarm going off. The alarm armed here targets this same receiver with an
 * intent that has no action, so it later arrives through the notification branch. Both paths read
 * the default shared preferences.
 */
package bratevia.lensealarm;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class ReceiverAlert extends BroadcastReceiver {
    public static final String IS_NOTIFY_ONCE = "IS_NOTIFY_ONCE";
    private static final String TAG = "LensAlarm";
    /**
     * Reloaded from the context on every onReceive, since the system may use a new receiver
     * instance for each broadcast.
     */
    SharedPreferences sp;

    public void onReceive(Context context, Intent intent) {
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
        Log.d("Intent Received", "onReceive : " + intent.getAction());
        if (intent.getAction() == null || (!intent.getAction().equals("android.intent.action.BOOT_COMPLETED") && !intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED"))) {
            // Records under IS_NOTIFY_ONCE that the reminder has been posted; apply() writes
            // asynchronously.
            this.sp.edit().putBoolean(IS_NOTIFY_ONCE, true).apply();
            Intent mainIntent = new Intent(context.getApplicationContext(), MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"my_channel");
            builder.setSmallIcon(R.mipmap.ic_launcher3).setTicker(context.getString(R.string.notification_ticker)).setWhen(System.currentTimeMillis()).setContentTitle(context.getString(R.string.notification_title)).setContentText(context.getString(R.string.notification_text)).setDefaults(NotificationCompat.DEFAULT_ALL).setContentIntent(contentIntent).setAutoCancel(true);
            // Clears every notification this app has posted, including ReceiverFirst's, so only
            // this reminder remains.
            notificationManager.cancelAll();
            notificationManager.notify(1, builder.build());
            return;
        }
        // After boot or update, re-arm the alarm for the stored end date
        createNotificationChannel(context);
        // Re-arming is skipped only when the stored "alarm" value is something other than "on"; a
        // missing value counts as on.
        if (this.sp.getString("alarm", "on").equals("on")) {
            // Fallback end date: 13 days from now
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.DAY_OF_YEAR, 13);
            // The stored "endcal" millis take priority over the fallback. For example, with
            // nothing stored, the alarm fires about 13 days after the boot broadcast arrives;
            // AlarmManager.set may deliver it somewhat late.
            PendingIntent pending = getPending(context, 115);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, this.sp.getLong("endcal", cal.getTimeInMillis()), pending);
        }
    }

    private PendingIntent getPending(Context context, int id) {
        return PendingIntent.getBroadcast(context, id, new Intent(context, ReceiverAlert.class), PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getPendingF(Context context, int id) {
        return PendingIntent.getBroadcast(context, id, new Intent(context, ReceiverFirst.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Registers "my_channel", which both receivers post to; repeating the call with the same id
     * does not create a second channel.
     */
    private void createNotificationChannel(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("my_channel", context.getString(R.string.notification_channel_information), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
