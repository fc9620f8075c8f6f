// Stand-in for Google Play services' LocationServices.FusedLocationApi, whose implementing class
// play-services-location 17.0.0 names zzq (a Robolectric shadow, listed in robolectric.properties):
// it answers as ShadowFusedLocationProviderClient does, whether the GoogleApiClient connected or not.
package playservices;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.location.zzq", isInAndroidSdk = false)
public class ShadowFusedLocationApi {

    @Implementation
    public Location getLastLocation(GoogleApiClient client) {
        return ShadowFusedLocationProviderClient.lastKnownLocation();
    }
}
