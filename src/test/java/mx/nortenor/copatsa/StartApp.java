package mx.nortenor.copatsa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the phone would and prints what it shows: run with mvn -B test -Dtest=StartApp. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // No server is started here, so what shows depends on whatever answers MyService's
        // requests.
        MyServiceTest.openApp();
        // A fixed five-second wait, since there is no notification count to wait for.
        MyServiceTest.idleUntil(() -> false, 5000);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification n = shown.getNotification();
            System.out.println("Notification " + shown.getId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT) + " (tap opens "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName() + ")");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
