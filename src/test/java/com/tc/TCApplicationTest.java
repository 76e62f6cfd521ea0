package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.tc.cm.CMApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The older framework's passing notifications go through the app's own: shown at once with a
 * content intent that Android 12 and later accept (immutable), gone two seconds later.
 */
@RunWith(RobolectricTestRunner.class)
public class TCApplicationTest {

    @Test
    public void aShortNotificationIsPostedAndRemovedAfterTwoSeconds() {
        CMApplication app = CMApplication.getInstance();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        app.showSendingNotification();
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("正在发送…", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(shown.contentIntent).isImmutable());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
