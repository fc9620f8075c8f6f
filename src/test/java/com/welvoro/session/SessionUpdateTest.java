/*
 * Tests the background session update against the backend that Tracking sets up. After
 * Tracking.login leaves a stored user, starting BackgroundSessionUpdateWorker logs in again. It
 * copies the reply's GPS settings into CurrentUser, acknowledges with session.updated, and starts
 * WORKER_LOCATION_MAIN when the login succeeds. done and started read unique WorkManager work by
 * name for Tracking.waitUntil to poll. The last test feeds session data in through
 * BackgroundSessionUpdatePlugin instead. Tracking.setUp and tearDown bracket every test and
 * provide the database.
 */
package com.welvoro.session;

import static com.welvoro.activeGpsTwo.Tracking.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.welvoro.activeGpsTwo.Tracking;
import com.welvoro.remotesalestouch.AppHost;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.RemoteSales;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import backend.BackendServer;

/** The session update: a 2004 push → "USBS" → LoginPedidos → RecorridoFullInsert8, and the plugin. */
@RunWith(RobolectricTestRunner.class)
public class SessionUpdateTest {
    private DatabaseHandler db;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        db = Tracking.setUp();
        backend = Tracking.backend();
    }

    @After
    public void tearDown() {
        Tracking.tearDown();
    }

    /**
     * Finished means any terminal state: succeeded, failed or cancelled. Only the first WorkInfo
     * under the name is read, and nothing enqueued counts as not done.
     */
    private boolean done(String uniqueWork) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get();
        return !infos.isEmpty() && infos.get(0).getState().isFinished();
    }

    /**
     * True once anything has been enqueued under the name, whatever its state.
     */
    private boolean started(String uniqueWork) throws Exception {
        return !WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get().isEmpty();
    }

    @Test
    public void usbsUpdatesUserFromLoginReplyAndStartsTracking() throws Exception {
        Tracking.login(backend, "VEND01", "1234", "N", "Y", "tok-vend01");
        BackgroundSessionUpdateWorker.startWorkerToUpdateSessionFromServer(app);
        // The scheduling can be seen at once, before the worker has run.
        assertTrue(BackgroundSessionUpdateWorker.isWorkScheduled(app));
        // The session update must have finished and must also have started the location worker.
        Tracking.waitUntil(() -> done("WORKER_BACKGROUND_SESSION") && started("WORKER_LOCATION_MAIN"));

        // The reply's values replace the login's. The 300000 ms frequency is consistent with the
        // backend's GPS_FRECUENCIA of 5, restored in the next test, read as minutes, 5 × 60000.
        CurrentUser user = db.getCurrentUser(true);
        assertEquals("W", user.isActiveGpsString());
        assertEquals(300000, user.getGpsFrequency());
        assertEquals(1765000000000L, (long) user.getLastSessionUpdate());
        assertEquals("N", user.getActiveGpsByPositionVariation());
        assertEquals(backend.url(), user.getHost());
        assertTrue(user.getActiveGpsTransmitionDays().getBoolean("sun"));
        // The latest acknowledgement carries tipo _loginUpdatingBackground.
        List<BackendServer.Request> acks = backend.received("session.updated");
        assertEquals("_loginUpdatingBackground", acks.get(acks.size() - 1).param("tipo"));
        // the password goes in the request body, and the logged user shows none
        assertFalse(backend.received("session.login").get(backend.received("session.login").size() - 1).query.contains("1234"));
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) assertFalse(log.msg, log.msg.contains("password: 1234"));
    }

    @Test
    public void usbsWithoutNumericFrequencyFallsBackToThirtyMinutes() throws Exception {
        // Changes the shared backend data in place; the finally block puts back 5 so that later
        // tests see the usual frequency.
        JSONObject vend01 = backend.data.getJSONArray("users").getJSONObject(0);
        vend01.put("GPS_FRECUENCIA", "");
        try {
            Tracking.login(backend, "VEND01", "1234", "N", "Y", "tok-vend01");
            BackgroundSessionUpdateWorker.startWorkerToUpdateSessionFromServer(app);
            Tracking.waitUntil(() -> done("WORKER_BACKGROUND_SESSION"));
            // An empty frequency is not numeric, so 30 minutes, 30 × 60000 = 1800000 ms, is stored
            // instead.
            assertEquals(1800000, db.getCurrentUser(true).getGpsFrequency());
        } finally {
            vend01.put("GPS_FRECUENCIA", 5);
        }
    }

    @Test
    public void usbsWithRefusedLoginCompletesAndKeepsUser() throws Exception {
        // A wrong password is refused, yet the worker still finishes; the user keeps GPS N and no
        // location worker starts.
        Tracking.login(backend, "VEND01", "wrong", "N", "Y", "tok-vend01");
        BackgroundSessionUpdateWorker.startWorkerToUpdateSessionFromServer(app);
        Tracking.waitUntil(() -> done("WORKER_BACKGROUND_SESSION"));

        assertEquals("N", db.getCurrentUser(true).isActiveGpsString());
        assertEquals(false, started("WORKER_LOCATION_MAIN"));
    }

    @Test
    public void pluginStoresSessionAndStartsBackgroundProcesses() throws Exception {
        RemoteSales sales = AppHost.launch();
        // The probe count is taken before the call, so the wait below only accepts a new probe.
        int probes = backend.received("probe").size();
        JSONObject session = new JSONObject().put("user", "VEND01").put("company", "DEMO").put("onSession", "Y")
                .put("activeGps", "W").put("gpsFrequency", 300000).put("activeNotifications", "Y").put("password", "1234")
                .put("lastSessionUpdate", 1765000000000L).put("appVersion", "81.37.0.317")
                .put("activeGpsFromTime", new JSONObject("{hour:0,minute:0}")).put("activeGpsUntilTime", new JSONObject("{hour:24,minute:0}"))
                .put("activeGpsTransmitionDays", new JSONObject("{mon:true,tue:true,wed:true,thu:true,fri:true,sat:true,sun:true}"))
                .put("activeGpsByPositionVariation", "N").put("activeGpsPositionVariationMeters", 30).put("host", backend.url())
                .put("activeGeoZones", "N").put("rsalesForceHost", backend.url()).put("proximityDistance", 100)
                .put("alertOfRemoteness", "N").put("timeoutInSecondsAlertRemoteness", 30).put("rsalesToken", "tok-vend01");
        // Arguments are sent as a JSON array holding the session object and true.
        PluginResult result = AppHost.exec(sales, "BackgroundSessionUpdatePlugin", "updateCurrentUserSessionData",
                "[" + session + ", true]");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());

        // A new probe shows that the background processes started by the plugin have reached the
        // backend.
        Tracking.waitUntil(() -> backend.received("probe").size() > probes);
        CurrentUser user = db.getCurrentUser(true);
        assertEquals("VEND01", user.getCode());
        assertEquals(backend.url(), user.getHost());
        // The stored user is recognised as the current one, and the location worker has been
        // enqueued.
        assertTrue(db.isCurrentUser(user));
        assertTrue(started("WORKER_LOCATION_MAIN"));
    }
}
