/*
 * Robolectric tests that drive UserManager through SDKClient. They cover user switching and
 * renaming, filling of ids, level and currency totals, session resume by timeout, buffered writes
 * with the queue cap, and the once-a-day user-data load. Each test starts the SDK, reads and
 * deletes the written metrics files through sent(), and moves the clock with ShadowSystemClock.
 */
package com.eltenix.core.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The core is instrumented so that its clock is Robolectric's, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.eltenix.core")
public class UserManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The fake ANDROID_ID lets tests expect "device-1" as the anonymous user's first id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Cleared so start() waits for a fresh advertising-id fetch.
        DeviceUtils.CurrentAdId = null;
    }

    private UserManager start(String userDataUrl) throws InterruptedException {
        SDKClient.getInstance().initialize(app, "app-1", userDataUrl);
        // Waits at most 500 × 10 ms = 5 s for the background fetch; if the fetch fails, the loop
        // simply times out.
        for (int i = 0; i < 500 && DeviceUtils.CurrentAdId == null; i++) {
            Thread.sleep(10);
        }
        return SDKClient.getInstance().getUserManager();
    }

    private UserManager start() throws InterruptedException {
        // Default user-data address for tests that do not check user data.
        return start("http://127.0.0.1:1/");
    }

    /** The metrics files written since the last call, which it removes as sent. */
    private List<JSONObject> sent() throws Exception {
        List<JSONObject> files = new ArrayList<JSONObject>();
        File[] written = new File(app.getFilesDir(), "eltenix_metrics").listFiles();
        // listFiles gives null when the folder was never created, which is read here as no files.
        for (File file : written == null ? new File[0] : written) {
            files.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            file.delete();
        }
        return files;
    }

    private static JSONObject level(JSONObject file, int level) throws Exception {
        JSONArray levels = file.getJSONArray("levels");
        for (int i = 0; i < levels.length(); i++) {
            if (levels.getJSONObject(i).getInt("level") == level) {
                return levels.getJSONObject(i);
            }
        }
        // A null result lets tests assert that a level was not written.
        return null;
    }

    @Test
    public void anonymousUserTakesAdIdThenNamedUsersTakeOverSwitchAndRename() throws Exception {
        // With no saved users, the anonymous user starts out known by the device id.
        UserManager users = start();
        assertEquals("device-1", users.getUserId());
        String adId = DeviceUtils.CurrentAdId;

        // Making the anonymous user active again once the ad id is known switches its id to the ad
        // id and keeps the device id as the previous one.
        users.setActiveUser("");
        assertEquals(adId, users.getUserId());
        assertEquals("device-1", users.getPrevUserId());

        // The first named user takes over the anonymous one, so the count stays 1 and its previous
        // id is the ad id.
        users.setActiveUser("alice");
        assertEquals("alice", users.getUserId());
        assertEquals(adId, users.getPrevUserId());
        assertEquals(1, users.getUserCount());

        users.setActiveUser("bob");
        assertEquals(2, users.getUserCount());
        // Renaming the active user makes the old name its previous id; lookups ignore case, and
        // the old name is gone.
        users.renameUser("bob", "robert");
        assertEquals("robert", users.getActiveUserId());
        assertEquals("bob", users.getPrevUserId());
        assertTrue(users.containsUserId("ROBERT"));
        assertFalse(users.containsUserId("bob"));
        users.setActiveUser("alice");
        assertEquals("alice", users.getUserId());
        assertEquals(2, users.getUserCount());
    }

    @Test
    public void putFillsMissingIdsAndGivesPrevIdsToNamedUsersOnly() throws Exception {
        UserManager users = start();
        DataStorage named = new DataStorage();
        // A named storage gets its key as id and the ad id as previous id.
        users.putDataStorage("carol", named);
        assertEquals("carol", named.getUserId());
        assertEquals(DeviceUtils.CurrentAdId, named.getPrevUserId());

        MetricsStorage anonymous = new MetricsStorage();
        // A null key stands for the anonymous user, which gets the ad id and no previous id.
        users.putMetricsStorage(null, anonymous);
        assertEquals(DeviceUtils.CurrentAdId, anonymous.getUserId());
        assertNull(anonymous.getPrevUserId());

        com.eltenix.core.logic.session.SessionTracker kept = new com.eltenix.core.logic.session.SessionTracker();
        kept.setUserId("dave");
        // An id that is already set is kept, not replaced by the key.
        users.putSessionTracker("carol", kept);
        assertEquals("dave", kept.getUserId());
    }

    @Test
    public void levelsAndCurrencyAreCountedAndWritten() throws Exception {
        UserManager users = start();
        users.setLevel(1);
        // Totals become bought 100, spent 30 and earned 5, with the last balance, 75 gold, as
        // level 1's resource.
        users.recordBought(100, 100, "gold");
        users.recordSpend(30, 70, "gold");
        users.recordEarned(5, 75, "gold");
        assertTrue(users.addMetric(new Metric("tutorial"), 1));
        assertFalse(users.addMetric(null, 1));
        // Three gold totals plus one metric make 4; the null metric was refused.
        assertEquals(4, users.getMetricsCount());

        // With shift, level 2 takes level 1's gold 75 and adds gems 3. Level 3 gets neither, so it
        // has no entry and is not written.
        users.setLevelWithResources(2, new java.util.HashMap<String, Integer>(Collections.singletonMap("gems", 3)), true);
        users.setLevelWithResources(3, null, false);
        assertTrue(users.isLevelCompleted(1));
        assertTrue(users.isLevelCompleted(2));
        // setCurrentLevel marks nothing completed, so level 3 stays open.
        users.setCurrentLevel(7);
        assertFalse(users.isLevelCompleted(3));
        assertEquals(7, users.getLevel());
        assertTrue(users.isFirstSession());

        sent();
        SDKClient.getInstance().sendBufferedEvents();
        JSONObject file = sent().get(0);
        JSONObject one = level(file, 1);
        assertEquals(100, one.getJSONObject("bought").getInt("gold"));
        assertEquals(30, one.getJSONObject("spent").getInt("gold"));
        assertEquals(5, one.getJSONObject("earned").getInt("gold"));
        assertEquals("tutorial", one.getJSONArray("metrics").getJSONObject(0).getString("code"));
        JSONObject two = level(file, 2).getJSONObject("resources");
        assertEquals(75, two.getInt("gold"));
        assertEquals(3, two.getInt("gems"));
        assertNull(level(file, 3));
    }

    @Test
    public void sessionsResumeWithinTimeoutAndAreWrittenOnceClosedForGood() throws Exception {
        UserManager users = start();
        // Two starts at level 1 need two ends before no session is open.
        users.startSession(1);
        users.startSession(1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        users.endSession(1);
        assertTrue(users.hasOpenSessions());
        users.endSession(2);
        assertFalse(users.hasOpenSessions());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // 10 s after the end is within the 20 s timeout, so the session resumes with delay 10.
        users.startSession(2);
        assertEquals(10, users.getCurrentSession().getDelay());
        // Resuming keeps the first start: 30 s open, 10 s closed and 30 s open again give endTime
        // started + 70.
        long started = users.getCurrentSession().getStartTime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        users.endSession(2);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        sent();
        // 60 s exceeds the timeout, so a new session starts with delay 0. The closed one is
        // written, filed under level 2 where it ended.
        users.startSession(3);
        assertEquals(0, users.getCurrentSession().getDelay());
        List<JSONObject> files = sent();
        assertEquals(1, files.size());
        JSONObject session = level(files.get(0), 2).getJSONArray("metrics").getJSONObject(0);
        assertEquals("gameSession", session.getString("code"));
        assertEquals(started, session.getLong("startTime"));
        assertEquals(started + 70, session.getLong("endTime"));
        assertEquals(10, session.getLong("delay"));
    }

    @Test
    public void bufferedEventsAreWrittenQueueIsCappedAndUsersSurviveRestart() throws Exception {
        UserManager users = start();
        // Alice takes over the anonymous user, whose id is still the device id here, so that
        // becomes her previous id.
        users.setActiveUser("alice");
        // No level was set, so the earnings land under level 0.
        users.recordEarned(5, 5, "gold");
        sent();
        SDKClient.getInstance().sendBufferedEvents();
        JSONObject file = sent().get(0);
        assertEquals("app-1", file.getString("appId"));
        assertEquals("alice", file.getString("userId"));
        assertEquals("device-1", file.getString("prevUserId"));
        assertEquals(5, level(file, 0).getJSONObject("earned").getInt("gold"));

        // 101 queued storages leave 100, so the queue is capped there.
        for (int i = 0; i < 101; i++) {
            users.queueMetrics(new MetricsStorage());
        }
        assertEquals(100, users.getDataStorage().getQueueSize());

        // Restarting reloads the users file saved by sendBufferedEvents, and a reloaded storage is
        // not in its first session.
        users = start();
        assertEquals("alice", users.getActiveUserId());
        assertFalse(users.isFirstSession());
    }

    @Test
    public void userDataIsLoadedOncePerDayAsGenderAndAge() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts requests so the test can show that the data is fetched once across both days.
        server.createContext("/user", exchange -> {
            requests.incrementAndGet();
            byte[] body = "{\"gender\":\"female\",\"birthday\":\"01\\/01\\/2000\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            UserManager users = start("http://127.0.0.1:" + server.getAddress().getPort() + "/user");
            users.setActiveUser("alice");
            sent();
            // Activating the same user again on the same day writes nothing.
            users.setActiveUser("alice");
            assertEquals(0, sent().size());
            ShadowSystemClock.advanceBy(Duration.ofDays(1));
            users.setActiveUser("alice");
            assertEquals(1, sent().size());
            // Idles the main looper so CallbackExecutor's posted callback runs, waiting up to 5 s
            // for the gender and age metrics.
            for (int i = 0; i < 500 && users.getMetricsCount() < 2; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, requests.get());
            SDKClient.getInstance().sendBufferedEvents();
            JSONArray metrics = level(sent().get(0), 0).getJSONArray("metrics");
            // The answer's female becomes the Female gender metric, and the 2000 birthday becomes
            // an age of this year minus 2000.
            assertEquals("Female", metrics.getJSONObject(0).getString("gender"));
            assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, metrics.getJSONObject(1).getInt("age"));
        } finally {
            server.stop(0);
        }
    }
}
