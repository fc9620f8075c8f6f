/*
 * Exercises the push path under Robolectric: a data message given to
 * RSalesFirebaseMessagingService, or a payload given to NotificationWorker or
 * NotificationsManager, becomes a row in the DatabaseHandler notification store and is relayed to
 * the JS side. setUp installs a test WorkManager with a synchronous executor, launches RemoteSales
 * through AppHost and writes a logged-in CurrentUser whose lastSessionUpdate is 1000. A 2004 push
 * with updatedAt 2000 therefore counts as newer and starts a session update, while one with
 * updatedAt 900 does not. listen gathers every result a receiver action sends, and exec runs one
 * NotificationsManagerPlugin action and requires an OK status.
 */
package com.welvoro.remotesalestouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.welvoro.notifications.NotificationWorker;
import com.welvoro.notifications.NotificationsManager;
import com.welvoro.notifications.RSalesFirebaseMessagingService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Pushes, the notification store and the relays to JS. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * The Robolectric application context; WorkManager, local broadcasts, shared preferences and
     * the database are all reached through it.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Both fields are set again in setUp for each test; db is the DatabaseHandler singleton that
     * the app code also writes to.
     */
    private RemoteSales sales;
    private DatabaseHandler db;

    /** The session the JS layer leaves in the database after login. */
    static DatabaseHandler user(Context context, String host, String onSession, long lastSessionUpdate) throws Exception {
        // The tests and the app share this singleton. Apart from host, onSession and
        // lastSessionUpdate, the CurrentUser arguments are fixed values for a logged-in user.
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.updateCurrentUser(new CurrentUser("EMP1", "VEN1", onSession, 60000, "N", true, "pw", lastSessionUpdate, "1",
                0, "N", new JSONObject(), new JSONObject(), new JSONObject(), "N", 30, host, 0, 0, 0, 0, "N", 0,
                host, "N", 0, "N", 30, "tok"));
        // Clears every stored notification so each count assertion starts from zero, whatever
        // earlier tests left in the store.
        db.deleteAllNotifications();
        return db;
    }

    /** A keep-callback action: every result the plugin sends through its CallbackContext. */
    static List<JSONObject> listen(RemoteSales sales, String service, String action) throws Exception {
        // Results are parsed into JSONObjects and kept in arrival order; the list is returned
        // while the plugin can still add to it.
        final List<JSONObject> results = new ArrayList<>();
        // sendPluginResult keeps each result instead of passing it to the WebView. A message that
        // is not a JSON object string is rethrown unchecked on the sending thread. The list is
        // locked because results may come from a thread other than the test's.
        CallbackContext cb = new CallbackContext(service + "-listen", AppHost.webView(sales)) {
            @Override
            public void sendPluginResult(PluginResult result) {
                synchronized (results) {
                    try {
                        results.add(new JSONObject(result.getMessage()));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        // Looks up the plugin registered under the service name and runs the action with empty
        // arguments; a receiver action such as initReceiver keeps this callback and sends later
        // results through it.
        AppHost.webView(sales).getPluginManager().getPlugin(service).execute(action, "[]", cb);
        // Gives the plugin time to register its receiver before the test sends anything.
        Thread.sleep(300);
        return results;
    }

    @Before
    public void setUp() throws Exception {
        // With SynchronousExecutor, enqueued work runs on the enqueuing thread, so the worker a
        // push starts has run before the assertions check its effects.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The launch happens before the user is written, so the session row comes from user(),
        // with onSession N and lastSessionUpdate 1000.
        sales = AppHost.launch();
        db = user(app, AppHost.backend().url(), "N", 1000);
    }

    /**
     * The message comes back raw, so a string reply keeps its JSON quotes, for example "true"
     * arrives wrapped in quote characters.
     */
    private String exec(String action, String args) throws Exception {
        PluginResult r = AppHost.exec(sales, "NotificationsManagerPlugin", action, args);
        assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
        return r.getMessage();
    }

    @Test
    public void push2004StoresRowReachesJsAndStartsSessionUpdate() throws Exception {
        // The relay is registered before the push so that it exists when the push is processed.
        List<JSONObject> js = listen(sales, "NotificationsManagerPlugin", "initReceiver");
        // as Google Play services delivers a data message to the app's messaging service
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm")
                .putExtra("google.message_id", "m-1").putExtra("actionCode", "2004").putExtra("updatedAt", "2000");
        // The service is created but not bound; handleIntent treats the intent as a received data
        // message carrying actionCode 2004 and updatedAt 2000.
        Robolectric.buildService(RSalesFirebaseMessagingService.class).create().get().handleIntent(push);
        // Polls up to 250 times at 20 ms, about 5 s, idling the main looper on each pass, until
        // the relay has sent its first result.
        for (int i = 0; i < 250 && js.isEmpty(); i++) {
            AppHost.idle();
            Thread.sleep(20);
        }

        // One row is stored, and its content keeps the extras as JSON, so updatedAt reads back as
        // the number 2000.
        assertEquals(1, db.getNotificationsCountByActionCode(2004));
        assertEquals(2000, new JSONObject(db.getNotificationByActionCode(2004).getContent()).getLong("updatedAt"));
        assertEquals("NOTIFICATION", js.get(0).getString("type"));
        assertEquals(2004, js.get(0).getInt("actionCode"));
        // 2000 is later than the session's 1000, so the push enqueued the unique
        // WORKER_BACKGROUND_SESSION work.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("WORKER_BACKGROUND_SESSION").get().isEmpty());
        // The pending update can also be seen through the plugin.
        assertEquals("\"true\"", exec("shouldSessionBeUpdated", "[]"));
    }

    @Test
    public void twoPushesOnTheirFirstAttemptAreBothStored() throws Exception {
        // WorkManager's own executors, as on a device: two pushes arrive before the first is run
        WorkManagerTestInitHelper.initializeTestWorkManager(app, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // Both payloads are enqueued under the same first argument 0 before either one runs. The
        // test requires both to be stored, so the second enqueue must leave the first in place.
        NotificationWorker.enqueueUniqueSelf(app, 0, "{\"actionCode\":\"2000\",\"content\":\"hola\"}");
        NotificationWorker.enqueueUniqueSelf(app, 0, "{\"actionCode\":\"2002\",\"content\":\"7\"}");
        // The result is ignored; the call only waits on WorkManager's background queue before
        // polling.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("0").get();
        // Waits up to about 5 s for the second payload, 2002, to appear in the store.
        for (int i = 0; i < 250 && db.getNotificationsCountByActionCode(2002) == 0; i++) {
            AppHost.idle();
            Thread.sleep(20);
        }
        // Each action code ends with exactly one row, so neither payload replaced the other.
        assertEquals(1, db.getNotificationsCountByActionCode(2000));
        assertEquals(1, db.getNotificationsCountByActionCode(2002));
    }

    @Test
    public void pushNotNewerThanSessionStartsNoUpdate() throws Exception {
        // processNotification runs in place, with no worker. updatedAt 900 is earlier than 1000,
        // so the row is stored but no session update is enqueued.
        new NotificationsManager(app).processNotification(new JSONObject("{\"actionCode\":\"2004\",\"updatedAt\":\"900\"}"));
        assertEquals(1, db.getNotificationsCountByActionCode(2004));
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("WORKER_BACKGROUND_SESSION").get().isEmpty());
    }

    @Test
    public void relayForwardsBroadcastsUntilStopped() throws Exception {
        List<JSONObject> js = listen(sales, "NotificationsManagerPlugin", "initReceiver");
        // The relay copies the broadcast's extras into the result after type, giving the exact
        // JSON asserted below.
        Intent keyboard = new Intent("remoteSalesNotification").putExtra("actionCode", 5000).putExtra("visible", true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(keyboard);
        // LocalBroadcastManager delivers on the main looper, so idling it is what delivers the
        // broadcast.
        AppHost.idle();
        assertEquals("{\"type\":\"NOTIFICATION\",\"actionCode\":5000,\"visible\":true}", js.get(0).toString());

        // stopReceiver answers through the kept callback with STOP_COMPLETE as the second result
        // and ends the relay, so the repeated broadcast adds nothing.
        exec("stopReceiver", "[]");
        assertEquals("STOP_COMPLETE", js.get(1).getString("type"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(keyboard);
        AppHost.idle();
        assertEquals(2, js.size());
    }

    @Test
    public void storeActionsCountMarkAndDelete() throws Exception {
        // Sends 2002 once and 2000 twice. The list read later holds a single 2000 row with the
        // later content otra, so the second 2000 payload left one row, not two.
        NotificationsManager manager = new NotificationsManager(app);
        manager.processNotification(new JSONObject("{\"actionCode\":\"2002\",\"content\":\"7\"}"));
        manager.processNotification(new JSONObject("{\"actionCode\":\"2000\",\"content\":\"hola\"}"));
        manager.processNotification(new JSONObject("{\"actionCode\":\"2000\",\"content\":\"otra\"}"));

        // The single 2002 row, whose content is 7, gives "7", and 2000 gives "-1", as these
        // assertions pin.
        assertEquals("\"7\"", exec("getNotificationsCountByActionCode", "[\"2002\"]"));
        assertEquals("\"-1\"", exec("getNotificationsCountByActionCode", "[\"2000\"]"));
        // Two rows are unseen across 2000 and 2002. After 2000 is marked as seen, only the 2002
        // row is unseen.
        assertEquals("\"2\"", exec("getUnSeenNotificationsCountByActionCode", "[2000,2002]"));
        exec("markAsSeenByActionCodes", "[2000]");
        assertEquals("\"1\"", exec("getUnSeenNotificationsCountByActionCode", "[2000,2002]"));
        JSONArray list = new JSONArray(exec("getNotificationsByActionCodes", "[2000]"));
        assertEquals(1, list.length());
        assertEquals("otra", list.getJSONObject(0).getString("content"));
        assertEquals("Y", list.getJSONObject(0).getString("seen"));

        // Records the int arrays the plugin broadcasts on closeNotificationOnMenu.
        final List<int[]> closed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed.add(intent.getIntArrayExtra("actionCodes"));
            }
        }, new IntentFilter("closeNotificationOnMenu"));
        // The non-numeric "x" reaches the broadcast as 0, after 2000.
        exec("closeNotificationsOnMenu", "[2000,\"x\"]");
        AppHost.idle();
        assertEquals(2000, closed.get(0)[0]);
        assertEquals(0, closed.get(0)[1]);

        // The 2000 row survives the expired-row delete, so it does not count as expired here.
        exec("deleteExpiredNotificationsByActionCode", "[2000]");
        assertEquals(1, db.getNotificationsCountByActionCode(2000));
        exec("deleteNotificationByActionCode", "[\"2002\"]");
        assertEquals(0, db.getNotificationsCountByActionCode(2002));
        // A list holding the non-numeric "x" deletes nothing, not even the 2000 row; only the
        // all-numeric list below removes it.
        exec("deleteNotificationsByActionCodes", "[\"2000\",\"x\"]");
        assertEquals(1, db.getNotificationsCountByActionCode(2000));
        exec("deleteNotificationsByActionCodes", "[\"2000\"]");
        assertEquals(0, db.getNotificationsCountByActionCode(2000));
        manager.processNotification(new JSONObject("{\"actionCode\":\"2003\",\"content\":\"1\"}"));
        // deleteAllNotifications empties the whole store, including the 2003 row just added.
        exec("deleteAllNotifications", "[]");
        assertEquals(0, db.getNotificationsCountByActionCode(2003));
    }

    @Test
    public void sessionFlagsAndGcmId() throws Exception {
        // No 2004 row exists yet, so no update is pending.
        assertEquals("\"false\"", exec("shouldSessionBeUpdated", "[]"));
        exec("markPendingSessionUpdate", "[]");
        // Marking twice still leaves one 2004 row: the pending mark is that row, and repeating it
        // adds no second row.
        exec("markPendingSessionUpdate", "[]");
        assertEquals(1, db.getNotificationsCountByActionCode(2004));
        assertEquals("\"true\"", exec("shouldSessionBeUpdated", "[]"));
    }

    @Test
    public void downTimeRelaysInactivityUntilStopped() throws Exception {
        // DownTimePlugin is listened to the same way. Five seconds of main-looper time are enough
        // for it to report inactivity as DOWN_TIME with actionCode 2021.
        List<JSONObject> js = listen(sales, "DownTimePlugin", "initReceiver");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("DOWN_TIME", js.get(0).getString("type"));
        assertEquals(2021, js.get(0).getInt("actionCode"));

        // Called through AppHost directly, because exec is bound to NotificationsManagerPlugin.
        assertEquals(PluginResult.Status.OK.ordinal(), AppHost.exec(sales, "DownTimePlugin", "stopReceiver", "[]").getStatus());
        // The count is taken after the stop, whose STOP_COMPLETE is the last result; another 5 s
        // of looper time must add nothing more.
        int count = js.size();
        assertEquals("STOP_COMPLETE", js.get(count - 1).getString("type"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(count, js.size());
    }

    @Test
    public void fcmRegistrationStoresTheTokenForGetGcmId() throws Exception {
        // Registration runs on its own after launch; the loop polls for about 5 s for the token in
        // the RemoteSales shared preferences.
        String token = null;
        for (int i = 0; i < 250 && token == null; i++) {
            AppHost.idle();
            token = app.getSharedPreferences("RemoteSales", Context.MODE_PRIVATE).getString(FcmRegister.PROPERTY_REG_ID, null);
            Thread.sleep(20);
        }
        assertNotNull(token);
        // The same token is copied into DeviceInfo, and getGCMId returns it together with
        // DeviceInfo's updatedAt.
        assertEquals(token, db.getDeviceInfo().get_gcmId());
        JSONObject gcm = new JSONObject(exec("getGCMId", "[]"));
        assertEquals(token, gcm.getString("gcmId"));
        assertEquals(db.getDeviceInfo().getUpdatedAtLong().longValue(), gcm.getLong("updatedAt"));
    }
}
