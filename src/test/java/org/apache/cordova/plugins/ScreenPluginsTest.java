/*
 * Robolectric tests for plugins that start an activity for result and answer JS with what it
 * returns. answer calls the plugin through PrinterPluginsTest.call and polls the app's shadow for
 * the started intent. It then builds that activity from the same intent, lets a lambda act as the
 * user, hands the activity's result code and intent back to the app, and waits for the single
 * answer. stroke turns coordinate pairs into touch events on a GestureOverlayView for the
 * signature pad.
 */
package org.apache.cordova.plugins;

import static org.apache.cordova.plugins.PrinterPluginsTest.await;
import static org.apache.cordova.plugins.PrinterPluginsTest.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.gesture.GestureOverlayView;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.eltevan.SignaturepadActivity;
import com.welvoro.remotesalestouch.AppHost;
import com.welvoro.remotesalestouch.R;
import com.welvoro.remotesalestouch.RemoteSales;

import io.flutter.embedding.android.FlutterActivity;

import org.apache.commons.codec.binary.Base64;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.Consumer;

/** Signaturepad and FlutterManagerPlugin: the plugin opens its screen; the screen's result answers JS. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPluginsTest {

    /** Calls the plugin, lets the user act on the screen it opened, and returns the answer to JS. */
    private static <T extends Activity> String answer(RemoteSales app, String service, String action, String args, Class<T> screen, Consumer<T> user) throws Exception {
        // The plugin may start its screen after execute returns, so the started intent is looked
        // for in a polling loop.
        List<PluginResult> results = call(app, service, action, args);
        IntentForResult started = null;
        // Up to 500 rounds of AppHost.idle and a 10 ms sleep; if nothing starts, started stays
        // null and the build below throws NullPointerException.
        for (int i = 0; i < 500 && started == null; i++, Thread.sleep(10)) {
            AppHost.idle();
            started = shadowOf(app).getNextStartedActivityForResult();
        }
        // The activity is built from the plugin's own intent, and setup() takes it through create,
        // start and resume so its views exist before the user acts.
        T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        user.accept(activity);
        // The result code and intent are read after the user has acted and are delivered to the
        // app as the result of that same intent.
        shadowOf(app).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // await requires exactly one answer, and getStrMessage gives its plain string.
        return await(results, 1).get(0).getStrMessage();
    }

    private static void stroke(GestureOverlayView pad, float... xy) {
        long at = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The values are x,y pairs: the first becomes ACTION_DOWN, the last ACTION_UP and
            // those between ACTION_MOVE. For 20,40, 60,80, 100,40, 140,80 that gives a DOWN at
            // (20,40), two MOVEs and an UP at (140,80). A single pair gives only a DOWN, since i
            // == 0 is tested first.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times are at + i, so they step 2 ms per point after the down time.
            pad.dispatchTouchEvent(MotionEvent.obtain(at, at + i, action, xy[i], xy[i + 1], 0));
        }
    }

    @Test
    public void signatureComesBackAsJpeg() throws Exception {
        RemoteSales app = AppHost.launch();
        // A one-element array, so the lambda can hand the stroke count out.
        int[] strokes = new int[1];
        String jpeg = answer(app, "Signaturepad", "takeSignature", "[]", SignaturepadActivity.class, pad -> {
            GestureOverlayView view = pad.findViewById(R.id.signaturePad);
            stroke(view, 20, 40, 60, 80, 100, 40, 140, 80);
            // Advances the main looper by two seconds between the strokes.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            stroke(view, 160, 40, 200, 90, 240, 40);
            // The strokes are counted before the capture click, while the pad still holds the
            // gesture.
            strokes[0] = view.getGesture().getStrokesCount();
            pad.findViewById(R.id.captureSignature).performClick();
        });
        // A pause between strokes keeps the first one on the pad.
        assertEquals(2, strokes[0]);
        byte[] bytes = Base64.decodeBase64(jpeg);
        // Bytes 6 to 9 of a JFIF JPEG hold the JFIF identifier; the decoded image is checked to be
        // 500 pixels wide.
        assertEquals("JFIF", new String(bytes, 6, 4));
        assertEquals(500, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        // Cancel is answered with the string CANCELED.
        assertEquals("CANCELED", answer(app, "Signaturepad", "takeSignature", "[]", SignaturepadActivity.class,
                pad -> pad.findViewById(R.id.cancelSignature).performClick()));
    }

    @Test
    public void flutterRouteAnswers() throws Exception {
        RemoteSales app = AppHost.launch();
        assertEquals("{\"saved\":true}", answer(app, "FlutterManagerPlugin", "openRoute", "[\"user-profile\"]", FlutterActivity.class, screen -> {
            // The route argument reaches the screen as the intent extra named route, and the text
            // passed to respond comes back to JS unchanged.
            assertEquals("user-profile", screen.getIntent().getStringExtra("route"));
            screen.respond("{\"saved\":true}");
        }));
        // Finishing without a result is answered CANCELED.
        assertEquals("CANCELED", answer(app, "FlutterManagerPlugin", "openRoute", "[\"test-flutter\"]", FlutterActivity.class, Activity::finish));
        // With no route argument the plugin answers ERROR; this check uses call and await directly
        // because no screen is awaited.
        assertEquals("ERROR", await(call(app, "FlutterManagerPlugin", "openRoute", "[]"), 1).get(0).getStrMessage());
    }
}
