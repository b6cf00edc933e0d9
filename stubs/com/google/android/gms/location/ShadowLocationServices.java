// Stand-in for Google Play services location (play-services-location) under Robolectric, which
// has no Play services: a shadow of LocationServices whose FusedLocationProviderClient answers the
// members the app calls (getLastLocation) from Android's LocationManager, which a run can feed
// (e.g. ShadowLocationManager.simulateLocation). Registered with shadows= in robolectric.properties.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

  @Implementation
  protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
    return createClient(activity);
  }

  @Implementation
  protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return createClient(context);
  }

  private static FusedLocationProviderClient createClient(Context context) {
    final LocationManager locationManager =
        (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    return (FusedLocationProviderClient) Proxy.newProxyInstance(
        FusedLocationProviderClient.class.getClassLoader(),
        new Class<?>[] {FusedLocationProviderClient.class},
        (proxy, method, args) -> {
          String name = method.getName();
          if (name.equals("getLastLocation") && (args == null || args.length == 0)) {
            return Tasks.forResult(lastKnownLocation(locationManager));
          }
          if (name.equals("toString")) {
            return "FusedLocationProviderClient(LocationManager)";
          }
          if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
          }
          if (name.equals("equals")) {
            return proxy == args[0];
          }
          throw new UnsupportedOperationException(name + " is not provided by the location stand-in");
        });
  }

  /** The newest last known location of the enabled providers, or null when there is none. */
  private static Location lastKnownLocation(LocationManager locationManager) {
    Location newest = null;
    for (String provider : locationManager.getProviders(true)) {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null && (newest == null || location.getTime() > newest.getTime())) {
        newest = location;
      }
    }
    return newest;
  }
}
