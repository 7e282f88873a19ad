/*
 * Drives MainActivity under Robolectric through its main-screen flows and checks what it shows,
 * what it saves and which alarms it sets. Each test seeds the default SharedPreferences, then
 * builds an activity with start() so onCreate reads that state. Clicks go through the real views,
 * and dialogs are answered with clickPositive, which idles the main looper so the resulting work
 * and toasts land before the asserts. Scheduled alarms are read from the ShadowAlarmManager and
 * checked by assertAlarm, which ReceiverTest reuses along with DAY. The permission callbacks are
 * called directly with chosen request codes and answers.
 */
package bratevia.lensealarm;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Notification permission that the activity is expected to request on start when it is not
     * already held.
     */
    static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Default alarm time of day, 43,200,000 ms, which the activity adds to the expiry midnight to
     * get the saved endcal.
     */
    static final long NOON = 12 * 60 * 60 * 1000L;

    /**
     * Robolectric gives each test a fresh application, so these preferences and alarms start empty
     * in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Permission is granted before setup so that onCreate already sees it; with false the activity
     * requests it instead. Each call builds a new activity that rereads the saved preferences.
     */
    private MainActivity start(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(NOTIFY);
        }
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * clear() also zeroes the hour, minute, second and millisecond, so the result is local
     * midnight; Calendar is lenient, so a day past the month's end rolls over, e.g. December 25 +
     * 13 gives day 38, which becomes January 7 of the next year.
     */
    private static long midnight(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day);
        return cal.getTimeInMillis();
    }

    /**
     * Idling the main looper runs what the click posted, such as saving, scheduling and the toast,
     * before the caller asserts.
     */
    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The btn button opens the date picker; the chosen date is set on the dialog and then
     * confirmed as a user would.
     */
    private DatePickerDialog pickDate(MainActivity activity, int year, int month, int day) {
        activity.findViewById(R.id.btn).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        clickPositive(dialog);
        return dialog;
    }

    /**
     * Checks the PendingIntent's target receiver, its request code and that the trigger time lies
     * in from..to, both ends included; passing the same value twice asks for an exact time.
     */
    static void assertAlarm(ScheduledAlarm alarm, Class<?> receiver, int requestCode, long from, long to) {
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(requestCode, shadowOf(alarm.operation).getRequestCode());
        assertTrue(alarm.triggerAtTime + " not in " + from + ".." + to, alarm.triggerAtTime >= from && alarm.triggerAtTime <= to);
    }

    @Test
    public void mainScreenShowsDefaultsAndAsksForNotifications() {
        // With the permission not granted, the activity must still create the notification channel
        // as well as ask for the permission.
        MainActivity activity = start(false);
        assertEquals("-/-", text(activity, R.id.ldate));
        assertEquals("-/-", text(activity, R.id.datefinl));
        assertEquals("0days", text(activity, R.id.datereml));
        assertEquals("12 : 00", text(activity, R.id.time_add));
        assertFalse(((RadioButton) activity.findViewById(R.id.radiobutton1)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.radiobutton2)).isChecked());
        assertEquals("Ad", text(activity, R.id.adView));
        assertEquals(NOTIFY, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(MainActivity.CHANNEL_ID));
    }

    @Test
    public void savedStateShowsOnStartWithFutureAndPastExpiry() {
        // 7:05 as milliseconds since midnight: 425 minutes, 25,500,000 ms.
        long timeOfDay = (7 * 60 + 5) * 60 * 1000L;
        // endcal lies a day and a half ahead plus the time of day, and the screen is expected to
        // count 2days; a saved "on" checks radiobutton1.
        sp.edit().putString("use", "3/1").putString("end", "3/14").putInt("addhour", 7).putInt("addminute", 5)
                .putLong("addtime", timeOfDay).putLong("endcal", System.currentTimeMillis() + DAY * 3 / 2 + timeOfDay)
                .putString("alarm", "on").commit();
        MainActivity activity = start(true);
        assertEquals("3/1", text(activity, R.id.ldate));
        assertEquals("3/14", text(activity, R.id.datefinl));
        assertEquals("2days", text(activity, R.id.datereml));
        assertEquals("7 : 05", text(activity, R.id.time_add));
        assertTrue(((RadioButton) activity.findViewById(R.id.radiobutton1)).isChecked());
        assertEquals(app.getString(R.string.alarm_on), text(activity, R.id.alarmstate));

        // Same offset into the past is expected to show -1days, and "off" checks radiobutton2.
        sp.edit().putLong("endcal", System.currentTimeMillis() - DAY * 3 / 2 + timeOfDay).putString("alarm", "off").commit();
        activity = start(true);
        assertEquals("-1days", text(activity, R.id.datereml));
        assertTrue(((RadioButton) activity.findViewById(R.id.radiobutton2)).isChecked());
        assertEquals(app.getString(R.string.alarm_off), text(activity, R.id.alarmstate));
    }

    @Test
    public void choosingStartDateSavesExpiryAndSetsAlarm() {
        sp.edit().putString("alarm", "on").commit();
        MainActivity activity = start(true);
        Calendar today = Calendar.getInstance();
        // Today's date is picked, so the expiry lies 13 days ahead and the remaining count is
        // exactly 13days.
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH), day = today.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = pickDate(activity, year, month, day);

        // The date picker must be built with the app's own picker theme.
        assertEquals(R.style.MyDatePickerDialogTheme, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
        long expiry = midnight(year, month, day + 13);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(expiry);
        assertEquals((month + 1) + "/" + day, text(activity, R.id.ldate));
        assertEquals((end.get(Calendar.MONTH) + 1) + "/" + end.get(Calendar.DAY_OF_MONTH), text(activity, R.id.datefinl));
        assertEquals("13days", text(activity, R.id.datereml));
        // endcal0 keeps the expiry midnight and endcal adds the default noon; the alarm under
        // request code 115 fires exactly at endcal.
        assertEquals(expiry, sp.getLong("endcal0", 0));
        assertEquals(expiry + NOON, sp.getLong("endcal", 0));
        assertAlarm(alarms.getNextScheduledAlarm(), ReceiverAlert.class, 115, expiry + NOON, expiry + NOON);
        assertEquals("LensAlarm" + app.getString(R.string.toast_set_date_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiryCrossesMonthAndYearEndAndPastExpiryCountsBack() {
        // With the alarm off, picking dates still saves them but sets no alarm.
        sp.edit().putString("alarm", "off").commit();
        MainActivity activity = start(true);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // December 25 + 13 days crosses into January 7 of the next year, and endcal0 carries that
        // next year.
        pickDate(activity, year, Calendar.DECEMBER, 25);
        assertEquals("12/25", text(activity, R.id.ldate));
        assertEquals("1/7", text(activity, R.id.datefinl));
        assertEquals(midnight(year + 1, Calendar.JANUARY, 7), sp.getLong("endcal0", 0));
        pickDate(activity, year, Calendar.JANUARY, 25);
        assertEquals("2/7", text(activity, R.id.datefinl));

        // A start 20 days back gives an expiry 7 days back, which is expected to show -7days.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -20);
        pickDate(activity, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        assertEquals("-7days", text(activity, R.id.datereml));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("LensAlarm" + app.getString(R.string.toast_set_date_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmTimeIsAddedToExpiryMidnight() {
        // The expiry midnight is fixed here so the new time of day can be added to a known value.
        long endcal0 = midnight(2030, Calendar.JANUARY, 10);
        sp.edit().putString("alarm", "on").putLong("endcal0", endcal0).putLong("endcal", endcal0 + NOON).commit();
        MainActivity activity = start(true);
        activity.findViewById(R.id.btn_time).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is expected to open at hour 13 with these saved values.
        assertEquals(13, shadowOf(dialog).getHourOfDay());
        dialog.updateTime(7, 5);
        clickPositive(dialog);

        // 7:05 adds 25,500,000 ms to endcal0; the alarm is expected exactly there.
        long at = endcal0 + (7 * 60 + 5) * 60 * 1000L;
        assertEquals("7 : 05", text(activity, R.id.time_add));
        assertEquals(at, sp.getLong("endcal", 0));
        assertAlarm(alarms.getNextScheduledAlarm(), ReceiverAlert.class, 115, at, at);
        assertEquals("LensAlarm" + app.getString(R.string.set_time_on), ShadowToast.getTextOfLatestToast());

        // The preference is switched off directly, without the radio buttons, so only the time
        // picker's own branch is exercised.
        sp.edit().putString("alarm", "off").commit();
        activity.findViewById(R.id.btn_time).performClick();
        dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(23, 30);
        clickPositive(dialog);
        assertEquals("23 : 30", text(activity, R.id.time_add));
        // 23:30 adds 84,600,000 ms; the time is still saved while the alarm set above is expected
        // to be gone.
        assertEquals(endcal0 + (23 * 60 + 30) * 60 * 1000L, sp.getLong("endcal", 0));
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals("LensAlarm" + app.getString(R.string.set_time_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmSwitchSetsAndCancelsBothAlarms() {
        MainActivity activity = start(true);
        // Timestamps around the click bound the trigger times, since the activity reads the clock
        // itself.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.radiobutton1).performClick();
        long after = System.currentTimeMillis();
        assertEquals("on", sp.getString("alarm", null));
        assertTrue(text(activity, R.id.alarmstate).startsWith("通知をONにしました"));
        // Turning on with no start date chosen sets two alarms: ReceiverFirst under request code 0
        // at about now, and ReceiverAlert under 115 thirteen days after now.
        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        assertAlarm(set.get(0), ReceiverFirst.class, 0, before, after);
        assertAlarm(set.get(1), ReceiverAlert.class, 115, before + 13 * DAY, after + 13 * DAY);

        // Turning off must cancel both alarms and show the setting hint.
        activity.findViewById(R.id.radiobutton2).performClick();
        assertEquals("off", sp.getString("alarm", null));
        assertEquals(app.getString(R.string.setting_hint), text(activity, R.id.alarmstate));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void grantedPermissionOpensHeldDatePicker() {
        MainActivity activity = start(false);
        // Request code 2 stands for the date-picker click; once granted, the picker is expected to
        // open.
        activity.onRequestPermissionsResult(2, new String[]{NOTIFY}, new int[]{PERMISSION_GRANTED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void permissionAnswersReachTheirBranches() {
        MainActivity activity = start(true);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Code 0 with a grant must create the channel again, so it is deleted first to show the
        // effect.
        manager.deleteNotificationChannel(MainActivity.CHANNEL_ID);
        activity.onRequestPermissionsResult(0, new String[]{NOTIFY}, new int[]{PERMISSION_GRANTED});
        assertNotNull(manager.getNotificationChannel(MainActivity.CHANNEL_ID));

        // An unknown request code is expected to do nothing, not even a toast.
        activity.onRequestPermissionsResult(9, new String[]{NOTIFY}, new int[]{PERMISSION_DENIED});
        assertEquals(0, ShadowToast.shownToastCount());

        // With a rationale due, a denial only toasts: no date picker and no screen started.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY, true);
        activity.onRequestPermissionsResult(2, new String[]{NOTIFY}, new int[]{PERMISSION_DENIED});
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Without a rationale, a denial toasts and opens this package's notification settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY, false);
        activity.onRequestPermissionsResult(0, new String[]{NOTIFY}, new int[]{PERMISSION_DENIED});
        assertEquals(2, ShadowToast.shownToastCount());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("bratevia.lensealarm", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void heldRadioChangeRunsOnGrantAndIsClearedByAnyAnswer() {
        MainActivity activity = start(true);
        // Denying after setup makes the radio click request the permission and hold the change
        // rather than save it.
        shadowOf(app).denyPermissions(NOTIFY);
        activity.findViewById(R.id.radiobutton1).performClick();
        assertNull(sp.getString("alarm", null));
        // Request code 1 with a grant applies the held "on" and sets both alarms.
        activity.onRequestPermissionsResult(1, new String[]{NOTIFY}, new int[]{PERMISSION_GRANTED});
        assertEquals("on", sp.getString("alarm", null));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The request is still open, so this one is answered at once with nothing granted.
        activity.findViewById(R.id.radiobutton2).performClick();
        // The first answer cleared the held change, so this grant finds nothing held and "on"
        // stays.
        activity.onRequestPermissionsResult(1, new String[]{NOTIFY}, new int[]{PERMISSION_GRANTED});
        assertEquals("on", sp.getString("alarm", null));
    }

    @Test
    public void menuOpensStorePagesAndHelp() {
        MainActivity activity = start(true);
        // A PopupMenu supplies a real Menu for the activity to inflate into.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.btn)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The pro item opens the store page of a separate package, the mail item this app's own
        // page, and the qa item a help dialog.
        activity.onOptionsItemSelected(menu.findItem(R.id.pro));
        assertEquals("market://details?id=bratevia.lensalarmpro", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onOptionsItemSelected(menu.findItem(R.id.mail));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=bratevia.lensealarm", store.getDataString());
        activity.onOptionsItemSelected(menu.findItem(R.id.qa));
        ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.qa), help.getTitle().toString());
        assertEquals(app.getString(R.string.permission_text), help.getMessage().toString());
    }

    @Test
    public void reviewPromptWaitsForFirstNotification() throws Exception {
        // AppRate keeps one instance for the process; a new start of the app has none.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // AppRate's install time is set 31 days back so its wait is over and only the app's own
        // condition decides.
        app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 31 * DAY).commit();
        // Without IS_NOTIFY_ONCE, which ReceiverAlert sets on its first notification, no rating
        // dialog is expected.
        start(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        sp.edit().putBoolean(ReceiverAlert.IS_NOTIFY_ONCE, true).commit();
        start(true);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals(app.getString(hotchemi.android.rate.R.string.rate_dialog_title), shadowOf(rate).getTitle().toString());
    }
}
