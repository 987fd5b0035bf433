/*
 * Checks what PushProxy sends the game, read back from the log that the stubbed UnitySendMessage
 * writes under the tag "Unity". The tests run in name order against shared singletons: test a runs
 * with no SDK started, b starts it, and c builds on that started state.
 */
package com.eltenix.push.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.eltenix.core.logic.SDKClient;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * In name order: the first runs before the SDK is started, as the push core and PushProxy are
 * singletons.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushProxyTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the game object received, from the Unity stand-in's log. */
    private static List<String> received() {
        List<String> messages = new ArrayList<String>();
        // Each item's message has the form object.method(argument). Robolectric clears this log
        // between tests, so each test counts only its own messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void a_registrationFailsBeforeTheSdkStarts() {
        assertTrue(PushProxy.isUnity());
        // Naming the listener before any SDK start gives one failure message and no registration
        // id.
        PushProxy.connect(new Intent()).setListenerName("PushReceiver");
        assertEquals(1, received().size());
        assertTrue(received().get(0).startsWith("PushReceiver.onFailedToRegisteredForPushNotifications("));
    }

    @Test
    public void b_pushInTheLaunchIntentAndTheRegistrationIdReachTheGame() {
        // A loopback address on port 1, so the start needs no running server.
        SDKClient.getInstance().initialize(app, "app-1", "http://127.0.0.1:1/");
        PushProxy.connect(new Intent().putExtra("_k", "campaign-7")).setListenerName("PushReceiver");
        String regId = SDKClient.getInstance().getUserManager().getDeviceToken();
        // One message carries the registration id and one carries the launch intent's extras,
        // turned into a JSON object.
        assertEquals(2, received().size());
        assertTrue(received().contains("PushReceiver.onRegisteredForPushNotifications(" + regId + ")"));
        assertTrue(received().contains("PushReceiver.onPushNotificationsReceived({\"_k\":\"campaign-7\"})"));
    }

    @Test
    public void c_savedExtrasReachTheGameOnce() {
        SDKClient.getInstance().initialize(app, "app-1", "http://127.0.0.1:1/");
        PushProxy.saveExtras(app, new Intent().putExtra("_k", "saved").putExtra("level", 4));
        // Two connects still give one delivered push, because the saved extras are handed over
        // once and then removed, so loadExtras returns null.
        PushProxy.connect(new Intent());
        PushProxy.connect(new Intent());
        int pushes = 0;
        for (String message : received()) {
            pushes += message.startsWith("PushReceiver.onPushNotificationsReceived(") ? 1 : 0;
        }
        assertEquals(1, pushes);
        assertTrue(received().toString().contains("\"_k\":\"saved\""));
        assertTrue(received().toString().contains("\"level\":4"));
        assertNull(PushProxy.loadExtras(app));
    }
}
