/*
 * start() uses whatever preferences exist and grants no permission, then prints each label beside
 * its view's text; the views and labels arrays pair by index, so both must keep the same length
 * and order.
 */
package bratevia.lensealarm;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the real MainActivity under Robolectric, its host here, and prints what the main
 * screen shows. Not a test; run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] views = {R.id.ldate, R.id.datefinl, R.id.datereml, R.id.time_add, R.id.alarmstate};
        String[] labels = {"Start date", "Expiry date", "Days left", "Alarm time", "Alarm"};
        for (int i = 0; i < views.length; i++) {
            System.out.println(labels[i] + ": " + ((TextView) activity.findViewById(views[i])).getText());
        }
    }
}
