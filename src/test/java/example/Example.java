/*
 * Prints, rather than asserts, what each plugin does when called in the game's order:
 * notifications, install source, the analytics user manager, then push. Later steps use state left
 * by earlier ones. The game activity built for the install checks supplies the intent first given
 * to the push proxy. The clock moves here decide how the session calls are timed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UserManager;
import com.eltenix.push.unityplugin.PushProxy;
import com.example.forgeofgods_androidutil.UnityUtilActivity;
import com.example.forgeofgods_unityandroidutils.UnityAndroidUtilActivity;
import com.sun.net.httpserver.HttpServer;
import com.talrolix.notificationservice.NotificationActivity;
import com.talrolix.notificationservice.NotificationService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

/**
 * The start: Robolectric is the Android host, and this does the host's part (a device id, an
 * installer, the clock, the user-data server) and calls each plugin as the game's scripts do.
 * The analytics core is instrumented so that its clock is Robolectric's, which moves on here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.eltenix.core")
public class Example {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // A fixed Android id, so anything derived from it is the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // Robolectric's clock starts near zero; moving it on by the real epoch time makes the
        // instrumented core's timestamps look current.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        // Port 0 lets the system choose a free port, read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/user", exchange -> {
            // A fixed profile with a gender and an escaped-slash birthday. Its byte length is sent
            // in the headers before the body is written.
            byte[] body = "{\"gender\":\"male\",\"birthday\":\"05\\/17\\/1990\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        System.out.println("== Notifications");
        // The same two-notification schedule as the service test: one shown after 0 s, one after 1
        // s.
        NotificationActivity.instance().createService(app, "2;0;Tick;Title;Body;true;1;Tick2;Title2;Body2;false");
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // 1.5 s of real time covers the 1 s delay of the second notification.
        Thread.sleep(1500);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("posted: " + n.tickerText + " / " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " / vibrate "
                    + ((n.defaults & Notification.DEFAULT_VIBRATE) != 0));
        }
        // Stop is requested, then destroy() runs onDestroy, which clears what was shown, so the
        // count printed after it is 0.
        NotificationActivity.instance().destroyService(app);
        service.destroy();
        System.out.println("after destroyService: " + shadowOf(nm).size() + " shown");

        System.out.println("== Install source");
        // The Unity activity stub plays the game's screen; its intent is later handed to the push
        // proxy.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("installer: " + com.example.forgeofgods_androidutil.InstallPackageChecker.GetInstallerPackageName(game)
                + ", from Google Play: " + com.example.forgeofgods_androidutil.InstallPackageChecker.InstalledFromGooglePlay(game)
                + " / " + com.example.forgeofgods_unityandroidutils.InstallPackageChecker.InstalledFromGooglePlay(game));
        com.example.forgeofgods_androidutil.InstallPackageChecker.CallDummy(game);
        com.example.forgeofgods_unityandroidutils.InstallPackageChecker.CallDummy(game);
        // Printed before either activity is launched, so these are the fixed pre-creation answers.
        System.out.println("before launch: " + UnityUtilActivity.GetInstallerPackageName_Static() + " "
                + UnityUtilActivity.InstalledFromGooglePlay_Static());
        UnityUtilActivity.launchActivity(game);
        // Robolectric does not open started activities, so each one is created by hand from the
        // intent that launchActivity started.
        Robolectric.buildActivity(UnityUtilActivity.class, shadowOf(game).getNextStartedActivity()).create();
        UnityAndroidUtilActivity.launchActivity(game);
        Robolectric.buildActivity(UnityAndroidUtilActivity.class, shadowOf(game).getNextStartedActivity()).create();
        System.out.println("launched: " + UnityUtilActivity.GetInstallerPackageName_Static() + " "
                + UnityUtilActivity.InstalledFromGooglePlay_Static() + " / "
                + UnityAndroidUtilActivity.GetInstallerPackageName_Static() + " "
                + UnityAndroidUtilActivity.InstalledFromGooglePlay_Static());

        System.out.println("== Analytics");
        // The listener is named before the SDK starts, the same order as PushProxyTest's first
        // case.
        PushProxy.connect(game.getIntent()).setListenerName("PushReceiver");
        // The user endpoint is the local server's /user on the port it was given.
        SDKClient.getInstance().initialize(app, "example-app", "http://127.0.0.1:" + server.getAddress().getPort() + "/user");
        UserManager users = SDKClient.getInstance().getUserManager();
        System.out.println("started, active user '" + users.getActiveUserId() + "' is " + users.getUserId());
        // Gives the work begun by initialize 200 ms of real time before the active user changes.
        Thread.sleep(200);
        // An empty active-user id; the printout labels the resulting id as the advertising id.
        users.setActiveUser("");
        System.out.println("with the advertising id: " + users.getUserId() + ", prev " + users.getPrevUserId());
        users.setActiveUser("player-1");
        System.out.println("player-1 took over: " + users.getUserId() + ", prev " + users.getPrevUserId());
        // The gold calls pass an amount and the balance after it: buy 100 gives 100, spend 40
        // gives 60, earn 15 gives 75.
        users.startSession(1);
        users.setLevel(2);
        users.recordBought(100, 100, "gold");
        users.recordSpend(40, 60, "gold");
        users.recordEarned(15, 75, "gold");
        users.setLevelWithResources(3, new HashMap<String, Integer>(Collections.singletonMap("gems", 2)), true);
        System.out.println("level " + users.getLevel() + ", level 2 completed " + users.isLevelCompleted(2)
                + ", first session " + users.isFirstSession() + ", metrics " + users.getMetricsCount());
        // Three minutes of play, then a 5 s gap, which the printout treats as within the timeout,
        // so startSession resumes the same session.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        users.endSession(3);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        users.startSession(3);
        System.out.println("restart within the timeout resumes, delay " + users.getCurrentSession().getDelay());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        users.endSession(3);
        // A one-day gap before the next start, set against the 5 s gap above.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        users.startSession(3);
        users.setActiveUser("player-1");
        // Waits up to about 2 s, idling the main looper each round, until at least two metrics are
        // counted.
        for (int i = 0; i < 100 && users.getMetricsCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The printout shows whether the renamed id is known afterwards.
        users.renameUser("player-1", "player-one");
        System.out.println("renamed: contains player-one " + users.containsUserId("player-one"));
        // A second initialize on the same singleton plays an app restart; the printout shows the
        // kept active user and whether this is still a first session.
        SDKClient.getInstance().initialize(app, "example-app", "http://127.0.0.1:" + server.getAddress().getPort() + "/user");
        users = SDKClient.getInstance().getUserManager();
        System.out.println("restarted: active " + users.getActiveUserId() + ", first session " + users.isFirstSession());
        server.stop(0);
        // Lists what the core wrote under eltenix_metrics in the app's files folder, read after
        // the server has stopped.
        for (File file : new File(app.getFilesDir(), "eltenix_metrics").listFiles()) {
            System.out.println("written " + file.getName() + ": " + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }

        System.out.println("== Push");
        // One push arrives in an intent; another is saved, then delivered by a connect with an
        // empty intent, as PushProxyTest's saved-extras case checks.
        PushProxy.connect(new Intent().putExtra("_k", "campaign-7").putExtra("title", "Come back"));
        PushProxy.saveExtras(app, new Intent().putExtra("_k", "saved-push"));
        PushProxy.connect(new Intent());
        System.out.println("is Unity: " + PushProxy.isUnity());
        // Every message sent to the game during the whole run, in log order, from the UnityPlayer
        // stub's log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("game received: " + item.msg);
        }
    }
}
