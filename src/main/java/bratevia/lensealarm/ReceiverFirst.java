/*
 * Posts a test notification that opens MainActivity when tapped. The boot, date, time zone, clock
 * and app-update broadcasts are ignored; only an intent with no action or an unlisted action leads
 * to the notification.
 */
package bratevia.lensealarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ReceiverFirst extends BroadcastReceiver {
    private static final String TAG = "LensAlarm";
    public void onReceive(Context context, Intent intent) {
        Log.d("Intent Received", "onReceive First : " + intent.getAction());
        // Filtering out these five system actions keeps a date or clock change from posting the
        // notification, while a null action is treated as a real trigger.
        if (intent.getAction() == null || (!intent.getAction().equals("android.intent.action.BOOT_COMPLETED") && !intent.getAction().equals("android.intent.action.DATE_CHANGED") && !intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED") && !intent.getAction().equals("android.intent.action.TIME_SET") && !intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED"))) {
            Intent mainIntent = new Intent(context.getApplicationContext(), MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel");
            builder.setSmallIcon(R.mipmap.ic_launcher3).setTicker(context.getString(R.string.notification_ticker_test)).setWhen(System.currentTimeMillis()).setContentTitle(context.getString(R.string.notification_title_test)).setContentText(context.getString(R.string.notification_text_test)).setDefaults(NotificationCompat.DEFAULT_ALL).setContentIntent(contentIntent).setAutoCancel(true);
            // Uses id 1, the same id as ReceiverAlert, so each replaces the other's notification
            // instead of stacking. No channel is created here, so the post relies on "my_channel"
            // already existing.
            notificationManager.notify(1, builder.build() );
        }
    }

    /**
     * Builds an immutable broadcast PendingIntent to this receiver; the id is the request code,
     * which keeps PendingIntents with different ids separate.
     */
    private PendingIntent getPendingF(Context context, int id) {
        return PendingIntent.getBroadcast(context, id, new Intent(context, ReceiverFirst.class), PendingIntent.FLAG_IMMUTABLE);
    }
}
