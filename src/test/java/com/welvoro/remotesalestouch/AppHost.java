/*
 * Drives the app in Robolectric tests: it grants the manifest's permissions, launches RemoteSales,
 * and calls Cordova plugins directly with a CallbackContext that collects every PluginResult.
 * Startup and plugin work run partly on background threads. For that reason the helpers pump the
 * main looper in a sleep loop with a deadline instead of waiting on a single signal. It also keeps
 * one BackendServer per JVM and can turn System.exit into an ExitException through a temporary
 * SecurityManager.
 */
package com.welvoro.remotesalestouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;

import androidx.test.core.app.ApplicationProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * Hosts the app under Robolectric the way Android and the WebView's JS bridge would: launches
 * RemoteSales, and calls plugins through Cordova's PluginManager with a CallbackContext.
 */
public final class AppHost {
    private static BackendServer backend;
    /**
     * Suffix for callback ids: the first exec on "SendEmail" gets id "SendEmail1", the next one
     * "SendEmail2", and so on across all services.
     */
    private static int callbackIds;

    private AppHost() {
    }

    /** Permissions as a user who accepted every request: all those the manifest asks for. */
    public static void grantAll() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // GET_PERMISSIONS fills requestedPermissions with the manifest's requested permissions,
        // which are exactly the ones granted below.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // Battery-optimization exemption is a separate check from runtime permissions, so it is
        // granted on its own.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** RemoteSales launched with everything granted: it reaches finishCreate in place. */
    public static RemoteSales launch() throws Exception {
        // Granting before setup lets the activity's create path find every permission already in
        // place, so it never stops at a permission prompt.
        grantAll();
        ActivityController<RemoteSales> controller = Robolectric.buildActivity(RemoteSales.class).setup();
        // Runs work that the lifecycle calls posted to the main looper before the pool threads are
        // waited on.
        idle();
        releasePoolLoopers(controller.get());
        return controller.get();
    }

    /**
     * finishCreate prepares a Looper on a Cordova pool thread that never loops; Robolectric's reset
     * after each test waits on every live Looper thread, so that pool thread is let go once its
     * task (the FCM check, which follows the load-URL watchdog) is done.
     */
    public static void releasePoolLoopers(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("cordovaInterface");
        field.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ((CordovaInterfaceImpl) field.get(activity)).getThreadPool();
        // A 1 ms keep-alive lets idle pool threads time out almost at once. Otherwise they would
        // linger and keep their Looper alive.
        executor.setKeepAliveTime(1, TimeUnit.MILLISECONDS);
        // Twenty-second deadline; when it passes, the method just returns without failing.
        long end = System.currentTimeMillis() + 20000;
        // Keeps pumping until at least one pool task has completed and no live pool looper thread
        // remains, or the deadline passes.
        while (System.currentTimeMillis() < end && (executor.getCompletedTaskCount() < 1 || backgroundLooperAlive())) {
            idle();
            Thread.sleep(10);
        }
    }

    private static boolean backgroundLooperAlive() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only threads whose names start with "pool-" count, which is how Executors' default
            // thread factory names its threads. The main looper and other background loopers are
            // ignored.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                    && looper.getThread().getName().startsWith("pool-")) return true;
        }
        return false;
    }

    public static CordovaWebView webView(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    /** Calls service.action(args) as PluginManager.exec does and waits for the first result. */
    public static PluginResult exec(CordovaActivity app, String service, String action, String jsonArrayArgs) throws Exception {
        List<PluginResult> results = results(app, service, action, jsonArrayArgs, 1);
        // Null only when no result arrived before the deadline in results.
        return results.isEmpty() ? null : results.get(0);
    }

    /** Like exec, waiting (a few seconds at most) until count results have come. */
    public static List<PluginResult> results(CordovaActivity app, String service, String action, String jsonArrayArgs, int count) throws Exception {
        CordovaWebView webView = webView(app);
        // An unknown service name gives no plugin. In that case a CLASS_NOT_FOUND_EXCEPTION result
        // is returned without executing anything.
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        final List<PluginResult> results = new ArrayList<>();
        if (plugin == null) {
            results.add(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return results;
        }
        // Each result is recorded under the list's lock, because plugins may answer from pool
        // threads. It is then passed on to the normal bridge.
        CallbackContext callbackContext = new CallbackContext(service + (++callbackIds), webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                synchronized (results) {
                    results.add(pluginResult);
                }
                super.sendPluginResult(pluginResult);
            }
        };
        boolean wasValidAction = plugin.execute(action, jsonArrayArgs, callbackContext);
        if (!wasValidAction) {
            // A false return means the plugin does not know the action; answering INVALID_ACTION
            // matches what PluginManager does.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        // Five-second deadline; the list may hold fewer than count results. For example, count 2
        // with only one result after 5 s returns a list of one.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (results) {
                if (results.size() >= count) break;
            }
            Thread.sleep(10);
        }
        synchronized (results) {
            // A copy is returned so that results arriving later do not change the caller's list.
            return new ArrayList<>(results);
        }
    }

    /** Presses the button of that text on the app's dialog that is showing. */
    public static void click(String text) {
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Only the negative button is matched and pressed. A showing dialog whose negative
            // button has other text is skipped.
            if (shown instanceof android.app.AlertDialog && shown.isShowing()
                    && ((android.app.AlertDialog) shown).getButton(android.app.AlertDialog.BUTTON_NEGATIVE) != null
                    && text.contentEquals(((android.app.AlertDialog) shown).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).getText())) {
                System.out.println("Dialog: " + shadowOf((android.app.AlertDialog) shown).getMessage() + " [" + text + "]");
                ((android.app.AlertDialog) shown).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
                AppHost.idle();
                return;
            }
        }
        throw new IllegalStateException("No dialog with " + text);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Runs only the tasks due now on the main looper; background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The backend stand-in on a free port of 127.0.0.1, started once per test JVM. */
    public static synchronized BackendServer backend() throws Exception {
        // The method is synchronized and checks for null, so only the first call in the JVM starts
        // a server.
        if (backend == null) {
            // An explicitly set backend.port property wins; otherwise "0" is set before
            // BackendServer.start runs.
            System.setProperty("backend.port", System.getProperty("backend.port", "0"));
            backend = BackendServer.start();
        }
        return backend;
    }

    /** Thrown in place of ending the process when the app calls System.exit. */
    public static class ExitException extends SecurityException {
        /**
         * The code that was passed to System.exit.
         */
        public final int status;

        ExitException(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /** Runs the action; a System.exit inside it ends the action, not the JVM. */
    @SuppressWarnings("removal")
    public static ExitException runUntilExit(Runnable action) {
        // Kept so that the previous manager, possibly none, is restored afterwards.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // An empty permission check allows every other operation, so only exit is intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Thrown from inside System.exit before the JVM halts. It unwinds out of
                // action.run and is caught below.
                throw new ExitException(status);
            }
        });
        try {
            action.run();
            // Null means the action finished without calling System.exit.
            return null;
        } catch (ExitException e) {
            return e;
        } finally {
            // Restored even when the action throws something other than ExitException, which then
            // propagates.
            System.setSecurityManager(previous);
        }
    }
}
