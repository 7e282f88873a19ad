/*
 * Gates three MainActivity actions behind the notification-posting permission. Each
 * WithPermissionCheck method runs its action at once when the permission is already held;
 * otherwise it asks the system for the permission under its own request code. The activity must
 * forward its permission callback to onRequestPermissionsResult, which uses that code to run the
 * matching action on grant or to show one of two denial messages. Only the radio action takes an
 * argument, so its checkedId is parked in a static pending request between the question and the
 * answer.
 */
package bratevia.lensealarm;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    /**
     * Request codes 0, 1 and 2 must stay distinct, because the result callback tells the three
     * flows apart only by this number; all three ask for the same permission.
     */
    private static final int REQUEST_CREATENOTIFICATIONCHANNEL = 0;

    private static final String[] PERMISSION_CREATENOTIFICATIONCHANNEL = new String[]{"android.permission.POST_NOTIFICATIONS"};

    private static final int REQUEST_RADIOCHANGED = 1;

    private static final String[] PERMISSION_RADIOCHANGED = new String[]{"android.permission.POST_NOTIFICATIONS"};

    private static final int REQUEST_SHOWDATEPICKER = 2;

    private static final String[] PERMISSION_SHOWDATEPICKER = new String[]{"android.permission.POST_NOTIFICATIONS"};

    /**
     * Holds the radio request between requestPermissions and its result. It is set only when the
     * permission is missing, and it is cleared after each result for request code 1, whatever the
     * outcome.
     */
    private static GrantableRequest PENDING_RADIOCHANGED;

    private MainActivityPermissionsDispatcher() {
    }

    static void createNotificationChannelWithPermissionCheck(MainActivity mainActivity) {
        if (PermissionUtils.hasSelfPermissions(mainActivity, PERMISSION_CREATENOTIFICATIONCHANNEL)) {
            mainActivity.createNotificationChannel();
        } else {
            ActivityCompat.requestPermissions(mainActivity, PERMISSION_CREATENOTIFICATIONCHANNEL, REQUEST_CREATENOTIFICATIONCHANNEL);
        }
    }

    static void showDatePickerWithPermissionCheck(MainActivity mainActivity) {
        if (PermissionUtils.hasSelfPermissions(mainActivity, PERMISSION_SHOWDATEPICKER)) {
            mainActivity.showDatePicker();
        } else {
            ActivityCompat.requestPermissions(mainActivity, PERMISSION_SHOWDATEPICKER, REQUEST_SHOWDATEPICKER);
        }
    }

    static void radioChangedWithPermissionCheck(MainActivity mainActivity, int checkedId) {
        if (PermissionUtils.hasSelfPermissions(mainActivity, PERMISSION_RADIOCHANGED)) {
            mainActivity.radioChanged(checkedId);
            return;
        }

        // A second radio change before the answer arrives overwrites this, so only the latest
        // checkedId is applied on grant.
        PENDING_RADIOCHANGED = new MainActivityRadioChangedPermissionRequest(mainActivity, checkedId);


        ActivityCompat.requestPermissions(mainActivity, PERMISSION_RADIOCHANGED, REQUEST_RADIOCHANGED);
    }

    /**
     * Runs the action only when verifyPermissions accepts grantResults. On denial, a false
     * shouldShowRequestPermissionRationale selects the never-ask message and a true one the plain
     * denied message. Request codes not issued here fall to default and are ignored.
     */
    static void onRequestPermissionsResult(MainActivity mainActivity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CREATENOTIFICATIONCHANNEL:
                if (PermissionUtils.verifyPermissions(grantResults)) {

                    mainActivity.createNotificationChannel();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(mainActivity, PERMISSION_CREATENOTIFICATIONCHANNEL)) {

                    mainActivity.showNeverAskForNotification();
                } else {
                    mainActivity.showDeniedForNotification();
                }
                break;
            case REQUEST_RADIOCHANGED:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // The pending request is null if the static field was reset, for example when
                    // the process restarted while the dialog was open; then a grant has no radio
                    // change to replay.
                    GrantableRequest grantableRequest = PENDING_RADIOCHANGED;
                    if (grantableRequest != null) {
                        grantableRequest.grant();
                    }
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(mainActivity, PERMISSION_RADIOCHANGED)) {

                    mainActivity.showNeverAskForNotification();
                } else {
                    mainActivity.showDeniedForNotification();
                }
                // Cleared on grant and denial alike, so the parked request and its reference to
                // the activity do not outlive this answer.
                PENDING_RADIOCHANGED = null;
                break;
            case REQUEST_SHOWDATEPICKER:
                if (PermissionUtils.verifyPermissions(grantResults)) {

                    mainActivity.showDatePicker();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(mainActivity, PERMISSION_SHOWDATEPICKER)) {

                    mainActivity.showNeverAskForNotification();
                } else {
                    mainActivity.showDeniedForNotification();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Captures checkedId and only a weak reference to the activity, so the static pending field
     * does not stop a finished activity from being garbage-collected. Each method does nothing
     * once the activity has been collected.
     */
    private static final class MainActivityRadioChangedPermissionRequest implements GrantableRequest {
        private final WeakReference<MainActivity> weakTarget;
        private final int checkedId;

        private MainActivityRadioChangedPermissionRequest(MainActivity mainActivity, int checkedId) {
            this.weakTarget = new WeakReference<>(mainActivity);
            this.checkedId = checkedId;
        }

        public void proceed() {
            MainActivity mainActivity = this.weakTarget.get();
            if (mainActivity == null) {
                return;
            }
            ActivityCompat.requestPermissions(mainActivity, MainActivityPermissionsDispatcher.PERMISSION_RADIOCHANGED, REQUEST_RADIOCHANGED);
        }

        public void cancel() {
            MainActivity mainActivity = this.weakTarget.get();
            if (mainActivity == null) {
                return;
            }
            mainActivity.showDeniedForNotification();
        }

        public void grant() {
            MainActivity mainActivity = this.weakTarget.get();
            if (mainActivity == null) {
                return;
            }
            // Replays the original radio change with the id captured before the permission prompt.
            mainActivity.radioChanged(this.checkedId);
        }
    }
}
