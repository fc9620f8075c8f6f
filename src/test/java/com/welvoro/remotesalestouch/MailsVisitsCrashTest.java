/*
 * Exercises the app's store-and-forward paths end to end against the local BackendServer. Mails
 * and client-visit records saved through Cordova plugins are sent by MyService's managers, and
 * SendEmail posts straight to the backend. An uncaught exception writes a trace file and mails it
 * over SMTP to a GreenMail server. Each test starts from a launched RemoteSales, a logged-in user
 * and empty mail and visit tables, so counts can be checked exactly. Background work is awaited by
 * polling while the main looper is pumped, and backend-side results are read from backend.data by
 * list and field.
 */
package com.welvoro.remotesalestouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.welvoro.mails.Mail;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import jakarta.mail.internet.MimeMessage;

/** Stored mails and visits sent by MyService's managers, SendEmail, crash report. */
@RunWith(RobolectricTestRunner.class)
public class MailsVisitsCrashTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private RemoteSales sales;
    private DatabaseHandler db;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // a fresh process: the platform's own handler only, which the app wraps at start
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        sales = AppHost.launch();
        backend = AppHost.backend();
        db = PushNotificationsTest.user(app, backend.url(), "Y", 0);
        // Both stores are emptied after login, so each test counts only the rows it saves itself.
        for (Mail m : db.getAllMails()) db.deleteMail(m);
        db.getWritableDatabase().delete("ClientManagementHistory", null, null);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 250 tries, 20 ms apart plus idle time, so roughly five seconds. A final call then
        // asserts, so a timeout fails the test.
        for (int i = 0; i < 250 && !done.call(); i++) {
            AppHost.idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private int status(String service, String action, String args) throws Exception {
        // getStatus is the ordinal of PluginResult.Status, which is why the tests compare against
        // ordinal().
        return AppHost.exec(sales, service, action, args).getStatus();
    }

    private List<JSONObject> kept(String list, String field, String value) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = backend.data.optJSONArray(list);
        // A list the backend has not received yet is null and yields an empty result.
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).optString(field).equals(value)) found.add(all.getJSONObject(i));
        }
        return found;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms set without a PendingIntent have no operation and are skipped. The others are
            // matched by their saved intent's action.
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    @Test
    public void mailManagerSendsSavedMailsAndRetriesFailedOnes() throws Exception {
        // type, subject, body, docType, receiver, retry, transactionCode
        assertEquals(PluginResult.Status.OK.ordinal(), status("MailManagerPlugin", "save", "[\"P\",\"Pedido 12\",\"detalle\",\"PDF\",\"cliente@mail.example\",3,\"T12\"]"));
        assertEquals(PluginResult.Status.OK.ordinal(), status("MailManagerPlugin", "save", "[\"P\",\"Pedido 13\",\"detalle\",\"PDF\",\"sin-arroba\",1,\"T13\"]"));
        // Too few arguments make save answer ERROR without storing anything.
        assertEquals(PluginResult.Status.ERROR.ordinal(), status("MailManagerPlugin", "save", "[\"P\",\"Pedido 14\"]"));
        // Only the two complete saves were stored.
        assertEquals(2, db.getAllMails().size());

        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // MyService schedules the mailer alarm from its start path, so the test waits for it
        // before firing.
        await(() -> alarm("AlarmIntentToMailerReceiver") != null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarm("AlarmIntentToMailerReceiver"));
        // After one run, the mail with a valid address is sent and deleted. The "sin-arroba" mail
        // fails and stays with retry count 1, which equals its allowed retries of 1.
        await(() -> db.getAllMails().size() == 1 && db.getAllMails().get(0).getCurrentRetry() == 1);
        // The subject sent is the saved subject with the type in parentheses: "Pedido 12" with
        // type P becomes "Pedido 12(P)".
        assertEquals("cliente@mail.example", kept("mails", "ASUNTO", "Pedido 12(P)").get(0).getString("PARA"));
        assertEquals("sin-arroba", db.getAllMails().get(0).getReceiver());
        assertEquals("EMP1", db.getAllMails().get(0).getCompanyCode());

        // past its retries the mail goes to the alternative receiver
        alarms.fireAlarm(alarm("AlarmIntentToMailerReceiver"));
        // On the next run the exhausted mail is sent once more and removed, so the table ends
        // empty.
        await(() -> db.getAllMails().isEmpty());
        // That send goes to the alternative address, and the original receiver is appended to the
        // subject inside "->{...}".
        assertEquals("android.mailer@mail.example", kept("mails", "ASUNTO", "Pedido 13(P)->{sin-arroba}").get(0).getString("PARA"));

        service.destroy();
        // Destroying the service also cancels the mailer alarm.
        assertNull(alarm("AlarmIntentToMailerReceiver"));
    }

    @Test
    public void sendEmailPostsToBackend() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), status("SendEmail", "send", "[\"\",\"\",\"\",\"a@mail.example\",\"Cotizacion 7\",\"texto\"]"));
        // kept is read right after exec with no await, so the post has already reached the backend
        // when the OK result arrives.
        assertEquals("VEN1", kept("mails", "ASUNTO", "Cotizacion 7").get(0).getString("VENDEDOR_CODIGO"));
        // The seventh argument becomes the backend's CCO field.
        assertEquals(PluginResult.Status.OK.ordinal(), status("SendEmail", "sendWithBbc", "[\"\",\"\",\"\",\"a@mail.example\",\"Cotizacion 8\",\"texto\",\"b@mail.example\"]"));
        assertEquals("b@mail.example", kept("mails", "ASUNTO", "Cotizacion 8").get(0).getString("CCO"));
        PluginResult refused = AppHost.exec(sales, "SendEmail", "send", "[\"\",\"\",\"\",\"no es correo\",\"Cotizacion 9\",\"texto\"]");
        // The message is JSON-encoded, hence the surrounding quotes.
        assertEquals("\"Email no enviado\"", refused.getMessage());
        // An invalid address is refused before anything is posted.
        assertTrue(kept("mails", "ASUNTO", "Cotizacion 9").isEmpty());
    }

    @Test
    public void cmhManagerUploadsSavedVisitsAndKeepsRejectedOnes() throws Exception {
        // The start time in milliseconds; the backend also uses it as the visit's CODIGO_GESTION.
        long t0 = 1700000000000L;
        String visit = ",1700000060000,\"-0.18\",\"-78.4\",\"5\",\"-0.18\",\"-78.4\",\"6\",\"imei1\",\"AG1\",\"OK\",\"\",2,\"info\",120,\"\",1]";
        assertEquals(PluginResult.Status.OK.ordinal(), status("CMHManagerPlugin", "save", "[\"EMP1\",\"VEN1\",\"CLI9\"," + t0 + visit));
        JSONArray pending = new JSONArray(AppHost.exec(sales, "CMHManagerPlugin", "getPendingChms", "[]").getMessage());
        assertEquals("CLI9", pending.getJSONObject(0).getString("clientCode"));
        // deleteByInitDate removes the visit by its start time t0, leaving nothing pending.
        status("CMHManagerPlugin", "deleteByInitDate", "[" + t0 + "]");
        assertEquals("[]", AppHost.exec(sales, "CMHManagerPlugin", "getPendingChms", "[]").getMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), status("CMHManagerPlugin", "save", "[\"EMP1\"]"));

        status("CMHManagerPlugin", "save", "[\"EMP1\",\"VEN1\",\"CLI9\"," + t0 + visit);
        // The second visit has an empty client code and starts 1000 ms after the first.
        status("CMHManagerPlugin", "save", "[\"EMP1\",\"VEN1\",\"\"," + (t0 + 1000) + visit);
        final List<Integer> codes = new ArrayList<>();
        // Collects the actionCode of every local "remoteSalesNotification" broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra("actionCode", 0));
            }
        }, new IntentFilter("remoteSalesNotification"));

        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // Gives the service's background start work time to run before the ticks are sent.
        Thread.sleep(300);
        // Five ACTION_TIME_TICK broadcasts, one per simulated minute, drive MyService's periodic
        // visit upload.
        for (int minute = 0; minute < 5; minute++) {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            AppHost.idle();
        }
        await(() -> codes.contains(5001));
        // The visit with client CLI9 was accepted and deleted. The one with an empty client code
        // was kept locally.
        assertEquals(1, db.getAllCmhs().size());
        assertEquals("", db.getAllCmhs().get(0).getClientCode());
        JSONObject sent = kept("visits", "CODIGO_GESTION", Long.toString(t0)).get(0);
        assertEquals("CLI9", sent.getString("CLIENTE_CODIGO"));
        assertEquals("11/14/2023 17:13:20", sent.getString("FECHA_INICIO"));
        service.destroy();
    }

    @Test
    public void uncaughtExceptionLeavesTraceFileAndMail() throws Exception {
        // A dynamic port avoids clashing with any fixed SMTP port.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.setUser("support@mail.example", "support@mail.example", "YOUR_PASSWORD");
        smtp.start();
        // These properties point the app's crash mailer at GreenMail, without SSL. They are
        // cleared in finally so later tests do not use them.
        System.setProperty("rsales.smtp.host", "127.0.0.1");
        System.setProperty("rsales.smtp.port", Integer.toString(smtp.getSmtp().getPort()));
        System.setProperty("rsales.smtp.ssl", "false");
        try {
            // The exception is uncaught, so it reaches the default handler that the app installed
            // at launch.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("fallo de prueba");
            });
            crash.start();
            // The handler runs on the crashing thread, so after join the trace file has already
            // been written.
            crash.join();

            File[] traces = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
            assertEquals(1, traces.length);
            assertTrue(new String(Files.readAllBytes(traces[0].toPath())).contains("fallo de prueba"));
            // The mail may arrive asynchronously, so the test waits up to 5 s for it.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("Error R-Sales Android", mail.getSubject());
            assertEquals("user@mail.example", mail.getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(mail).contains("IllegalStateException"));

            // a handler built for another recipient mails that one
            new CustomExceptionHandler(app.getFilesDir().getAbsolutePath(), null, "jefe@mail.example")
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("otro fallo"));
            // Waits until three messages in total have arrived, the first crash's mail included.
            // Exactly one of them must be addressed to jefe.
            assertTrue(smtp.waitForIncomingEmail(5000, 3));
            assertEquals(1, smtp.getReceivedMessagesForDomain("jefe@mail.example").length);
        } finally {
            smtp.stop();
            System.clearProperty("rsales.smtp.host");
            System.clearProperty("rsales.smtp.port");
            System.clearProperty("rsales.smtp.ssl");
        }
    }
}
