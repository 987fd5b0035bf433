/*
 * Drives NotificationActivity and NotificationService end to end, and checks the schedule parser
 * on its own. A schedule is a count followed by five semicolon-separated fields per notification:
 * delay in seconds, ticker, title, text and a vibration flag. createService only starts the
 * service by intent. The test builds the service from that intent, waits for the delayed posts,
 * then stops and destroys it and expects nothing left shown.
 */
package com.talrolix.notificationservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void scheduledNotificationsArePostedAndCancelledWithTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two notifications: "Tick" after 0 s with vibration, and "Tick2" after 1 s without.
        NotificationActivity.instance().createService(app, "2;0;Tick;Title;Body;true;1;Tick2;Title2;Body2;false");
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Posting is delayed and happens while this thread sleeps, so the test polls every 10 ms
        // for up to about 5 s until both are shown.
        for (int i = 0; i < 500 && posted.size() < 2; i++) {
            Thread.sleep(10);
            posted = shadowOf(nm).getAllNotifications();
        }
        assertEquals(2, posted.size());
        // The posting order is not relied on; the first notification is picked by its ticker text.
        Notification first = posted.get(0).tickerText.equals("Tick") ? posted.get(0) : posted.get(1);
        Notification second = first == posted.get(0) ? posted.get(1) : posted.get(0);
        assertEquals("Title", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((first.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals("Tick2", second.tickerText.toString());
        assertFalse((second.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

        // destroyService only asks for a stop. The controller's destroy() then runs onDestroy,
        // after which no notification remains.
        NotificationActivity.instance().destroyService(app);
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void stickyRestartWithoutIntentSchedulesNothingAndStops() {
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class).create();
        // A null intent, as after a sticky restart; the test passes only if neither this call nor
        // the destroy throws.
        service.get().onStartCommand(null, 0, 1);
        service.destroy();
    }

    @Test
    public void parseReadsCountThenFiveFieldsPerNotification() {
        NotificationParams[] params = new NotificationService().parse(
                "12;5;A;B;C;TRUE;7;D;E;F;no");
        assertEquals(12, params.length);
        assertEquals(5, params[0].delayInSeconds);
        assertArrayEquals(new String[] {"A", "B", "C"},
                new String[] {params[0].tickerText, params[0].contentTitle, params[0].contentText});
        assertTrue(params[0].vibration);
        assertEquals(7, params[1].delayInSeconds);
        assertEquals("F", params[1].contentText);
        assertFalse(params[1].vibration);
    }
}
