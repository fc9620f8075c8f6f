// Stand-in for Firebase Cloud Messaging's registration, served by Google Play services on a device
// (a Robolectric shadow, listed in robolectric.properties): the registration token is made once per
// install and kept in the stand-in's own preferences.
package playservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Base64;

@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {
    private static FirebaseMessaging instance;

    /**
     * The instance, made without FirebaseApp's components (they come with Play services): allocated
     * without its constructor, then given this shadow as Robolectric gives one to every new object.
     */
    @Implementation
    public static synchronized FirebaseMessaging getInstance() throws ReflectiveOperationException {
        if (instance == null) {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            instance = (FirebaseMessaging) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, FirebaseMessaging.class);
            Method shadowInit = FirebaseMessaging.class.getDeclaredMethod("$$robo$init");
            shadowInit.setAccessible(true);
            shadowInit.invoke(instance);
        }
        return instance;
    }

    @Implementation
    public Task<String> getToken() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("playservices.fcm", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        // This shadow makes a random token on the device and reuses it from preferences, whereas
        // FirebaseMessaging gets its registration token from Firebase's servers.
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }
}
