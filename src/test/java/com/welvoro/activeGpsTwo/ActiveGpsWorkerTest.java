/*
 * Drives the second GPS pipeline end to end under Robolectric. A simulated location and a
 * registered event are stored as pending rows, ActiveGpsWorker uploads them to the backend, and
 * then the rows are deleted. Each test gets a fresh database and WorkManager from Tracking.setUp,
 * and Tracking.tearDown cancels leftover location work.
 */
package com.welvoro.activeGpsTwo;

import static com.welvoro.activeGpsTwo.Tracking.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.welvoro.activeGps.Position;
import com.welvoro.remotesalestouch.DatabaseHandler;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** GPS two fixes and events are uploaded by ActiveGpsWorker (RecorridoFullInsert7). */
@RunWith(RobolectricTestRunner.class)
public class ActiveGpsWorkerTest {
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

    @Test
    public void fixAndEventAreUploadedThenDeleted() throws Exception {
        Tracking.login(backend, "VEND01", "1234", "W", "N", "tok-vend01");
        LocationListenerWorker.enqueueUniqueSelf(app);
        // The location is simulated again on every poll until the listener worker has stored
        // exactly one pending row, so an early delivery that nothing handled does not fail the
        // test.
        Tracking.waitUntil(() -> {
            Tracking.simulate(Tracking.fix(-12.0464, -77.0428));
            return db.getPendingGpsCount() == 1;
        });
        LocationListenerWorker.registerEvent(app, "POWER_CONNECTED", null);
        List<Position> rows = db.getAllPositionsToActiveGpsTwo();
        assertEquals(2, rows.size());
        // Coordinates are stored as text with a comma decimal separator: -12.0464 becomes
        // "-12,0464".
        assertEquals("-12,0464", rows.get(0).getLatitude());

        ActiveGpsWorker.processActiveGpsOldPendings(app);
        Tracking.waitUntil(() -> db.getPendingGpsCount() == 0);

        // The location record is matched by user and the value "N" in field 6. Field 3 holds the
        // latitude text and field 8 the tag AGPS2.
        JSONArray fix = Tracking.uploaded(backend, "VEND01", "N");
        assertEquals("-12,0464", fix.getString(3));
        assertEquals("AGPS2", fix.getString(8));
        assertNotNull(Tracking.uploaded(backend, "VEND01", "POWER_CONNECTED"));
        List<BackendServer.Request> sent = backend.received("session.positions");
        // The last session.positions request must carry the token given at login as RSALES_TOKEN.
        assertEquals("tok-vend01", sent.get(sent.size() - 1).param("RSALES_TOKEN"));
    }

    @Test
    public void code8890WipesUserAndRows() throws Exception {
        // For the BAJA01 session, the upload must end with the current user deleted and its
        // pending event row gone too.
        Tracking.login(backend, "BAJA01", "0000", "W", "N", "tok-baja01");
        LocationListenerWorker.registerEvent(app, "BATTERY_LOW", null);
        assertEquals(1, db.getPendingGpsCount());

        ActiveGpsWorker.processActiveGpsOldPendings(app);
        Tracking.waitUntil(() -> db.getCurrentUserCount() == 0);
        assertEquals(0, db.getPendingGpsCount());
    }

    @Test
    public void workCompletesWithoutACurrentUser() throws Exception {
        // Running the worker directly with no stored user must still finish with success within
        // five seconds, not with failure or retry.
        ListenableWorker.Result result = TestListenableWorkerBuilder.from(app, ActiveGpsWorker.class).build().startWork().get(5, TimeUnit.SECONDS);
        assertEquals(ListenableWorker.Result.success(), result);
    }
}
